/*
 * Delivers store events synchronously: publish calls every registered listener in order on the
 * caller's thread before returning. isRunning reports the flag that start sets and stop clears.
 */
package jp.syvevik.adv.common.cache.impl.utils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.cache.event.StoreEvent;
import jp.syvevik.adv.common.cache.event.StoreEventListener;
import jp.syvevik.adv.common.cache.event.StoreEventPublisher;

public final class SyncStoreEventPublisher<K, V> implements StoreEventPublisher<K, V> {
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Copy-on-write, so registration during a publish does not disturb the iteration in progress.
	 */
	private final CopyOnWriteArrayList<StoreEventListener<K, V>> listeners = new CopyOnWriteArrayList<>();
	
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
		if (!started.compareAndSet(true, false)) {
			return;
		}
	}
	
	@Override
	public void publish(StoreEvent<K, V> event) {
		if (listeners == null) {
			return;
		}
		// Any exception from a listener ends the loop and reaches the caller of publish.
		for (StoreEventListener<K, V> listener : listeners) {
			listener.onEvent(event);
		}
	}

	@Override
	public final boolean addStoreEventListener(StoreEventListener<K, V> listener) {
		if (listener == null) {
			return false;
		}
		// Rejects null and listeners already present by equals, returning false for both.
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
	
}
