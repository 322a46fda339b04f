/*
 * Keeps only the most recent session notification; each new one replaces the last.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model;

import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SessionNotification;

public class SessionModel {

	private SessionNotification sessionNotification;

	public SessionNotification getNotification() {
		return sessionNotification;
	}

	public void setNotification(SessionNotification response) {
		this.sessionNotification = response;
	}

}
