/*
 * Wraps one entry map, reached through the subclass's do* hooks, in a read-write lock, and adds
 * expiry, validation, eviction and event publishing on top. Each public operation calls the hooks
 * under the lock, then checks StoreEntry.isExpired and publishes expire or evict events after
 * releasing it, so listeners never run while this store's lock is held. get, containsKey and
 * getAll treat entries that have expired but are still stored as absent. An optional expiration
 * evictor is built from its factory with this store, and is started and stopped with it. detect
 * gathers expired entries and reports each one.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.CacheValidator;
import jp.syvevik.adv.common.cache.StoreEntry;
import jp.syvevik.adv.common.cache.event.StoreEventType;
import jp.syvevik.adv.common.cache.impl.store.expiration.Expirable;
import jp.syvevik.adv.common.cache.impl.store.expiration.ExpirationEvictor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class AbstractSimpleStore<K, V> extends AbstractStore<K, V> implements Expirable<K, V> {

	protected static final int DEFAULT_INITIAL_CAPACITY = 128;
	protected static final float DEFAULT_GROWTH_FACTOR = 0.75f;
	
	/**
	 * The shortest constructor passes 0; this class only exposes the value through getCapacity and
	 * toString.
	 */
	private final int capacity;
	private final AtomicBoolean lenient;
	private final ReentrantReadWriteLock lock;
	private final ExpirationEvictor<K, V> evictor;
	private final StoreEntry.Factory<K, V> entryFactory;
	
	
	protected abstract int doSize();
	protected abstract void doClear();
	
	protected abstract StoreEntry<K, V> doRemove(K key);
	protected abstract StoreEntry<K, V> doGet(K key);
	protected abstract Map<K, StoreEntry<K, V>> doGetAll();
	/**
	 * Called under the exclusive lock just before doPut. It returns the entry it removed, or null,
	 * and that entry is later reported as expire or evict.
	 */
	protected abstract StoreEntry<K, V> doEvictIfNeeded(K key);
	protected abstract StoreEntry<K, V> doPut(K key, StoreEntry<K, V> entry);
	/**
	 * Both return key/value pairs whose entries pass the filter: getAll uses doPeek under the
	 * shared lock, and detect uses doPoll under the exclusive lock.
	 */
	protected abstract Map<K, V> doPoll(AbstractSimpleStore.Filter<K, V> filter);
	protected abstract Map<K, V> doPeek(AbstractSimpleStore.Filter<K, V> filter);
	
	public AbstractSimpleStore(Cache<K, V> cache, StoreEntry.Factory<K, V> sef) {
		this(cache, sef, 0, null, false);
	}

	public AbstractSimpleStore(Cache<K, V> cache, StoreEntry.Factory<K, V> sef, int capacity) {
		this(cache, sef, capacity, null, false);
	}
	
	public AbstractSimpleStore(Cache<K, V> cache, StoreEntry.Factory<K, V> sef, int capacity, ExpirationEvictor.Factory<K, V> ef) {
		this(cache, sef, capacity, ef, false);
	}

	public AbstractSimpleStore(Cache<K, V> cache, StoreEntry.Factory<K, V> sef, int capacity, ExpirationEvictor.Factory<K, V> ef, boolean fair) {
		super(cache);
		
		this.entryFactory = sef;
		this.capacity = capacity;
		this.lenient = new AtomicBoolean(true);
		this.lock = new ReentrantReadWriteLock(fair);
		// A null factory means no evictor, and doStart and doStop then skip it.
		this.evictor = (ef == null) ? null : ef.create(this);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
		.append("cache", getCache().getName())
		.append("capacity", this.capacity)
		.append("running", isRunning())
		.toString();
	}
	
	
	@Override
	protected void doStart() throws Exception {
		if (this.evictor != null) {
			this.evictor.start();
		}
	}
	
	@Override
	protected void doStop() throws Exception {
		if (this.evictor != null) {
			this.evictor.stop();
		}
	}
	
	public final boolean isFair() {
		return lock.isFair();
	}
	
	public final int getCapacity() {
		return capacity;
	}
	
	public final boolean isLenient() {
		return lenient.get();
	}

	public final void setLenient(boolean lenient) {
		this.lenient.set(lenient);
	}

	public final StoreEntry.Factory<K, V> getEntryFactory() {
		return entryFactory;
	}
	
	public final void lock(boolean exclusive) {
		Lock l = exclusive ? lock.writeLock() : lock.readLock();
		l.lock();
	}
	
	public final void unlock(boolean exclusive) {
		Lock l = exclusive ? lock.writeLock() : lock.readLock();
		l.unlock();
	}
	
	/**
	 * doSize runs without the expiry check, so the count may include entries that get reports as
	 * missing.
	 */
	public final int size() {
		lock(false);
		try {
			return doSize();
			
		} finally {
			unlock(false);
		}
	}
	
	public final boolean containsKey(K key) {
		StoreEntry<K, V> existing = null;
		
		lock(false);
		try {
			existing = doGet(key);
			
		} finally {
			unlock(false);
		}
		
		// Expiry is checked after the lock is released. An expired entry counts as absent but
		// stays in the store.
		return (existing != null && !existing.isExpired()) ? true : false;
	}
	
	public final void clear() {
		lock(true);
		try {
			doClear();
			
		} finally {
			unlock(true);
		}
	}

	public final V remove(K key) {
		StoreEntry<K, V> existing = null;

		// Exclusive, because doRemove changes the map. An entry that had already expired is still
		// removed and reported as an expire event, and null is returned as if it were absent.
		lock(true);
		try {
			existing = doRemove(key);
			
		} finally {
			unlock(true);
		}
		
		if (existing != null && existing.isExpired()) {
			publish(StoreEventType.expire, existing);
		}
		
		return (existing != null && !existing.isExpired()) ? existing.getValue() : null;
	}
	
	public final V get(K key) {
		StoreEntry<K, V> existing = null;
		
		lock(false);
		try {
			existing = doGet(key);
			
		} finally {
			unlock(false);
		}
		
		return (existing != null && !existing.isExpired()) ? existing.getValue() : null;
	}
	
	public final Map<K, V> getAll() {
		Map<K, V> r = new HashMap<K, V>();
		
		lock(false);
		try {
			r = this.doPeek(new Filter<K, V>() {
				public boolean accept(StoreEntry<K, V> entry) {
					return !entry.isExpired();
				}
			});
			
		} finally {
			unlock(false);
		}
		
		return r;
	}
	
	public final V put(K key, V value) {
		StoreEntry<K, V> evicted = null;
		StoreEntry<K, V> existing = null;

		lock(true);
		try {
			// The validator sees the current live value, or null when the key is absent or
			// expired. If it throws, the put stops before anything is evicted or stored.
			CacheValidator<K, V> validator = getCache().getValidator();
			if (validator != null) {
				existing = doGet(key);
				V v = (existing != null && !existing.isExpired()) ? existing.getValue() : null;
				validator.validate(key, v, value);
			}
			// Eviction runs before doPut, so room is made before the new entry goes in.
			evicted = doEvictIfNeeded(key);
			existing = doPut(key, entryFactory.create(key, value));
			
		} finally {
			unlock(true);
		}
		
		if (evicted != null) {
			publish((evicted.isExpired() ? StoreEventType.expire : StoreEventType.evict), evicted);
		}
		
		// Skips the entry already reported as evicted, so one entry never yields two events.
		// Otherwise an expired entry displaced by doPut is reported as expired.
		if (existing != evicted && existing != null && existing.isExpired()) {
			publish(StoreEventType.expire, existing);
		}
		
		// Returns the previous live value, or null when there was none or it had expired.
		return (existing != null && !existing.isExpired()) ? existing.getValue() : null;
	}

	public final V putIfAbsent(K key, V value) {
		StoreEntry<K, V> evicted = null;
		StoreEntry<K, V> existing = null;

		lock(true);
		try {
			existing = doGet(key);
			// A stored but expired entry counts as absent. It is replaced, reported as expired
			// after unlocking, and null is returned. The validator receives null as the old value.
			if (existing == null || existing.isExpired()) {
				CacheValidator<K, V> validator = getCache().getValidator();
				if (validator != null) {
					validator.validate(key, null, value);
				}
				evicted = doEvictIfNeeded(key);
				doPut(key, entryFactory.create(key, value));
			}
			
		} finally {
			unlock(true);
		}
		
		if (evicted != null) {
			publish((evicted.isExpired() ? StoreEventType.expire : StoreEventType.evict), evicted);
		}
		
		if (existing != evicted && existing != null && existing.isExpired()) {
			publish(StoreEventType.expire, existing);
		}
		
		// Returns the live value that blocked the insert, or null when the new value was stored.
		return (existing != null && !existing.isExpired()) ? existing.getValue() : null;
	}

	public final Map<K, V> detect() {
		Map<K, V> expired = null;
		
		lock(true);
		try {
			// Runs under the exclusive lock so no put or remove can interleave with the poll. The
			// expire events for the result are published only after unlocking.
			expired = doPoll(new AbstractSimpleStore.Filter<K, V>() {
				public boolean accept(StoreEntry<K, V> entry) {
					return entry.isExpired();
				}
			});
			
		} finally {
			unlock(true);
		}
		
		for (Map.Entry<K, V> e : expired.entrySet()) {
			publish(StoreEventType.expire, e.getKey(), e.getValue());
		}
		
		return expired;
	}


	/**
	 * Predicate handed to doPoll and doPeek to choose entries by their StoreEntry state.
	 */
	protected interface Filter<K, V>
	{
		public boolean accept(StoreEntry<K, V> entry);
	}
}
