package jp.syvevik.adv.common.messaging.transport;

import java.util.List;
import java.util.concurrent.Future;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;

/**
 * The interface for publisher transport which can send messages and receive the replies.
 * 
 * @param <T> The type of message.
 * @see MessageHandler
 */
public interface RepliablePublisherTransport<T> extends PublisherTransport<T> {
    /**
     * Sends the specified message to the destination and returns a future.
     *
     * @param message The message to send.
     * @return The future.
     * @throws MessagingException Failed to send the message.
     */
    Future<?> post(T message) throws MessagingException;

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
