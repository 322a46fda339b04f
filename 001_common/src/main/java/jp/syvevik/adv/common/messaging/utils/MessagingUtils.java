package jp.syvevik.adv.common.messaging.utils;

import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.RepliableMessage;

/**
 * The utility for messaging.
 */
public abstract class MessagingUtils {
    /**
     * Returns whether the message is repliable.
     *
     * @param message The message, maybe <strong>null</strong>.
     * @return <strong>true</strong> if the message is repliable.
     */
    public static <T> boolean isRepliable(T message) {
        // Null is never repliable, so reply with a null message throws MessagingException instead
        // of a NullPointerException.
        if (message == null) {
            return false;
        } else {
            return RepliableMessage.class.isAssignableFrom(message.getClass());
        }
    }

    /**
     * Replies the message.
     * 
     * @param message The message to reply.
     * @param reply The reply of the message.
     * @throws MessagingException The message is not repliable.
     */
    public static <T> void reply(T message, T reply) throws MessagingException {
        // check
        if (!isRepliable(message)) {
            // The message is checked before the cast below, so a wrong message type gives a
            // MessagingException, never a ClassCastException.
            throw new MessagingException("not repliable message: " + message);
        }
        
        // set
        ((RepliableMessage<T>) message).reply(reply);
    }
}
