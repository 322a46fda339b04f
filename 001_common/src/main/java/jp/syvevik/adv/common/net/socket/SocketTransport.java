/*
 * Handle for one connection: an id, its local and remote addresses, and close and write calls,
 * each with an optional timeout and a boolean result. It also holds one settable listener for
 * incoming messages. The nested Factory builds a transport from an id, and the nested Listener
 * receives its create, connect, disconnect and exception events.
 */
package jp.syvevik.adv.common.net.socket;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

public interface SocketTransport {
    interface Factory {
        SocketTransport create(Object transportId);
    }

    interface Listener {
        void onCreate(SocketTransport transport);

        void onConnect(SocketTransport transport);

        void onDisconnect(SocketTransport transport);

        void onException(SocketTransport transport, Throwable cause);
    }

    Object getId();

    SocketAddress getLocalAddress();

    SocketAddress getRemoteAddress();

    boolean close() throws Exception;

    boolean close(long timeout, TimeUnit unit) throws Exception;

    boolean write(Serializable message) throws Exception;

    boolean write(Serializable message, long timeout, TimeUnit unit) throws Exception;

    SocketMessageListener getMessageListener();

    void setMessageListener(SocketMessageListener listener);
}
