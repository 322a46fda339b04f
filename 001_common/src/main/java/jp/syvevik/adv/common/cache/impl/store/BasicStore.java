/*
 * Keeps all mappings in one HashMap guarded by a single read-write lock, with reads under the
 * shared lock and changes under the exclusive lock. It has no expiry or eviction and publishes no
 * events of its own. Its only extra step is running the cache's validator before writes.
 * FactoryImpl builds a new store for each cache, using the capacity and fairness set on it.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.CacheValidator;
import jp.syvevik.adv.common.cache.Store;

public final class BasicStore<K, V> extends AbstractStore<K, V> {

	protected static final int DEFAULT_INITIAL_CAPACITY = 128;
	
	/**
	 * Touched only while the lock is held; getAll hands out a copy rather than this map.
	 */
	private final HashMap<K, V> values;
	private final ReentrantReadWriteLock lock;
	
	
	public BasicStore(Cache<K, V> cache) {
		this(cache, DEFAULT_INITIAL_CAPACITY, false);
	}
	
	public BasicStore(Cache<K, V> cache, int initialCapacity, boolean fair) {
		super(cache);
		this.lock = new ReentrantReadWriteLock(fair);
		this.values = new HashMap<K, V>(initialCapacity);
	}
	
	@Override
	protected void doStart() {
	}

	@Override
	protected void doStop() {
	}
	
	public final boolean isFair() {
		return lock.isFair();
	}
	
	/**
	 * Callers can hold the lock across several operations, since ReentrantReadWriteLock lets a
	 * holder re-enter. A thread holding only the read lock cannot then take the write lock, so
	 * calling put inside lock(false) blocks.
	 */
	public void lock(boolean exclusive) {
		Lock l = exclusive ? lock.writeLock() : lock.readLock();
		l.lock();
	}
	
	public void unlock(boolean exclusive) {
		Lock l = exclusive ? lock.writeLock() : lock.readLock();
		l.unlock();
	}
	
	public int size() {
		lock(false);
		try {
			return values.size();
		} finally {
			unlock(false);
		}
	}
	
	public boolean containsKey(K key) {
		lock(false);
		try {
			return values.containsKey(key);
		} finally {
			unlock(false);
		}
	}
	
	public void clear() {
		lock(true);
		try {
			values.clear();
		} finally {
			unlock(true);
		}
	}

	public V remove(K key) {
		lock(true);
		try {
			return values.remove(key);
		} finally {
			unlock(true);
		}
	}
	
	public V get(K key) {
		lock(false);
		try {
			return values.get(key);
		} finally {
			unlock(false);
		}
	}
	
	public Map<K, V> getAll() {
		lock(false);
		try {
			// The copy is taken under the shared lock, so callers can iterate it after unlocking
			// while writers change values.
			Map<K, V> r = new HashMap<K, V>(values.size());
			r.putAll(values);
			
			return r;
		} finally {
			unlock(false);
		}
	}
	
	public V put(K key, V value) {
		lock(true);
		try {
			CacheValidator<K, V> validator = getCache().getValidator();
			if (validator != null) {
				// The validator gets the current mapping, which is null both for a missing key and
				// for a key mapped to null. If it throws, values stays unchanged.
				V existing = values.get(key);
				validator.validate(key, existing, value);
			}
			return values.put(key, value);
		} finally {
			unlock(true);
		}
	}

	public V putIfAbsent(K key, V value) {
		lock(true);
		try {
			V r = values.get(key);
			// A key mapped to null counts as absent here and is overwritten, so r is null whenever
			// the new value was stored.
			if (r == null) {
				CacheValidator<K, V> validator = getCache().getValidator();
				if (validator != null) {
					validator.validate(key, null, value);
				}
				values.put(key, value);
			}
			return r;
		} finally {
			unlock(true);
		}
	}
	
	
	public static class FactoryImpl<K, V> implements Store.Factory<K, V> {

		private boolean fair;
		private int initialCapacity;
		
		public FactoryImpl() {
			// Capacity starts at DEFAULT_INITIAL_CAPACITY and fair at false; each create call
			// reads the settings as they are at that moment.
			this.initialCapacity = DEFAULT_INITIAL_CAPACITY;
		}
		
		public Store<K, V> create(Cache<K, V> cache) {
			return new BasicStore<K, V>(cache, initialCapacity, fair);
		}

		public boolean isFair() {
			return fair;
		}

		public void setFair(boolean fair) {
			this.fair = fair;
		}

		public int getInitialCapacity() {
			return initialCapacity;
		}

		public void setInitialCapacity(int initialCapacity) {
			this.initialCapacity = initialCapacity;
		}
	}
}
