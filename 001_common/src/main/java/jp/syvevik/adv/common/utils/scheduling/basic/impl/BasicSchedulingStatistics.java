/*
 * Keeps per-task scheduling statistics: three thread-safe counters for missed, failed and started
 * runs, and an EMA of sampled scheduling times that also supplies the minimum and maximum.
 * Counters change through addAndGet methods that return the new total, and reset clears all of
 * them. The nested factory builds instances with a configurable period.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.impl;

import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.math.statistics.EMA;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingStatistics;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 
 * 
 * スケジューラの運行ステータス
 * 
 */
public final class BasicSchedulingStatistics implements SchedulingStatistics {

    private static final long serialVersionUID = 4563191922686394725L;

    /**
     * Samples go in through sampleSchedulingTime; min, max and average are all read back from this
     * one EMA.
     */
    private final EMA<Long> scheduledTime;
    /**
     * AtomicInteger lets threads add to a counter concurrently without losing updates.
     */
    private final AtomicInteger missCount = new AtomicInteger(0);
    private final AtomicInteger failedCount = new AtomicInteger(0);
    private final AtomicInteger scheduledCount = new AtomicInteger(0);

    /**
     * 
     * 
     * Creates an instance of SchedullingStatistics with default period(12)
     * 
     */
    public BasicSchedulingStatistics() {
        this(12);
    }

    /**
     * 
     * 
     * Creates an instance of BasicSchedulingStatistics with given period
     * 
     * @param period 周期
     * @see EMA#EMA(int)
     */
    public BasicSchedulingStatistics(int period) {
        scheduledTime = new EMA<Long>(period);
    }

    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("missCount", missCount).append("failedCount",
            failedCount).append("scheduledCount", scheduledCount).append("minSchedulingTime", getMinSchedulingTime()).append(
            "maxSchedulingTime", getMaxSchedulingTime()).append("avgSchedulingTime", getAvgSchedulingTime()).toString();
    }

    /**
     * Each field is cleared on its own, so a reader running alongside reset may see some values
     * already cleared and others not.
     */
    public void reset() {
        missCount.set(0);
        failedCount.set(0);
        scheduledCount.set(0);
        scheduledTime.reset();
    }

    public int getMissCount() {
        return missCount.get();
    }

    public int addAndGetMissCount(int delta) {
        return missCount.addAndGet(delta);
    }

    public int getFailedCount() {
        return failedCount.get();
    }

    public int addAndGetFailedCount(int delta) {
        return failedCount.addAndGet(delta);
    }

    public int getScheduledCount() {
        return scheduledCount.get();
    }

    public int addAndGetScheduledCount(int delta) {
        return scheduledCount.addAndGet(delta);
    }

    public long getMinSchedulingTime() {
        Long min = scheduledTime.getMin();
        // When the EMA returns null, -1 is returned instead, since a primitive long cannot hold
        // null.
        return min == null ? -1 : min.longValue();
    }

    public long getMaxSchedulingTime() {
        Long max = scheduledTime.getMax();
        return max == null ? -1 : max.longValue();
    }

    public double getAvgSchedulingTime() {
        return scheduledTime.getAverage();
    }

    public void sampleSchedulingTime(long time) {
        scheduledTime.sample(time);
    }

    /**
     * 
     * 
     * BasicSchedullingStstisticsフラクトリ
     * 
     */
    public static class BasicSchedulingStatisticsFactory implements Factory {

        /**
         * Zero until setPeriod is called; AtomicInteger makes a period set on one thread visible
         * to create on another.
         */
        private AtomicInteger period = new AtomicInteger(0);

        /** @see Factory#create(String) */
        public SchedulingStatistics create(String name) {
            // Any period of zero or less falls back to the default of 12: setPeriod(-5) gives
            // period 12, setPeriod(20) gives 20. Both branches read getPeriod separately, so a
            // concurrent setPeriod can land between the check and the use.
            if (getPeriod() <= 0) {
                return new BasicSchedulingStatistics();
            } else {
                return new BasicSchedulingStatistics(getPeriod());
            }
        }

        public int getPeriod() {
            return period.get();
        }

        public void setPeriod(int period) {
            this.period.set(period);
        }
    }
}
