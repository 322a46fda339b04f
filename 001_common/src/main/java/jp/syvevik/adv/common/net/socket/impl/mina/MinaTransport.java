/*
 * Wraps one MINA IoSession as a SocketTransport. Id and addresses come straight from the session,
 * while writes and closes are issued on it and wait on its futures up to a caller-given timeout.
 * As a SocketMessageListener it receives messages forwarded by the acceptor's handler and passes
 * them to the listener in the inherited messageListener holder, logging a warning when none is
 * set. FactoryImpl builds one transport per session with the listener it holds at that moment, so
 * a later change reaches only transports created afterwards.
 */
package jp.syvevik.adv.common.net.socket.impl.mina;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.AbstractSocketTransport;

import org.apache.commons.lang.exception.NestableException;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mina based {@link SocketTransport} implementation object.
 * 
 * <pre>
 * If the message listener is not set up explicitly,
 * make sure that jp.syvevik.adv.common.net.socket.impl.mina.MinaTransport.FactoryImpl.messageListener 
 * is setup before the session opened immediately.
 * </pre>
 * 
 */
public class MinaTransport extends AbstractSocketTransport implements SocketMessageListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(MinaTransport.class);

	private final IoSession session;
	
	public MinaTransport(IoSession session) {
		this(session, null);
	}
	
	public MinaTransport(IoSession session, SocketMessageListener listener) {
		this.session = session;
		// A null listener is allowed; onMessage then logs each message as missed until a listener
		// is set.
		messageListener.set(listener);
	}
	
	public final IoSession getSession() {
		return session;
	}
	
	public Object getId() {
		return session.getId();
	}

	@Override
	public SocketAddress getLocalAddress() {
		return session.getLocalAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return session.getRemoteAddress();
	}

	public void onMessage(SocketTransport transport, Serializable message) {
		SocketMessageListener listener = getMessageListener();
		if (listener != null) {
			listener.onMessage(transport, message);
		}
		else {
			LOGGER.warn("missed a message: {}, local address: {}, remote address: {}",
					new Object[]{message, transport.getLocalAddress(), transport.getRemoteAddress()});
		}
	}
	
	@Override
	protected boolean doClose(long timeout, TimeUnit unit) throws Exception {
		// close(true) requests an immediate close; the result is false if the session has not
		// closed when the wait times out.
		CloseFuture future = session.close(true);
		future.await(timeout, unit);
		
		return future.isClosed();
	}

	@Override
	protected boolean doWrite(Serializable message, long timeout, TimeUnit unit) throws Exception {
		WriteFuture future = session.write(message);
		// This has three outcomes. If the write is not done in time it throws TimeoutException; if
		// it was written it returns true; if it is done but failed it throws with the cause
		// attached. It never returns false.
		future.await(timeout, unit);
		if (!future.isDone()) {
			throw new TimeoutException("write timeout, local address: " + getLocalAddress() + ", remote address: " + getRemoteAddress());
		}
		else if (future.isWritten()) {
			return true;
		}
		else {
			Throwable cause = future.getException();
			throw new NestableException("failed to write message: " + message + " to remote address: " + getRemoteAddress(), cause);
		}
	}

	public static class FactoryImpl implements SocketTransport.Factory {
		/**
		 * Copied into each transport at create time.
		 */
		private SocketMessageListener messageListener;
		
		public FactoryImpl() {
			this(null);
		}
		public FactoryImpl(SocketMessageListener messageListener) {
			this.messageListener = messageListener;
		}
		public SocketTransport create(Object id) {
			// The id must be the IoSession itself; any other type throws ClassCastException.
			IoSession session = (IoSession)id;
			return new MinaTransport(session, messageListener);
		}
		
		public SocketMessageListener getMessageListener() {
			return messageListener;
		}

		public void setMessageListener(SocketMessageListener listener) {
			messageListener = listener;
		}
	}
}
