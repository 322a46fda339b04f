/*
 * Management operations for a scheduler: running state, start and stop, and pausing tasks by name
 * or all at once.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.jmx;

public interface SchedulerView {

	public boolean isRunning();

	public void start() throws Exception;

	public void stop(long timeout) throws Exception;

	public void pauseAll();

	public void resumeAll();

	public boolean pause(String name);

	public boolean resume(String name);

	public boolean isPaused(String name);

	public boolean isScheduled(String name);
}
