package jp.syvevik.adv.common.utils.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs callables in the caller's thread, one at a time per key: a call with a key that is in
 * flight waits for it and shares its result or exception. The key is released when the call
 * ends, so a later call runs again.
 */
public class ExclusiveExecutor<V> {

    private final ConcurrentHashMap<Object, FutureTask<V>> running = new ConcurrentHashMap<Object, FutureTask<V>>();

    public V execute(Object key, Callable<V> callable) throws Exception {
        FutureTask<V> task = new FutureTask<V>(callable);
        // Only the caller that registers its task runs it; every other caller waits on the
        // registered task.
        FutureTask<V> existing = running.putIfAbsent(key, task);
        if (existing == null) {
            try {
                task.run();
            } finally {
                // The two-argument remove deletes the entry only while it still maps to this task.
                running.remove(key, task);
            }
        } else {
            task = existing;
        }

        try {
            // For the caller that ran the task, it has already ended, so get returns at once.
            return task.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The callable's own exception is rethrown unwrapped, and every waiter gets the same
            // one.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }
}
