/*
 * Pause and resume operations for a single named task.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.jmx;

public interface SchedulingTaskView {

	public String getName();

	public boolean pause();

	public boolean resume();

	public boolean isPaused();
}
