/*
 * Exposes one Quartz trigger, identified by name and group, as a JMX bean, and is the base for the
 * cron and simple trigger beans. Attributes come from an adapter that looks the trigger up in the
 * scheduler on every read, while pause and resume act on the trigger in the scheduler. After
 * registration it registers a JobDetailMBean for the job the trigger fires, so each trigger bean
 * has its job below it.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import java.util.Date;

import jp.syvevik.adv.common.jmx.JmxException;
import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Trigger MBean
 */
public class TriggerMBean extends SimpleMBean {
	protected final Scheduler scheduler;
	protected final String name;
	protected final String group;
	
	/**
	 * The generic case: a TriggerAdapter behind TriggerView. Subclasses pass their own adapter and
	 * view through the second constructor.
	 */
	public TriggerMBean(final Scheduler scheduler, final String name, final String group) {
		this(scheduler, name, group, new TriggerAdapter(scheduler, name, group), TriggerView.class);
	}

	/**
	 * Name and group are kept here as well, because postRegister needs the trigger itself and not
	 * only the adapter.
	 */
	public TriggerMBean(final Scheduler scheduler, final String name, final String group, final Object adapter, final Class<?> view) {
		super(adapter, view);
		this.scheduler = scheduler;
		this.name = name;
		this.group = group;
	}
	
	public void postRegister(Boolean registrationDone) {
		try {
			final Trigger trigger = scheduler.getTrigger(name, group);
			// The job is found through the trigger's job name and job group.
			final JobDetail jobDetail = scheduler.getJobDetail(trigger.getJobName(), trigger.getJobGroup());
			final JobDetailMBean mbean = new JobDetailMBean(scheduler, jobDetail.getName(), jobDetail.getGroup());
			// For example, a job named report gives "JobDetail=report". The job's group is not
			// part of the key.
			register("JobDetail=" + jobDetail.getName(), mbean);
		} catch (final Exception e) {
			// Any exception from the lookups or the registration is rethrown as
			// MBeanRegistrationException, naming the trigger.
			throw new MBeanRegistrationException("failed to register JobDetail for trigger, trigger name: " + name + ", trigger group: " + group, e);
		}
	}
	
	/**
	 * TriggerAdapter
	 */
	protected static class TriggerAdapter implements TriggerView {
		protected Scheduler scheduler;
		protected String name;
		protected String group;
		
		public TriggerAdapter(final Scheduler scheduler, final String name, final String group) {
			this.scheduler = scheduler;
			this.name = name;
			this.group = group;
		}
		
		public String getName() {
			return name;
		}

		public String getGroup() {
			return group;
		}

		public String getJobName() {
			return getTrigger().getJobName();
		}

		public String getJobGroup() {
			return getTrigger().getJobGroup();
		}

		public String getDescription() {
			return getTrigger().getDescription();
		}

		public String getCalendarName() {
			return getTrigger().getCalendarName();
		}

		public Date getPreviousFireTime() {
			return getTrigger().getPreviousFireTime();
		}
		
		public Date getNextFireTime() {
			return getTrigger().getNextFireTime();
		}
		
		public Date getFinalFireTime() {
			return getTrigger().getFinalFireTime();
		}
		
		public int getMisfireInstruction() {
			return getTrigger().getMisfireInstruction();
		}
		
		public boolean isVolatile() {
			return getTrigger().isVolatile();
		}
		
		public void pause() throws SchedulerException {
			scheduler.pauseTrigger(name, group);
		}

		public void resume() throws SchedulerException {
			scheduler.resumeTrigger(name, group);
		}
		
		/**
		 * Every getter uses this, including those in subclasses, so no trigger state is cached.
		 * SchedulerException becomes the unchecked JmxException, since the TriggerView getters
		 * declare no checked exception.
		 */
		protected Trigger getTrigger() {
			try {
				return scheduler.getTrigger(name, group);
			} catch (SchedulerException e) {
				throw new JmxException("failed to get trigger, trigger name: " + name + ", trigger group: " + group, e);
			}
		}
	}
}
