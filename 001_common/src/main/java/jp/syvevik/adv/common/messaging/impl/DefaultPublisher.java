/*
 * Sends messages through a publisher transport, first running each message past a list of filters
 * and reporting each step to a list of observers. When any filter refuses a message, nothing is
 * sent and observers only get onRejected. Otherwise observers see preSend, the transport sends,
 * then observers see postSend. Any failure reaches callers as a MessagingException after observers
 * get onFailed.
 */
package jp.syvevik.adv.common.messaging.impl;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.syvevik.adv.common.messaging.MessageFilter;
import jp.syvevik.adv.common.messaging.MessageObserver;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.Publisher;
import jp.syvevik.adv.common.messaging.transport.PublisherTransport;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPublisher<T extends Serializable>
									extends AbstractMessenger<T>
									implements Publisher<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPublisher.class);

	/**
	 * Fixed at construction, and also used to name the destination when a send error is wrapped.
	 */
	protected final PublisherTransport<T> transport;

	/**
	 * Copy-on-write lists let send iterate a snapshot while other threads add or remove filters
	 * and observers.
	 */
	protected final CopyOnWriteArrayList<MessageFilter<T>> filters;

	protected final CopyOnWriteArrayList<MessageObserver<T>> observers;

	public DefaultPublisher(final PublisherTransport<T> transport) {
		this.transport = transport;
		this.filters = new CopyOnWriteArrayList<MessageFilter<T>>();
		this.observers = new CopyOnWriteArrayList<MessageObserver<T>>();
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		builder.append("transport", transport);

		return builder.toString();
	}

	@Override
	public final void send(final T message) throws MessagingException {
		// Holds the failure so the finally block notifies observers once and then rethrows; a
		// rejected or successful send leaves it null and returns normally.
		MessagingException me = null;
		try {
			// フィルター処理
			if (filter(message)) {
				notifyOnRejectedObservers(message);
				return;
			}

			// 送信前Observer処理
			notifyPreSendObservers(message);

			// メッセージ送信
			getTransport().send(message);

			// 送信後Observer処理
			notifyPostSendObservers(message);

		} catch (MessagingException e) {
			me = e;
		} catch (Exception e) {
			// Other exceptions, such as one thrown by a filter or a non-messaging transport error,
			// are wrapped with the transport's destination so callers only ever see
			// MessagingException.
			me = new MessagingException("failed to send message: " + message,
										e,
										transport.getDestination());
		} finally {
			if (me != null) {
				notifyOnFailedObservers(message, me);
				throw me;
			}
		}
	}

	public PublisherTransport<T> getTransport() {
		return transport;
	}

	public List<MessageFilter<T>> getMessageFilters() {
		return filters;
	}

	public boolean addMessageFilter(final MessageFilter<T> filter) {
		// Null and duplicate filters are refused with false, so each registered filter runs at
		// most once per send.
		if (filter == null || filters.contains(filter)) return false;

		return filters.add(filter);
	}

	public boolean removeMessageFilter(final MessageFilter<T> filter) {
		if (filter == null) return false;

		return filters.remove(filter);
	}

	public List<MessageObserver<T>> getMessageObservers() {
		return observers;
	}

	public boolean addMessageObserver(final MessageObserver<T> observer) {
		if (observer == null || observers.contains(observer)) return false;

		return observers.add(observer);
	}

	public boolean removeMessageObserver(final MessageObserver<T> observer) {
		if (observer == null) return false;

		return observers.remove(observer);
	}

	/**
	 * Returns true when the message must be dropped, stopping at the first filter whose accepts
	 * returns false; for filters [a, b] where a accepts and b refuses, both are called and the
	 * result is true. With no filters every message passes.
	 */
	protected boolean filter(final T message) {
		if (filters == null || filters.size() == 0) return false;

		for (MessageFilter<T> filter : filters) {
			if (filter.accepts(message)) continue;

			return true;
		}

		return false;
	}

	/**
	 * Each observer is called in its own try, so one that throws is logged and the rest still run;
	 * the result only says whether any observers were registered.
	 */
	protected boolean notifyOnRejectedObservers(final T message) {
		if (observers == null || observers.size() == 0) return false;

		for (MessageObserver<T> observer : observers) {
			try {
				observer.onRejected(message);
			} catch (Exception e) {
				LOGGER.error("failed to notify observer: " + observer);
			}
		}

		return true;
	}

	protected boolean notifyPreSendObservers(final T message) {
		if (observers == null || observers.size() == 0) return false;

		for (MessageObserver<T> observer : observers) {
			try {
				observer.preSend(message);
			} catch (Exception e) {
				LOGGER.error("failed to notify observer: " + observer);
			}
		}

		return true;
	}

	protected boolean notifyPostSendObservers(final T message) {
		if (observers == null || observers.size() == 0) return false;

		for (MessageObserver<T> observer : observers) {
			try {
				observer.postSend(message);
			} catch (Exception e) {
				LOGGER.error("failed to notify observer: " + observer);
			}
		}

		return true;
	}

	/**
	 * Failures thrown by onFailed observers are logged here and never replace the exception that
	 * send rethrows.
	 */
	protected boolean notifyOnFailedObservers(final T message,
											  final MessagingException exception) {
		if (observers == null || observers.size() == 0) return false;

		for (MessageObserver<T> observer : observers) {
			try {
				observer.onFailed(message, exception);
			} catch (Exception e) {
				LOGGER.error("failed to notify observer: " + observer);
			}
		}

		return true;
	}
}
