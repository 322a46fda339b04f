/*
 * Stops a Lifecycle and reports how much of a time budget is left. Several components can
 * therefore be stopped in turn from one shared budget by passing each result to the next call.
 * stop propagates the component's exception, while stopQuietly logs it.
 */
package jp.syvevik.adv.common.utils.lifecycle;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Lifecycle} utils
 */
public abstract class LifecycleUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(LifecycleUtils.class);

    /**
     * この {@link Lifecycle} コンポンネントを停止する。
     *
     * @param lifecycle インスタンス
     * @param timeout タイムアウト：ミリ秒基準
     * @return 残りタイムアウト（ミリ秒単位。残りタイムアウトが 0ms になった場合は、タイムアップしたことを示す）
     * @throws Exception Lifecycle#stop の例外伝播
     *
     * @see Lifecycle#stop(long)
     */
    public static long stop(Lifecycle lifecycle, long timeout) throws Exception {
        return stop(lifecycle, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * この {@link Lifecycle} コンポンネントを停止する。
     *
     * @param lifecycle インスタンス
     * @param timeout タイムアウト。
     * @param unit 時間単位。
     * @return 残りタイムアウト（timeoutの単位。残りタイムアウトが 0 になった場合は、タイムアップしたことを示す）
     * @throws Exception Lifecycle#stop の例外伝播
     *
     * @see Lifecycle#stop(long)
     */
    public static long stop(Lifecycle lifecycle, long timeout, TimeUnit unit) throws Exception {

        if (lifecycle == null) {
            throw new IllegalArgumentException("invalid parameter lifecycle");
        }

        if (unit == null) {
            throw new IllegalArgumentException("invalid parameter unit");
        }

        // A negative timeout is treated as zero, so the component is asked to stop with no wait
        // time.
        if (timeout < 0) {
            timeout = 0;
        }

        long now = System.nanoTime();
        {
            // Lifecycle.stop takes milliseconds, hence the conversion from the caller's unit.
            lifecycle.stop(unit.toMillis(timeout));
        }
        long elapsedTime = System.nanoTime() - now;

        // Example: with a 5-second timeout and a stop taking 1.2 s, convert truncates the elapsed
        // time to 1, so 4 is returned. A stop that overruns returns 0.
        return substract(timeout, unit.convert(elapsedTime, TimeUnit.NANOSECONDS));

    }

    public static long stopQuietly(Lifecycle lifecycle, long timeout) {
        return stopQuietly(lifecycle, timeout, TimeUnit.MILLISECONDS);
    }

    public static long stopQuietly(Lifecycle lifecycle, long timeout, TimeUnit unit) {

        if (lifecycle == null) {
            // A null component uses none of the budget, so the timeout comes back as given, before
            // the negative clamp.
            return timeout;
        }

        if (unit == null) {
            throw new IllegalArgumentException("invalid parameter unit");
        }

        if (timeout < 0) {
            timeout = 0;
        }

        long now = System.nanoTime();
        {
            try {
                lifecycle.stop(timeout);
            }
            catch (Exception e) {
                LOGGER.error("failed to stop " + lifecycle, e);
            }
        }
        long elapsedTime = System.nanoTime() - now;

        return substract(timeout, unit.convert(elapsedTime, TimeUnit.NANOSECONDS));

    }

    private static long substract(long total, long used) {
        // Negative inputs count as zero, and the result never goes below zero.
        long r = (total < 0 ? 0 : total) - (used < 0 ? 0 : used);
        return r < 0 ? 0 : r;
    }

}
