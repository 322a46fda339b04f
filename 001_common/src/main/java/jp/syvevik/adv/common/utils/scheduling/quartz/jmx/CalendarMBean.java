/*
 * Exposes one Quartz calendar, named at construction, as a JMX bean through CalendarView. The
 * adapter keeps only the scheduler and the name, and it fetches the calendar again on every read
 * of the description.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import jp.syvevik.adv.common.jmx.JmxException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.quartz.Calendar;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * CalendarMBean
 */
public class CalendarMBean extends SimpleMBean {
	public CalendarMBean(final Scheduler scheduler, final String name) {
		super(new CalendarAdapter(scheduler, name), CalendarView.class);
	}
	
	/**
	 * CalendarAdapter
	 */
	protected static class CalendarAdapter implements CalendarView {
		protected Scheduler scheduler;
		protected String name;
		
		public CalendarAdapter(final Scheduler scheduler, final String name) {
			this.scheduler = scheduler;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public String getDescription() {
			return getCalendar().getDescription();
		}
		
		/**
		 * Wraps SchedulerException in the unchecked JmxException, because the CalendarView getters
		 * declare no checked exception.
		 */
		protected Calendar getCalendar() {
			try {
				return scheduler.getCalendar(name);
			} catch (SchedulerException e) {
				throw new JmxException("failed to get calendar, calendar name: " + name, e);
			}
		}
	}
}
