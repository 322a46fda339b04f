/*
 * Connects as a TCP client through Apache MINA, exchanging Java-serialized objects, and ties that
 * connection to the component's start and stop lifecycle. Starting builds a socket connector with
 * a serialization codec and an executor filter, then waits up to the connect timeout and throws if
 * the attempt times out or fails. The inner handler creates one transport per session from the
 * factory set in the constructor, reports lifecycle and error events to the base class, and passes
 * received objects to the transport when it listens for messages. A closed session stops the
 * connector, and stopping closes the transport before disposing the connector and its executor.
 */
package jp.syvevik.adv.common.net.socket.impl.mina;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeoutException;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.AbstractSocketConnector;
import jp.syvevik.adv.common.net.socket.util.SocketTransportUtils;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.apache.commons.lang.exception.NestableException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mina based {@link SocketConnector} implementation.
 * 
 */
public class MinaConnector extends AbstractSocketConnector {
	private static final Logger LOGGER = LoggerFactory.getLogger(MinaConnector.class);

	/**
	 * Built afresh on each connect and set to null on disconnect, so it is only usable while
	 * started.
	 */
	protected NioSocketConnector connector;
	
	/**
	 * Creates an instance.
	 */
	public MinaConnector() {
		// Leaves host null and port 0.
		this(null, 0);
	}
	
	/**
	 * Creates an instance.
	 * 
	 * @param host
	 *            The host to connect to
	 * @param port
	 *            The port to connect on
	 */
	public MinaConnector(String host, int port) {
		this.host = host;
		this.port = port;

		// Each session's transport comes from this factory in Handler.sessionCreated.
		super.setTransportFactory(new MinaTransport.FactoryImpl());
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();
		// The base start runs before connecting, and doStop reverses this by disconnecting before
		// the base stop.
		connect();
	}
	
	@Override
	protected void doStop(long timeout) throws Exception {
		disconnect();
		super.doStop(timeout);
	}
	
	protected void connect() throws Exception {
		LOGGER.info("connecting to host: {}, port: {}", getHost(), getPort());

		connector = new NioSocketConnector();
		// The codec comes before the executor, so objects are decoded on the I/O thread and
		// handlers receive deserialized values.
		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		// Handlers run off the I/O thread, so a reply written from a handler can complete.
		connector.getFilterChain().addLast("executor", new ExecutorFilter());

		connector.setHandler(getIoHander());
		ConnectFuture future = connector.connect(new InetSocketAddress(getHost(), getPort()));
		// MINA treats this wait as milliseconds; a future still not done afterwards means the
		// timeout passed, while a done but unconnected future carries the failure cause.
		future.await(getConnectTimeout());
		if (!future.isDone()) {
			throw new TimeoutException("connect timeout, host: " + getHost() + ", port: " + getPort() + ", timeout: " + getConnectTimeout());
		}
		else if (future.isConnected()) {
			LOGGER.info("successfully connected to host: {}, port: {}, transport id: {}",
					new Object[] { getHost(), getPort(), transport.getId() });
		}
		else {
			Throwable cause = future.getException();
			throw new NestableException("failed to connect, host: " + getHost() + ", port: " + getPort(), cause);
		}
	}
	
	protected void disconnect() throws Exception {
		LOGGER.info("disconnecting from host: {}, port: {}, transport id: {}", 
				new Object[]{getHost(), getPort(), transport.getId()});
		
		// The transport is closed before the connector is disposed, so its close event can still
		// be delivered through the executor.
		SocketTransportUtils.closeQuietly(transport);
		transport = null;
		// Waits for the I/O thread, so the closed event reaches the executor before it is destroyed.
		connector.dispose(true);
		((ExecutorFilter) connector.getFilterChain().get("executor")).destroy();
		connector = null;
		
		LOGGER.info("successfully disconnected from host: {}, port: {}", new Object[]{getHost(), getPort()});
	}
	
	protected IoHandler getIoHander() {
		return new Handler();
	}
	
	protected class Handler extends IoHandlerAdapter {
		// This session's transport; stopping clears the connector's field before the closed event runs.
		private SocketTransport sessionTransport;

		@Override
		public void sessionCreated(IoSession session) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("session created, local address: {}, remote address: {}",
						session.getLocalAddress(), session.getRemoteAddress());
			}
			
			// Also published to the connector's field, which message dispatch, error reporting and
			// disconnect read.
			transport = sessionTransport = getTransportFactory().create(session);
			notifyTransportOnCreate(transport);
		}
		
		@Override
		public void sessionOpened(IoSession session) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("session opened, local address: {}, remote address: {}",
						session.getLocalAddress(), session.getRemoteAddress());
			}
			
			notifyTransportOnConnect(sessionTransport);
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("session closed, local address: {}, remote address: {}",
						session.getLocalAddress(), session.getRemoteAddress());
			}
			
			notifyTransportOnDisconnect(sessionTransport);
			// Any session close, remote or local, leads to a stop of this connector with a zero
			// timeout.
			LifecycleUtils.stopQuietly(MinaConnector.this, 0L);
		}
		
		@Override
		public void messageSent(IoSession session, Object message) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("message: {} was sent to remote address: {}", message, session.getRemoteAddress());
			}
		}
		
		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("received a message: {} from remote address: {}", message, session.getRemoteAddress());
			}
			
			// Messages are delivered only when the transport implements SocketMessageListener;
			// otherwise they are dropped after logging. The serialization codec yields
			// deserialized objects, which the cast relies on.
			if (transport instanceof SocketMessageListener) {
				((SocketMessageListener)transport).onMessage(transport, (Serializable)message);
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable t) throws Exception {
			LOGGER.error("unhandled exception, local address: {}, remote address: {}",
					session.getLocalAddress(), session.getRemoteAddress());
			
			// Uses the connector's field rather than sessionTransport, so after a stop it may be
			// null.
			notifyTransportOnException(transport, t);
		}
	}
	
	/**
	 * Main for testing
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Log4jInitializer.initialize();
			
			MinaConnector connector = new MinaConnector("localhost", 6789);
			connector.setVerbose(false);
			// Nothing stops the connector here; it stays connected until the session closes.
			connector.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
