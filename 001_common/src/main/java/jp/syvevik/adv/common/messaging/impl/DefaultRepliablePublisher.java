/*
 * Adds a post operation to the default publisher that runs the same filter and observer steps as
 * send but returns the transport's Future, and hands message handler registration straight to the
 * transport.
 */
package jp.syvevik.adv.common.messaging.impl;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Future;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.RepliablePublisher;
import jp.syvevik.adv.common.messaging.transport.RepliablePublisherTransport;

public class DefaultRepliablePublisher<T extends Serializable>
									extends DefaultPublisher<T>
									implements RepliablePublisher<T> {

	public DefaultRepliablePublisher(final RepliablePublisherTransport<T> transport) {
		super(transport);
	}

	@Override
	public Future<?> post(final T message) throws MessagingException {
		// Stays null when a filter rejects the message, so post then returns null instead of a
		// Future.
		Future<?> r = null;
		MessagingException me = null;
		try {
			// フィルター処理
			if (filter(message)) {
				notifyOnRejectedObservers(message);
				return null;
			}

			// 送信前Observer処理
			notifyPreSendObservers(message);

			// メッセージ送信
			r = this.getTransport().post(message);

			// 送信後Observer処理
			notifyPostSendObservers(message);

		} catch (MessagingException e) {
			me = e;
		} catch (Exception e) {
			// Wrapped with the destination and reported through onFailed before rethrowing, the
			// same way send handles errors.
			me = new MessagingException("failed to send message: " + message,
										e,
										transport.getDestination());
		} finally {
			if (me != null) {
				notifyOnFailedObservers(message, me);
				throw me;
			}
		}

		return r;
	}

	@Override
	public RepliablePublisherTransport<T> getTransport() {
		// The cast holds because the only constructor accepts a RepliablePublisherTransport, which
		// the parent stores in its final field.
		return (RepliablePublisherTransport<T>)super.getTransport();
	}

	@Override
	public List<MessageHandler<T>> getMessageHandlers() {
		return getTransport().getMessageHandlers();
	}

	@Override
	public boolean addMessageHandler(final MessageHandler<T> handler) {
		return getTransport().addMessageHandler(handler);
	}

	@Override
	public boolean removeMessageHandler(final MessageHandler<T> handler) {
		return getTransport().removeMessageHandler(handler);
	}
}
