/*
 * Exposes a cron trigger over JMX, adding its cron expression and expression summary to the common
 * trigger attributes of TriggerMBean.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import org.quartz.CronTrigger;
import org.quartz.Scheduler;

/**
 * CronTrigger MBean
 */
public class CronTriggerMBean extends TriggerMBean {
	public CronTriggerMBean(final Scheduler scheduler, final String name, final String group) {
		super(scheduler, name, group, new CronTriggerAdapter(scheduler, name, group), CronTriggerView.class);
	}
	
	protected static class CronTriggerAdapter extends TriggerAdapter implements CronTriggerView {
		public CronTriggerAdapter(final Scheduler scheduler, final String name, final String group) {
			super(scheduler, name, group);
		}
		
		public String getCronExpression() {
			// getTrigger reads the scheduler on each call. The cast relies on the trigger under
			// this name and group still being a CronTrigger, as SchedulerMBean found when it
			// created this bean.
			return ((CronTrigger)getTrigger()).getCronExpression();
		}

		public String getExpressionSummary() {
			return ((CronTrigger)getTrigger()).getExpressionSummary();
		}
	}
}
