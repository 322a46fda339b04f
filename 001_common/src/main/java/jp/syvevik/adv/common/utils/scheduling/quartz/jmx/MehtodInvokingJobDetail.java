/*
 * Job detail for Spring configuration whose target Job instance and optional management bean
 * travel in the job data map. afterPropertiesSet stores both under the public keys and picks the
 * job class from the stateful flag. At fire time the chosen nested class reads the target from the
 * map and calls it. JobDetailMBean reads the management bean back under MANAGEMENT_BEAN_KEY.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.springframework.beans.factory.InitializingBean;

/**
 * JobデータにJobを利用している場合のDetailクラス
 */
public class MehtodInvokingJobDetail extends JobDetail implements InitializingBean {
	private static final long serialVersionUID = -9153541903973026597L;

	public static final String TARGET_KEY = MehtodInvokingJobDetail.class.getName() + ".TARGET_KEY";
	public static final String MANAGEMENT_BEAN_KEY = MehtodInvokingJobDetail.class.getName() + ".MANAGEMENT_BEAN_KEY";
	
	private Job target;
	private Object mbean;
	private boolean stateful;
	
	/**
	 * The setters for target, mbean and stateful must run first. The job class is fixed here from
	 * the stateful flag, not taken from configuration.
	 */
	public void afterPropertiesSet() throws Exception {
		getJobDataMap().put(TARGET_KEY, getTarget());
		getJobDataMap().put(MANAGEMENT_BEAN_KEY, getMbean());
		if (isStateful()) {
			setJobClass(MethodInvokingStatefulJob.class);
		} else {
			setJobClass(MethodInvokingJob.class);
		}
	}
	
	public Job getTarget() {
		return target;
	}
	
	public void setTarget(Job target) {
		this.target = target;
	}
	
	public Object getMbean() {
		return mbean;
	}

	public void setMbean(Object mbean) {
		this.mbean = mbean;
	}

	public boolean isStateful() {
		return stateful;
	}

	public void setStateful(boolean stateful) {
		this.stateful = stateful;
	}
	
	/**
	 * Throws unless MethodInvokingJob or MethodInvokingStatefulJob can be assigned to jobClass, so
	 * the two calls in afterPropertiesSet always pass.
	 */
	public void setJobClass(Class jobClass) {
		if (!jobClass.isAssignableFrom(MethodInvokingJob.class) &&
				!jobClass.isAssignableFrom(MethodInvokingStatefulJob.class)) {
			throw new IllegalArgumentException("this method should not be called externally");
		}
		super.setJobClass(jobClass);
	}
	
	/**
	 * ターゲットJobを実行
	 */
	public static class MethodInvokingJob implements Job {
		/**
		 * Exceptions from the target reach Quartz unchanged, unlike the wrappers in
		 * QuartzJobCronTrigger, which log them.
		 */
		public void execute(JobExecutionContext context) throws JobExecutionException {
			final Job job = (Job)context.getJobDetail().getJobDataMap().get(TARGET_KEY);
			job.execute(context);
		}
	}
	
	/**
	 * ターゲットStatefulJobを実行
	 */
	public static class MethodInvokingStatefulJob implements StatefulJob {
		public void execute(JobExecutionContext context) throws JobExecutionException {
			final Job job = (Job)context.getJobDetail().getJobDataMap().get(TARGET_KEY);
			job.execute(context);
		}
	}
}
