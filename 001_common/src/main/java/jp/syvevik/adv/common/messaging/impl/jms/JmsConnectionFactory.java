/*
 * Opens a JMS Connection for a given JmsDestination; implementations decide what the resume flag
 * changes.
 */
package jp.syvevik.adv.common.messaging.impl.jms;

import javax.jms.Connection;
import javax.jms.JMSException;

public interface JmsConnectionFactory {

  Connection createConnection(JmsDestination destination, boolean resume) throws JMSException;

}
