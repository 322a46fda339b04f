/*
 * Base class for transports that carry Serializable payloads over JMS. The daemon, transaction and
 * acknowledge settings sit in atomic fields and are read only when doConnect runs. doConnect gets
 * a Connection from the configured JmsConnectionFactory, opens one Session, resolves the topic or
 * queue named by the JmsDestination and then starts the connection. doDisconnect closes the
 * session and connection and clears both fields, so the next connect builds them afresh.
 * Subclasses work through the protected session, connection and destination.
 */
package jp.syvevik.adv.common.messaging.impl.jms.transport;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Session;

import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.impl.jms.JmsConnectionFactory;
import jp.syvevik.adv.common.messaging.impl.jms.JmsDestination;
import jp.syvevik.adv.common.messaging.impl.jms.JmsMessageConverter;
import jp.syvevik.adv.common.messaging.impl.jms.utils.JmsUtils;
import jp.syvevik.adv.common.messaging.impl.jms.utils.ObjectMessageConverter;
import jp.syvevik.adv.common.messaging.transport.AbstractTransport;

public abstract class JmsTransport<T extends Serializable> extends
				AbstractTransport<T> {
	/**
	 * Both keys take JmsRepliablePublisherTransport's class name plus a suffix, so every subclass
	 * shares the same two keys.
	 */
	protected static final String MESSAGE_ID_KEY = JmsRepliablePublisherTransport.class
					.getName() + ".MESSAGE_ID";
	protected static final String PRODUCER_ID_KEY = JmsRepliablePublisherTransport.class
					.getName() + ".PRODUCER_ID";

	/**
	 * Set by doConnect and cleared by doDisconnect, so it is null whenever the transport is not
	 * connected.
	 */
	protected Session session;
	protected Connection connection;

	/**
	 * Provider-side topic or queue resolved in doConnect; it stays unchanged when the domain is
	 * neither.
	 */
	protected Destination destination;

	private final AtomicBoolean daemon = new AtomicBoolean(false);
	private final AtomicBoolean transacted = new AtomicBoolean(false);
	private final AtomicInteger acknowledgeMode = new AtomicInteger(
					Session.AUTO_ACKNOWLEDGE);
	private final AtomicReference<JmsConnectionFactory> connectionFactory;
	private final AtomicReference<JmsMessageConverter<T>> messageConverter;

	public JmsTransport(final JmsDestination destination) {
		// The connection factory is left null here, so setConnectionFactory must be called before
		// connecting; payloads travel as ObjectMessage.
		this(destination, null, new ObjectMessageConverter<T>());
	}

	public JmsTransport(final JmsDestination destination,
					final JmsConnectionFactory connectionFactory,
					final JmsMessageConverter<T> messageConverter) {
		super(destination);

		this.connectionFactory = new AtomicReference<JmsConnectionFactory>(
						connectionFactory);
		this.messageConverter = new AtomicReference<JmsMessageConverter<T>>(
						messageConverter);
	}

	@Override
	public JmsDestination getDestination() {
		return (JmsDestination) super.getDestination();
	}

	public final boolean isDaemon() {
		return daemon.get();
	}

	public final void setDaemon(final boolean daemon) {
		assertNotConnected();

		this.daemon.set(daemon);
	}

	public final boolean isTransacted() {
		return transacted.get();
	}

	public final void setTransacted(final boolean transacted) {
		assertNotConnected();

		this.transacted.set(transacted);
	}

	public final int getAcknowledgeMode() {
		return acknowledgeMode.get();
	}

	public final void setAcknowledgeMode(final int ackMode) {
		assertNotConnected();

		// A rejected mode throws MessagingException and leaves the current mode untouched.
		if (!JmsUtils.isValidAcknowledgeMode(ackMode))
			throw new MessagingException("invalid ackMode: " + ackMode,
							getDestination());

		this.acknowledgeMode.set(ackMode);
	}

	public final JmsMessageConverter<T> getMessageConverter() {
		return messageConverter.get();
	}

	public final void setMessageConverter(
					final JmsMessageConverter<T> messageConverter) {
		this.messageConverter.set(messageConverter);
	}

	public final JmsConnectionFactory getConnectionFactory() {
		return connectionFactory.get();
	}

	public final void setConnectionFactory(
					final JmsConnectionFactory connectionFactory) {
		this.connectionFactory.set(connectionFactory);
	}

	@Override
	protected void doConnect() throws Exception {
		// The daemon flag is passed to the factory, which may hand the same underlying connection
		// to several transports.
		this.connection = getConnectionFactory().createConnection(
						getDestination(), isDaemon());
		this.session = this.connection.createSession(isTransacted(),
						getAcknowledgeMode());

		// Domains other than topic or queue leave destination as it was.
		switch (getDestination().getDomain()) {
		case topic:
			this.destination = session.createTopic(getDestination().getName());
			break;
		case queue:
			this.destination = session.createQueue(getDestination().getName());
			break;
		default:
			break;
		}

		// Started last, so delivery begins only after the session and destination exist.
		this.connection.start();
	}

	@Override
	protected void doDisconnect() throws Exception {
		// The session is closed before its connection, and both fields are nulled so a later
		// doConnect starts from scratch.
		JmsUtils.closeQuietly(this.session);
		this.session = null;

		JmsUtils.closeQuietly(this.connection);
		this.connection = null;
	}

}
