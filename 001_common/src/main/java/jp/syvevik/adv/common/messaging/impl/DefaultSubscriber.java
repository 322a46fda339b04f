/*
 * Receives messages synchronously from a subscriber transport and lets asynchronous message
 * handlers be registered on that same transport, which owns the handler list.
 */
package jp.syvevik.adv.common.messaging.impl;

import java.io.Serializable;
import java.util.List;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.Subscriber;
import jp.syvevik.adv.common.messaging.transport.SubscriberTransport;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class DefaultSubscriber<T extends Serializable>
									extends AbstractMessenger<T>
									implements Subscriber<T> {

	protected final SubscriberTransport<T> transport;

	public DefaultSubscriber(final SubscriberTransport<T> transport) {
		this.transport = transport;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("transport", transport);

		return builder.toString();
	}

	/**
	 * Returns whatever the transport yields, null on a timeout with no message; a
	 * MessagingException passes through untouched, while any other exception is wrapped with the
	 * transport's destination.
	 */
	public final T receive(final long timeout) throws MessagingException {
		try {
			T r = getTransport().receive(timeout);
			return (r != null) ? r : null;
		} catch (MessagingException e) {
			throw e;
		} catch (Exception e) {
			throw new MessagingException("failed to receive",
										 e,
										 transport.getDestination());
		}
	}

	public SubscriberTransport<T> getTransport() {
		return transport;
	}

	/**
	 * Reads and changes go straight to the transport, so handlers registered here land in the
	 * transport's own list.
	 */
	public List<MessageHandler<T>> getMessageHandlers() {
		return transport.getMessageHandlers();
	}

	public boolean addMessageHandler(final MessageHandler<T> handler) {
		return transport.addMessageHandler(handler);
	}

	public boolean removeMessageHandler(final MessageHandler<T> handler) {
		return transport.removeMessageHandler(handler);
	}
}
