/*
 * Adapts a fixed-size XExecutorService pool to Spring's TaskExecutor, using the bean name as the
 * pool name. Spring's lifecycle sets the order: setBeanName and the setters run first, then
 * afterPropertiesSet builds the pool from poolSize (default 1) and overstockThreshold and attaches
 * a Listener, and destroy shuts the pool down. execute discards the future from submit, so task
 * failures reach no caller and show up only in the Listener's error log.
 */
package jp.syvevik.adv.common.spring.utils;

import java.util.concurrent.RunnableFuture;

import jp.syvevik.adv.common.utils.concurrent.ConcurrentUtils;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorListenerAdaptor;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService;
import jp.syvevik.adv.common.utils.concurrent.executor.XExecutors;
import jp.syvevik.adv.common.utils.concurrent.future.XRunnableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;

public class DefaultTaskExecutor implements TaskExecutor, BeanNameAware, InitializingBean, DisposableBean {

    /** the logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTaskExecutor.class);

    /** the pool name */
    protected String name;

    /** the pool size */
    protected int poolSize = 1;

    /** the overstock threshold */
    protected int overstockThreshold;

    /** the underlying executor */
    protected XExecutorService executor;

    /**
     * @see org.springframework.beans.factory.BeanNameAware#setBeanName(java.lang.String)
     */
    public void setBeanName(String name) {
        this.name = name;
    }

    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        // Pool size and threshold are read only here, so setting them after initialization does
        // not change the running pool.
        executor = XExecutors.newFixedThreadPool(name, getPoolSize());
        executor.setOverstockThreshold(getOverstockThreshold());
        executor.addExecutorListener(new Listener());
    }

    /**
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        ConcurrentUtils.shutdownAndAwaitTermination(executor, 0);
    }

    /**
     * @see org.springframework.core.task.TaskExecutor#execute(java.lang.Runnable)
     */
    public void execute(Runnable task) {
        // The returned future is dropped; any outcome is reported through Listener.afterExecute.
        executor.submit(task);
    }

    /**
     * @return the pool size
     */
    public int getPoolSize() {
        return poolSize;
    }

    /**
     * Sets the poolSize of this executor.
     *
     * @param poolSize
     *            the poolSize to set
     */
    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    /**
     * @return the overstock threshold
     */
    public int getOverstockThreshold() {
        return overstockThreshold;
    }

    /**
     * Sets the overstockThreshold of this executor.
     *
     * @param overstockThreshold
     *            the overstockThreshold to set
     */
    public void setOverstockThreshold(int overstockThreshold) {
        this.overstockThreshold = overstockThreshold;
    }

    /**
     * the XExecutorListener implementation
     *
     */
    protected class Listener extends XExecutorListenerAdaptor {

        /**
         * @see jp.syvevik.adv.common.utils.concurrent.executor.XExecutorListenerAdaptor#afterSubmit(jp.syvevik.adv.common.utils.concurrent.executor.XExecutorService,
         *      java.util.concurrent.RunnableFuture, java.lang.Exception)
         */
        @Override
        public void afterSubmit(XExecutorService executor, RunnableFuture<?> rf, Exception exception) {
            // Logs only when a submit exception is reported; the cast to XRunnableFuture recovers
            // the original Runnable so the message names the task.
            if (exception != null) {
                Runnable task = (Runnable) ((XRunnableFuture) rf).getTask();
                LOGGER.error(new StringBuilder().append("failed to execute task: ").append(task).toString(), exception);
            }
        }

        /**
         * Logs a task that failed during execution.
         */
        @Override
        public void afterExecute(XExecutorService executor, RunnableFuture<?> rf) {
            try {
                // get rethrows any exception from the task wrapped in ExecutionException, and a
                // cancelled future throws CancellationException; both are caught and logged with
                // the task.
                rf.get();
            } catch (Exception e) {
                Runnable task = (Runnable) ((XRunnableFuture) rf).getTask();
                LOGGER.error(new StringBuilder().append("failed to execute task: ").append(task).toString(), e);
            }
        }
    }
}
