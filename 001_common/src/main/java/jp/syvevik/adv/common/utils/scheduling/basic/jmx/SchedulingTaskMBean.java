/*
 * Exposes one scheduled task, identified only by its name, over JMX. Its operations look up the
 * name in the scheduler on every call. After registration, it adds a statistics child bean only if
 * the scheduler returns statistics for that name.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.jmx;

import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;
import jp.syvevik.adv.common.utils.scheduling.basic.Scheduler;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingStatistics;

public class SchedulingTaskMBean extends SimpleMBean {

	private final Scheduler scheduler;

	private final String name;

	public SchedulingTaskMBean(Scheduler scheduler, String name) {
		super(new SchedulingTaskAdapter(scheduler, name), SchedulingTaskView.class);
		this.scheduler = scheduler;
		this.name = name;
	}

	public void postRegister(Boolean registrationDone) {
		try {
			SchedulingStatistics statistics = this.scheduler.getStatistics(this.name);
			// ExecutorScheduler returns null when no statistics factory was set or the name is not
			// scheduled, and then no statistics bean is added.
			if (statistics != null) {
				this.register(",Type=Statistics", new SchedulingStatisticsMBean(statistics));
			}

		} catch (Exception e) {
			throw new MBeanRegistrationException("failed to register tasks", e);
		}
	}

	private static class SchedulingTaskAdapter implements SchedulingTaskView {

		private final Scheduler scheduler;

		/**
		 * Only the name is kept, so once the task is no longer scheduled, ExecutorScheduler
		 * answers pause, resume and isPaused with false.
		 */
		private final String name;

		public SchedulingTaskAdapter(Scheduler scheduler, String name) {
			this.scheduler = scheduler;
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public boolean pause() {
			return this.scheduler.pause(this.name);
		}

		public boolean resume() {
			return this.scheduler.resume(this.name);
		}

		public boolean isPaused() {
			return this.scheduler.isPaused(this.name);
		}
	}
}
