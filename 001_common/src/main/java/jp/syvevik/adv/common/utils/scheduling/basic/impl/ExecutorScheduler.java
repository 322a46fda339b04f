/*
 * Runs named Runnables on a ScheduledThreadPoolExecutor and lets each name be paused, resumed and
 * measured while it is scheduled. Each schedule call reserves the name in a shared map and wraps
 * the Runnable in a Task, which counts misses, runs and failures and notifies listeners. The
 * executor then wraps that Task in a Future, and afterExecute uses it to free the name once the
 * future is done. start must come before any schedule call, and stop drops every task and frees
 * every name.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.scheduling.basic.AlreadyScheduledException;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulerNotRunningException;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingException;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingStatistics;

public class ExecutorScheduler extends AbstractScheduler {

	private final int corePoolSize;

	private final ThreadFactory threadFactory;

	/**
	 * Maps each scheduled name to its Task; one entry per name, added by createTask and removed
	 * when scheduling fails, when the future is done, or on stop.
	 */
	private final ConcurrentHashMap<String, Task> tasks;

	/**
	 * Holds the executor between start and stop and is null otherwise, so each start gets a fresh
	 * executor.
	 */
	private final AtomicReference<ScheduledExecutorService> executor;

	/**
	 * Read when each Task is constructed; a null factory means tasks built then keep no
	 * statistics.
	 */
	private final AtomicReference<SchedulingStatistics.Factory> statisticsFactory;

	public ExecutorScheduler(int corePoolSize) {
		this(corePoolSize, null, null);
	}

	public ExecutorScheduler(int corePoolSize, ThreadFactory tf) {
		this(corePoolSize, tf, null);
	}

	public ExecutorScheduler(int corePoolSize, SchedulingStatistics.Factory sf) {
		this(corePoolSize, null, sf);
	}

	public ExecutorScheduler(int corePoolSize, ThreadFactory tf, SchedulingStatistics.Factory sf) {
		this.corePoolSize = corePoolSize;

		if (tf != null) {
			this.threadFactory = tf;
		} else {
			this.threadFactory = new XThreadFactory(this.getClass().getSimpleName(), false);
		}

		this.tasks = new ConcurrentHashMap<String, Task>();
		this.executor = new AtomicReference<ScheduledExecutorService>(null);
		this.statisticsFactory = new AtomicReference<SchedulingStatistics.Factory>(sf);
	}

	@Override
	protected void doStart() throws Exception {
		// A shut-down executor cannot be reused, so every start builds a new one.
		ScheduledExecutorService exec = new Executor(this.corePoolSize, this.threadFactory);
		this.executor.set(exec);
	}

	@Override
	protected void doStop(long timeout) throws Exception {
		// getAndSet hands the executor to one caller only, so a second stop finds null and does
		// nothing.
		ScheduledExecutorService exec = this.executor.getAndSet(null);

		if (exec != null) {
			// Queued tasks are dropped and running ones interrupted; their names are freed, so a
			// later start can schedule them again.
			exec.shutdownNow();
			this.tasks.clear();

			// With a timeout of zero or less, stop returns without waiting for running tasks to
			// end.
			if (timeout > 0) {
				exec.awaitTermination(timeout, TimeUnit.MILLISECONDS);
			}
		}
	}

	@Override
	public void pauseAll() {
		for (Task task : this.tasks.values()) {
			task.pause();
		}
	}

	@Override
	public void resumeAll() {
		for (Task task : this.tasks.values()) {
			task.resume();
		}
	}

	@Override
	public boolean pause(String name) {
		Task task = this.tasks.get(name);
		if (task == null) {
			return false;
		}
		return task.pause();
	}

	@Override
	public boolean resume(String name) {
		Task task = this.tasks.get(name);
		if (task == null) {
			return false;
		}
		return task.resume();
	}

	@Override
	public boolean isPaused(String name) {
		Task task = this.tasks.get(name);
		if (task == null) {
			return false;
		}
		return task.isPaused();
	}

	@Override
	public Set<String> getScheduledNames() {
		// Returns a copy, so callers can change the set and later scheduling does not change it.
		Set<String> r = new HashSet<String>(this.tasks.keySet());
		return r;
	}

	@Override
	public boolean isScheduled(String name) {
		Task task = this.tasks.get(name);
		if (task != null) {
			return true;
		}
		return false;
	}

	@Override
	public SchedulingStatistics getStatistics(String name) {
		Task task = this.tasks.get(name);
		if (task == null) {
			return null;
		}
		return task.getStatistics();
	}

	public SchedulingStatistics.Factory getStatisticsFactory() {
		return this.statisticsFactory.get();
	}

	/**
	 * Only tasks created after this call use the new factory; tasks already scheduled keep the
	 * statistics they were given.
	 */
	public void getStatisticsFactory(SchedulingStatistics.Factory factory) {
		this.statisticsFactory.set(factory);
	}

	public void schedule(String name, Runnable runnable, long initialDelay) throws SchedulingException {
		if (this.isRunning() == false) {
			throw new SchedulerNotRunningException();
		}

		// Passed to notifyOnScheduled in the finally block: null on success, otherwise the
		// failure, so listeners hear about every attempt, rejected ones too.
		Exception exception = null;
		Task task = null;
		try {
			// The name is reserved before submission; if submission then fails, it is freed below.
			task = this.createTask(name, runnable);
			this.executor.get().schedule(task, initialDelay, TimeUnit.MILLISECONDS);

		} catch (SchedulingException e) {
			exception = e;
			throw e;

		} catch (Exception e) {
			exception = e;
			// task is still null when createTask itself failed, so an entry that another caller
			// holds under the same name is never removed here; only a reservation this call made
			// is undone.
			if (task != null) {
				this.tasks.remove(name, task);
			}
			throw new SchedulingException(e);

		} finally {
			this.notifyOnScheduled(name, runnable, exception);
		}
	}

	public void scheduleAtFixedRate(String name, Runnable runnable, long initialDelay, long period) throws SchedulingException {
		if (this.isRunning() == false) {
			throw new SchedulerNotRunningException();
		}

		Exception exception = null;
		Task task = null;
		try {
			task = this.createTask(name, runnable);
			this.executor.get().scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);

		} catch (SchedulingException e) {
			exception = e;
			throw e;

		} catch (Exception e) {
			exception = e;
			if (task != null) {
				this.tasks.remove(name, task);
			}
			throw new SchedulingException(e);

		} finally {
			this.notifyOnScheduled(name, runnable, exception);
		}
	}

	@Override
	public void scheduleWithFixedDelay(String name, Runnable runnable, long initialDelay, long delay) throws SchedulingException
	{
		if (this.isRunning() == false) {
			throw new SchedulerNotRunningException();
		}

		Exception exception = null;
		Task task = null;
		try {
			task = this.createTask(name, runnable);
			this.executor.get().scheduleWithFixedDelay(task, initialDelay, delay, TimeUnit.MILLISECONDS);

		} catch (SchedulingException e) {
			exception = e;
			throw e;

		} catch (Exception e) {
			exception = e;
			if (task != null) {
				this.tasks.remove(name, task);
			}
			throw new SchedulingException(e);

		} finally {
			this.notifyOnScheduled(name, runnable, exception);
		}
	}

	private Task createTask(String name, Runnable runnable) {
		Task task = new Task(name, runnable);

		// putIfAbsent makes reserving the name atomic: when two callers race for "a", one gets
		// null back and keeps the slot, and the other receives the existing Task and is rejected.
		Task existing = this.tasks.putIfAbsent(name, task);

		if (existing != null) {
			throw new AlreadyScheduledException(name);
		}

		return task;
	}

	private final class Task implements Runnable {

		private final String name;

		private final Runnable delegate;

		private final AtomicBoolean paused;

		private final SchedulingStatistics statistics;

		public Task(String name, Runnable delegate) {
			this.name = name;
			this.delegate = delegate;
			this.paused = new AtomicBoolean(false);

			SchedulingStatistics.Factory ssf = ExecutorScheduler.this.getStatisticsFactory();
			// With no factory, statistics stays null, and every statistics step in run is skipped.
			this.statistics = (ssf == null) ? null : ssf.create(name);
		}

		/**
		 * Pausing always reports true, even if the task was already paused.
		 */
		public boolean pause() {
			this.paused.set(true);
			return true;
		}

		/**
		 * Returns true only when the flag goes from paused to running, so resuming a task that is
		 * not paused returns false.
		 */
		public boolean resume() {
			return this.paused.compareAndSet(true, false);
		}

		public boolean isPaused() {
			return this.paused.get();
		}

		public SchedulingStatistics getStatistics() {
			return this.statistics;
		}

		public void run() {
			// A paused run is skipped rather than delayed: it counts one miss and notifies
			// listeners, and the schedule moves on to its next run.
			if (this.isPaused()) {
				if (this.statistics != null) {
					this.statistics.addAndGetMissCount(1);
				}

				ExecutorScheduler.this.notifyMissScheduling(this.name, this.delegate);
				return;
			}

			Exception exception = null;

			try {
				ExecutorScheduler.this.notifyBeforeScheduling(this.name, this.delegate);

				// The start time is read only when statistics are kept; the elapsed time is
				// sampled only after a run that ends without an exception.
				long now = 0;
				if (this.statistics != null) {
					now = System.currentTimeMillis();
				}

				this.delegate.run();

				if (this.statistics != null) {
					this.statistics.addAndGetScheduledCount(1);
					this.statistics.sampleSchedulingTime(System.currentTimeMillis() - now);
				}

			} catch (Exception e) {
				// Because the exception stops here, a periodic future does not complete and keeps
				// its schedule after a failed run.
				exception = e;

				if (this.statistics != null) {
					this.statistics.addAndGetFailedCount(1);
				}

				// 例外の再送出はしない。

			} finally {
				// The after-listener is called after both successful and failed runs, with the
				// caught exception or null.
				ExecutorScheduler.this.notifyAfterScheduling(this.name, this.delegate, exception);
			}
		}
	}

	private class Executor extends ScheduledThreadPoolExecutor {

		public Executor(int corePoolSize, ThreadFactory threadFactory) {
			super(corePoolSize, threadFactory);
		}

		/**
		 * Every Runnable submitted comes from the schedule methods as a Task, so the cast holds;
		 * the wrapper keeps the Task so afterExecute can find its name.
		 */
		protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> future) {
			return new Future<V>((Task) runnable, future);
		}

		protected void afterExecute(Runnable runnable, Throwable throwable) {
			try {
				if ((runnable instanceof ExecutorScheduler.Future) == false) {
					return;
				}

				@SuppressWarnings("unchecked")
				Future<Void> future = (Future<Void>) runnable;

				// A periodic future is rescheduled after each run and is not yet done, so only
				// finished one-shot runs, or futures that ended for other reasons, report
				// completion. For example, schedule("a", r, 100) runs once after 100 ms, then
				// onCompleted fires and "a" can be scheduled again.
				if (future.isDone()) {
					ExecutorScheduler.this.notifyOnCompleted(future.task.name, future.task.delegate, throwable);
					ExecutorScheduler.this.tasks.remove(future.task.name);
				}

			} finally {
				super.afterExecute(runnable, throwable);
			}
		}
	}

	/**
	 * Passes every call through to the executor's own future; it exists only to carry the Task.
	 */
	private class Future<V> implements RunnableScheduledFuture<V> {

		private final Task task;

		private final RunnableScheduledFuture<V> future;

		public Future(Task task, RunnableScheduledFuture<V> future) {
			this.task = task;
			this.future = future;
		}

		public void run() {
			this.future.run();
		}

		public boolean isDone() {
			return this.future.isDone();
		}

		public boolean isPeriodic() {
			return this.future.isPeriodic();
		}

		public boolean isCancelled() {
			return this.future.isCancelled();
		}

		public int compareTo(Delayed o) {
			return this.future.compareTo(o);
		}

		public long getDelay(TimeUnit unit) {
			return this.future.getDelay(unit);
		}

		public boolean cancel(boolean mayInterruptIfRunning) {
			return this.future.cancel(mayInterruptIfRunning);
		}

		public V get() throws InterruptedException, ExecutionException {
			return this.future.get();
		}

		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return this.future.get(timeout, unit);
		}
	}
}
