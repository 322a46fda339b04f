/*
 * Exposes a Scheduler over JMX and keeps one child bean per scheduled task name. After the bean is
 * registered, it adds a child for each name already scheduled, then listens for successful
 * scheduling to add children and for completion to remove them. A failed child registration
 * surfaces as MBeanRegistrationException.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.jmx;

import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;
import jp.syvevik.adv.common.utils.scheduling.basic.Scheduler;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulerListener;

public class SchedulerMBean extends SimpleMBean {

	private final Scheduler scheduler;

	public SchedulerMBean(Scheduler scheduler) {
		super(scheduler, SchedulerView.class);
		this.scheduler = scheduler;
	}

	@Override
	public void postRegister(Boolean registrationDone) {
		// existing
		for (String name : this.scheduler.getScheduledNames()) {
			try {
				this.register(",Task=" + name, new SchedulingTaskMBean(this.scheduler, name));

			} catch (Exception e) {
				throw new MBeanRegistrationException("failed to register task: " + name, e);
			}
		}

		// future
		this.scheduler.addSchedulerListener(new SchedulerListener() {
			public void onScheduled(String name, Runnable runnable, Throwable uncaught) {
				try {
					// A failed attempt has a non-null uncaught, and then no task exists to expose,
					// so no bean is registered.
					if (uncaught == null) {
						SchedulerMBean.this.register(",Task=" + name, new SchedulingTaskMBean(scheduler, name));
					}

				} catch (Exception e) {
					throw new MBeanRegistrationException("failed to register task: " + name, e);
				}
			}

			public void onCompleted(String name, Runnable runnable, Throwable uncaught) {
				SchedulerMBean.this.unregister(",Task=" + name);
			}
		});
	}
}
