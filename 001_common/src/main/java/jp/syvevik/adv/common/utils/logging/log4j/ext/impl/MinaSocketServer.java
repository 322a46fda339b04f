/*
 * Receives Java-serialized objects over TCP with MINA and passes each one, with the sender's
 * address, to the registered listeners through notifyListeners. doStart builds and binds a fresh
 * NIO acceptor on the configured port. doStop disposes it and clears the field, so the server can
 * be started again. The nested Handler only logs session events and forwards received messages;
 * main runs a console demo.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;
import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jMessageListener;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MinaSocketServer extends AbstractSocketServer {

	private static final Logger LOGGER = Logger.getLogger(MinaSocketServer.class);
	
	private int port;
	/**
	 * Bytes in each session's read buffer, default 4096; a change takes effect only at the next
	 * doStart.
	 */
	private int readBufferSize;
    private IoAcceptor acceptor;
    
    public MinaSocketServer(int port) {
    	this.port = port;
    	this.readBufferSize = 4096;
    }

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

    @Override
	protected void doStart() throws Exception {
		acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("codec",
			new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
		acceptor.getSessionConfig().setReadBufferSize(readBufferSize);
		// Ten seconds without reads or writes marks a session idle; the IoHandlerAdapter default
		// ignores that event, so idle sessions stay open.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
		acceptor.setHandler(new Handler());
		acceptor.bind(new InetSocketAddress(port));
		LOGGER.info("listening port: " + port);
	}

	@Override
	protected void doStop() throws Exception {
		try {
			acceptor.dispose();
		} catch (Exception e) {
			LOGGER.error("failed to close acceptor", e);
		} finally {
			// Cleared even when dispose fails, so a stale acceptor is never reused.
			acceptor = null;
		}
	}

	protected class Handler extends IoHandlerAdapter {

		@Override
		public void sessionCreated(IoSession session) throws Exception {
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			LOGGER.info("opened a session, client: " + session.getRemoteAddress());
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			LOGGER.info("closed a session, client: " + session.getRemoteAddress());
		}
		
		@Override
		public void exceptionCaught(IoSession session, Throwable t)
				throws Exception {
			// I/O errors are logged at info with the stack trace as text; anything else is logged
			// at error with the throwable.
			if (t instanceof IOException) {
				LOGGER.info(new StringBuilder()
						.append("unhandled exception in session, client: ")
						.append(session.getRemoteAddress())
						.append(", detail: ")
						.append(ExceptionUtils.getFullStackTrace(t)).toString());
			} else {
				LOGGER.error(new StringBuilder()
						.append("unhandled exception in session, client: ")
						.append(session.getRemoteAddress()).toString(), t);
			}
		}

		@Override
		public void messageReceived(IoSession session, Object message)
				throws Exception {
			// The serialization codec has already turned the bytes into an object, so the object
			// is passed on as is with the client address.
			notifyListeners(session.getRemoteAddress(), (Serializable) message);
		}
	}

	public static void main(String[] args) throws Exception {
		Log4jInitializer.initialize();
		// Demo listening on port 7777 that prints each message until a line "q" or the end of
		// input, then stops the server.
		int port = 7777;
		final MinaSocketServer server = new MinaSocketServer(port);
		server.addMessageListener(new Log4jMessageListener() {
			
			@Override
			public void onMessage(SocketAddress client, Serializable message) {
				System.out.println(client + ": " + message);
			}
		});
		server.start();
		System.out.println("press \"q\" to quit");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String line = br.readLine();
		while (line != null) {
			if (line.equals("q")) {
				break;
			}
			line = br.readLine();
		}
		server.stop();
	}
}
