/*
 * Sends payloads to one JMS destination through a single MessageProducer that is created on
 * connect and closed on disconnect. Delivery settings live in atomics, so any thread can change
 * them and each send reads their current values. send() converts the payload with the inherited
 * message converter, hands it to the producer and commits when the session is transacted.
 */
package jp.syvevik.adv.common.messaging.impl.jms.transport;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.impl.jms.JmsDestination;
import jp.syvevik.adv.common.messaging.impl.jms.utils.JmsUtils;
import jp.syvevik.adv.common.messaging.transport.PublisherTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsPublisherTransport<T extends Serializable> extends JmsTransport<T> implements
    PublisherTransport<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(JmsPublisherTransport.class);

  private int producerId;
  private MessageProducer producer;

  private final AtomicLong timeToLive;
  private final AtomicInteger priority;
  private final AtomicInteger deliveryMode;

  /**
   * Defaults are a non-daemon, non-transacted session, time-to-live 0 (no expiry in JMS), priority
   * 0 (the lowest JMS priority) and non-persistent delivery.
   */
  public JmsPublisherTransport(JmsDestination d) {
    super(d);
    super.setDaemon(false);
    super.setTransacted(false);
    this.timeToLive = new AtomicLong(0);
    this.priority = new AtomicInteger(0);
    this.deliveryMode = new AtomicInteger(DeliveryMode.NON_PERSISTENT);
  }

  public int getProducerId() {
    return this.producerId;
  }

  public MessageProducer getProducer() {
    return this.producer;
  }

  public final int getPriority() {
    return this.priority.get();
  }

  public final void setPriority(int p) {
    this.priority.set(p);
  }

  public final long getTimeToLive() {
    return this.timeToLive.get();
  }

  public final void setTimeToLive(long ttl) {
    this.timeToLive.set(ttl);
  }

  public final int getDeliveryMode() {
    return this.deliveryMode.get();
  }

  /**
   * A value JmsUtils rejects raises MessagingException before anything is stored, so the previous
   * mode stays in effect.
   */
  public final void setDeliveryMode(int deliveryMode) {
    if (!JmsUtils.isValidDeliveryMode(deliveryMode))
      throw new MessagingException("invalid deliveryMode: " + deliveryMode, getDestination());
    this.deliveryMode.set(deliveryMode);
  }

  protected void doConnect() throws Exception {
    super.doConnect();
    // Relies on the parent's doConnect having opened the session and set the destination, so super
    // must run first.
    this.producer = this.session.createProducer(this.destination);
    // The id is the producer's identity hash, which Java does not guarantee to be unique.
    this.producerId = System.identityHashCode(this.producer);
    LOGGER.info("producer was successfully started, id: {}, destination: {}", getProducerId(),
        getDestination());
  }

  protected void doDisconnect() throws Exception {
    // The producer is closed and cleared before the parent's teardown runs.
    JmsUtils.closeQuietly(this.producer);
    this.producer = null;
    super.doDisconnect();
  }

  public void send(T message) throws MessagingException {
    assertConnected();

    try {
      if (isVerbose() && LOGGER.isInfoEnabled())
        LOGGER.info("start to send message: {} to destination: {}", message, getDestination());

      Message m = this.getMessageConverter().convert(this.session, message);
      // Delivery mode, priority and time-to-live are read at send time, so a setter call affects
      // the next send.
      this.producer.send(m, getDeliveryMode(), getPriority(), getTimeToLive());

      // In a transacted session nothing is delivered until commit, so each send is committed as
      // its own transaction.
      if (isTransacted())
        this.session.commit();

      if (isVerbose() && LOGGER.isInfoEnabled())
        LOGGER.info("message: {} was successfully sent to destination: {}", message,
            getDestination());
    } catch (JMSException e) {
      // Only JMSException is wrapped; a runtime failure from the converter propagates unchanged.
      throw new MessagingException("failed to send message: " + message, e, getDestination());
    }
  }

}
