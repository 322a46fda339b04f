package jp.syvevik.adv.common.messaging.utils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.messaging.MessageFilter;
import jp.syvevik.adv.common.messaging.MessageObserver;
import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.Publisher;
import jp.syvevik.adv.common.messaging.transport.PublisherTransport;
import jp.syvevik.adv.common.utils.concurrent.ConcurrentUtils;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorListenerAdaptor;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutors;
import jp.syvevik.adv.common.utils.concurrent.future.XRunnableFuture;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The asynchronous publisher which hands each message to an executor, and the executor
 * sends it through the wrapped publisher.
 * 
 * If no executor is given, a single-threaded executor is created on start, so the wrapped
 * publisher is accessed by one thread only.
 * 
 * @param <T> The type of message.
 * @see Publisher
 */
public final class AsyncPublisher<T extends Serializable> extends AbstractLifecycle implements Publisher<T> {
    // logger for this class
    private final static Logger LOGGER = LoggerFactory.getLogger(AsyncPublisher.class);

    /**
     * Held in atomic references so the publisher and executor can be swapped by setters while
     * other threads read them.
     */
    protected final AtomicReference<Publisher<T>> publisher; // the instance of the publisher.
    protected final AtomicReference<XExecutorService> executor;

    /**
     * Constructs one asynchronous publisher with the specified instance of synchronous publisher.
     *
     * @param publisher The specified instance of the synchronous publisher.
     */
    public AsyncPublisher(Publisher<T> publisher) {
        this(publisher, null);
    }

