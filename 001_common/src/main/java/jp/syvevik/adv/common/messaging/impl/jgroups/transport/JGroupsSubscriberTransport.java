/*
 * Receives messages from a JGroups channel, either synchronously through receive or, when handlers
 * are registered, through a Dispatcher thread that blocks on the consumer and passes each message
 * or error to every handler. Connect opens the channel, a producer used only for replies, and a
 * consumer sized by prefetchSize; disconnect interrupts the dispatcher and closes both. Each
 * incoming message passes through convert, which may wrap the payload in a Spring AOP class proxy
 * that also implements RepliableMessage, so that a handler can call reply to answer the sender.
 * Starting and stopping the dispatcher happens under this object's monitor.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.transport;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.MessagingInterruptedException;
import jp.syvevik.adv.common.messaging.RepliableMessage;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsMessage;
import jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel;
import jp.syvevik.adv.common.messaging.impl.jgroups.utils.JGroupsUtils;
import jp.syvevik.adv.common.messaging.transport.SubscriberTransport;

import org.aopalliance.intercept.MethodInvocation;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.IntroductionInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultIntroductionAdvisor;

/**
 * JGroups subscriber transport.
 * 
 * @param <T> Message type
 */
public class JGroupsSubscriberTransport<T extends Serializable> extends JGroupsTransport<T> implements
        SubscriberTransport<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JGroupsSubscriberTransport.class);

    /**
     * Passed to createConsumer in doConnect, so a change takes effect only at the next connect.
     */
    private volatile int prefetchSize = 32767;

    /**
     * Set while a dispatcher thread has been started and not yet stopped; receive checks it to
     * refuse synchronous calls.
     */
    private volatile Dispatcher dispatcher;

    /**
     * Used only by Interceptor.reply to send answers back.
     */
    private volatile JGroupsChannel.Producer producer;

    private volatile JGroupsChannel.Consumer consumer;

    private final CopyOnWriteArrayList<MessageHandler<T>> handlers = new CopyOnWriteArrayList<MessageHandler<T>>();

    public JGroupsSubscriberTransport(JGroupsDestination d) {
        super(d);
    }

    @Override
    synchronized protected void doConnect() throws Exception {
        super.doConnect();
        producer = channel.createProducer();
        consumer = channel.createConsumer(prefetchSize);
        // Starts a dispatcher here only for handlers added before connecting; a handler added
        // later starts one in addMessageHandler instead.
        if (getMessageHandlers().size() > 0 && dispatcher == null) {
            dispatcher = new Dispatcher(new StringBuilder(getClass().getSimpleName()).append(".dispatcher").toString());
            // A daemon thread does not keep the JVM running at exit.
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
    }

    @Override
    synchronized protected void doDisconnect() throws Exception {
        // The thread is interrupted without waiting for it to end; its loop checks the interrupt
        // flag and isConnected before each receive.
        if (dispatcher != null) {
            dispatcher.interrupt();
            dispatcher = null;
        }
        JGroupsUtils.closeQuietly(producer);
        JGroupsUtils.closeQuietly(consumer);
        producer = null;
        consumer = null;
        super.doDisconnect();
    }

    @Override
    public T receive(long timeout) throws MessagingException {
        assertConnected();
        // While a dispatcher reads from the consumer, a synchronous receive would compete with it
        // for messages, so the call is refused.
        if (dispatcher != null) {
            throw new MessagingException("cannot synchronously receive a message when MessageHandlers are set",
                    getDestination());
        }
        try {
            Message m = consumer.receive(timeout);
            // convert maps a null Message to null, so receive returns null when the consumer
            // yields no message.
            return convert(m);
        } catch (MessagingException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MessagingInterruptedException(getDestination());
        } catch (Exception e) {
            throw new MessagingException("failed to receive message", e, getDestination());
        }
    }

    public int getPrefetchSize() {
        return prefetchSize;
    }

    public void setPrefetchSize(int prefetchSize) {
        this.prefetchSize = prefetchSize;
    }

    @Override
    synchronized public List<MessageHandler<T>> getMessageHandlers() {
        return handlers;
    }

    @Override
    synchronized public boolean addMessageHandler(MessageHandler<T> handler) {
        boolean r = false;
        // Null or a duplicate handler is rejected, and r stays false.
        if (handler == null || handlers.contains(handler)) {
            r = false;
        } else {
            r = handlers.add(handler);
        }
        try {
            // Starts a dispatcher only when connected; otherwise doConnect starts one later
            // because handlers then exist.
            if (r && isConnected()) {
                if (dispatcher == null) {
                    dispatcher = new Dispatcher(new StringBuilder(getClass().getSimpleName()).append(".dispatcher")
                            .toString());
                    dispatcher.start();
                }
            }
            return r;
        } catch (Exception e) {
            throw new MessagingException(e, getDestination());
        }
    }

    @Override
    synchronized public boolean removeMessageHandler(MessageHandler<T> handler) {
        boolean r = false;
        if (handler == null) {
            r = false;
        } else {
            r = handlers.remove(handler);
        }
        try {
            // Removing the last handler stops the dispatcher, which makes synchronous receive
            // usable again.
            if (getMessageHandlers().size() == 0 && dispatcher != null) {
                dispatcher.interrupt();
                dispatcher = null;
            }
            return r;
        } catch (Exception e) {
            throw new MessagingException(e, getDestination());
        }
    }

    protected class Dispatcher extends Thread {

        public Dispatcher(String name) {
            super(name);
        }

        @Override
        public void run() {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(new StringBuilder(getName()).append(" started, destination: ").append(getDestination())
                        .toString());
            }
            // The receive below waits with the longest possible timeout, so stopping relies mostly
            // on the interrupt sent from doDisconnect or removeMessageHandler.
            while (!Thread.currentThread().isInterrupted() && JGroupsSubscriberTransport.this.isConnected()) {
                T message = null;
                MessagingException me = null;
                try {
                    Message m = consumer.receive(Long.MAX_VALUE);
                    message = convert(m);
                } catch (InterruptedException e) {
                    // Sets the flag again and leaves the loop, so the thread ends after logging
                    // that it stopped.
                    Thread.currentThread().interrupt();
                    LOGGER.info(new StringBuilder(getName()).append(" was interrupted, destination: ")
                            .append(getDestination()).toString());
                    break;
                } catch (MessagingException e) {
                    me = e;
                } catch (Exception e) {
                    me = new MessagingException("failed to dispatch message", e, getDestination());
                }
                // Every handler sees each outcome: onException with the error, or onMessage with
                // the converted message, which is null if the consumer returned none.
                for (MessageHandler<T> handler : getMessageHandlers()) {
                    try {
                        if (me != null) {
                            handler.onException(me);
                        } else {
                            handler.onMessage(message);
                        }
                    } catch (Exception e) {
                        // A handler that throws is logged here, and the other handlers and the
                        // loop go on.
                        LOGGER.error(
                                new StringBuilder("unhandled exception in message handler, destination: ")
                                        .append(getDestination()).toString(), e);
                    }
                }
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(new StringBuilder(getName()).append(" stopped, destination: ").append(getDestination())
                        .toString());
            }
        }

    }

    /**
     * Introduction advice for the proxy built in convert: calls to RepliableMessage methods run on
     * this object, and all other calls go to the original message. It keeps the raw JGroups
     * Message for makeReply and the wrapper for its ids.
     */
    protected class Interceptor implements RepliableMessage<T>, IntroductionInterceptor {

        private final Message message;

        private final JGroupsMessage<T> jgroupsMessage;

        public Interceptor(Message m, JGroupsMessage<T> jm) {
            this.message = m;
            this.jgroupsMessage = jm;
        }

        @Override
        public T getMessage() {
            return jgroupsMessage.getMessage();
        }

        @Override
        public void reply(T reply) throws MessagingException {
            // The reply is sent through the subscriber's producer, which exists only while the
            // transport is connected.
            assertConnected();

            try {
                JGroupsMessage<T> jm = new JGroupsMessage<T>(reply);
                // The original producer and message ids are copied so the publisher's listener
                // accepts this reply as its own and completes the waiting post.
                jm.setProducerId(jgroupsMessage.getProducerId());
                jm.setMessageId(jgroupsMessage.getMessageId());

                // makeReply builds a Message addressed back to the original sender, so the reply
                // goes to that publisher rather than to the whole group.
                Message m = this.message.makeReply();
                m.setObject(jm);

                producer.send(m);
            } catch (Exception e) {
                throw new MessagingException(
                        new StringBuilder("failed to send reply message: ").append(reply).toString(), e,
                        getDestination());
            }
        }

        @Override
        public boolean implementsInterface(@SuppressWarnings("rawtypes") Class clazz) {
            // True for RepliableMessage itself and for any type that extends it.
            return RepliableMessage.class.isAssignableFrom(clazz);
        }

        @Override
        public Object invoke(MethodInvocation mi) throws Throwable {
            // Methods declared by RepliableMessage, including getMessage, run on this interceptor
            // by reflection; any other method proceeds to the wrapped message.
            if (implementsInterface(mi.getMethod().getDeclaringClass())) {
                return AopUtils.invokeJoinpointUsingReflection(this, mi.getMethod(), mi.getArguments());
            }
            return mi.proceed();
        }

    }

    @SuppressWarnings("unchecked")
    protected T convert(Message m) throws MessagingException {
        // A null Message, which receive may get from the consumer, gives a null result.
        if (m == null) {
            return null;
        }
        try {
            JGroupsMessage<T> jm = (JGroupsMessage<T>) m.getObject();
            T message = jm.getMessage();
            // Only messages that carry a producer id, as set by post, and whose class can be
            // subclassed are wrapped as repliable.
            if (jm.getProducerId() >= 0 && !Modifier.isFinal(message.getClass().getModifiers())) {
                ProxyFactory pf = new ProxyFactory();
                // A class-based proxy stays an instance of the message's own class, so the cast to
                // T below holds; this is why final classes are left unwrapped.
                pf.setProxyTargetClass(true);
                pf.addInterface(RepliableMessage.class);
                pf.addAdvisor(new DefaultIntroductionAdvisor(new Interceptor(m, jm)));
                pf.setTarget(message);
                message = (T) pf.getProxy();
            }
            return message;
        } catch (Exception e) {
            // Failures such as a payload that is not a JGroupsMessage, or a proxy that cannot be
            // built, are wrapped with the destination attached.
            throw new MessagingException(new StringBuilder("failed to convert message: ").append(m).toString(), e,
                    getDestination());
        }
    }

}
