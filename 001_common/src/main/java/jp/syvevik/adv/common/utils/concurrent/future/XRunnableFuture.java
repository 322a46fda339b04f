package jp.syvevik.adv.common.utils.concurrent.future;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * FutureTask that keeps the task it was made from, so executor hooks can tell what runs.
 */
public class XRunnableFuture<T> extends FutureTask<T> {

    private final Object task;

    public XRunnableFuture(Callable<T> callable) {
        super(callable);
        // Stores the Callable or Runnable as passed in, not the adapter that FutureTask wraps a
        // Runnable in.
        this.task = callable;
    }

    public XRunnableFuture(Runnable runnable, T result) {
        super(runnable, result);
        this.task = runnable;
    }

    public Object getTask() {
        return task;
    }
}
