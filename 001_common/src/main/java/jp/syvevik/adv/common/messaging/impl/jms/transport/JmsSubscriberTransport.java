/*
 * Receives payloads from one JMS destination, either by polling with receive() or through a
 * message listener that pushes them to registered handlers. The listener exists only while at
 * least one handler is registered and the transport is connected. Each received message is
 * converted, and if it names a reply-to destination it is wrapped in a proxy whose
 * RepliableMessage methods send a reply. Handler registration, connect and disconnect are
 * synchronized, so installing or removing the listener cannot interleave with creating or closing
 * the consumer.
 */
package jp.syvevik.adv.common.messaging.impl.jms.transport;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.RepliableMessage;
import jp.syvevik.adv.common.messaging.impl.jms.JmsDestination;
import jp.syvevik.adv.common.messaging.impl.jms.utils.JmsUtils;
import jp.syvevik.adv.common.messaging.transport.SubscriberTransport;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.IntroductionInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultIntroductionAdvisor;

public class JmsSubscriberTransport<T extends Serializable> extends JmsTransport<T> implements
    SubscriberTransport<T> {

  private static final Logger LOGGER = LoggerFactory.getLogger(JmsSubscriberTransport.class);

  private boolean noLocal;
  private String messageSelector;

  private MessageProducer producer;
  private MessageConsumer consumer;
  private final CopyOnWriteArrayList<MessageHandler<T>> handlers;

  /**
   * Defaults to a non-daemon, non-transacted session with automatic acknowledgement.
   */
  public JmsSubscriberTransport(JmsDestination d) {
    super(d);
    super.setDaemon(false);
    super.setTransacted(false);
    super.setAcknowledgeMode(Session.AUTO_ACKNOWLEDGE);
    this.handlers = new CopyOnWriteArrayList<MessageHandler<T>>();
  }

  public boolean isNoLocal() {
    return this.noLocal;
  }

  public void setNoLocal(boolean noLocal) {
    this.noLocal = noLocal;
  }

  public String getMessageSelector() {
    return this.messageSelector;
  }

  public void setMessageSelector(String messageSelector) {
    this.messageSelector = messageSelector;
  }

  protected synchronized void doConnect() throws Exception {
    super.doConnect();

    // The selector filters messages by their properties; noLocal drops messages published on this
    // same connection.
    this.consumer =
        this.session.createConsumer(this.destination, this.getMessageSelector(), this.isNoLocal());
    // With no handlers the consumer gets no listener, so receive() can be used; addMessageHandler
    // installs a listener later.
    if (this.getMessageHandlers().size() > 0)
      this.consumer.setMessageListener(new Listener2Handler());

    // A producer without a destination must name one on every send, which lets reply() target each
    // request's own reply-to; replies go non-persistent.
    this.producer = this.session.createProducer(null);
    this.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
  }

  protected synchronized void doDisconnect() throws Exception {
    JmsUtils.closeQuietly(this.producer);
    this.producer = null;

    JmsUtils.closeQuietly(this.consumer);
    this.consumer = null;

    super.doDisconnect();
  }

  public T receive(long timeout) throws MessagingException {
    assertConnected();
    Message m = null;
    try {
      // A timeout of zero or less polls once and returns null when nothing is waiting; a positive
      // value blocks for up to that many milliseconds.
      if (timeout <= 0)
        m = this.consumer.receiveNoWait();
      else
        m = this.consumer.receive(timeout);

      // Commits even when nothing arrived. Client acknowledgement happens only for a received
      // message, and under the default auto mode neither branch runs.
      if (isTransacted())
        this.session.commit();
      else if (this.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE && m != null)
        m.acknowledge();
    } catch (JMSException e) {
      throw new MessagingException("failed to receive message", e, getDestination());
    }
    return m == null ? null : this.convert(m);
  }

  @Override
  public synchronized List<MessageHandler<T>> getMessageHandlers() {
    return this.handlers;
  }

  @Override
  public synchronized boolean addMessageHandler(MessageHandler<T> handler) {
    boolean r = false;
    if (handler != null && !this.handlers.contains(handler))
      r = this.handlers.add(handler);
    else
      r = false;

    try {
      // The listener is installed only when this call added a handler, the transport is connected
      // and no listener is set yet, so repeated adds install it once.
      if (r && this.isConnected() && this.consumer.getMessageListener() == null)
        this.consumer.setMessageListener(new Listener2Handler());
      return r;
    } catch (JMSException e) {
      throw new MessagingException(e, this.getDestination());
    }
  }

  @Override
  public synchronized boolean removeMessageHandler(MessageHandler<T> handler) {
    boolean r = false;
    if (handler == null)
      r = false;
    else
      r = this.handlers.remove(handler);

    try {
      // When the last handler is removed while connected, the listener is cleared so that messages
      // are left for receive().
      if (this.isConnected() && this.getMessageHandlers().size() == 0
          && this.consumer.getMessageListener() != null)
        this.consumer.setMessageListener(null);
      return r;
    } catch (JMSException e) {
      throw new MessagingException(e, this.getDestination());
    }
  }

  /**
   * Messages that carry a reply-to destination are wrapped in a proxy that also implements
   * RepliableMessage, unless their class is final and so cannot be proxied.
   */
  protected T convert(Message m) throws MessagingException {
    if (m == null) {
      LOGGER.warn("received a null message from destination: {}", getDestination());
      return null;
    }

    try {
      T message = (T) getMessageConverter().convert(m);
      if (isVerbose() && LOGGER.isInfoEnabled())
        LOGGER.info("received a message: {} from destination: {}", message, getDestination());
      // A final payload class cannot be subclassed for the proxy, so it is returned unwrapped and
      // cannot be replied to through RepliableMessage.
      if (m.getJMSReplyTo() != null && !Modifier.isFinal(message.getClass().getModifiers())) {
        ProxyFactory pf = new ProxyFactory();
        // Class-based proxying makes the proxy a subclass of the payload's class, so callers can
        // keep using it as T and can also cast it to RepliableMessage.
        pf.setProxyTargetClass(true);
        pf.addInterface(RepliableMessage.class);
        // The introduction advisor routes RepliableMessage calls to an Interceptor that holds both
        // the payload and the original JMS message.
        pf.addAdvisor(new DefaultIntroductionAdvisor(new Interceptor(message, m)));
        pf.setTarget(message);
        message = (T) pf.getProxy();
      }
      return message;
    } catch (Exception e) {
      throw new MessagingException("failed to convert message", e, getDestination());
    }
  }

  /**
   * Converts each delivered message once and gives the same result, or the same conversion error,
   * to each handler in list order.
   */
  protected class Listener2Handler implements MessageListener {

    public void onMessage(Message m) {
      T message = null;
      MessagingException me = null;

      try {
        message = convert(m);
      } catch (MessagingException e) {
        me = e;
      }

      for (MessageHandler<T> handler : getMessageHandlers())
        try {
          if (me != null)
            handler.onException(me);
          else
            handler.onMessage(message);
        } catch (Exception e) {
          // A handler's exception is logged and does not stop delivery to later handlers.
          LOGGER.error("unhandled exception in message handler, destination: " + getDestination(), e);
        }
    }

  }

  /**
   * Supplies the RepliableMessage side of the proxy, using the enclosing transport's session and
   * producer at the moment reply() is called.
   */
  protected class Interceptor implements RepliableMessage<T>, IntroductionInterceptor {

    private final T message;
    private final Message jmsMessage;

    public Interceptor(T message, Message jmsMessage) {
      this.message = message;
      this.jmsMessage = jmsMessage;
    }

    public T getMessage() {
      return this.message;
    }

    public void reply(T reply) throws MessagingException {
      assertConnected();
      try {
        Message m = getMessageConverter().convert(session, reply);
        // Copying both ids lets the requesting JmsRepliablePublisherTransport accept the reply and
        // complete its future; a request carrying message id 7 gets a reply carrying id 7.
        m.setIntProperty(MESSAGE_ID_KEY, jmsMessage.getIntProperty(MESSAGE_ID_KEY));
        m.setIntProperty(PRODUCER_ID_KEY, jmsMessage.getIntProperty(PRODUCER_ID_KEY));

        // Sent to the request's own JMSReplyTo through the unidentified producer, so one producer
        // can answer requests from any publisher.
        producer.send(jmsMessage.getJMSReplyTo(), m);
      } catch (JMSException e) {
        throw new MessagingException("failed to send reply message: " + reply, e, getDestination());
      }
    }

    public boolean implementsInterface(Class clazz) {
      return RepliableMessage.class.isAssignableFrom(clazz);
    }

    public Object invoke(MethodInvocation mi) throws Throwable {
      if (this.implementsInterface(mi.getMethod().getDeclaringClass())) {
        // Methods declared by RepliableMessage or its subtypes run on this interceptor by
        // reflection; all other calls proceed to the target payload.
        return AopUtils.invokeJoinpointUsingReflection(this, mi.getMethod(), mi.getArguments());
      } else {
        return mi.proceed();
      }
    }

  }

}
