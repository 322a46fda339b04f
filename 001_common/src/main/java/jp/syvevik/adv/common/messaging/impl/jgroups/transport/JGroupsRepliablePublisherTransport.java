/*
 * Adds request and reply on top of the one-way publisher. post stamps each message with this
 * producer's id and a new message id, registers an XFuture under that id in a WeakXFutureMap, and
 * then sends. A listener on the producer takes incoming replies and drops any whose producer id is
 * not its own. For the rest, it completes the matching future with the reply payload and then
 * passes the payload to every registered MessageHandler. The future map is created on the first
 * connect, started on each connect and stopped on disconnect.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.transport;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.MessagingInterruptedException;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsMessage;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsMessageListener;
import jp.syvevik.adv.common.messaging.transport.RepliablePublisherTransport;
import jp.syvevik.adv.common.utils.concurrent.future.WeakXFutureMap;
import jp.syvevik.adv.common.utils.concurrent.future.XFuture;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGroupsRepliablePublisherTransport<T extends Serializable> extends JGroupsPublisherTransport<T> implements
        RepliablePublisherTransport<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JGroupsRepliablePublisherTransport.class);

    /**
     * Ids start at 1 and go up by one per post; getAndIncrement wraps to negative values after
     * Integer.MAX_VALUE.
     */
    private final AtomicInteger messageIdGenerator = new AtomicInteger(1);

    /**
     * Copy-on-write, so the listener can iterate over it while other threads add or remove
     * handlers.
     */
    private final CopyOnWriteArrayList<MessageHandler<T>> handlers = new CopyOnWriteArrayList<MessageHandler<T>>();

    /**
     * Futures keyed by message id. It is an AtomicReference so that compareAndSet in doConnect
     * keeps a map that is already present, such as one given through setXFutures.
     */
    private final AtomicReference<WeakXFutureMap<Integer, Object>> xfutures = new AtomicReference<WeakXFutureMap<Integer, Object>>();

    public JGroupsRepliablePublisherTransport(JGroupsDestination d) {
        super(d);
    }

    @Override
    protected void doConnect() throws Exception {
        super.doConnect();
        // Creates a map only when none is set yet, so a reconnect or an injected map keeps the
        // existing instance.
        xfutures.compareAndSet(null, new WeakXFutureMap<Integer, Object>(getDestination().getName()));
        xfutures.get().start();
        // Attached only once the future map exists, because the listener writes reply results into
        // it.
        getProducer().setMessageListener(new Listener2Handler());
    }

    @Override
    protected void doDisconnect() throws Exception {
        // Stops the map with a 0L argument before super closes the producer and the channel; the
        // map instance stays in the reference for the next connect.
        LifecycleUtils.stopQuietly(xfutures.get(), 0L);
        super.doDisconnect();
    }

    @Override
    public Future<?> post(T message) throws MessagingException {
        assertConnected();
        boolean successful = false;
        // The id is taken before the try so that the finally block can remove the future under the
        // same id.
        int messageId = messageIdGenerator.getAndIncrement();
        try {
            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("start to post message: {} to destination: {}, message id: {}", message, getDestination(),
                        messageId);
            }
            JGroupsMessage<T> jgm = new JGroupsMessage<T>(message);
            jgm.setProducerId(getProducer().getId());
            jgm.setMessageId(messageId);
            XFuture<Object> r = new XFuture<Object>(Integer.valueOf(messageId));
            // Registered before sending, so a reply that arrives before send returns still finds
            // its future.
            getXFutures().put(messageId, r);
            getProducer().send(new Message(null, null, jgm));
            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("message: {} was successfully posted to destination: {}, message id: {}", message,
                        getDestination(), messageId);
            }
            successful = true;
            return r;
        } catch (MessagingException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MessagingInterruptedException(getDestination());
        } catch (Exception e) {
            throw new MessagingException(new StringBuilder("failed to send message: ").append(message).toString(), e,
                    getDestination());
        } finally {
            // On any exception the future is dropped so it is not left waiting. For example, if
            // send throws for id 7, entry 7 is removed and the exception propagates.
            if (!successful) {
                getXFutures().remove(messageId);
            }
        }
    }

    public WeakXFutureMap<Integer, Object> getXFutures() {
        return xfutures.get();
    }

    public void setXFutures(WeakXFutureMap<Integer, Object> xfutures) {
        this.xfutures.set(xfutures);
    }

    @Override
    public List<MessageHandler<T>> getMessageHandlers() {
        return handlers;
    }

    @Override
    public boolean addMessageHandler(MessageHandler<T> handler) {
        // Null or an already registered handler is rejected with false, so each handler is called
        // once per reply.
        if (handler == null || handlers.contains(handler)) {
            return false;
        }
        return handlers.add(handler);
    }

    @Override
    public boolean removeMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            return false;
        }
        return handlers.remove(handler);
    }

    protected class Listener2Handler implements JGroupsMessageListener {

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(Message m) {
            // The cast expects every object on this channel to be a JGroupsMessage; any other
            // payload throws ClassCastException here.
            JGroupsMessage<T> message = (JGroupsMessage<T>) m.getObject();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("received a reply message: {}, message id: {}", message, message.getMessageId());
            }

            // A reply carrying another producer's id belongs to a different publisher, so it is
            // ignored without touching futures or handlers.
            if (message.getProducerId() != getProducer().getId()) {
                if (isVerbose() && LOGGER.isInfoEnabled()) {
                    LOGGER.info("the reply message with message id: {} was ignored", message.getMessageId());
                }
                return;
            }

            // Completes the future that post returned for this message id; the handlers below then
            // get the same payload.
            getXFutures().setResult(message.getMessageId(), message.getMessage());

            List<MessageHandler<T>> handlers = getMessageHandlers();
            if (handlers == null) {
                return;
            }

            for (MessageHandler<T> handler : handlers) {
                handler.onMessage(message.getMessage());
            }
        }
    }

}
