/*
 * Runs Expirable.detect periodically on a scheduled executor and logs how many entries it returned
 * and how long the call took. start schedules one repeating task, and the started flag makes a
 * second start throw and makes stop a no-op when not running. stop calls shutdownNow. After that
 * the executor rejects new tasks, so start after stop makes scheduleWithFixedDelay throw
 * RejectedExecutionException. The verbose flag is atomic so other threads can toggle logging while
 * the task runs.
 */
package jp.syvevik.adv.common.cache.impl.store.expiration;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public final class BasicExpirationEvictor<K, V> implements ExpirationEvictor<K, V> {
    
    private final static Logger LOGGER = Logger.getLogger(BasicExpirationEvictor.class);
    
    private final int interval;
    
    private final Expirable<K, V> expirable;
    
    private final ScheduledExecutorService executor;
    
    private final AtomicBoolean verbose = new AtomicBoolean(true);
    
    private final AtomicBoolean started = new AtomicBoolean(false);

    public BasicExpirationEvictor(Expirable<K, V> expirable, int interval) {
        this(expirable, interval, new XThreadFactory(BasicExpirationEvictor.class.getSimpleName(), true));
    }

    public BasicExpirationEvictor(Expirable<K, V> expirable, int interval, ThreadFactory tf) {
        // A pool of one thread, combined with fixed-delay scheduling, means runs never overlap.
        this(expirable, interval, Executors.newScheduledThreadPool(1, tf));
    }

    public BasicExpirationEvictor(Expirable<K, V> expirable, int interval, ScheduledExecutorService executor) {
        this.expirable = expirable;
        this.interval = interval;
        this.executor = executor;
    }
    
    /** {@inheritDoc} */
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("interval", interval)
            .append("verbose", isVerbose())
            .append("running", isRunning())
            .append("expirable", expirable)
            .toString();
    }

    public boolean isRunning() {
        return started.get();
    }
    
    public void start() {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException(this + " has already been started");
        }
        // The first run comes interval seconds after start, and each later run comes interval
        // seconds after the previous one finishes, so a slow detect delays the next run instead of
        // overlapping it.
        executor.scheduleWithFixedDelay(new Task(), interval, interval, TimeUnit.SECONDS);
    }

    public void stop() {
        // The compareAndSet lets only one of several concurrent stop calls shut the executor down,
        // and a stop before start returns quietly.
        if (!started.compareAndSet(true, false)) {
            return;
        }
        // shutdownNow also interrupts a run in progress and drops pending runs.
        executor.shutdownNow();
    }
    
    public int getInterval() {
        return interval;
    }

    public boolean isVerbose() {
        return verbose.get();
    }

    public void setVerbose(boolean verbose) {
        this.verbose.set(verbose);
    }

    public Expirable<K, V> getExpirable() {
        return expirable;
    }
    
    private class Task implements Runnable {
        public void run() {
            // An exception escaping a periodic task cancels all its later runs under the
            // ScheduledExecutorService contract; catching it here keeps eviction scheduled.
            try {
                if (expirable == null) {
                    LOGGER.warn(new StringBuilder()
                        .append("can not schedule ")
                        .append(this)
                        .append(" because expirable is null")
                        .toString());
                }
                else {
                    long now = System.currentTimeMillis();
                    // The returned map is used only for its size in the log message.
                    Map<K, V> expired = expirable.detect();
                    if (isVerbose() && LOGGER.isInfoEnabled()) {
                        LOGGER.info(new StringBuilder().append(expirable)
                            .append(" was successfully evicted, count: ")
                            .append(expired.size())
                            .append(", time elapsed: ")
                            .append(System.currentTimeMillis() - now)
                            .toString());
                    }
                }
            }
            catch (Exception e) {
                LOGGER.error(new StringBuilder().append("unhandled exception in expiration evictor: ")
                    .append(BasicExpirationEvictor.this)
                    .toString(), e);
            }
        }
    }
    
    public static class FactoryImpl<K, V> implements Factory<K, V> {
        
        private int interval;
        
        public FactoryImpl(int interval) {
            this.interval = interval;
        }
        
        /** {@inheritDoc} */
        public ExpirationEvictor<K, V> create(Expirable<K, V> expirable) {
            // Each evictor created gets its own single-thread executor built from a new
            // XThreadFactory.
            return new BasicExpirationEvictor<K, V>(expirable, interval);
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }
        
    }

}
