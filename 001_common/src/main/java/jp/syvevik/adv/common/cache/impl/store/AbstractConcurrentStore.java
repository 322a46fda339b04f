/*
 * Spreads entries over a fixed, power-of-two number of buckets supplied by a subclass, and picks a
 * bucket from the high bits of a mixed key hash. The bucket list is built only when the store is
 * started, so key operations before start have no list to index. Single-key operations hold the
 * shared read lock and delegate to one bucket. size, clear and getAll take the exclusive lock, so
 * they see every bucket with no key operation in flight.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.syvevik.adv.common.cache.Cache;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class AbstractConcurrentStore<K, V> extends AbstractStore<K, V> {

	protected static final int DEFAULT_CONSURRENCY_LEVEL = 16;
	protected static final int DEFAULT_INITIAL_CAPACITY = 128;
	protected static final float DEFAULT_GROWTH_FACTOR = 0.75f;
	
	/**
	 * segmentShift and segmentMask together select the top log2(segmentCount) bits of the mixed
	 * hash; see getBucket.
	 */
	private final int segmentMask;
	private final int segmentShift;
	private final int segmentCount;
	
	private final int concurrencyLevel;
	
	private List<Bucket<K, V>> buckets;
	private final ReentrantReadWriteLock lock;
	
	/**
	 * Must return at least count buckets, because getBucket indexes the list with values from 0 to
	 * count - 1.
	 */
	protected abstract List<Bucket<K, V>> createBuckets(int count);
	
	public AbstractConcurrentStore(Cache<K, V> cache) {
		this(cache, DEFAULT_CONSURRENCY_LEVEL, false);
	}
	
	public AbstractConcurrentStore(Cache<K, V> cache, int concurrencyLevel) {
		this(cache, concurrencyLevel, false);
	}
	
	public AbstractConcurrentStore(Cache<K, V> cache, int concurrencyLevel, boolean fair) {
		super(cache);
		
		this.concurrencyLevel = concurrencyLevel;
		
		// round the segment count up to a power of two
		int sshift = 0;
		int ssize = 1;
		// For concurrencyLevel 10 the loop stops at ssize 16 and sshift 4, giving shift 28 and
		// mask 15. A level of 0 or 1 leaves ssize 1, shift 32 and mask 0.
		while (ssize < this.concurrencyLevel) {
			++sshift;
			ssize <<= 1;
		}
		this.segmentShift = 32 - sshift;
		this.segmentMask = ssize - 1;
		this.segmentCount = ssize;
		
		this.lock = new ReentrantReadWriteLock(fair);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("cache", getCache().getName())
			.append("concurrencyLevel", concurrencyLevel)
			.append("running", isRunning())
			.toString();
	}
	
	
	@Override
	protected void doStart() throws Exception {
		this.buckets = createBuckets(segmentCount);
	}
	
	@Override
	protected void doStop() throws Exception {
	}
	
	public final boolean isFair() {
		return lock.isFair();
	}
	
	public final int getConcurrencyLevel() {
		return concurrencyLevel;
	}
	
	/**
	 * In shared mode several threads can run key operations on the buckets at once, so bucket
	 * implementations receive concurrent calls. Exclusive mode waits until those calls have
	 * finished.
	 */
	public void lock(boolean exclusive) {
		Lock l = exclusive ? lock.writeLock() : lock.readLock();
		l.lock();
	}
	
	public void unlock(boolean exclusive) {
		Lock l = exclusive ? lock.writeLock() : lock.readLock();
		l.unlock();
	}
	
	/**
	 * Takes the exclusive lock so the total is a consistent snapshot, with no put or remove
	 * running in any bucket.
	 */
	public final int size() {
		int r = 0;
		
		lock(true);
		try {
			for (Bucket<K, V> bucket : buckets) {
				r += bucket.size();
			}
			return r;
			
		} finally {
			unlock(true);
		}
	}
	
	public final boolean containsKey(K key) {
		lock(false);
		try {
			Bucket<K, V> bucket = getBucket(key);
			return bucket.containsKey(key);
			
		} finally {
			unlock(false);
		}
	}
	
	public final void clear() {
		lock(true);
		try {
			for (Bucket<K, V> bucket : buckets) {
				bucket.clear();
			}
			
		} finally {
			unlock(true);
		}
	}

	public final V remove(K key) {
		lock(false);
		try {
			Bucket<K, V> bucket = getBucket(key);
			return bucket.remove(key);
			
		} finally {
			unlock(false);
		}
	}
	
	public final V get(K key) {
		lock(false);
		try {
			Bucket<K, V> bucket = getBucket(key);
			return bucket.get(key);
			
		} finally {
			unlock(false);
		}
	}
	
	public final Map<K, V> getAll() {
		HashMap<K, V> r = new HashMap<K, V>();
		
		lock(true);
		try {
			for (Bucket<K, V> bucket : buckets) {
				r.putAll(bucket.getAll());
			}
			return r;
			
		} finally {
			unlock(true);
		}
	}
	
	public final V put(K key, V value) {
		lock(false);
		try {
			Bucket<K, V> bucket = getBucket(key);
			return bucket.put(key, value);
			
		} finally {
			unlock(false);
		}
	}

	public final V putIfAbsent(K key, V value) {
		lock(false);
		try {
			Bucket<K, V> bucket = getBucket(key);
			return bucket.putIfAbsent(key, value);
			
		} finally {
			unlock(false);
		}
	}
	
	protected final List<Bucket<K, V>> getBuckets() {
		return buckets;
	}
	
	protected final Bucket<K, V> getBucket(K key) {
		// The >>> operator binds tighter than &, so the hash is shifted first and then masked.
		// With 16 segments a hash of 0xA0000000 gives 0xA, bucket 10. With one segment the shift
		// is 32, which Java reduces to 0, and mask 0 sends every key to bucket 0.
		int segment = hash(key) >>> segmentShift & segmentMask;
		return buckets.get(segment);
	}

	/**
	 * Calls key.hashCode(), so a null key throws NullPointerException before any bucket is
	 * reached. The shifts then mix low bits into the high bits that getBucket reads.
	 */
	private static final int hash(Object key) {
		// Spread bits to regularize both segment and index locations,
		// using variant of single-word Wang/Jenkins hash.
		int h = key.hashCode();
		h += (h << 15) ^ 0xffffcd7d;
		h ^= (h >>> 10);
		h += (h << 3);
		h ^= (h >>> 6);
		h += (h << 2) + (h << 14);
		return h ^ (h >>> 16);
	}
	
	/**
	 * Per-segment storage contract; since key operations hold only the shared lock, its methods
	 * can be called from several threads at once.
	 */
	protected interface Bucket<K, V> {
		public int size();
		public boolean containsKey(K key);
		
		public void clear();
		
		public V remove(K key);
		public V get(K key);
		public Map<K, V> getAll();
		
		public V put(K key, V value);
		public V putIfAbsent(K key, V value);
	}
}
