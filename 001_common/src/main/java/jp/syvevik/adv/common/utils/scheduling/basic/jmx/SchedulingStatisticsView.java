/*
 * Read-only counters and timing figures of one task's statistics, plus a reset operation.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.jmx;

public interface SchedulingStatisticsView {

	public void reset();

	public int getMissCount();

	public int getFailedCount();

	public int getScheduledCount();

	public long getMinSchedulingTime();

	public long getMaxSchedulingTime();

	public double getAvgSchedulingTime();

}
