/*
 * Adds request/reply to the publisher. post() stamps each message with a fresh message id, the
 * producer id and a reply-to destination, registers an XFuture under that id and returns it. A
 * consumer on the reply-to destination, opened on connect, keeps only replies that carry this
 * producer's id. It completes the matching future with the converted reply and then passes the
 * reply to every registered handler. The reply-to destination is either a temporary topic or queue
 * or a named destination, depending on the constructor used.
 */
package jp.syvevik.adv.common.messaging.impl.jms.transport;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.impl.jms.JmsDestination;
import jp.syvevik.adv.common.messaging.impl.jms.utils.JmsUtils;
import jp.syvevik.adv.common.messaging.transport.RepliablePublisherTransport;
import jp.syvevik.adv.common.utils.concurrent.future.WeakXFutureMap;
import jp.syvevik.adv.common.utils.concurrent.future.XFuture;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsRepliablePublisherTransport<T extends Serializable> extends JmsPublisherTransport<T>
    implements RepliablePublisherTransport<T> {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(JmsRepliablePublisherTransport.class);

  private jp.syvevik.adv.common.messaging.Destination.Domain temporaryDomain;
  private Destination jmsReplyTo;
  private JmsDestination replyToDestination;
  private MessageConsumer consumer;

  /**
   * Copy-on-write, so the listener thread can iterate while handlers are added or removed.
   */
  private final CopyOnWriteArrayList<MessageHandler<T>> handlers;
  /**
   * Starts at 1; getAndIncrement hands out 1, 2, 3 and so on, and wraps to negative values after
   * Integer.MAX_VALUE.
   */
  private final AtomicInteger messageIdGenerator;
  /**
   * Held in an AtomicReference so that a map injected through setXFutures before connecting is
   * kept rather than replaced.
   */
  private final AtomicReference<WeakXFutureMap<Integer, Object>> xfutures;

  public JmsRepliablePublisherTransport(JmsDestination d,
      jp.syvevik.adv.common.messaging.Destination.Domain temporaryDomain) {
    super(d);
    this.messageIdGenerator = new AtomicInteger(1);
    this.handlers = new CopyOnWriteArrayList<MessageHandler<T>>();
    this.xfutures = new AtomicReference<WeakXFutureMap<Integer, Object>>();
    this.temporaryDomain = temporaryDomain;
  }

  /**
   * With this constructor temporaryDomain stays null, so createJmsReplyTo uses replyToDestination,
   * which must then be non-null.
   */
  public JmsRepliablePublisherTransport(JmsDestination d, JmsDestination replyToDestination) {
    super(d);
    this.messageIdGenerator = new AtomicInteger(1);
    this.handlers = new CopyOnWriteArrayList<MessageHandler<T>>();
    this.xfutures = new AtomicReference<WeakXFutureMap<Integer, Object>>();
    this.replyToDestination = replyToDestination;
  }

  protected void doConnect() throws Exception {
    super.doConnect();

    // compareAndSet creates a map named after the destination only when none exists. After a
    // disconnect the same stopped map is kept and started again here.
    this.xfutures.compareAndSet(null, new WeakXFutureMap<Integer, Object>(getDestination()
        .getName()));
    this.xfutures.get().start();

    this.jmsReplyTo = this.createJmsReplyTo();
    this.consumer = this.session.createConsumer(this.jmsReplyTo);
    this.consumer.setMessageListener(new Listener2Handler());
  }

  protected void doDisconnect() throws Exception {
    JmsUtils.closeQuietly(this.consumer);
    this.consumer = null;
    LifecycleUtils.stopQuietly(this.xfutures.get(), 0);
    super.doDisconnect();
  }

  public Future<?> post(T message) throws MessagingException {
    assertConnected();
    boolean successful = false;
    // The id is drawn before the try block so the finally block removes the future under the same
    // id.
    int messageId = this.messageIdGenerator.getAndIncrement();
    try {
      if (isVerbose() && LOGGER.isInfoEnabled())
        LOGGER.info("start to post message: {} to destination: {}, message id: {}", message,
            getDestination(), messageId);

      Message m = this.getMessageConverter().convert(this.session, message);
      // The reply-to destination and both id properties are what the subscriber's reply() copies
      // back, so the reply can be routed to this transport.
      m.setJMSReplyTo(this.jmsReplyTo);
      m.setIntProperty(MESSAGE_ID_KEY, messageId);
      m.setIntProperty(PRODUCER_ID_KEY, getProducerId());

      XFuture<Object> r = new XFuture<Object>(messageId);
      // The future is registered before sending, so a reply that arrives before send() returns
      // still finds it.
      getXFutures().put(messageId, r);

      getProducer().send(m, getDeliveryMode(), getPriority(), getTimeToLive());

      if (isTransacted())
        this.session.commit();

      if (isVerbose() && LOGGER.isInfoEnabled())
        LOGGER.info("message: {} was successfully posted to destination: {}, message id: {}",
            message, getDestination(), messageId);
      successful = true;
      return r;
    } catch (JMSException e) {
      throw new MessagingException("failed to send message: " + message, e, getDestination());
    } finally {
      // On any failure, JMSException or runtime, the future is removed so the map keeps no entries
      // for unsent messages.
      if (!successful)
        getXFutures().remove(messageId);
    }
  }

  public jp.syvevik.adv.common.messaging.Destination.Domain getTemporaryDomain() {
    return this.temporaryDomain;
  }

  public JmsDestination getReplyToDestination() {
    return this.replyToDestination;
  }

  public WeakXFutureMap<Integer, Object> getXFutures() {
    return this.xfutures.get();
  }

  public void setXFutures(WeakXFutureMap<Integer, Object> xfutures) {
    this.xfutures.set(xfutures);
  }

  public List<MessageHandler<T>> getMessageHandlers() {
    return this.handlers;
  }

  public boolean addMessageHandler(MessageHandler<T> handler) {
    return handler != null && !this.handlers.contains(handler) ? this.handlers.add(handler) : false;
  }

  public boolean removeMessageHandler(MessageHandler<T> handler) {
    return handler != null ? this.handlers.remove(handler) : false;
  }

  protected Destination createJmsReplyTo() throws Exception {
    // A temporary domain takes precedence, and the session creates a fresh temporary topic or
    // queue on each connect.
    if (this.temporaryDomain != null)
      switch (temporaryDomain) {
        case topic:
          return this.session.createTemporaryTopic();
        case queue:
          return this.session.createTemporaryQueue();
        default:
          throw new RuntimeException("assertion failed, invalid temporary domain");
      }

    // Otherwise the named reply destination is resolved in its own domain; a null
    // replyToDestination fails here with a NullPointerException.
    switch (this.replyToDestination.getDomain()) {
      case topic:
        return this.session.createTopic(this.replyToDestination.getName());
      case queue:
        return this.session.createQueue(this.replyToDestination.getName());
      default:
        throw new RuntimeException("assertion failed, invalid reply to destinai");
    }
  }

  /**
   * Runs on the JMS delivery thread for each message that arrives on the reply-to destination.
   */
  protected class Listener2Handler implements MessageListener {

    public void onMessage(Message m) {
      T message = null;
      MessagingException me = null;
      try {

        int mid = m.getIntProperty(MESSAGE_ID_KEY);
        if (isVerbose() && LOGGER.isInfoEnabled())
          LOGGER.info("received a reply message: {}, message id: {}", message, mid);

        int pid = m.getIntProperty(PRODUCER_ID_KEY);
        // A reply stamped with another producer's id is dropped without conversion, without
        // completing any future and without reaching the handlers.
        if (pid != getProducerId()) {
          if (isVerbose() && LOGGER.isInfoEnabled())
            LOGGER.info("the reply message with message id: {} was ignored", mid);
          return;
        }

        message = (T) getMessageConverter().convert(m);
        // Completes the future stored under this id; for example, a reply carrying id 5 completes
        // the XFuture returned by the post() call that drew id 5.
        getXFutures().setResult(mid, message);
      } catch (JMSException e) {
        // A JMSException while reading properties or converting leaves message null, and the error
        // goes to each handler through onException.
        me = new MessagingException(e, getDestination());
        LOGGER.error("faled to process reply message, destination: " + getDestination(), e);
      }

      // Handlers run after the future is completed; an exception from one handler is logged so the
      // rest still run.
      for (MessageHandler<T> handler : getMessageHandlers())
        try {
          if (me != null)
            handler.onException(me);
          else
            handler.onMessage(message);
        } catch (Exception e) {
          LOGGER.error("unhandled exception in message handler, destination: " + getDestination(), e);
        }
    }

  }

}
