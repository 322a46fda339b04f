/*
 * Holds the shell connector that ShellController starts and stops.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model;

import jp.syvevik.adv.common.application.shell.remoting.ShellConnector;

public class ShellModel {

	private ShellConnector connector;

	public ShellConnector getConnector() {
		return connector;
	}

	public void setConnector(ShellConnector connector) {
		this.connector = connector;
	}

}
