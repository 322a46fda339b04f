/*
 * Sends serialized log objects to a remote socket over MINA and keeps the link alive with a
 * background reconnect thread. The appender owns one MinaTransport, which is itself a daemon
 * thread. connect builds the NIO connector with a Java-serialization codec and starts that thread.
 * Its loop waits on the reconnect gate, drops any old session and calls doConnect. send writes to
 * whatever session is current, and a failed write or a closed session (through Handler) opens the
 * gate again. disconnect interrupts the loop and closes the session and connector.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.impl;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.utils.concurrent.Gate;
import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jSocketAppender;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaSocketAppender extends Log4jSocketAppender {

	/**
	 * Milliseconds, used as the connect wait in doConnect and as the wait for a session to close;
	 * defaults to 3000.
	 */
	private int timeout;
	private final MinaTransport transport;
	
	public MinaSocketAppender() {
		this.timeout = 3000;
		this.transport = new MinaTransport();
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	@Override
	protected Transport getTransport() {
		return transport;
	}

	/**
	 * Runs its reconnect loop on itself as a Thread, so connect is what starts it.
	 */
	protected class MinaTransport extends Thread implements Transport {

		private Gate reconnect;
		/**
		 * Counts connect attempts since the last success; only the run thread reads or changes it,
		 * together with the timestamp below.
		 */
		private int reconnectAttempts;
		private long lastReconnectTimestamp;
		private AtomicReference<IoSession> session;
		private AtomicReference<SocketConnector> connector;
		/**
		 * Compare-and-set in connect and disconnect makes a repeated call log an error and return
		 * instead of starting or tearing down twice.
		 */
		private AtomicBoolean connected = new AtomicBoolean(false);
		
		public MinaTransport() {
			this.reconnect = new Gate(true);
			this.session = new AtomicReference<IoSession>();
			this.connector = new AtomicReference<SocketConnector>();
		}

		@Override
		public boolean isConnected() {
			return connected.get();
		}
		
		@Override
		public void connect() throws Exception {
			if (! connected.compareAndSet(false, true)) {
				error("the transport has already been connected");
				return;
			}
			final SocketConnector socketConnector = new NioSocketConnector();
			socketConnector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new ObjectSerializationCodecFactory()));
			socketConnector.setHandler(new Handler());
			connector.set(socketConnector);
			// A daemon thread does not keep the JVM alive if disconnect is never called.
			setDaemon(true);
			setName(getClass().getSimpleName() + ".connector");
			start();
		}

		@Override
		public void reconnect() throws Exception {
			reconnect.open();
		}

		@Override
		public void disconnect() throws Exception {
			if (! connected.compareAndSet(true, false)) {
				error("the transport has already been disconnected");
				return;
			}
			// Interrupting first ends the loop, either at its interrupt check or through the
			// InterruptedException that a blocked await throws.
			interrupt();
			closeQuietly(session.getAndSet(null));
			closeQuietly(connector.getAndSet(null));
		}
		
		@Override
		public void send(Serializable message) throws Exception {
			try {
				// Reads the session once into a local, so a concurrent reset by the run thread
				// cannot null it between the check and the write; with no session the message is
				// dropped.
				final IoSession ioSession = session.get();
				if (ioSession != null) {
					ioSession.write(message);
				}
			} catch (Exception e) {
				error("failed to send", e);
				// A failed write asks the run thread to reconnect instead of retrying here.
				reconnect.open();
			}
		}
		
	    @Override
	    public void run() {
	    	info(getName() + " started");
	    	while (! Thread.currentThread().isInterrupted()) {
	    		try {
	    			reconnect.await();
	    			info(getName() + " is connecting...");
	    			// Clears the old session before connecting, so sends made during the attempt
	    			// are dropped rather than written to a dead session.
	    			closeQuietly(session.getAndSet(null));
	    			if (doConnect()) {
	    				info(getName() + " was successfully connected");
	    			}
	    		} catch (InterruptedException e) {
	    			// Sets again the flag that the thrown exception cleared, before leaving the
	    			// loop.
	    			Thread.currentThread().interrupt();
	    			break;
	    		} catch (Exception e) {
	    			error("unhandled exception in thread: " + getName(), e);
	    		}
	    	}
	    	info(getName() + " stopped");
	    }

		private boolean doConnect() {
			try {
				// Throttles attempts: with a delay of 5000 ms and the last attempt 2000 ms ago, it
				// sleeps 3000 ms; while the timestamp is still 0 it never waits.
				if (lastReconnectTimestamp > 0) {
					final long timeElapsed = System.currentTimeMillis() - lastReconnectTimestamp;
					final long timeToWait = getReconnectDelay() - timeElapsed;
					if (timeToWait > 0) {
						sleep(timeToWait);
					}
				}
				final int max = getMaxReconnectAttempts();
				// A max of zero or less means no limit; with max 3 the counter values 0 to 3 pass,
				// so four connects are tried before this returns false without connecting.
				if (max > 0 && reconnectAttempts > max) {
					info(getName() + " max reconnect attempts reached");
					return false;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			} finally {
				// Runs on every path, including the early returns, so the count and timestamp
				// advance even when no connect is tried.
				reconnectAttempts ++;
				lastReconnectTimestamp = System.currentTimeMillis();
			}
			
			boolean successful = false;
			IoSession ioSession = null;
			try {
				ConnectFuture connectFuture = connector.get().connect(
					new InetSocketAddress(getHost(), getPort()));
				// await takes milliseconds here; on timeout the pending connect is cancelled and
				// handled like any other failure.
				if (! connectFuture.await(getTimeout())) {
					connectFuture.cancel();
					throw new IllegalStateException("connect timed out");
				}
				ioSession = connectFuture.getSession();
				session.set(ioSession);
				// Closing the gate makes the loop wait again until a send failure or a closed
				// session reopens it.
				reconnect.close();
				successful = true;
				reconnectAttempts = 0;
			} catch (Exception e) {
				error(new StringBuilder()
						.append("failed to connect to ")
						.append(getHost())
						.append(":")
						.append(getPort())
						.append(", attempts: ")
						.append(reconnectAttempts).toString(), e);
				return false;
			} finally {
				// Closes a session that was obtained but not kept because a later step threw.
				if (! successful) {
					closeQuietly(ioSession);
				}
			}
			return successful;
		}
		
		/**
		 * Waits at most timeout ms for the close and logs instead of throwing, so the teardown and
		 * the loop keep going.
		 */
		private void closeQuietly(final IoSession ioSession) {
			try {
				if (ioSession != null) {
					ioSession.close(true).awaitUninterruptibly(getTimeout());
				}
			} catch (Exception e) {
				error("failed to close io session", e);
			}
		}

		private void closeQuietly(final SocketConnector socketConnector) {
			try {
				if (socketConnector != null) {
					socketConnector.dispose();
				}
			} catch (Exception e) {
				error("failed to close socket connector", e);
			}
		}
	}

	protected class Handler implements IoHandler {

		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
				throws Exception {
			error("exception caught, server: " + session.getRemoteAddress(), cause);
		}

		@Override
		public void sessionCreated(IoSession session) throws Exception {
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			info("session opened, server: " + session.getRemoteAddress());
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			info("session closed, server: " + session.getRemoteAddress());
			// Any close, whether from the server or from closeQuietly, reopens the gate so the run
			// thread tries again.
			getTransport().reconnect();
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		}

		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {
		}
	}
}
