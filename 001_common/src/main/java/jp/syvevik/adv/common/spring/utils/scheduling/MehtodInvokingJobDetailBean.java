/*
 * A Quartz JobDetail configured as a Spring bean that delegates to an existing Job instance.
 * afterPropertiesSet stores the target job and the mbean in the job data map. It then picks one of
 * the two nested job classes according to the stateful flag. When Quartz runs that class, it reads
 * the target back from the map and calls its execute with the same context.
 */
package jp.syvevik.adv.common.spring.utils.scheduling;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.InitializingBean;

/**
 * A job detail bean assigned with a management bean to a job.
 * 
 */
public class MehtodInvokingJobDetailBean extends JobDetail implements InitializingBean {

	private static final long serialVersionUID = -9153541903973026597L;

	/**
	 * Prefixing with the class name keeps these keys apart from other entries in the same job data
	 * map.
	 */
	public static final String TARGET_KEY = MehtodInvokingJobDetailBean.class.getName() + ".TARGET_KEY";

	public static final String MANAGEMENT_BEAN_KEY = MehtodInvokingJobDetailBean.class.getName()
			+ ".MANAGEMENT_BEAN_KEY";

	private Job target;

	private Object mbean;

	private boolean stateful;

	@Override
	public void afterPropertiesSet() throws Exception {
		this.getJobDataMap().put(TARGET_KEY, this.getTarget());
		this.getJobDataMap().put(MANAGEMENT_BEAN_KEY, this.getMbean());

		// The stateful variant implements StatefulJob, which Quartz treats as non-concurrent and
		// whose data map changes it keeps between runs.
		if (this.isStateful()) {
			this.setJobClass(MethodInvokingStatefulJob.class);
		} else {
			this.setJobClass(MethodInvokingJob.class);
		}
	}

	public Job getTarget() {
		return this.target;
	}

	public void setTarget(final Job target) {
		this.target = target;
	}

	public Object getMbean() {
		return this.mbean;
	}

	public void setMbean(final Object mbean) {
		this.mbean = mbean;
	}

	@Override
	public boolean isStateful() {
		return this.stateful;
	}

	public void setStateful(final boolean stateful) {
		this.stateful = stateful;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setJobClass(final Class jobClass) {
		// Only classes to which one of the two nested job types is assignable are accepted; any
		// other class throws IllegalArgumentException.
		if (!jobClass.isAssignableFrom(MethodInvokingJob.class)
				&& !jobClass.isAssignableFrom(MethodInvokingStatefulJob.class)) {
			throw new IllegalArgumentException("this method should not be called externally");
		}

		super.setJobClass(jobClass);
	}

	/**
	 * The non-stateful job.
	 */
	public static class MethodInvokingJob implements Job {

		/**
		 * The target is looked up from the job detail's data map on each run. If the target was
		 * left null at configuration, execute fails here with NullPointerException.
		 */
		@Override
		public void execute(final JobExecutionContext context) throws JobExecutionException {
			// get target job
			Job target = (Job) context.getJobDetail().getJobDataMap().get(TARGET_KEY);

			// execute the target job
			target.execute(context);
		}

	}

	/**
	 * The stateful job.
	 */
	public static class MethodInvokingStatefulJob implements StatefulJob {

		@Override
		public void execute(final JobExecutionContext context) throws JobExecutionException {
			// get target job
			Job target = (Job) context.getJobDetail().getJobDataMap().get(TARGET_KEY);

			// execute the target job
			target.execute(context);
		}
	}

}
