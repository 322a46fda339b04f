/*
 * Delivers cache events to listeners on the calling thread, in registration order, so publish
 * returns only after every listener has run. start throws when called a second time without a
 * stop, and stop only clears the flag.
 */
package jp.syvevik.adv.common.cache.impl.utils;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.cache.event.CacheEvent;
import jp.syvevik.adv.common.cache.event.CacheEventListener;
import jp.syvevik.adv.common.cache.event.CacheEventPublisher;

public final class SyncCacheEventPublisher<K, V> implements CacheEventPublisher<K, V> {
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * A copy-on-write list lets listeners be added or removed during publish while the loop keeps
	 * its snapshot.
	 */
	private final CopyOnWriteArrayList<CacheEventListener<K, V>> listeners = new CopyOnWriteArrayList<>();
	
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
	public void publish(CacheEvent<K, V> event) {
		if (listeners == null) {
			return;
		}
		// A listener's exception is not caught here: it propagates to the publisher's caller, and
		// the listeners after it are skipped.
		for (CacheEventListener<K, V> listener : listeners) {
			listener.onEvent(event);
		}
	}

	@Override
	public final boolean addCacheEventListener(CacheEventListener<K, V> listener) {
		if (listener == null) {
			return false;
		}
		if (!listeners.contains(listener)) {
			return listeners.add(listener);
		}
		return false;
	}

	@Override
	public final boolean removeCacheEventListener(CacheEventListener<K, V> listener) {
		if (listener == null) {
			return false;
		}
		return listeners.remove(listener);
	}
	
}
