/*
 * JMX attributes and operations offered for the scheduler. Each signature matches a Quartz
 * Scheduler method, and SchedulerMBean hands the scheduler itself to SimpleMBean as the object
 * behind this view. Every method may throw Quartz's checked SchedulerException.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import org.quartz.SchedulerException;

/**
 * JMXインターフェースを定義
 */
public interface SchedulerView {
	String getSchedulerName() throws SchedulerException;
	String getSchedulerInstanceId() throws SchedulerException;
    
    void start() throws SchedulerException;
    void standby() throws SchedulerException;
    void shutdown() throws SchedulerException;
    /**
     * The flag tells Quartz whether to wait for running jobs to finish before shutdown returns.
     */
    void shutdown(boolean waitForJobsToComplete) throws SchedulerException;

    boolean isStarted() throws SchedulerException;
    boolean isInStandbyMode() throws SchedulerException;
    boolean isShutdown() throws SchedulerException;
    
    void pauseAll() throws SchedulerException;
    void resumeAll() throws SchedulerException;
    /**
     * Job and trigger operations take a name and a group, while the group variants act on all
     * members of the named group.
     */
    void pauseJob(String jobName, String groupName) throws SchedulerException;
    void pauseJobGroup(String groupName) throws SchedulerException;
    void pauseTriggerGroup(String groupName) throws SchedulerException;
    void pauseTrigger(String triggerName, String groupName) throws SchedulerException;
    void resumeJobGroup(String groupName) throws SchedulerException;
    void resumeJob(String jobName, String groupName) throws SchedulerException;
    void resumeTriggerGroup(String groupName) throws SchedulerException;
    void resumeTrigger(String triggerName, String groupName) throws SchedulerException;
}
