/*
 * Callbacks that XExecutor sends for each task: beforeSubmit, then possibly onOverstocked, then
 * afterSubmit on the submitting thread. beforeExecute and afterExecute run on a worker thread, and
 * onTerminated is sent once at the end.
 */
package jp.syvevik.adv.common.utils.concurrent.executor;

import java.util.concurrent.RunnableFuture;

public interface XExecutorListener {

    void beforeSubmit(XExecutorService executor, RunnableFuture<?> rf);

    /**
     * exception is null on success, otherwise the RuntimeException the submission threw.
     */
    void afterSubmit(XExecutorService executor, RunnableFuture<?> rf, Exception exception);

    void onOverstocked(XExecutorService executor, RunnableFuture<?> rf);

    void beforeExecute(XExecutorService executor, RunnableFuture<?> rf);

    void afterExecute(XExecutorService executor, RunnableFuture<?> rf);

    void onTerminated(XExecutorService executor);

}
