/*
 * Runs a MINA NIO server socket whose codec turns incoming data into serialized Java objects, and
 * keeps one SocketTransport per accepted session in the inherited transports map, keyed by session
 * id. Starting runs the superclass start and then binds a fresh acceptor on the configured port.
 * Stopping disposes that acceptor, closes and clears every tracked transport, and then runs the
 * superclass stop. The inner Handler gets session events from MINA. It creates and registers a
 * transport when a session is created, and looks it up by id on later events to notify listeners,
 * forward messages and close it on disconnect.
 */
package jp.syvevik.adv.common.net.socket.impl.mina;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetSocketAddress;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.AbstractSocketAcceptor;
import jp.syvevik.adv.common.net.socket.util.SocketTransportUtils;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mina based {@link SocketAcceptor} implementation.
 * 
 */
public class MinaAcceptor extends AbstractSocketAcceptor {
	private static final Logger LOGGER = LoggerFactory.getLogger(MinaAcceptor.class);
	
	protected IoAcceptor acceptor;
	/**
	 * Bytes per session read buffer, read only inside bind, so a change takes effect at the next
	 * bind, not on a running acceptor.
	 */
	protected int readBufferSize = 4096;
	
	/**
	 * Creates an instance.
	 */
	public MinaAcceptor() {
		// Port 0 passed to InetSocketAddress lets the OS pick a free port, unless another port is
		// set before start.
		this(0);
	}

	/**
	 * Creates an instance.
	 * 
	 * @param port
	 *            The port to listen on
	 */
	public MinaAcceptor(int port) {
		this.port = port;
		
		// This factory casts its create argument to IoSession, so Handler.sessionCreated must pass
		// the session itself.
		setTransportFactory(new MinaTransport.FactoryImpl());
	}
	
	@Override
	protected void doStart() throws Exception {
		super.doStart();
		
		bind(getPort());
	}
	
	@Override
	protected void doStop(long timeout) throws Exception {
		// Reverse of doStart: the socket and transports are released before the superclass stop
		// runs.
		unbind();
		
		super.doStop(timeout);
	}
	
	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}
	
	protected void bind(int port) throws Exception {
		// A new acceptor is built on every bind, and unbind works on this field, so unbind is only
		// meaningful after a bind.
		acceptor = new NioSocketAcceptor();
		// The codec sits before the executor, so handlers receive decoded objects; messageReceived
		// relies on this when it casts to Serializable.
		acceptor.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		// Handlers run off the I/O thread, so a reply written from a handler can complete.
		acceptor.getFilterChain().addLast("executor", new ExecutorFilter());

		acceptor.getSessionConfig().setReadBufferSize(getReadBufferSize());
		// Sessions report idle after 10 seconds with neither reads nor writes; Handler does not
		// override sessionIdle, so nothing reacts to it.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);

		acceptor.setHandler(getIoHander());
		acceptor.bind(new InetSocketAddress(port));
		LOGGER.info("listening on port: " + getPort());
	}

	protected void unbind() throws Exception {
		// The acceptor is disposed first, so the transports are closed only after it has been shut
		// down.
		acceptor.dispose();
		for (SocketTransport transport : transports.values()) {
			SocketTransportUtils.closeQuietly(transport);
		}
		
		// The map is emptied even for transports whose close failed quietly; then the executor
		// filter registered under "executor" in bind is looked up by that name and destroyed.
		transports.clear();
		((ExecutorFilter) acceptor.getFilterChain().get("executor")).destroy();
	}
	
	/**
	 * Called once per bind, so each bind gets a new Handler.
	 */
	protected IoHandler getIoHander() {
		return new Handler();
	}
	
	/**
	 * Ties MINA session events to the transports map; every event after sessionCreated finds its
	 * transport by session id and only logs a warning when the id is absent.
	 */
	protected class Handler extends IoHandlerAdapter {
		@Override
		public void sessionCreated(IoSession session) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("session created, remote address : {}", session.getRemoteAddress());
			}
			
			SocketTransport transport = getTransportFactory().create(session);
			// putIfAbsent keeps the first transport for an id; on a duplicate the new one is not
			// stored but is still passed to notifyTransportOnCreate below.
			SocketTransport existing = transports.putIfAbsent(session.getId(), transport);
			if (existing != null) {
				LOGGER.warn("duplicate transport, remote address: " + session.getRemoteAddress());
			}
			
			notifyTransportOnCreate(transport);
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("session opened, remote address: {}", session.getRemoteAddress());
			}

			SocketTransport transport = transports.get(session.getId());
			if (transport == null) {
				LOGGER.warn("failed to loockup transport, remote address: " + session.getRemoteAddress());
			}
			else {
				notifyTransportOnConnect(transport);
			}
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("session closed, remote address : {}", session.getRemoteAddress());
			}
			
			// Removed rather than read, so later events for this id find nothing; the transport is
			// closed before listeners hear of the disconnect.
			SocketTransport transport = transports.remove(session.getId());
			if (transport == null) {
				LOGGER.warn("failed to loockup transport, remote address: " + session.getRemoteAddress());
			}
			else {
				SocketTransportUtils.closeQuietly(transport);
				notifyTransportOnDisconnect(transport);
			}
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
			
			// Only transports that also implement SocketMessageListener, such as MinaTransport,
			// receive the message; for any other transport it is dropped without a log line.
			SocketTransport transport = transports.get(session.getId());
			if (transport == null) {
				LOGGER.warn("failed to loockup transport, remote address: " + session.getRemoteAddress());
			}
			else if(transport instanceof SocketMessageListener) {
				((SocketMessageListener)transport).onMessage(transport, (Serializable)message);
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable t) throws Exception {
			// Logged for every exception, but listeners are notified only while the session is
			// still in the map.
			LOGGER.error("unhandled exception, remote address: " + session.getRemoteAddress(), t);

			SocketTransport transport = transports.get(session.getId());
			if (transport == null) {
				LOGGER.warn("failed to loockup transport, remote address: " + session.getRemoteAddress());
			}
			else {
				notifyTransportOnException(transport, t);
			}
		}
	}
	
	/**
	 * Main for testing.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			Log4jInitializer.initialize();
			
			MinaAcceptor acceptor = new MinaAcceptor();
			acceptor.setPort(6789);
			acceptor.start();
			
			System.out.println("press 'quit' to quit the mina shell acceptor");
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			String line = br.readLine();
			// Reads until a line exactly equal to quit arrives or stdin ends (readLine returns
			// null), then stops the acceptor.
			while (line != null && !line.equals("quit")) {
				line = br.readLine();
			}
			
			acceptor.stop();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
