/*
 * JMX attributes of a job detail, plus pause and resume operations on the job, which may throw
 * Quartz's checked SchedulerException.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import org.quartz.SchedulerException;

/**
 * JMXインターフェースを定義
 */
public interface JobDetailView {
	String getName();
	String getGroup();
	String getDescription();
	String getJobClass();
	
	boolean isVolatile();
	boolean isDurable();
	boolean isStateful();
	boolean isRequestsRecovery();
	
	void pause() throws SchedulerException;
	void resume() throws SchedulerException;
}
