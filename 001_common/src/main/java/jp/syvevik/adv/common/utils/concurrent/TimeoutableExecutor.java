/*
 * Runs a Callable on a new single-thread executor and waits at most timeout milliseconds. It
 * returns the Callable's value, rethrows its Exception or throws TimeoutException. The worker and
 * the caller race to fill a one-slot queue, and whichever fills it first decides the outcome.
 */
package jp.syvevik.adv.common.utils.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class TimeoutableExecutor {

    private final AtomicReference<ThreadFactory> threadFactory =
            new AtomicReference<ThreadFactory>(new XThreadFactory(getClass().getSimpleName(), true));

    /**
     * Constructor.
     *
     */
    public TimeoutableExecutor() {}

    /**
     *
     * @param <T>
     * @param callable
     * @param timeout
     * @return the result of callable.call()
     * @throws TimeoutException case timeout
     * @throws Exception if the exception thrown from callable.call()
     */
    public <T> T execute(final Callable<T> callable, long timeout) throws TimeoutException, Exception {
        final AtomicReference<T> successful = new AtomicReference<T>();
        // With capacity one, the worker's offer fails and its outcome is dropped once the caller
        // has claimed the slot after a timeout.
        final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1);
        ExecutorService executor = Executors.newSingleThreadExecutor(this.getThreadFactory());
        executor.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    successful.set(callable.call());
                    queue.offer(successful);
                } catch (Exception e) {
                    queue.offer(e);
                }
            }
        });

        Object result = null;
        try {
            result = queue.poll(timeout, TimeUnit.MILLISECONDS);
            // On timeout the caller offers a marker to claim the slot; if that fails, the worker
            // filled it in the meantime, so its outcome is taken instead of being lost.
            if ((result == null) && !queue.offer("")) {
                result = queue.take();
            }
        } catch (InterruptedException e) {
            throw e;
        } finally {
            // shutdown does not interrupt the task; after a timeout the task keeps running on its
            // thread until call returns.
            executor.shutdown();
        }

        // The successful reference itself marks success and is compared by identity, so a null
        // value from call is returned rather than taken for a timeout.
        if (result == successful) {
            return successful.get();
        } else if (result instanceof Exception) {
            throw (Exception) result;
        } else {
            throw new TimeoutException("failed to execute callable: " + callable + " in timeout: " + timeout);
        }
    }

    /**
     * @return the threadFactory
     */
    public ThreadFactory getThreadFactory() {
        return this.threadFactory.get();
    }

    /**
     * @param threadFactory the threadFactory to set
     */
    public void setThreadFactory(ThreadFactory threadFactory) {
        this.threadFactory.set(threadFactory);
    }
}
