/*
 * Publishes payloads through a producer taken from the pipe that the base transport opens on
 * connect. send wraps the payload in a TcMessage and only reports success or failure. post wraps
 * it in a TcRepliableMessage that carries this transport's handler list, and returns that message
 * as the Future. Both calls require a prior connect and share one send timeout, which starts at
 * Long.MAX_VALUE. Handlers live in a copy-on-write list, so they can be added or removed while
 * other threads iterate it.
 */
package jp.syvevik.adv.common.messaging.impl.tc.transport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import jp.syvevik.adv.common.messaging.MessageHandler;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.MessagingInterruptedException;
import jp.syvevik.adv.common.messaging.MessagingTimeoutException;
import jp.syvevik.adv.common.messaging.impl.tc.TcDestination;
import jp.syvevik.adv.common.messaging.impl.tc.TcMessage;
import jp.syvevik.adv.common.messaging.impl.tc.TcRepliableMessage;
import jp.syvevik.adv.common.messaging.impl.tc.TcUtils;
import jp.syvevik.adv.common.messaging.impl.tc.pipe.TcPipe;
import jp.syvevik.adv.common.messaging.transport.RepliablePublisherTransport;

/**
 * {@link PublisherTransport}, {@link RepliablePublisherTransport} 的 implements.
 */
public class TcPublisherTransport<T>

    extends TcTransport<T>

    implements RepliablePublisherTransport<T> {

    //----------------------------------------------------------
    // constructor
    //----------------------------------------------------------

    /**
     * 初始化.
     * @param destination 传输目的地
     */
    public TcPublisherTransport(TcDestination destination) {
        super(destination);
    }

    //----------------------------------------------------------
    // overriding Transport methods
    //----------------------------------------------------------

    @Override
    protected void doConnect() throws Exception {
        // The parent call must come first because it creates and opens the pipe that the producer
        // is taken from.
        super.doConnect();
        producer = pipe.createProducer();
    }

    @Override
    protected void doDisconnect() throws Exception {
        // Teardown runs in the reverse order of doConnect, so the producer is closed before the
        // parent closes the pipe.
        TcUtils.closeQuietly(producer);
        producer = null;
        super.doDisconnect();
    }

    //----------------------------------------------------------
    // overriding PublisherTransport methods
    //----------------------------------------------------------

    public void send(T message) throws MessagingException {

        // Precondition: connect must have succeeded; otherwise producer may still be null.
        assertConnected();

        try {

            TcMessage<T> m = new TcMessage<T>(message);
            // A false return means the producer did not accept the message within the send
            // timeout, so it is reported as a timeout rather than silently dropped.
            if (!producer.send(m, getSendTimeout())) {
                throw new MessagingTimeoutException(getDestination());
            }

        } catch (MessagingException mex) {
            // Rethrown as is so the timeout above, or any other MessagingException, is not wrapped
            // again by the generic catch below.
            throw mex;
        } catch (InterruptedException iex) {
            // Restores the interrupt flag that the catch cleared, so callers up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new MessagingInterruptedException(getDestination());
        } catch (Exception ex) {
            throw new MessagingException("failed to send message: " + message, ex, getDestination());
        }

    }

    /**
     * Defaults to Long.MAX_VALUE, and the setter accepts any value without checks.
     */
    public long getSendTimeout() {
        return sendTimeout.get();
    }

    public void setSendTimeout(long sendTimeout) {
        this.sendTimeout.set(sendTimeout);
    }

    //----------------------------------------------------------
    // overriding RepliablePublisherTransport methods
    //----------------------------------------------------------

    public Future<?> post(T message) throws MessagingException {

        assertConnected();

        try {

            // Passes the transport's own live handler list; no copy is made here.
            TcRepliableMessage<T> m = new TcRepliableMessage<T>(message,
                                                                getMessageHandlers());
            
            if (!producer.send(m, getSendTimeout())) {
                throw new MessagingTimeoutException(getDestination());
            }

            // The sent message object itself is the Future handed back to the caller.
            return m;

        } catch (MessagingException mex) {
            throw mex;
        } catch (InterruptedException iex) {
            Thread.currentThread().interrupt();
            throw new MessagingInterruptedException(getDestination());
        } catch (Exception ex) {
            throw new MessagingException("failed to send message: " + message, ex, getDestination());
        }

    }

    /**
     * Returns the live list, so changes made through it skip the null and duplicate checks in
     * addMessageHandler.
     */
    public List<MessageHandler<T>> getMessageHandlers() {
        return handlers;
    }

    public boolean addMessageHandler(MessageHandler<T> handler) {

        // Null is rejected, and duplicates are detected with equals through contains, so one
        // handler is registered at most once.
        if (handler == null || handlers.contains(handler)) {
            return false;
        }

        return handlers.add(handler);

    }

    public boolean removeMessageHandler(MessageHandler<T> handler) {

        if (handler == null) {
            return false;
        }

        return handlers.remove(handler);

    }

    //----------------------------------------------------------
    // private variables and methods
    //----------------------------------------------------------

    private final AtomicLong sendTimeout = new AtomicLong(Long.MAX_VALUE);

    /**
     * Null until doConnect and again after doDisconnect; volatile so sending threads see the
     * latest value.
     */
    private volatile TcPipe.Producer producer;
    private final CopyOnWriteArrayList<MessageHandler<T>> handlers = new CopyOnWriteArrayList<MessageHandler<T>>();

}
