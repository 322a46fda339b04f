package jp.syvevik.adv.common.messaging.transport;

import jp.syvevik.adv.common.messaging.MessagingException;

/**
 * The interface for publisher transport which can only send messages.
 * 
 * @param <T> The type of message.
 */
public interface PublisherTransport<T> extends Transport<T> {
    /**
     * Sends the specified message to the destination.
     *
     * @param message The message to send.
     * @throws MessagingException Failed to send the message.
     */
    void send(T message) throws MessagingException;
}
