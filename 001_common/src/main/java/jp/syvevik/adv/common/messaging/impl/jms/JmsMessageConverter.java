/*
 * Converts payloads of type T to and from JMS Messages; outgoing Messages are built from the given
 * Session.
 */
package jp.syvevik.adv.common.messaging.impl.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public interface JmsMessageConverter<T> {

  T convert(Message jmsMessage) throws JMSException;

  Message convert(Session session, T message) throws JMSException;

}
