/*
 * Takes messages from a pipe consumer and delivers them in one of two exclusive modes: pulled with
 * receive, or pushed to registered handlers by a daemon Dispatcher thread. The dispatcher starts
 * on connect when handlers exist, or when the first handler is added while connected. It stops on
 * disconnect or when the handler list becomes empty, and receive refuses to run while it exists.
 * convert turns repliable messages into class-based proxies whose RepliableMessage calls are
 * routed to Interceptor, which replies through the underlying TcRepliableMessage. The synchronized
 * methods serialise the dispatcher's start and stop.
 */
package jp.syvevik.adv.common.messaging.impl.tc.transport;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.MessagingInterruptedException;
import jp.syvevik.adv.common.messaging.RepliableMessage;
import jp.syvevik.adv.common.messaging.impl.tc.TcDestination;
import jp.syvevik.adv.common.messaging.impl.tc.TcMessage;
import jp.syvevik.adv.common.messaging.impl.tc.TcRepliableMessage;
import jp.syvevik.adv.common.messaging.impl.tc.TcUtils;
import jp.syvevik.adv.common.messaging.impl.tc.pipe.TcPipe;
import jp.syvevik.adv.common.messaging.transport.SubscriberTransport;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.IntroductionInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultIntroductionAdvisor;

/**
 * {@link SubscriberTransport} 的 implements.
 */
