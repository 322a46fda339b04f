package jp.syvevik.adv.common.messaging.transport;

import java.util.List;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;

/**
 * The interface for subscriber transport which can only receive messages.
 * 
 * @param <T> The type of message.
 * @see MessageHandler
 */
public interface SubscriberTransport<T> extends Transport<T> {
    /**
     * Receives the message from the destination.
     *
     * @param timeout The time-out value.
     * @return The message.
     * @throws MessagingException Failed to receive the message.
     */
    T receive(long timeout) throws MessagingException;

    /**
     * Returns the list of message handlers.
     *
     * @return The list of message handlers.
     */
    List<MessageHandler<T>> getMessageHandlers();

    /**
     * Adds the specified message handler.
     *
     * @param handler The message handler.
     * @return <strong>true</strong> if the handler was added, <strong>false</strong> otherwise.
     */
    boolean addMessageHandler(MessageHandler<T> handler);

    /**
     * Removes the specified message handler.
     *
     * @param handler The message handler.
     * @return <strong>true</strong> if the handler was removed, <strong>false</strong> otherwise.
     */
    boolean removeMessageHandler(MessageHandler<T> handler);
}
