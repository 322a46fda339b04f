/*
 * Factory methods that build XExecutor pools of a fixed size. Each overload fills in defaults and
 * then calls the last one. That one bounds the queue, sets the rejection handler, turns on
 * overstock notices at 500 queued tasks and registers a listener that logs them.
 */
package jp.syvevik.adv.common.utils.concurrent.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import jp.syvevik.adv.common.utils.concurrent.SparseExecutor;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members, and declared abstract so it is not created directly.
 */
public abstract class XExecutors {

    public static final int DEFAULT_OVERSTOCK_THRESHOLD = 500; // more than 500 queued tasks considered overstocked

    public static XExecutorService newFixedThreadPool(String name, int nThreads) {
        // A capacity of Integer.MAX_VALUE makes the queue unbounded in practice.
        return newFixedThreadPool(name, nThreads, Integer.MAX_VALUE);
    }

    public static XExecutorService newFixedThreadPool(String name, int nThreads, ThreadFactory tf) {
        return newFixedThreadPool(name, nThreads, Integer.MAX_VALUE, tf);
    }

    public static XExecutorService newFixedThreadPool(String name, int nThreads, int capacity) {
        return newFixedThreadPool(name, nThreads, capacity, new XThreadFactory(name));
    }

    public static XExecutorService newFixedThreadPool(String name, int nThreads, int capacity, ThreadFactory tf) {
        return newFixedThreadPool(name, nThreads, capacity, tf, new ThreadPoolExecutor.AbortPolicy());
    }

    public static XExecutorService newFixedThreadPool(String name, int nThreads, int capacity, RejectedExecutionHandler handler) {
        return newFixedThreadPool(name, nThreads, capacity, new XThreadFactory(name), handler);
    }

    public static XExecutorService newFixedThreadPool(String name, int nThreads, int capacity, ThreadFactory tf, RejectedExecutionHandler handler) {
        // LinkedBlockingQueue throws IllegalArgumentException if capacity is zero or less. A
        // capacity of 500 or less means the size can never exceed the threshold, so overstock
        // notices never fire.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(capacity);
        // Core and maximum sizes are equal, so the pool holds exactly nThreads workers once they
        // are started.
        XExecutor r = new XExecutor(name, nThreads, nThreads, queue, tf);
        // Replaces the AbortPolicy that the constructor set.
        r.setRejectedExecutionHandler(handler);
        r.setOverstockThreshold(DEFAULT_OVERSTOCK_THRESHOLD);
        r.addExecutorListener(new DefaultExecutorListener());
        return r;
    }

    /**
     * Answers overstock notices with a warning that gives the executor name and the current queue
     * size.
     */
    public static class DefaultExecutorListener extends XExecutorListenerAdaptor {

        static final Logger LOGGER = LoggerFactory.getLogger(DefaultExecutorListener.class);

        /**
         * In milliseconds, passed with each overstock notice to sparseExecutor.
         */
        private long interval = 15000L;
        private SparseExecutor sparseExecutor = new SparseExecutor();

        @Override
        public void onOverstocked(final XExecutorService executor, RunnableFuture<?> rf) {
            // The executor is passed as the first argument. The logging runs inside its own try,
            // so a failure while building the message is logged as an error rather than thrown.
            sparseExecutor.execute(executor, new Runnable() {
                @Override
                public void run() {
                    try {
                        LOGGER.warn("executor: {} was overstocked, size: {}", executor.getName(), executor.getQueue().size());
                    } catch (Exception e) {
                        LOGGER.error("unhandled exception in logging overstocked execution handler", e);
                    }
                }
            }, interval);
        }

        public long getInterval() {
            return interval;
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

    }

}
