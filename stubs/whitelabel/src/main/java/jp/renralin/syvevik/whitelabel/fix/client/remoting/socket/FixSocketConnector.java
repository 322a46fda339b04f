/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket;

import java.io.Serializable;
import java.util.List;

import jp.syvevik.adv.common.net.NotConnectedException;
import jp.syvevik.adv.common.net.socket.SocketConnector;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.util.MessageProcessorListener;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

/**
 * The client's link to the trading server: sends requests over the socket connector and runs
 * every incoming message through the processors, in order.
 */
public class FixSocketConnector extends AbstractLifecycle {

	private final MessageProcessorListener listener;

	private final TransportListener transportListener = new TransportListener();

	private SocketConnector socketConnector;

	public FixSocketConnector(List<SocketMessageProcessor> processors) {
		this.listener = new MessageProcessorListener(processors);
	}

	@Override
	public void setVerbose(boolean verbose) {
		super.setVerbose(verbose);
		listener.setVerbose(verbose);
	}

	public void setSocketConnector(SocketConnector socketConnector) {
		this.socketConnector = socketConnector;
	}

	public boolean addProcessor(SocketMessageProcessor processor) {
		return listener.addProcessor(processor);
	}

	public boolean removeProcessor(SocketMessageProcessor processor) {
		return listener.removeProcessor(processor);
	}

	/**
	 * @throws NotConnectedException when there is no connection to the server
	 */
	public void send(Serializable message) throws Exception {
		SocketTransport transport = socketConnector == null ? null : socketConnector.getTransport();
		if (!isRunning() || transport == null) {
			throw new NotConnectedException();
		}
		transport.write(message);
	}

	@Override
	protected void doStart() throws Exception {
		// Each transport the connector creates hands its messages to the processors.
		socketConnector.addTransportListener(transportListener);
		socketConnector.start();
	}

	@Override
	protected void doStop(long timeout) throws Exception {
		LifecycleUtils.stop(socketConnector, timeout);
		socketConnector.removeTransportListener(transportListener);
	}

	private class TransportListener implements SocketTransport.Listener {
		public void onCreate(SocketTransport transport) {
			transport.setMessageListener(listener);
		}

		public void onConnect(SocketTransport transport) {
		}

		public void onDisconnect(SocketTransport transport) {
		}

		public void onException(SocketTransport transport, Throwable cause) {
		}
	}
}
