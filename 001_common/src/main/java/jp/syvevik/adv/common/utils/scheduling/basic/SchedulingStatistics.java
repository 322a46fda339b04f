package jp.syvevik.adv.common.utils.scheduling.basic;

import java.io.Serializable;

/**
 * SchedulingStatistics
 *
 */
public interface SchedulingStatistics extends Serializable {

    /** sets all to zero. */
    void reset();

    /** 最初試行時間開始からの最下限遅滞時間（ミリ秒） */
    long getMinSchedulingTime();

    /** 最初試行時間開始からの最上限遅滞時間（ミリ秒） */
    long getMaxSchedulingTime();

    /** 最初試行時間開始からの平均遅滞時間（ミリ秒） */
    double getAvgSchedulingTime();

    /**
     * Adds one delay sample, in milliseconds, to the min, max and average figures.
     */
    void sampleSchedulingTime(long time);

    /** 計画が他の人により横取りされる回数。（計画開始時刻が理想的時刻以降） */
    int getMissCount();

    /**
     * Atomically adds delta and returns the new total; the other addAndGet methods follow the same
     * rule.
     */
    int addAndGetMissCount(int delta);

    /** 計画試行エラーが発生回数 */
    int getFailedCount();

    int addAndGetFailedCount(int delta);

    /** 計画開始回数 */
    int getScheduledCount();

    int addAndGetScheduledCount(int delta);

    /**
     * Interface for statistics factory.
     *
     */
    public interface Factory {
        /**
         * SchedulingStatistics instance create.
         *
         * @param name プロシジャ名
         * @return SchedulingStatistics instance.
         */
        SchedulingStatistics create(String name);
    }
}
