/*
 * A base for Spring beans that own a Scheduler and run a task on it. Spring sets the bean name and
 * properties first. afterPropertiesSet then installs an ExecutorScheduler with core pool size 1
 * unless one was injected, attaches a logging listener and starts the scheduler. When
 * scheduleOnStartup is true, it also calls the subclass's schedule. destroy stops the current
 * scheduler through LifecycleUtils, and subclasses decide in schedule how task is placed on the
 * scheduler.
 */
package jp.syvevik.adv.common.spring.utils.scheduling;

import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;
import jp.syvevik.adv.common.utils.scheduling.basic.Scheduler;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingListener;
import jp.syvevik.adv.common.utils.scheduling.basic.impl.ExecutorScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractSchedulerBean implements InitializingBean, DisposableBean, BeanNameAware {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSchedulerBean.class);

	protected static final int DEFAULT_CORE_POOL_SIZE = 1;

	protected String name;

	protected Runnable task;

	protected boolean verbose = false;

	protected boolean scheduleOnStartup = true;

	/**
	 * Held in an AtomicReference so afterPropertiesSet can install a default only when
	 * setScheduler has not already supplied one.
	 */
	protected AtomicReference<Scheduler> scheduler = new AtomicReference<Scheduler>();

	public abstract void schedule() throws Exception;

	@Override
	public void setBeanName(final String name) {
		// Spring's bean name becomes the name property.
		this.setName(name);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		this.scheduler.compareAndSet(null, new ExecutorScheduler(DEFAULT_CORE_POOL_SIZE));
		// The listener goes on whichever scheduler is current, whether injected or the default.
		this.scheduler.get().addSchedulingListener(new Listener());
		// The scheduler is started before schedule runs, so subclasses schedule onto a started
		// scheduler.
		this.scheduler.get().start();

		// With scheduleOnStartup false, nothing is scheduled here and schedule must be called by
		// other code.
		if (this.isScheduleOnStartup()) {
			this.schedule();
		}
	}

	@Override
	public void destroy() throws Exception {
		// Stops whatever scheduler is current, including one passed to setScheduler.
		LifecycleUtils.stopQuietly(this.getScheduler(), 0L);
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final boolean isVerbose() {
		return this.verbose;
	}

	public final void setVerbose(final boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isScheduleOnStartup() {
		return this.scheduleOnStartup;
	}

	public void setScheduleOnStartup(final boolean scheduleOnStartup) {
		this.scheduleOnStartup = scheduleOnStartup;
	}

	public final Runnable getTask() {
		return this.task;
	}

	public final void setTask(final Runnable task) {
		this.task = task;
	}

	public final Scheduler getScheduler() {
		return this.scheduler.get();
	}

	public final void setScheduler(final Scheduler scheduler) {
		this.scheduler.set(scheduler);
	}

	/**
	 * Missed runs are logged as warnings and uncaught task exceptions as errors, regardless of
	 * verbose. Start and success messages are logged only when verbose is on and info logging is
	 * enabled.
	 */
	protected class Listener implements SchedulingListener {

		@Override
		public void missScheduling(final String name, final Runnable runnable) {
			LOGGER.warn("task: {} missed scheduling", name);
		}

		@Override
		public void beforeScheduling(final String name, final Runnable runnable) {
			if (AbstractSchedulerBean.this.isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("start to schedule task: {}", name);
			}
		}

		@Override
		public void afterScheduling(final String name, final Runnable runnable, final Throwable uncaught) {
			if (uncaught != null) {
				LOGGER.error("unhandled exception in task: " + name, uncaught);
			} else if (AbstractSchedulerBean.this.isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("task: {} was successfully scheduled", name);
			}
		}

	}

}
