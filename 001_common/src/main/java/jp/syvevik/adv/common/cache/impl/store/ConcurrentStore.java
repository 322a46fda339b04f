/*
 * Keeps cache entries in separate buckets, each a HashMap guarded by its own fair-or-not
 * read-write lock, so that operations on different buckets lock different locks. The superclass
 * asks createBuckets for the buckets. Every bucket is of one kind, chosen by whether an entry
 * factory was supplied: BasicBucket stores raw values, while DefaultBucket wraps each value in a
 * StoreEntry and treats expired entries as absent. detect sweeps expired entries out of every
 * DefaultBucket while holding the store lock, then publishes an expire event per entry once that
 * lock is released. The optional evictor is built from this store in the constructor, started
 * after the store itself starts and stopped before the store stops.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.CacheValidator;
import jp.syvevik.adv.common.cache.Store;
import jp.syvevik.adv.common.cache.StoreEntry;
import jp.syvevik.adv.common.cache.event.StoreEventType;
import jp.syvevik.adv.common.cache.impl.store.expiration.Expirable;
import jp.syvevik.adv.common.cache.impl.store.expiration.ExpirationEvictor;

/**
 * Hash Storeの実装クラス
 *
 */
public class ConcurrentStore<K, V>
extends AbstractConcurrentStore<K, V>
implements Expirable<K, V> {

    /**
     * Each bucket's HashMap is created with this full capacity. The value is not divided among the
     * buckets.
     */
    private final int initialCapacity;
    
    /**
     * Null when no evictor factory was given; doStart and doStop then skip it.
     */
    private final ExpirationEvictor<K, V> evictor;
    
    /**
     * When null, createBuckets builds BasicBuckets and detect returns an empty map at once. When
     * set, every stored value is wrapped by it.
     */
    private final StoreEntry.Factory<K, V> entryFactory;
    
    public ConcurrentStore(Cache<K, V> cache) {
        // Builds a store with no entry factory, so values are kept raw and never expire.
        this(cache, null);
    }
    
    public ConcurrentStore(Cache<K, V> cache, StoreEntry.Factory<K, V> sef) {
        this(cache, sef, null);
    }
    
    public ConcurrentStore(Cache<K, V> cache, 
                           StoreEntry.Factory<K, V> sef,
                           ExpirationEvictor.Factory<K, V> ef) {
        // Defaults are an initial bucket capacity of 128, a concurrency level of 16 and non-fair
        // locks.
        this(cache, sef, ef, 128, 16, false);
    }
    
    public ConcurrentStore(Cache<K, V> cache, 
                           StoreEntry.Factory<K, V> sef,
                           ExpirationEvictor.Factory<K, V> ef,
                           int initialCapacity,
                           int concurrencyLevel,
                           boolean fair) {
        super(cache, concurrencyLevel, fair);
        
        this.entryFactory = sef;
        this.initialCapacity = initialCapacity;
        // The evictor is created last, after entryFactory and initialCapacity are assigned, so
        // ef.create receives a store whose own fields are already set.
        this.evictor = ef == null ? null : ef.create(this);
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore#doStart()
     */
    @Override
    protected void doStart()
    throws Exception {
        // The store is started before its evictor, so the evictor is never running against a store
        // that has not started.
        super.doStart();
        
        if (evictor != null)
            evictor.start();
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore#doStop()
     */
    @Override
    protected void doStop()
    throws Exception {
        // Shutdown runs in the reverse order of doStart: the evictor stops before the store does.
        if (evictor != null)
            evictor.stop();
        
        super.doStop();
    }

    /**
     * Bucketの初期容量を返す.
     * @return Bucketの初期容量.
     */
    public final int getInitialCapacity() {
        return this.initialCapacity;
    }
    
    public final ExpirationEvictor<K, V> getEvictor() {
        return this.evictor;
    }
    
    public final StoreEntry.Factory<K, V> getEntryFactory() {
        return this.entryFactory;
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.expiration.Expirable#detect()
     */
    @Override
    public Map<K, V> detect() {
        Map<K, V> expired = new HashMap<K, V>();
        // BasicBuckets do not implement Expirable, so without an entry factory there is nothing to
        // sweep and no lock is taken.
        if (entryFactory == null) {
            return expired;
        }
               
        // DefaultBucket.detect takes no bucket lock of its own, so this exclusive store lock is
        // what guards the buckets during the sweep.
        lock(true);
        try {
            for (Bucket<K, V> bucket : getBuckets()) {
                if (bucket instanceof Expirable)
                    expired.putAll(((Expirable<K, V>) bucket).detect());
            }
        } finally {
            // Events are published only after the lock is released, so listeners run without the
            // store lock held.
            unlock(true);
        }
                
        /* Expired publish */
        for (Map.Entry<K, V> entry : expired.entrySet())
            super.publish(StoreEventType.expire, entry.getKey(), entry.getValue());
        
        return expired;
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore#createBuckets(int)
     */
    @Override
    protected List<Bucket<K, V>> createBuckets(int count) {
        // Builds count buckets, all of the same kind. For example, count 16 with an entry factory
        // gives 16 DefaultBuckets, each sharing that factory and each starting at
        // getInitialCapacity().
        List<Bucket<K, V>> r = new ArrayList<Bucket<K, V>>(count);
        
        for (int i = 0; i < count; i++) {
            if (entryFactory == null)
                r.add(new BasicBucket(getCache(), isFair(), getInitialCapacity()));
            else
                r.add(new DefaultBucket(getCache(), isFair(), 
                                        getInitialCapacity(), entryFactory));
        }
        
        return r;
    }
    
    /**
     * Bucket that stores values as given, with no expiry. Reads take the read lock and writes take
     * the write lock. size, clear and getAll touch the map directly without taking either lock.
     */
    @SuppressWarnings("synthetic-access")
    private class BasicBucket
    implements Bucket<K, V> {
    
        private final Cache<K, V> cache;
        
        private final HashMap<K, V> values;
        
        /**
         * Fairness comes from the store's isFair() setting.
         */
        private final ReentrantReadWriteLock lock;
        
        public BasicBucket(Cache<K, V> cache, boolean fair, int initialCapacity) {
            this.cache = cache;
            this.lock = new ReentrantReadWriteLock(fair);
            this.values = new HashMap<K, V>(initialCapacity);
        }
        
        /**
         * true selects the write lock and false the read lock. unlock must be called with the same
         * flag so that the lock matching the one taken is released.
         */
        private void lock(boolean exclusive) {
            Lock lock = exclusive ? this.lock.writeLock() : this.lock.readLock();
            lock.lock();
        }
        
        private void unlock(boolean exclusive) {
            Lock lock = exclusive ? this.lock.writeLock() : this.lock.readLock();
            lock.unlock();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#size()
         */
        @Override
        public int size() {
            return this.values.size();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#containsKey(java.lang.Object)
         */
        @Override
        public boolean containsKey(K key) {
            lock(false);
            try {
                // A key mapped to null still counts as present here.
                return this.values.containsKey(key);
            } finally {
                unlock(false);
            }
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#clear()
         */
        @Override
        public void clear() {
            this.values.clear();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#remove(java.lang.Object)
         */
        @Override
        public V remove(K key) {
            lock(true);
            try {
                return this.values.remove(key);
            } finally {
                unlock(true);
            }
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#get(java.lang.Object)
         */
        @Override
        public V get(K key) {
            lock(false);
            try {
                return this.values.get(key);
            } finally {
                unlock(false);
            }
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#getAll()
         */
        @Override
        public Map<K, V> getAll() {
            // Returns the bucket's own map rather than a copy, so any change made through the
            // result changes the bucket.
            return this.values;
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#put(java.lang.Object, java.lang.Object)
         */
        @Override
        public V put(K key, V value) {
            lock(true);
            try {
                // The validator receives the current value so it can compare old and new. If
                // validate throws, the finally block still releases the lock and the map is left
                // unchanged.
                CacheValidator<K, V> validator = this.cache.getValidator();
                if (validator != null) {
                    // get takes the read lock while this thread holds the write lock, which
                    // ReentrantReadWriteLock allows for the thread holding the write lock.
                    V existing = get(key);
                    validator.validate(key, existing, value);
                }
                
                return this.values.put(key, value);
            } finally {
                unlock(true);
            }
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#putIfAbsent(java.lang.Object, java.lang.Object)
         */
        @Override
        public V putIfAbsent(K key, V value) {
            lock(true);
            try {
                CacheValidator<K, V> validator = this.cache.getValidator();
                if (validator != null) {
                    // Validation always runs with a null old value and before presence is checked.
                    // A value that is rejected therefore throws even when the key is already
                    // present.
                    validator.validate(key, null, value);
                }
                
                V existing = this.values.get(key);
                // A key mapped to null is treated as absent and is overwritten. For example, if k
                // maps to v1, putIfAbsent(k, v2) returns v1 and keeps v1.
                if (existing == null) {
                    this.values.put(key, value);
                }
                
                return existing;
            } finally {
                unlock(true);
            }
        }
    }
    
    /**
     * Bucket that wraps each value in a StoreEntry from the entry factory. Expired entries stay in
     * the map until detect, remove or an overwrite drops them. Until then every read treats them
     * as missing.
     */
    private class DefaultBucket
    implements Bucket<K, V>,
               Expirable<K, V> {
        
        private final Cache<K, V> cache;
    
        private final ReentrantReadWriteLock lock;
        
        private final HashMap<K, StoreEntry<K, V>> values;
        
        private final StoreEntry.Factory<K, V> entryFactory;
        
        public DefaultBucket(Cache<K, V> cache, 
                             boolean fair, 
                             int initialCapacity,
                             StoreEntry.Factory<K, V> sef) {
            this.cache = cache;
            this.entryFactory = sef;
            this.lock = new ReentrantReadWriteLock(fair);
            this.values = new HashMap<K, StoreEntry<K, V>>(initialCapacity);
        }
        
        private void lock(boolean exclusive) {
            Lock lock = exclusive ? this.lock.writeLock() : this.lock.readLock();
            lock.lock();
        }
        
        private void unlock(boolean exclusive) {
            Lock lock = exclusive ? this.lock.writeLock() : this.lock.readLock();
            lock.unlock();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#size()
         */
        @Override
        public int size() {
            return this.values.size();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#containsKey(java.lang.Object)
         */
        @Override
        public boolean containsKey(K key) {
            StoreEntry<K, V> existing = null;
            lock(false);
            try {
                // Only the lookup is done under the read lock. The expiry check on the entry runs
                // after the lock is released.
                existing = this.values.get(key);
            } finally {
                unlock(false);
            }
            return (existing != null && !existing.isExpired());
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#clear()
         */
        @Override
        public void clear() {
            this.values.clear();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#remove(java.lang.Object)
         */
        @Override
        public V remove(K key) {
            StoreEntry<K, V> existing = null;
            lock(true);
            try {
                // Removing an expired entry still takes it out of the map. The caller, however,
                // sees null, and an expire event is published instead.
                existing = this.values.remove(key);
            } finally {
                unlock(true);
            }
            
            // EXPIRE(return null, publish)
            if (existing != null && existing.isExpired()) {
                publish(StoreEventType.expire, existing);
            }
            
            // For example, removing a live entry holding v returns v, while removing an expired
            // one returns null and publishes expire.
            return (existing == null || existing.isExpired()) ? null : existing.getValue();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#get(java.lang.Object)
         */
        @Override
        public V get(K key) {
            StoreEntry<K, V> existing = null;
            lock(false);
            try { 
                existing = this.values.get(key);
            } finally {
                unlock(false);
            }
            
            // An expired entry is reported as null but left in place for detect to remove.
            return (existing == null || existing.isExpired()) ? null : existing.getValue();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#getAll()
         */
        @Override
        public Map<K, V> getAll() {
            // Builds a new map holding only live values, so unlike BasicBucket the caller receives
            // a copy. No bucket lock is taken while copying.
            Map<K, V> r = new HashMap<K, V>(this.values.size());
            for (K key : this.values.keySet()) {
                StoreEntry<K, V> entry = this.values.get(key);
                if (entry != null && !entry.isExpired())
                    r.put(key, entry.getValue());
            }
            return r;
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#put(java.lang.Object, java.lang.Object)
         */
        @Override
        public V put(K key, V value) {
            StoreEntry<K, V> existing = null;
            lock(true);
            try {
                CacheValidator<K, V> validator = this.cache.getValidator();
                if (validator != null) {
                    // The validator sees null when the old entry has expired, matching what get
                    // would report.
                    existing = this.values.get(key);
                    V v = (existing == null || existing.isExpired()) ? null : existing.getValue();
                    validator.validate(key, v, value);
                }
                
                // Every put stores a fresh entry from the factory, so any expiry state of the old
                // entry is replaced along with its value.
                existing = this.values.put(key, this.entryFactory.create(key, value));
            } finally {
                unlock(true);
            }
            
            // EXPIRE(return null, publish)
            if (existing != null && existing.isExpired()) {
                publish(StoreEventType.expire, existing);
            }
            
            // The old value is returned only if it was still live. An expired predecessor returns
            // null and triggers an expire event instead.
            return (existing == null || existing.isExpired()) ? null : existing.getValue();
        }
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.AbstractConcurrentStore.Bucket#putIfAbsent(java.lang.Object, java.lang.Object)
         */
        @Override
        public V putIfAbsent(K key, V value) {
            StoreEntry<K, V> existing = null;
            lock(true);
            try {
                existing = this.values.get(key);
                // An expired entry counts as absent, so it is replaced. The validator runs only
                // when an insert actually happens, and always with a null old value.
                if (existing == null || existing.isExpired()) {
                    CacheValidator<K, V> validator = this.cache.getValidator();
                    if (validator != null) {
                        validator.validate(key, null, value);
                    }
                    
                    this.values.put(key, this.entryFactory.create(key, value));
                }
            } finally {
                unlock(true);
            }
            
            // EXPIRE(return null, publish)
            if (existing != null && existing.isExpired()) {
                publish(StoreEventType.expire, existing);
            }
            
            // If the key held a live value, nothing is stored and that value is returned.
            // Otherwise the new entry was inserted and null is returned.
            return (existing == null || existing.isExpired()) ? null : existing.getValue();
        }

        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.impl.store.expiration.Expirable#detect()
         */
        @Override
        public Map<K, V> detect() {
            // Removes expired entries through iter.remove, which allows removal while iterating.
            // It returns their values, keyed as in the bucket. It relies on the store-level lock
            // taken by the outer detect.
            Map<K, V> expired = new HashMap<K, V>();
            
            Iterator<K> iter = this.values.keySet().iterator();
            while (iter.hasNext()) {
                K key = iter.next();
                StoreEntry<K, V> entry = this.values.get(key);
                if (entry != null && entry.isExpired()) {
                    expired.put(key, entry.getValue());
                    iter.remove();
                }
            }
            
            return expired;
        }
    }
    
    /**
     * Builds ConcurrentStores with an initial bucket capacity of 128 and a concurrency level of 16
     * unless the setters change them. A setter call affects only stores created after it.
     */
    public static class FactoryImpl<K, V>
    extends AbstractStoreFactory<K, V> {
        
        private int initialCapacity;
        
        private int concurrencyLevel;
        
        public FactoryImpl() {
            super(null, null);
            
            this.initialCapacity = 128;
            this.concurrencyLevel = 16;
        }
        
        public FactoryImpl(StoreEntry.Factory<K, V> sef) {
            super(sef, null);
            
            this.initialCapacity = 128;
            this.concurrencyLevel = 16;
        }
        
        public FactoryImpl(StoreEntry.Factory<K, V> sef, 
                           ExpirationEvictor.Factory<K, V> eef) {
            super(sef, eef);
            
            this.initialCapacity = 128;
            this.concurrencyLevel = 16;
        }

        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.StoreFactory#create(jp.syvevik.adv.common.cache.Cache)
         */
        @Override
        public Store<K, V> create(Cache<K, V> cache) {
            // Each call builds a new store from the factory's current settings, including the fair
            // flag held by AbstractStoreFactory.
            Store<K, V> r = new ConcurrentStore<K, V>(cache, 
                    this.storeEntryFactory, 
                    this.expirationEvictorFactory, 
                    this.initialCapacity, 
                    this.concurrencyLevel, 
                    this.fair);
            // The factory's listener is attached to every store it creates.
            r.addStoreEventListener(super.getStoreEventListener());
            return r;
        }
        
        public int getInitialCapacity() {
            return this.initialCapacity;
        }
        
        public void setInitialCapacity(int ic) {
            this.initialCapacity = ic;
        }

        public int getConcurrencyLevel() {
            return this.concurrencyLevel;
        }
        
        public void setConcurrencyLevel(int cl) {
            this.concurrencyLevel = cl;
        }
    }
}