    /**
     * Constructs one asynchronous publisher with the specified instance of the publisher.
     *
     * @param publisher The specified instance of the synchronous publisher.
     * @param executor The instance of executor service, maybe <strong>null</strong>.
     */
    public AsyncPublisher(Publisher<T> publisher, XExecutorService executor) {
        this.publisher = new AtomicReference<Publisher<T>>(publisher);
        this.executor = new AtomicReference<XExecutorService>(executor);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle#doStart()
     */
    @Override
    protected void doStart() throws Exception {
        // start the publisher
        getPublisher().setVerbose(isVerbose());
        getPublisher().start();

        // executor
        String destination = getPublisher().getTransport().getDestination().getName();
        // A single-threaded pool is created only when no executor was given, so messages go out in
        // submission order on one thread; a given executor is kept as is.
        executor.compareAndSet(null, XExecutors.newFixedThreadPool("publisher-" + destination, 1));
        // The listener is added to either executor, so a given executor also gets its submit and
        // execute failures logged.
        executor.get().addExecutorListener(new Listener());
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle#doStop(long)
     */
    @Override
    protected void doStop(long timeout) throws Exception {
        // executor
        timeout = ConcurrentUtils.shutdownAndAwaitTermination(executor.getAndSet(null), timeout);

        // stop the publisher
        timeout = LifecycleUtils.stop(getPublisher(), timeout);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#setVerbose(boolean)
     */
    @Override
    public void setVerbose(boolean verbose) {
        super.setVerbose(verbose);
        // The publisher may be null here, because setVerbose can run before a publisher is set.
        if (getPublisher() != null) {
            getPublisher().setVerbose(verbose);
        }
    }

    /**
     * Returns the publisher.
     *
     * @return The publisher.
     */
    public Publisher<T> getPublisher() {
        return publisher.get();
    }

    /**
     * Sets the publisher.
     *
     * @param publisher The publisher.
     */
    public void setPublisher(Publisher<T> publisher) {
        this.publisher.set(publisher);
    }

    /**
     * Returns the executor service.
     *
     * @return The executor service.
     */
    public XExecutorService getExecutor() {
        return executor.get();
    }

    /**
     * Sets the executor service.
     *
     * @param executor The executor service.
     */
    public void setExecutor(XExecutorService executor) {
        this.executor.set(executor);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#getTransport()
     */
    @Override
    public PublisherTransport<T> getTransport() {
        return getPublisher().getTransport();
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#getMessageFilters()
     */
    @Override
    public List<MessageFilter<T>> getMessageFilters() {
        return getPublisher().getMessageFilters();
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#addMessageFilter(jp.syvevik.adv.common.messaging.MessageFilter)
     */
    @Override
    public boolean addMessageFilter(MessageFilter<T> filter) {
        return getPublisher().addMessageFilter(filter);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#removeMessageFilter(jp.syvevik.adv.common.messaging.MessageFilter)
     */
    @Override
    public boolean removeMessageFilter(MessageFilter<T> filter) {
        return getPublisher().removeMessageFilter(filter);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#getMessageObservers()
     */
    @Override
    public List<MessageObserver<T>> getMessageObservers() {
        return getPublisher().getMessageObservers();
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#addMessageObserver(jp.syvevik.adv.common.messaging.MessageObserver)
     */
    @Override
    public boolean addMessageObserver(MessageObserver<T> observer) {
        return getPublisher().addMessageObserver(observer);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#removeMessageObserver(jp.syvevik.adv.common.messaging.MessageObserver)
     */
    @Override
    public boolean removeMessageObserver(MessageObserver<T> observer) {
        return getPublisher().removeMessageObserver(observer);
    }

    /*
     * (non-Javadoc)
     * @see jp.syvevik.adv.common.messaging.Publisher#send(java.io.Serializable)
     */
    @Override
    public void send(T message) throws MessagingException {
        // check
        assertRunning();

        // publish
        getExecutor().submit(new PublishingTask(message));
    }

    /**
     * The task to publish message to the destination.
     */
    protected class PublishingTask implements Runnable {
        private final T message;

        /**
         * Constructs the task with the specified message to be published.
         *
         * @param message The specified message to be published.
         */
        public PublishingTask(T message) {
            this.message = message;
        }

        /**
         * Returns the specified message to be published.
         *
         * @return The specified message to be published.
         */
        public final T getMessage() {
            return message;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            try {
                // Runs on an executor thread, so a failed send has no caller to throw to; it is
                // logged and that message is dropped.
                getPublisher().send(message);
            } catch (Exception e) {
                LOGGER.error("failed to publish message: " + message, e);
            }
        }
    }

    /**
     * The executor listener used to receive the notifications when the executor handles the event.
     * 
     * @see XExecutorService
     */
    protected class Listener extends XExecutorListenerAdaptor {
        /*
         * (non-Javadoc)
         * @see jp.syvevik.adv.common.utils.concurrent.executor.XExecutorListenerAdaptor#afterSubmit(jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService, java.util.concurrent.RunnableFuture, java.lang.Exception)
         */
        @Override
        public void afterSubmit(XExecutorService executor, RunnableFuture<?> rf, Exception exception) {
            // Assumes every task on this executor is a PublishingTask wrapped in an
            // XRunnableFuture; any other task on a shared executor causes a ClassCastException
            // here.
            if (exception != null) {
                PublishingTask task = (PublishingTask) ((XRunnableFuture<?>) rf).getTask();
                LOGGER.error("failed to publsih message: " + task.getMessage(), exception);
            }
        }

        /*
         * (non-Javadoc)
         * @see jp.syvevik.adv.common.utils.concurrent.executor.XExecutorListenerAdaptor#afterExecute(jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService, java.util.concurrent.RunnableFuture, java.lang.Exception)
         */
        @Override
        public void afterExecute(XExecutorService executor, RunnableFuture<?> rf) {
            try {
                rf.get();
            } catch (Exception e) {
                // Same cast as in afterSubmit, so a shared executor must carry only this
                // publisher's tasks.
                PublishingTask task = (PublishingTask) ((XRunnableFuture<?>) rf).getTask();
                LOGGER.error("failed to publsih message: " + task.getMessage(), e);
            }
        }
    }
}
