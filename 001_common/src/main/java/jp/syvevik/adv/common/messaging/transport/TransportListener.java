package jp.syvevik.adv.common.messaging.transport;

import jp.syvevik.adv.common.messaging.MessagingException;

/**
 * The interface for transport listener which will be notified when transport's state changes.
 * 
 * @param <T> The type of message.
 */
public interface TransportListener<T> {
    /**
     * Invoked when the transport is connected.
     *
     * @param transport The transport which is connected.
     * @param me The exception. the value <code><strong>null</strong></code> means it is succeeded.
     */
    void onConnected(Transport<T> transport, MessagingException me);

    /**
     * Invoked when the transport is disconnected.
     *
     * @param transport The transport which is disconnected.
     * @param me The exception. the value <code><strong>null</strong></code> means it is succeeded.
     */
    void onDisconnected(Transport<T> transport, MessagingException me);
}
