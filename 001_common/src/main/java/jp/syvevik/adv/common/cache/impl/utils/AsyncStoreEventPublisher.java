/*
 * Delivers store events to listeners asynchronously. publish only wraps the event in a Task and
 * hands it to the executor, and a pool thread later calls each listener in turn. Registration uses
 * a copy-on-write list, so changes made while a Task runs do not disturb its loop. start throws if
 * called twice without a stop in between. stop calls shutdownNow, which interrupts running work
 * and discards queued events.
 */
package jp.syvevik.adv.common.cache.impl.utils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.cache.event.StoreEvent;
import jp.syvevik.adv.common.cache.event.StoreEventListener;
import jp.syvevik.adv.common.cache.event.StoreEventPublisher;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncStoreEventPublisher<K, V> implements StoreEventPublisher<K, V> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncStoreEventPublisher.class);
	
	private static final int DEFAULT_THREAD_COUNT = 1;
	
	private final ExecutorService executor;
	private final AtomicBoolean started = new AtomicBoolean(false);
	private final CopyOnWriteArrayList<StoreEventListener<K, V>> listeners;
	
	public AsyncStoreEventPublisher() {
		this(DEFAULT_THREAD_COUNT, null);
	}
	
	/**
	 * If tf is null, a factory is created whose handler logs any throwable escaping a pool thread
	 * together with the thread's name. The default count of 1 means a single worker handles events
	 * one at a time in submission order.
	 */
	public AsyncStoreEventPublisher(int tc, ThreadFactory tf) {
		if (tf == null) {
			XThreadFactory xtf = new XThreadFactory(getClass().getSimpleName(), true);
			xtf.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					LOGGER.error("unhandled exception in thread: " + t.getName(), e);
				}
			});
			tf = xtf;
		}
		executor = Executors.newFixedThreadPool(tc, tf);
		listeners = new CopyOnWriteArrayList<StoreEventListener<K, V>>();
	}
	
	/**
	 * Uses the supplied executor as is; stop will shut it down too.
	 */
	public AsyncStoreEventPublisher(ExecutorService executor) {
		this.executor = executor;
		listeners = new CopyOnWriteArrayList<StoreEventListener<K, V>>();
	}
	
	@Override
	public boolean isRunning() {
		return started.get();
	}

	@Override
	public void start() {
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("the publisher has already been started");
		}
	}

	@Override
	public void stop() {
		// compareAndSet lets exactly one caller move from started to stopped, so only that caller
		// runs shutdownNow.
		if (!started.compareAndSet(true, false)) {
			return;
		}
		executor.shutdownNow();
	}

	@Override
	public void publish(StoreEvent<K, V> event) {
		executor.execute(new Task(event));
	}

	@Override
	public final boolean addStoreEventListener(StoreEventListener<K, V> listener) {
		if (listener == null) {
			return false;
		}
		// A null or an equal listener already registered is refused with false, so each listener
		// is notified at most once per event.
		if (!listeners.contains(listener)) {
			return listeners.add(listener);
		}
		return false;
	}

	@Override
	public final boolean removeStoreEventListener(StoreEventListener<K, V> listener) {
		if (listener == null) {
			return false;
		}
		return listeners.remove(listener);
	}
	
	private class Task implements Runnable {
		private final StoreEvent<K, V> event;
		
		public Task(StoreEvent<K, V> event) {
			this.event = event;
		}
		
		@Override
		public void run() {
			if (listeners == null) {
				return;
			}
			// Exceptions are logged per listener, so later listeners still receive the event.
			for (StoreEventListener<K, V> listener : listeners) {
				try {
					listener.onEvent(event);
				} catch (Exception ex) {
					LOGGER.error("unhandled exception in store event publisher", ex);
				}
			}
		}
	}
}
