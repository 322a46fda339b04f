/*
 * Exposes the Quartz scheduler itself as a JMX bean with the SchedulerView operations, and on
 * registration builds the beans below it. postRegister first installs a global trigger listener.
 * It then registers one bean per trigger, choosing the cron, simple or generic trigger bean by the
 * trigger's type, and then one bean per calendar. The listener removes a trigger's bean when
 * Quartz reports that the trigger is to be deleted, so the registered trigger beans follow the
 * scheduler's live triggers.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import javax.management.DynamicMBean;
import javax.management.ObjectName;

import jp.syvevik.adv.common.jmx.JmxException;
import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler MBean
 */
public class SchedulerMBean extends SimpleMBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerMBean.class);
	/**
	 * A class-qualified name, used both to find an installed listener and as the listener's own
	 * name.
	 */
	private static final String TRIGGER_LISTENER_NAME = SchedulerMBean.class.getName() + ".TRIGGER_LISTENER_NAME";
	private final Scheduler scheduler;
	
	public SchedulerMBean(Scheduler scheduler) {
		super(scheduler, SchedulerView.class);
		this.scheduler = scheduler;
	}
	
	public Scheduler getScheduler() {
		return scheduler;
	}
	
	public void postRegister(Boolean registrationDone) {
		// The class-wide lock makes the check and the add one step across all SchedulerMBean
		// instances, so these calls add at most one listener with this name.
		synchronized (SchedulerMBean.class) {
			try {
				if (scheduler.getGlobalTriggerListener(TRIGGER_LISTENER_NAME) == null) {
					scheduler.addGlobalTriggerListener(new SimpleTriggerListener());
				}
			} catch (SchedulerException e) {
				throw new JmxException("failed to add global trigger listener, name: " + TRIGGER_LISTENER_NAME, e);
			}
		}
		
		// Triggers are registered before calendars. A failure in either loop is rethrown as
		// MBeanRegistrationException and stops the rest of that loop.
		registerTriggers();
		
		try {
			for (final String name : scheduler.getCalendarNames()) {
				final DynamicMBean mbean = new CalendarMBean(scheduler, name);
				// For example, a calendar named holidays gives the suffix ",Calendar=holidays".
				register(",Calendar=" + name, mbean);
			}
		} catch (Exception e) {
			throw new MBeanRegistrationException("failed to register calendars", e);
		}
	}

	protected void registerTriggers() {
		try {
			for (final String group : scheduler.getTriggerGroupNames()) {
				for (final String name : scheduler.getTriggerNames(group)) {
					final Trigger trigger = scheduler.getTrigger(name, group);
					DynamicMBean mbean = null;

					// CronTrigger is tested first. A trigger that is neither cron nor simple gets
					// the generic TriggerMBean, which has only the TriggerView attributes.
					if (trigger instanceof CronTrigger) {
						mbean = new CronTriggerMBean(scheduler, trigger.getName(), trigger.getGroup());
					}
					else if (trigger instanceof SimpleTrigger) {
						mbean = new SimpleTriggerMBean(scheduler, trigger.getName(), trigger.getGroup());
					}
					else {
						mbean = new TriggerMBean(scheduler, trigger.getName(), trigger.getGroup());
					}
					// The key holds the trigger name and group; unregisterTrigger must
					// build exactly this string.
					register(",Tirgger=" + trigger.getName() + ",TriggerGroup=" + trigger.getGroup(), mbean);
				}
			}
		} catch (Exception e) {
			throw new MBeanRegistrationException("failed to register trigger", e);
		}
	}
	
	/**
	 * Called from the trigger listener when Quartz finishes a run. For trigger nightly in group
	 * DEFAULT, the name is getObjectName() followed by ",Tirgger=nightly,TriggerGroup=DEFAULT". A
	 * name that is not registered is skipped, so repeated calls for one trigger do nothing more.
	 */
	protected void unregisterTrigger(final Trigger trigger) {
		try {
			final ObjectName objectName = new ObjectName(getObjectName() + ",Tirgger=" + trigger.getName() + ",TriggerGroup=" + trigger.getGroup());
			if (getMBeanServer().isRegistered(objectName)) {
				getMBeanServer().unregisterMBean(objectName);
				LOGGER.info("unregistered a mbean, object name: {}", objectName.toString());
			}
		} catch (Exception e) {
			throw new MBeanRegistrationException("failed to unregister trigger: " + trigger.getFullName(), e);
		}
	}

	/**
	 * シンプルなトリガーリスナー
	 */
	protected class SimpleTriggerListener implements TriggerListener {
		public String getName() {
			return TRIGGER_LISTENER_NAME;
		}
		
		public void triggerComplete(Trigger trigger, JobExecutionContext context, int triggerInstructionCode) {
			// Quartz passes INSTRUCTION_DELETE_TRIGGER when the trigger will not fire again and is
			// being removed, such as a simple trigger after its last repeat. Only then is its bean
			// removed.
			if (triggerInstructionCode == Trigger.INSTRUCTION_DELETE_TRIGGER) {
				unregisterTrigger(trigger);
			}
		}

		public void triggerFired(Trigger trigger, JobExecutionContext context) {}
		public void triggerMisfired(Trigger trigger) {}
		/**
		 * Never vetoes, so the listener watches runs without changing them.
		 */
		public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
			return false;
		}

	}
}
