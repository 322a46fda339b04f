package jp.syvevik.adv.common.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for executors and waiting.
 */
public final class ConcurrentUtils {

    private ConcurrentUtils() {
    }

    /**
     * Shuts the executor down and waits at most the timeout for its tasks to end; returns the
     * part of the timeout that is left, never negative. A null executor returns the timeout.
     */
    public static long shutdownAndAwaitTermination(ExecutorService executor, long timeout)
            throws InterruptedException {
        if (executor == null) {
            return timeout;
        }
        executor.shutdown();
        // With no time left the executor is still shut down, but nothing waits.
        if (timeout <= 0) {
            return 0;
        }
        final long start = System.nanoTime();
        // The result of awaitTermination is ignored, so a return value of 0 can also mean the
        // tasks are still running.
        executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
        // nanoTime measures the wait regardless of wall clock changes. For example, a timeout of
        // 1000 with 300 ms waited returns 700.
        final long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        return Math.max(0, timeout - elapsed);
    }

    /**
     * Sleeps for the given milliseconds; 0 or less returns at once.
     */
    public static void delay(long millis) throws InterruptedException {
        if (millis > 0) {
            Thread.sleep(millis);
        }
    }
}
