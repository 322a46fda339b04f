/*
 * Wraps a ThreadPoolExecutor so that each task moves through the pool as a RunnableFuture and
 * registered listeners hear about each stage: before and after submission, a queue that has grown
 * past a threshold, the start and end of each run, and the pool's termination. execute wraps plain
 * Runnables with the same newTaskFor that submit uses, then sends the submit-side notices on the
 * caller's thread. The execution notices come from the ThreadPoolExecutor hooks on worker threads,
 * and termination comes from the terminated hook. The name, the future factory, the threshold and
 * the listener list are shared by all threads, so each is held in a volatile, atomic or
 * copy-on-write field.
 */
package jp.syvevik.adv.common.utils.concurrent.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.concurrent.future.RunnableFutureFactory;
import jp.syvevik.adv.common.utils.concurrent.future.XRunnableFuture;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * extension of ThreadPoolExecutor with following supports:
 * <ol>
 * <li>naming executor, for logging and monitoring</li>
 * <li>notify progress to registered listeners</li>
 * <li>notify on executor's overstocked</li>
 * <li>support customizing of RunnableFuture</li>
 * </ol>
 *
 */
public class XExecutor extends ThreadPoolExecutor implements XExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(XExecutor.class);

    // configurable fields
    protected static final int DEFAULT_OVERSTOCK_THRESHOLD = 0; // default no overstocked notification

    /**
     * Assigned only in the constructor and used by toString and every listener-failure log
     * message.
     */
    protected volatile String name;
    protected volatile RunnableFutureFactory runnableFutureFactory; // null handled
    /**
     * Any value of zero or less turns the check off, because execute tests threshold > 0.
     */
    protected final AtomicInteger overstockThreshold = new AtomicInteger(DEFAULT_OVERSTOCK_THRESHOLD);

    /**
     * Copy-on-write, so each notify loop walks a snapshot: a listener added or removed during a
     * notification only takes part from the next one.
     */
    protected final CopyOnWriteArrayList<XExecutorListener> executorListeners = new CopyOnWriteArrayList<XExecutorListener>();

    /**
     * The queue is unbounded. ThreadPoolExecutor starts threads beyond corePoolSize only when the
     * queue refuses a task, so here the pool never grows past corePoolSize.
     */
    public XExecutor(String name, int corePoolSize, int maximumPoolSize) {
        this(name, corePoolSize, maximumPoolSize, new LinkedBlockingQueue<Runnable>());
    }

    public XExecutor(String name, int corePoolSize,
            int maximumPoolSize, BlockingQueue<Runnable> workQueue) {
        this(name, corePoolSize, maximumPoolSize, workQueue, new XThreadFactory(name));
    }

    public XExecutor(String name, int corePoolSize,
            int maximumPoolSize, ThreadFactory threadFactory) {
        this(name, corePoolSize, maximumPoolSize, new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    public XExecutor(String name, int corePoolSize,
            int maximumPoolSize, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        // Keep-alive is 0 ms and rejection uses AbortPolicy, which throws
        // RejectedExecutionException; execute reports that to afterSubmit and then rethrows it.
        this(name, corePoolSize, maximumPoolSize, 0L, TimeUnit.MILLISECONDS,
                workQueue, threadFactory, new AbortPolicy());
    }

    public XExecutor(String name,
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        this.name = name;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("name", name);
        return builder.toString();
    }

    @Override
    public void execute(Runnable command) {
        // A plain Runnable is wrapped as submit() does, so that the listeners get a RunnableFuture.
        if (!(command instanceof RunnableFuture)) {
            // Tasks from submit already arrive as RunnableFutures and are not wrapped twice. Every
            // task the pool runs passes through here, which is what makes the casts in
            // beforeExecute and afterExecute hold.
            command = newTaskFor(command, null);
        }
        try {
            notifyBeforeSubmit((RunnableFuture<?>) command);
            // The queue size is read before this task is offered. With a threshold of 500, the
            // notice fires only when 501 or more tasks are already waiting. The size is a snapshot
            // and other threads may change it at once.
            int threshold = getOverstockThreshold();
            if (threshold > 0 && getQueue().size() > threshold) {
                notifyOnOverstocked((RunnableFuture<?>) command);
            }
            // A worker may start, and even finish, the task inside this call, so beforeExecute and
            // afterExecute can reach listeners before the afterSubmit below.
            super.execute(command);
            notifyAfterSubmit((RunnableFuture<?>) command, null);
        } catch (RuntimeException e) {
            notifyAfterSubmit((RunnableFuture<?>) command, e);
            throw e;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOverstockThreshold() {
        return overstockThreshold.get();
    }

    @Override
    public void setOverstockThreshold(int threshold) {
        overstockThreshold.set(threshold);
    }

    @Override
    public RunnableFutureFactory getRunnableFutureFactory() {
        return runnableFutureFactory;
    }

    @Override
    public void setRunnableFutureFactory(RunnableFutureFactory factory) {
        this.runnableFutureFactory = factory;
    }

    @Override
    public List<XExecutorListener> getExecutorListeners() {
        // A copy, so changing the returned list never changes the registrations.
        return new ArrayList<XExecutorListener>(executorListeners);
    }

    @Override
    public void setExecutorListeners(List<XExecutorListener> listeners) {
        // Replaces all listeners. A null list leaves none, and entries are taken as given, without
        // the null and duplicate checks in addExecutorListener.
        executorListeners.clear();
        if (listeners != null) {
            executorListeners.addAll(listeners);
        }
    }

    @Override
    public boolean addExecutorListener(XExecutorListener listener) {
        // Returns false for null or for a listener that is already registered, so a listener is
        // normally notified once per event.
        if (listener != null && !executorListeners.contains(listener)) {
            return executorListeners.add(listener);
        }
        return false;
    }

    @Override
    public boolean removeExecutorListener(XExecutorListener listener) {
        // Null is refused up front and returns false.
        if (listener == null) {
            return false;
        }
        return executorListeners.remove(listener);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // The factory is read on each call, so a new factory applies to later tasks only. When it
        // is null, XRunnableFuture is the default.
        return (runnableFutureFactory == null) ?
                new XRunnableFuture<T>(callable) : runnableFutureFactory.create(callable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T result) {
        return (runnableFutureFactory == null) ?
                new XRunnableFuture<T>(runnable, result) : runnableFutureFactory.create(runnable, result);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // Runs on the worker thread just before the task itself.
        notifyBeforeExecute((RunnableFuture<?>) r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // The throwable t is not passed on, so listeners learn of a failure only through the
        // future.
        notifyAfterExecute((RunnableFuture<?>) r);
    }

    @Override
    protected void terminated() {
        // ThreadPoolExecutor calls this hook once, after shutdown, when all tasks are done and all
        // workers have exited.
        super.terminated();
        notifyOnTerminated();
    }

    /**
     * All notify methods share one pattern: listeners are called in registration order, and any
     * Exception is logged with the executor name and then swallowed. One failing listener
     * therefore neither skips the rest nor reaches the caller or the worker. Errors are not
     * caught.
     */
    protected void notifyBeforeSubmit(RunnableFuture<?> rf) {
        for (XExecutorListener listener : executorListeners) {
            try {
                listener.beforeSubmit(this, rf);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder("failed to notify before submit, executor: ")
                    .append(getName()).toString(), e);
            }
        }
    }

    /**
     * exception is null when the task was accepted.
     */
    protected void notifyAfterSubmit(RunnableFuture<?> rf, Exception exception) {
        for (XExecutorListener listener : executorListeners) {
            try {
                listener.afterSubmit(this, rf, exception);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder("failed to notify after submit, executor: ")
                    .append(getName()).toString(), e);
            }
        }
    }

    protected void notifyBeforeExecute(RunnableFuture<?> rf) {
        for (XExecutorListener listener : executorListeners) {
            try {
                listener.beforeExecute(this, rf);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder("failed to notify before execute, executor: ")
                    .append(getName()).toString(), e);
            }
        }
    }

    protected void notifyAfterExecute(RunnableFuture<?> rf) {
        for (XExecutorListener listener : executorListeners) {
            try {
                listener.afterExecute(this, rf);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder("failed to notify after execute, executor: ")
                    .append(getName()).toString(), e);
            }
        }
    }

    protected void notifyOnOverstocked(RunnableFuture<?> rf) {
        for (XExecutorListener listener : executorListeners) {
            try {
                listener.onOverstocked(this, rf);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder("failed to notify on overstocked, executor: ")
                    .append(getName()).toString(), e);
            }
        }
    }

    protected void notifyOnTerminated() {
        for (XExecutorListener listener : executorListeners) {
            try {
                listener.onTerminated(this);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder("failed to notify on terminated, executor: ")
                    .append(getName()).toString(), e);
            }
        }
    }

}
