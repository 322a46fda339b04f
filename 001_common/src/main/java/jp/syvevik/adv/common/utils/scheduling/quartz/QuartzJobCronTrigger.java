/*
 * Adapts a plain Quartz Job bean into a cron trigger that carries its own JobDetail, so one Spring
 * bean yields a trigger and a job under the same name. Spring sets the bean name and the job
 * first. afterPropertiesSet then copies that name to the job name and to a new JobDetail, and
 * stores the Job instance and the name in the detail's data map. When the trigger fires, Quartz
 * runs one of the two nested wrapper classes, which looks the Job up in that map and delegates to
 * it.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz;

import java.util.Map;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.quartz.JobDetailAwareTrigger;

/**
 * trigger name と job name を一致させるため、job name を trigger name で上書きしている。
 */
public class QuartzJobCronTrigger extends CronTrigger implements JobDetailAwareTrigger, InitializingBean, BeanNameAware {
	private static final Logger LOGGER = LoggerFactory.getLogger(QuartzJobCronTrigger.class);
	/** serialVersionUID */
	private static final long serialVersionUID = -2331660057523187612L;
	
	/** ジョブマップキー：ジョブ */
	private static final String JOB_KEY = QuartzJobCronTrigger.class.getName() + ".JOB_KEY";
	/** ジョブマップキー：ジョブ名 */
	private static final String JOB_NAME_KEY = QuartzJobCronTrigger.class.getName() + ".JOB_NAME_KEY";
	
	private Job job;
	private JobDetail jobDetail;
	
	public JobDetail getJobDetail() {
		return jobDetail;
	}
	
	/**
	 * The Spring bean name becomes the trigger name, and afterPropertiesSet later copies it to the
	 * job name and the JobDetail.
	 */
	public void setBeanName(String name) {
		setName(name);
	}
	
	/**
	 * Needs setBeanName and setJob to have run. With no job the map holds null, and at fire time
	 * the wrapper's call throws a NullPointerException, which the wrapper catches and logs.
	 */
	public void afterPropertiesSet() throws Exception {
		super.setName(getName());
		super.setJobName(getName());
		
		jobDetail = new JobDetail();
		jobDetail.setName(getName());
		
		jobDetail.getJobDataMap().put(JOB_KEY, getJob());
		jobDetail.getJobDataMap().put(JOB_NAME_KEY, getName());
		
		// A StatefulJob target gets the StatefulJob wrapper, so Quartz's stateful handling applies
		// to the class it actually runs; any other Job gets the plain wrapper.
		if (job instanceof StatefulJob) {
			jobDetail.setJobClass(QuartzJobCronTriggerStatefulJob.class);
		} else {
			jobDetail.setJobClass(QuartzJobCronTriggerJob.class);
		}
	}
	
	public Job getJob() {
		return job;
	}
	
	public void setJob(Job job) {
		this.job = job;
	}
	
	/**
	 * Fills the trigger's own job data map, not the JobDetail map built in afterPropertiesSet.
	 */
	public void setJobDataAsMap(Map<?, ?> jobDataAsMap) {
		getJobDataMap().putAll(jobDataAsMap);
	}
	
	/**
	 * ジョブを起動させるクラス
	 */
	public static class QuartzJobCronTriggerJob implements Job {
		public void execute(JobExecutionContext context) throws JobExecutionException {
			final Job job = (Job)context.getJobDetail().getJobDataMap().get(JOB_KEY);
			final String jobName = (String)context.getJobDetail().getJobDataMap().get(JOB_NAME_KEY);
			// Any exception from the target, JobExecutionException included, is logged with the
			// job name and not rethrown, so execute returns normally to Quartz.
			try {
				job.execute(context);
			} catch (Exception e) {
				QuartzJobCronTrigger.LOGGER.error("failed to launch job: " + jobName, e);
			}
		}
	}
	
	/**
	 * ステートフルジョブを起動させるクラス
	 */
	public static class QuartzJobCronTriggerStatefulJob implements StatefulJob {
		/**
		 * Same lookup and logging as QuartzJobCronTriggerJob; only the StatefulJob marker differs.
		 */
		public void execute(JobExecutionContext context) throws JobExecutionException {
			final Job job = (Job)context.getJobDetail().getJobDataMap().get(JOB_KEY);
			final String jobName = (String)context.getJobDetail().getJobDataMap().get(JOB_NAME_KEY);
			try {
				job.execute(context);
			} catch (Exception e) {
				QuartzJobCronTrigger.LOGGER.error("failed to launch stateful job: " + jobName, e);
			}
		}
	}
}
