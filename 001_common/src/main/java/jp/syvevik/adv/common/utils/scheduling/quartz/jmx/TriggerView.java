/*
 * Trigger attributes that JMX clients can read, plus pause and resume operations that may throw
 * Quartz's checked SchedulerException. The cron and simple views extend it.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import java.util.Date;

import org.quartz.SchedulerException;

/**
 * JMXインターフェースを定義
 */
public interface TriggerView {
	String getName();
	String getGroup();
	String getJobName();
	String getJobGroup();
	String getDescription();
	String getCalendarName();
	Date getPreviousFireTime();
	Date getNextFireTime();
	Date getFinalFireTime();
	int getMisfireInstruction();
	boolean isVolatile();

	void pause() throws SchedulerException;
	void resume() throws SchedulerException;
}
