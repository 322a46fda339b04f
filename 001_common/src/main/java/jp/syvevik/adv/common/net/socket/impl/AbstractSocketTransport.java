/*
 * Template for SocketTransport: the public close and write methods are final and only delegate to
 * the abstract doClose and doWrite, so subclasses implement just those two. The overloads without
 * a timeout pass Integer.MAX_VALUE milliseconds, about 24.8 days, rather than an unbounded wait.
 */
package jp.syvevik.adv.common.net.socket.impl;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;

public abstract class AbstractSocketTransport implements SocketTransport {
    protected final AtomicReference<SocketMessageListener> messageListener;

    public AbstractSocketTransport() {
        messageListener = new AtomicReference<SocketMessageListener>();
    }

    protected abstract boolean doClose(long timeout, TimeUnit unit) throws Exception;

    protected abstract boolean doWrite(Serializable message, long timeout, TimeUnit unit) throws Exception;

    public SocketMessageListener getMessageListener() {
        return messageListener.get();
    }

    /**
     * Swaps in the new listener atomically, null allowed. The previous one is dropped without
     * notice.
     */
    public void setMessageListener(SocketMessageListener listener) {
        messageListener.getAndSet(listener);
    }

    public final boolean close() throws Exception {
        return close(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    public final boolean close(long timeout, TimeUnit unit) throws Exception {
        return doClose(timeout, unit);
    }

    public final boolean write(Serializable message) throws Exception {
        return write(message, Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    /**
     * Arguments go to doWrite unchecked, so a null message or a zero or negative timeout is left
     * to the subclass.
     */
    public final boolean write(Serializable message, long timeout, TimeUnit unit) throws Exception {
        return doWrite(message, timeout, unit);
    }
}
