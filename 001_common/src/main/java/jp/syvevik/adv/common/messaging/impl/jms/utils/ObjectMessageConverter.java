/*
 * Maps payloads of type T to JMS ObjectMessages and back; JmsTransport uses it when no converter
 * is given.
 */
package jp.syvevik.adv.common.messaging.impl.jms.utils;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import jp.syvevik.adv.common.messaging.impl.jms.JmsMessageConverter;

public class ObjectMessageConverter<T extends Serializable> implements
				JmsMessageConverter<T> {

	public ObjectMessageConverter() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public T convert(Message message) throws JMSException {
		// Any other message type fails here with ClassCastException; the cast to T is unchecked,
		// so a payload of the wrong type fails only where the caller uses it.
		ObjectMessage objectMessage = (ObjectMessage) message;
		return (T) objectMessage.getObject();
	}

	@Override
	public Message convert(Session session, T message) throws JMSException {
		ObjectMessage objectMessage = session.createObjectMessage();
		objectMessage.setObject(message);
		return objectMessage;
	}

}
