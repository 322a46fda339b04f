/*
 * Maps String payloads to JMS TextMessages and back, one message per string.
 */
package jp.syvevik.adv.common.messaging.impl.jms.utils;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import jp.syvevik.adv.common.messaging.impl.jms.JmsMessageConverter;

public class TextMessageConverter implements JmsMessageConverter<String> {

	public TextMessageConverter() {
	}

	@Override
	public String convert(Message message) throws JMSException {
		// A message that is not a TextMessage fails here with ClassCastException before any text
		// is read.
		TextMessage textMessage = (TextMessage) message;
		return textMessage.getText();
	}

	@Override
	public Message convert(Session session, String message) throws JMSException {
		TextMessage textMessage = session.createTextMessage();
		textMessage.setText(message);
		return textMessage;
	}

}
