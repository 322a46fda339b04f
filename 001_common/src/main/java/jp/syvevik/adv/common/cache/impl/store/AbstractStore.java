/*
 * Supplies the lifecycle and event plumbing for the store classes. An atomic started flag guards
 * start and stop, and subclasses supply doStart and doStop. Every publish call stamps the event
 * with this store before passing it to the publisher, which defaults to a synchronous
 * SyncStoreEventPublisher when none is given. AbstractStoreFactory holds configurable settings for
 * subclass factories.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.Store;
import jp.syvevik.adv.common.cache.StoreEntry;
import jp.syvevik.adv.common.cache.event.StoreEvent;
import jp.syvevik.adv.common.cache.event.StoreEventListener;
import jp.syvevik.adv.common.cache.event.StoreEventPublisher;
import jp.syvevik.adv.common.cache.event.StoreEventType;
import jp.syvevik.adv.common.cache.impl.store.expiration.ExpirationEvictor;
import jp.syvevik.adv.common.cache.impl.utils.SyncStoreEventPublisher;

public abstract class AbstractStore<K, V> implements Store<K, V> {

	private final Cache<K, V> cache;
	private final StoreEventPublisher<K, V> publisher;
	private final AtomicBoolean started;

	/**
	 * doStart runs once for each successful change from stopped to running, and doStop for each
	 * change back.
	 */
	protected abstract void doStart() throws Exception;
	protected abstract void doStop() throws Exception;
	
	public AbstractStore(Cache<K, V> cache) {
		this(cache, null);
	}
	
	public AbstractStore(Cache<K, V> cache, StoreEventPublisher<K, V> publisher) {
		this.cache = cache;
		this.started = new AtomicBoolean(false);
		this.publisher = (publisher == null) ?
				new SyncStoreEventPublisher<K, V>(): publisher;
	}
	
	public final boolean isRunning() {
		return started.get();
	}
	
	public final void start() throws Exception {
		// Only one caller can flip the flag from false to true; a second start while running
		// throws IllegalStateException.
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("the store has already been started");
		}
		
		try {
			doStart();
			
		} finally {
			// Published in finally, so the start event goes out even when doStart throws, while
			// the flag stays true.
			publish(StoreEventType.start);
		}
	}
	
	public final void stop() throws Exception {
		// Stopping a store that is not running returns quietly and publishes nothing.
		if (!started.compareAndSet(true, false)) {
			return;
		}
		
		try {
			doStop();
			
		} finally {
			// The stop event is handed to the publisher before publisher.stop is called.
			publish(StoreEventType.stop);
			
			if (publisher != null) {
				publisher.stop();
			}
		}
	}
	
	public final Cache<K, V> getCache() {
		return cache;
	}
	
	public final void publish(StoreEvent<K, V> event) {
		if (publisher == null) { 
			return;
		}
		
		// Every event goes out with this store set as its source.
		event.setStore(this);
		publisher.publish(event);
	}
	
	public final void publish(StoreEventType type) {
		publish(new StoreEvent<K, V>(type));
	}

	public final void publish(StoreEventType type, K key, V value) {
		StoreEvent<K, V> event = new StoreEvent<K, V>(type);
		event.setKey(key);
		event.setValue(value);
		publish(event);
	}
	
	/**
	 * Copies key and value out of the entry at publish time; a null entry throws
	 * NullPointerException.
	 */
	public final void publish(StoreEventType type, StoreEntry<K, V> entry) {
		StoreEvent<K, V> event = new StoreEvent<K, V>(type);
		event.setKey(entry.getKey());
		event.setValue(entry.getValue());
		publish(event);
	}
	
	public final boolean addStoreEventListener(StoreEventListener<K, V> listener) {
		if (publisher == null) {
			return false;
		}
		
		return publisher.addStoreEventListener(listener);
	}

	public final boolean removeStoreEventListener(StoreEventListener<K, V> listener) {
		if (publisher == null) {
			return false;
		}
		
		return publisher.removeStoreEventListener(listener);
	}

	
	/**
	 * Mutable settings for concrete factories: fair defaults to false and the listener to null
	 * until they are set.
	 */
	public static abstract class AbstractStoreFactory<K, V> implements Store.Factory<K, V> {

		protected boolean fair;
		protected StoreEntry.Factory<K, V> storeEntryFactory;
		protected StoreEventListener<K, V> storeEventListener;
		protected ExpirationEvictor.Factory<K, V> expirationEvictorFactory;

		public AbstractStoreFactory(StoreEntry.Factory<K, V> sef) {
			this(sef, null);
		}
		
		public AbstractStoreFactory(StoreEntry.Factory<K, V> sef, ExpirationEvictor.Factory<K, V> eef) {
			this.storeEntryFactory = sef;
			this.expirationEvictorFactory = eef;
		}

		public boolean isFair() {
			return fair;
		}

		public void setFair(boolean fair) {
			this.fair = fair;
		}

		public StoreEntry.Factory<K, V> getStoreEntryFactory() {
			return storeEntryFactory;
		}

		public void setStoreEntryFactory(StoreEntry.Factory<K, V> sef) {
			this.storeEntryFactory = sef;
		}
		
		public ExpirationEvictor.Factory<K, V> getExpirationEvictorFactory() {
			return expirationEvictorFactory;
		}

		public void setExpirationEvictorFactory(ExpirationEvictor.Factory<K, V> eef) {
			this.expirationEvictorFactory = eef;
		}
		
		public StoreEventListener<K, V> getStoreEventListener() {
			return storeEventListener;
		}

		public void setStoreEventListener(StoreEventListener<K, V> listener) {
			this.storeEventListener = listener;
		}
	}
}
