/*
 * Sends session list and logout requests over the shared socket connector and, as a processor in
 * its chain, takes SessionNotification messages. Each notification is stored whole in the model
 * and a view refresh is posted to the UI thread. The view must be set before a notification can
 * arrive, because process dereferences it.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.controller;

import java.io.Serializable;

import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.ListSessionRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.LogoutSessionRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SessionNotification;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model.SessionModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.SessionView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionController implements SocketMessageProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SessionController.class);

	private SessionView view;
	private SessionModel model;

	public SessionController() {
		model = new SessionModel();
	}

	/**
	 * Returns true once send returns without throwing, false after logging; the list itself comes
	 * back later through process.
	 */
	public boolean listSession() {
		ListSessionRequest request = new ListSessionRequest();
		try {
			ApplicationContext.getSocketConnector().send(request);
			return true;
		} catch (Exception e) {
			LOGGER.error("failed to send list session request: " + request, e);
			return false;
		}
	}

	/**
	 * The session id goes to the server unchecked; success here only means the request was sent.
	 */
	public boolean logoutSession(String sessionId) {
		LogoutSessionRequest request = new LogoutSessionRequest(sessionId);
		try {
			ApplicationContext.getSocketConnector().send(request);
			return true;
		} catch (Exception e) {
			LOGGER.error("failed to send logout session request: " + request, e);
			return false;
		}
	}

	@Override
	public void process(ProcessorChain chain, SocketTransport transport, Serializable message) {
		// Non-session messages pass on down the chain so other processors still see them.
		if (!(message instanceof SessionNotification)) {
			chain.proceed(transport, message);
			return;
		}
		SessionNotification n = (SessionNotification)message;
		// The stored notification replaces the previous one; refresh runs later on the display
		// thread via asyncExec, as SWT requires.
		model.setNotification(n);
		view.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				view.refresh();
			}
		});
	}

	public SessionView getView() {
		return view;
	}

	public void setView(SessionView view) {
		this.view = view;
	}

	public SessionModel getModel() {
		return model;
	}

	public void setModel(SessionModel model) {
		this.model = model;
	}

}