public class TcSubscriberTransport<T>

    extends TcTransport<T>

    implements SubscriberTransport<T> {

    private final static transient Logger logger = LoggerFactory.getLogger(TcSubscriberTransport.class);

    //----------------------------------------------------------
    // constructor
    //----------------------------------------------------------

    /**
     * 初始化.
     * @param destination 传送目的地
     */
    public TcSubscriberTransport(TcDestination destination) {
        super(destination);
    }

    //----------------------------------------------------------
    // properties
    //----------------------------------------------------------

    public int getPrefetchSize() {
        return prefetchSize;
    }

    /**
     * Read only in doConnect, so a change takes effect on the next connect; the default is 0x7fff.
     */
    public void setPrefetchSize(int prefetchSize) {
        this.prefetchSize = prefetchSize;
    }

    //----------------------------------------------------------
    // overriding Transport methods
    //----------------------------------------------------------

    protected synchronized void doConnect() throws Exception {

        super.doConnect();
        // The consumer must exist before the dispatcher starts, because the dispatcher loop reads
        // it straight away.
        consumer = pipe.createConsumer(prefetchSize);

        // The null check prevents a second thread if a dispatcher was already started by
        // addMessageHandler.
        if (getMessageHandlers().size() > 0 && dispatcher == null) {
            dispatcher = new Dispatcher(getClass().getSimpleName() + ".dispatcher");
            // A daemon thread, so the blocking receive loop does not keep the JVM running.
            dispatcher.setDaemon(true);
            dispatcher.start();
        }

    }

    protected synchronized void doDisconnect() throws Exception {

        if (dispatcher != null) {
            // The thread is interrupted but not joined; dropping the reference lets a later
            // connect or add start a new one.
            dispatcher.interrupt();
            dispatcher = null;
        }

        TcUtils.closeQuietly(consumer);
        consumer = null;

        super.doDisconnect();
        
    }

    //----------------------------------------------------------
    // overriding SubscriberTransport methods
    //----------------------------------------------------------

    public T receive(long timeout) throws MessagingException {

        assertConnected();

        // Not synchronized; relies on the volatile dispatcher field, so receive fails whenever
        // push delivery is active.
        if (dispatcher != null) {
            throw new MessagingException("can not synchronously receive a message when MessageHandlers are set", getDestination());
        }

        TcMessage<T> m = null;
        try {
            m = (TcMessage<T>) consumer.receive(timeout);
        } catch (MessagingException ex) {
            throw ex;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new MessagingInterruptedException(getDestination());
        } catch (Exception ex) {
            throw new MessagingException("failed to receive message", ex, getDestination());
        }

        // A null from the consumer passes through convert unchanged and is returned as null.
        return convert(m);

    }

    /**
     * Returns the live list; the Dispatcher iterates it on each message, so changes apply to the
     * next delivery.
     */
    public synchronized List<MessageHandler<T>> getMessageHandlers() {
        return handlers;
    }

    public synchronized boolean addMessageHandler(MessageHandler<T> handler) {

        boolean r = false;

        if (handler == null || handlers.contains(handler)) {
            r = false;
        } else {
            r = handlers.add(handler);
        }

        try {
            // Starts a dispatcher only if this call really added a handler, the transport is
            // connected and none is running. When the transport is not connected, doConnect starts
            // it later.
            if (r && isConnected() && dispatcher == null) {
                dispatcher = new Dispatcher(getClass().getSimpleName() + ".dispatcher");
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
        } catch (Exception ex) {
            throw new MessagingException(ex, getDestination());
        }
        
        return r;

    }

    public synchronized boolean removeMessageHandler(MessageHandler<T> handler) {

        boolean r = false;

        if (handler == null) {
            r = false;
        } else {
            r = handlers.remove(handler);
        }

        try {
            // Checked even when nothing was removed, so the dispatcher stops whenever the list is
            // empty, for example after outside changes to the live list.
            if (getMessageHandlers().size() == 0 && dispatcher != null) {
                dispatcher.interrupt();
                dispatcher = null;
            }
        } catch (Exception ex) {
            throw new MessagingException(ex, getDestination());
        }

        return r;

    }

    //----------------------------------------------------------
    // private variables and methods
    //----------------------------------------------------------

    protected T convert(TcMessage<T> m) throws MessagingException {

        // Null input yields null, so callers need no separate check.
        if (m == null) {
            return null;
        }

        try {

            T message = m.getMessage();

            // Repliable messages are wrapped in a class-based proxy over the payload that also
            // implements RepliableMessage, so handlers can cast to it and reply while the payload
            // type stays usable. A final payload type cannot be subclassed, so it is delivered
            // unwrapped.
            if (m instanceof TcRepliableMessage
                    && (message == null || !Modifier.isFinal(message.getClass().getModifiers()))) {

                // Target-class proxying produces a subclass of the payload's class. For a
                // non-final Foo, the handler receives a Foo subclass that also implements
                // RepliableMessage. A String payload is final, so it is returned unwrapped.
                ProxyFactory pf = new ProxyFactory();
                pf.setProxyTargetClass(true);
                pf.addInterface(RepliableMessage.class);
                // The introduction advisor is what makes the proxy implement RepliableMessage;
                // Interceptor decides which calls it handles itself.
                pf.addAdvisor(new DefaultIntroductionAdvisor(new Interceptor((TcRepliableMessage<T>)m)));
                pf.setTarget(message);
                message =  (T) pf.getProxy();

            }

            return message;

        } catch (Exception ex) {
            // Any failure while building the proxy is wrapped together with the original message
            // for context.
            throw new MessagingException("failed to convert message: " + m, ex, getDestination());
        }

    }

    private volatile int prefetchSize = 0x7fff;

    /**
     * Non-null exactly while this transport considers a dispatcher thread active; receive and the
     * handler methods branch on it.
     */
    private volatile Dispatcher dispatcher;
    private volatile TcPipe.Consumer consumer;

    private final CopyOnWriteArrayList<MessageHandler<T>> handlers = new CopyOnWriteArrayList<MessageHandler<T>>();

    //----------------------------------------------------------
    // inner classes
    //----------------------------------------------------------

    protected class Dispatcher extends Thread {

        public Dispatcher(String name) {
            super(name);
        }

        @Override
        public void run() {

            if (logger.isInfoEnabled()) {
                logger.info(getName() + " started, destination: " + getDestination());
            }

            // Ends when interrupted by doDisconnect or removeMessageHandler, or once the transport
            // reports it is no longer connected.
            while (!Thread.currentThread().isInterrupted() && isConnected()) {

                T message = null;
                MessagingException me = null;

                try {

                    // Blocks with no practical timeout, so only an interrupt or a message wakes
                    // the thread.
                    TcMessage<T> m = (TcMessage<T>) consumer.receive(Long.MAX_VALUE);
                    message = convert(m);

                } catch (InterruptedException iex) {

                    Thread.currentThread().interrupt();
                    logger.info(getName() + " was interrupted, destination: " + getDestination());

                    // Leaves without notifying handlers, so an intentional stop is not reported to
                    // them as a failure.
                    break;

                } catch (MessagingException mex) {

                    // Receive and convert failures are kept and sent to handlers through
                    // onException instead of ending the loop.
                    me = mex;

                } catch (Exception ex) {

                    me = new MessagingException("failed to dispatch message", ex, getDestination());

                }

                // Every handler gets the same converted instance, or the same exception. An
                // exception from one handler is logged and does not stop delivery to the rest.
                for (MessageHandler<T> handler : getMessageHandlers()) {
                    try {
                        if (me != null) {
                            handler.onException(me);
                        } else {
                            handler.onMessage(message);
                        }
                    } catch (Exception ex) {
                        logger.error("unhandled exception in message handler, destination: " + getDestination());
                    }
                }

            }

            if (logger.isInfoEnabled()) {
                logger.info(getName() + " stopped, destination: " + getDestination());
            }

        }

    }

    /**
     * Serves as both the introduced RepliableMessage implementation and the interceptor that
     * routes proxy calls to it.
     */
    protected class Interceptor implements RepliableMessage<T>, IntroductionInterceptor {

        public Interceptor(TcRepliableMessage<T> message) {
            this.message = message;
        }

        public T getMessage() {
            return message.getMessage();
        }

        public void reply (T reply) throws MessagingException {

            // A reply needs the transport to still be connected, even though the reply goes
            // through the wrapped TcRepliableMessage.
            assertConnected();

            try {
                message.reply(reply);
            } catch (Exception ex) {
                throw new MessagingException("failed to send reply message: " + reply, ex, getDestination());
            }

        }

        /**
         * True for RepliableMessage and any subtype of it; the introduction advisor and invoke
         * both use this to decide which methods the interceptor owns.
         */
        public boolean implementsInterface(Class clazz) {
            return RepliableMessage.class.isAssignableFrom(clazz);
        }

        public Object invoke(MethodInvocation mi) throws Throwable {
            // Methods declared by RepliableMessage run on this interceptor by reflection; all
            // other calls proceed to the payload target.
            if (implementsInterface(mi.getMethod().getDeclaringClass())) {
                return AopUtils.invokeJoinpointUsingReflection(this, mi.getMethod(), mi.getArguments());
            }
            return mi.proceed();
        }

        private final TcRepliableMessage<T> message;

    }

}
