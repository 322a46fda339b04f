/*
 * Works like the basic evictor, but each run calls detect only when the Expirable's size has
 * reached a moving threshold, and then moves that threshold. The threshold rises by adjustment
 * when the size still exceeds it. It falls by adjustment when the size is more than one adjustment
 * below it and the lowered value stays above the configured base threshold. Start, stop and the
 * verbose flag behave as in the basic evictor: one scheduled task on a single-thread executor,
 * guarded by an atomic started flag.
 */
package jp.syvevik.adv.common.cache.impl.store.expiration;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class SmartExpirationEvictor<K, V> implements ExpirationEvictor<K, V> {
    
    private final static Logger LOGGER = Logger.getLogger(SmartExpirationEvictor.class);
    
    private final int interval;
    
    private final int threshold;
    
    private final int adjustment;
    
    private final Expirable<K, V> expirable;
    
    /**
     * This starts at the base threshold and is changed only by the task. A downward step is taken
     * only when the result stays above the base threshold.
     */
    private final AtomicInteger currentThreshold;
    
    private final ScheduledExecutorService executor;
    
    private final AtomicBoolean verbose = new AtomicBoolean(true);
    
    private final AtomicBoolean started = new AtomicBoolean(false);
    
    public SmartExpirationEvictor(Expirable<K, V> expirable, int interval, int threshold) {
        this(expirable, interval, threshold, 0);
    }

    public SmartExpirationEvictor
            (Expirable<K, V> expirable, int interval, int threshold, int adjustment) {
        this(expirable, interval, threshold, adjustment, new XThreadFactory(SmartExpirationEvictor.class.getSimpleName(), true));
    }

    public SmartExpirationEvictor
            (Expirable<K, V> expirable, int interval, int threshold, int adjustment, ThreadFactory tf) {
        this(expirable, interval, threshold, adjustment, Executors.newScheduledThreadPool(1, tf));
    }

    public SmartExpirationEvictor
            (Expirable<K, V> expirable, int interval, int threshold, int adjustment, ScheduledExecutorService executor) {
        this.expirable = expirable;
        this.interval = interval;
        this.threshold = threshold;
        // An adjustment of 0 means 15 percent of the threshold, truncated. Example: threshold 1000
        // gives 150, while any threshold of 6 or less gives 0, because 6 times 0.15 is 0.9.
        this.adjustment = adjustment == 0 ? (int) (threshold * 0.15) : adjustment;
        this.executor = executor;
        this.currentThreshold = new AtomicInteger(threshold);
    }

    /** {@inheritDoc} */
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("interval", interval)
            .append("verbose", isVerbose())
            .append("running", isRunning())
            .append("expirable", expirable)
            .append("threshold", threshold)
            .append("adjustment", adjustment)
            .append("currentThreshold", currentThreshold.get())
            .toString();
    }

    public boolean isRunning() {
        return started.get();
    }

    public void start() {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException(this + " has already been started");
        }
        // The schedule is the same as the basic evictor's: the first run after interval seconds,
        // then interval seconds after each run ends.
        executor.scheduleWithFixedDelay(new Task(), interval, interval, TimeUnit.SECONDS);
    }
    
    public void stop() {
        if (!started.compareAndSet(true, false)) {
            return;
        }
        executor.shutdownNow();
    }

    public int getInterval() {
        return interval;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getAdjustment() {
        return adjustment;
    }

    public int getCurrentThreshold() {
        return currentThreshold.get();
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
            try {
                if (expirable == null) {
                    LOGGER.warn(new StringBuilder()
                        .append("can not schedule ")
                        .append(this)
                        .append(" because expirable is null")
                        .toString());
                    // Returning here also skips the threshold adjustment below, which would
                    // otherwise call size on the null expirable.
                    return;
                }
                else {
                    // first, check size
                    if (expirable.size() >= getCurrentThreshold()) {
                        long now = System.currentTimeMillis();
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
                // The adjustment step runs on every tick, whether or not detect ran, and uses the
                // size measured after any detect.
                boolean adjusted = false;
                int size = expirable.size();
                // This local copy shadows the threshold field. compareAndSet against this snapshot
                // applies a step only if the value has not changed since it was read.
                int threshold = getCurrentThreshold();
                // Example with base 1000 and adjustment 150. At current 1000 and size 1200, the
                // threshold rises to 1150. At current 1300 and size 1100, 1100 is below 1150 and
                // 1150 is above 1000, so it drops to 1150. At current 1150 and size 900, 1000 is
                // not above 1000, so it stays at 1150.
                if (size > threshold) {
                    // up
                    adjusted = currentThreshold.compareAndSet(threshold, threshold + getAdjustment());
                }
                else if (size < threshold - getAdjustment() && 
                         threshold - getAdjustment() > getThreshold()) {
                    // down
                    adjusted = currentThreshold.compareAndSet(threshold, threshold - getAdjustment());
                }
                // Logs only when a compareAndSet actually succeeded.
                if (adjusted && isVerbose() && LOGGER.isInfoEnabled()) {
                    LOGGER.info(new StringBuilder()
                        .append("threshold was adjusted, before: ")
                        .append(threshold)
                        .append(", after: ")
                        .append(getCurrentThreshold())
                        .append(", expirable: ")
                        .append(expirable)
                        .toString());
                }
            }
            catch (Exception e) {
                // Catching here keeps the periodic task scheduled; an escaping exception would
                // cancel its later runs.
                LOGGER.error(new StringBuilder().append("unhandled exception in expiration evictor: ")
                    .append(SmartExpirationEvictor.this)
                    .toString(), e);
            }
        }
    }
    
    public static class FactoryImpl<K, V> implements Factory<K, V> {
        
        private int interval;
        
        private int threshold;
        
        private int adjustment;
        
        public FactoryImpl(int interval, int threshold) {
            // The default adjustment of 0 is passed through, so the evictor computes 15 percent of
            // the threshold.
            this(interval, threshold, 0);
        }
        
        public FactoryImpl(int interval, int threshold, int adjustment) {
            this.interval = interval;
            this.threshold = threshold;
            this.adjustment = adjustment;
        }

        /** {@inheritDoc} */
        public ExpirationEvictor<K, V> create(Expirable<K, V> expirable) {
            // Each call builds a separate evictor with its own executor and its own threshold
            // state.
            return new SmartExpirationEvictor<K, V>(expirable, interval, threshold, adjustment);
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public int getThreshold() {
            return threshold;
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        public int getAdjustment() {
            return adjustment;
        }

        public void setAdjustment(int adjustment) {
            this.adjustment = adjustment;
        }

    }

}
