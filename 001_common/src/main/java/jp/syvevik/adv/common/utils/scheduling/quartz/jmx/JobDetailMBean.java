/*
 * Exposes one Quartz job detail, identified by name and group, as a JMX bean through
 * JobDetailView. Attribute reads go through the adapter, which looks the detail up in the
 * scheduler on every call, while pause and resume act on the job in the scheduler. After
 * registration, if the detail is a MehtodInvokingJobDetail that holds a management bean, that bean
 * is registered as well.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import jp.syvevik.adv.common.jmx.JmxException;
import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * JobDetail MBean
 */
public class JobDetailMBean extends SimpleMBean {
	/**
	 * Kept here as well as in the adapter, because postRegister has to look the detail up again.
	 */
	protected final Scheduler scheduler;
	protected final String name;
	protected final String group;
	
	public JobDetailMBean(final Scheduler scheduler, final String name, final String group) {
		super(new JobDetailAdapter(scheduler, name, group), JobDetailView.class);
		this.scheduler = scheduler;
		this.name = name;
		this.group = group;
	}
	
	public void postRegister(Boolean registrationDone) {
		try {
			final JobDetail jobDetail = scheduler.getJobDetail(name, group);
			// Only MehtodInvokingJobDetail stores a management bean in its data map. Other
			// details, or one whose entry is null, register nothing more.
			if (jobDetail instanceof MehtodInvokingJobDetail) {
				final Object mbean = jobDetail.getJobDataMap().get(MehtodInvokingJobDetail.MANAGEMENT_BEAN_KEY);
				if (mbean != null) {
					// The key uses the bean's simple class name, so a bean of class JobStats gives
					// "Job=JobStats".
					register("Job=" + mbean.getClass().getSimpleName(), mbean);
				}
			}
		} catch (final Exception e) {
			// Any exception from the lookup or the registration is rethrown as
			// MBeanRegistrationException, naming the job's name and group.
			throw new MBeanRegistrationException("failed to register Job, trigger name: " + name + ", trigger group: " + group, e);
		}
	}
	
	/**
	 * JobDetailAdapter
	 */
	protected static class JobDetailAdapter implements JobDetailView {
		protected Scheduler scheduler;
		protected String name;
		protected String group;
		
		public JobDetailAdapter(final Scheduler scheduler, final String name, final String group) {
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

		public String getDescription() {
			return getJobDetail().getDescription();
		}
		
		public String getJobClass() {
			return getJobDetail().getJobClass().getName();
		}
		
		public boolean isDurable() {
			return getJobDetail().isDurable();
		}
		
		public boolean isStateful() {
			return getJobDetail().isStateful();
		}
		
		public boolean isVolatile() {
			return getJobDetail().isVolatile();
		}
		
		public boolean isRequestsRecovery() {
			return getJobDetail().requestsRecovery();
		}
		
		public void pause() throws SchedulerException {
			scheduler.pauseJob(name, group);
		}

		public void resume() throws SchedulerException {
			scheduler.resumeJob(name, group);
		}
		
		/**
		 * Each getter calls this, so no value is cached and every read shows the scheduler's
		 * current detail. Lookup errors become the unchecked JmxException.
		 */
		protected JobDetail getJobDetail() {
			try {
				return scheduler.getJobDetail(name, group);
			} catch (SchedulerException e) {
				throw new JmxException("failed to get JobDetail, name: " + name + ", group: " + group, e);
			}
		}
	}
}
