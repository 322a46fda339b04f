/*
 * Exposes a simple trigger over JMX, adding start and end time, repeat count and repeat interval
 * to TriggerMBean's attributes. The job detail bean still comes from TriggerMBean's postRegister.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import java.util.Date;

import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;

/**
 * SimpleTrigger MBean
 */
public class SimpleTriggerMBean extends TriggerMBean {
	public SimpleTriggerMBean(final Scheduler scheduler, final String name, final String group) {
		super(scheduler, name, group, new SimpleTriggerAdapter(scheduler, name, group), SimpleTriggerView.class);
	}
	
	protected static class SimpleTriggerAdapter extends TriggerAdapter implements SimpleTriggerView {
		public SimpleTriggerAdapter(final Scheduler scheduler, final String name, final String group) {
			super(scheduler, name, group);
		}
		
		public Date getStartTime() {
			// Each getter casts the scheduler's current trigger to SimpleTrigger, so it relies on
			// the type SchedulerMBean found when it created this bean.
			return ((SimpleTrigger)getTrigger()).getStartTime();
		}
		
		public Date getEndTime() {
			return ((SimpleTrigger)getTrigger()).getEndTime();
		}
		
		public int getRepeatCount() {
			return ((SimpleTrigger)getTrigger()).getRepeatCount();
		}
		
		public long getRepeatInterval() {
			return ((SimpleTrigger)getTrigger()).getRepeatInterval();
		}
		
		public Date getPreviousFireTime() {
			// Reads the same Trigger property as TriggerAdapter's version, through the
			// SimpleTrigger cast.
			return ((SimpleTrigger)getTrigger()).getPreviousFireTime();
		}
	}
}
