/*
 * Exposes one SchedulingStatistics object over JMX through an adapter that implements only the
 * view interface, so only the operations of that view are published. Each getter reads the live
 * statistics object when it is called, and reset clears it for every reader.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.jmx;

import jp.syvevik.adv.common.jmx.impl.SimpleMBean;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingStatistics;

public class SchedulingStatisticsMBean extends SimpleMBean {

	public SchedulingStatisticsMBean(SchedulingStatistics statistics) {
		super(new SchedulingStatisticsAdapter(statistics), SchedulingStatisticsView.class);
	}

	private static class SchedulingStatisticsAdapter implements SchedulingStatisticsView {

		private final SchedulingStatistics statistics;

		public SchedulingStatisticsAdapter(SchedulingStatistics statistics) {
			this.statistics = statistics;
		}

		public void reset() {
			this.statistics.reset();
		}

		public int getMissCount() {
			return this.statistics.getMissCount();
		}

		public int getFailedCount() {
			return this.statistics.getFailedCount();
		}

		public int getScheduledCount() {
			return this.statistics.getScheduledCount();
		}

		public long getMinSchedulingTime() {
			return this.statistics.getMinSchedulingTime();
		}

		public long getMaxSchedulingTime() {
			return this.statistics.getMaxSchedulingTime();
		}

		public double getAvgSchedulingTime() {
			return this.statistics.getAvgSchedulingTime();
		}
	}

}
