/*
 * Static checks of JMS acknowledge and delivery modes, and four closeQuietly overloads that close
 * a session, connection, producer or consumer and log any exception instead of throwing it.
 */
package jp.syvevik.adv.common.messaging.impl.jms.utils;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for JMS: mode checks, and closes that log a failure instead of throwing; null
 * arguments are ignored.
 */
public abstract class JmsUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(JmsUtils.class);

	/**
	 * Only the three standard modes pass; any other value, including a vendor-specific mode,
	 * returns false.
	 */
	public static boolean isValidAcknowledgeMode(int mode) {
		return mode == Session.AUTO_ACKNOWLEDGE || mode == Session.CLIENT_ACKNOWLEDGE
				|| mode == Session.DUPS_OK_ACKNOWLEDGE;
	}

	public static boolean isValidDeliveryMode(int mode) {
		return mode == DeliveryMode.PERSISTENT || mode == DeliveryMode.NON_PERSISTENT;
	}

	/**
	 * Each overload returns at once on null. Catching Exception also logs runtime failures, while
	 * Errors still propagate; the log text includes the object's toString.
	 */
	public static void closeQuietly(Session session) {
		if (session == null)
			return;
		try {
			session.close();
		} catch (Exception e) {
			LOGGER.error("failed to close session: " + session, e);
		}
	}

	public static void closeQuietly(Connection connection) {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (Exception e) {
			LOGGER.error("failed to close connection: " + connection, e);
		}
	}

	public static void closeQuietly(MessageProducer producer) {
		if (producer == null)
			return;
		try {
			producer.close();
		} catch (Exception e) {
			LOGGER.error("failed to close producer: " + producer, e);
		}
	}

	public static void closeQuietly(MessageConsumer consumer) {
		if (consumer == null)
			return;
		try {
			consumer.close();
		} catch (Exception e) {
			LOGGER.error("failed to close consumer: " + consumer, e);
		}
	}
}
