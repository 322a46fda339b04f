/*
 * Opens a remote shell connection and acts as that connection's console factory, so every console
 * the connector creates writes into the view's text widget. connect builds and starts a new
 * connector each time it is called, and disconnect stops the one currently held in the model. The
 * view must be set before the connector asks for a console.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.controller;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model.ShellModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.ShellView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.TextConsole;

public class ShellController implements Console.Factory {

	private ShellView view;
	private ShellModel model;

	public ShellController() {
		model = new ShellModel();
	}

	public void connect() throws Exception {
		model.setConnector(ApplicationContext.createShellConnector());
		model.getConnector().setConsoleFactory(this);
		model.getConnector().setVerbose(false);
		model.getConnector().start();
	}

	public void disconnect() {
		LifecycleUtils.stopQuietly(model.getConnector(), 0L);
	}

	@Override
	public Console create(Object id) throws Exception {
		return new TextConsole(view.getText());
	}

	public ShellView getView() {
		return view;
	}

	public void setView(ShellView view) {
		this.view = view;
	}

	public ShellModel getModel() {
		return model;
	}

	public void setModel(ShellModel model) {
		this.model = model;
	}

}
