/*
 * Gives an empty body for each listener callback, so a subclass overrides only the events it
 * needs.
 */
package jp.syvevik.adv.common.utils.concurrent.executor;

import java.util.concurrent.RunnableFuture;

/**
 * DefaultExecutorListener in XExecutors extends this and overrides onOverstocked alone. Each
 * method here returns at once, so any event the subclass leaves alone costs nothing.
 */
public class XExecutorListenerAdaptor implements XExecutorListener {

    @Override
    public void beforeSubmit(XExecutorService executor, RunnableFuture<?> rf) {
        // do nothing
    }

    @Override
    public void onOverstocked(XExecutorService executor, RunnableFuture<?> rf) {
        // do nothing
    }

    @Override
    public void beforeExecute(XExecutorService executor, RunnableFuture<?> rf) {
        // do nothing
    }

    @Override
    public void afterExecute(XExecutorService executor, RunnableFuture<?> rf) {
        // do nothing
    }

    @Override
    public void afterSubmit(XExecutorService executor, RunnableFuture<?> rf, Exception exception) {
        // do nothing
    }

    @Override
    public void onTerminated(XExecutorService executor) {
        // do nothing
    }

}
