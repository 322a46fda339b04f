/*
 * Keeps entries in a LinkedHashMap in insertion order, so that when the store is full the oldest
 * key can be evicted before a new key is added. doEvictIfNeeded runs only when the key is new and
 * isFull reports the capacity reached. It removes the first key in iteration order and returns
 * that entry to the base class. isFull counts only unexpired entries unless the store is lenient.
 * Peek and poll share doFilter, which walks the map in insertion order.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.Store;
import jp.syvevik.adv.common.cache.StoreEntry;
import jp.syvevik.adv.common.cache.impl.store.expiration.ExpirationEvictor;

/**
 * FIFO Storeの実装クラス
 *
 */
public final class FifoStore<K, V>
extends AbstractSimpleStore<K, V> {
    
    /**
     * Iteration order of this map defines eviction order: its first key is the next one evicted.
     */
    private final LinkedHashMap<K, StoreEntry<K, V>> values;
    
    public FifoStore(Cache<K, V> cache, 
                     StoreEntry.Factory<K, V> sef,
                     ExpirationEvictor.Factory<K, V> ef,
                     int capacity) {
        this(cache, sef, ef, capacity, false);
    }
    
    public FifoStore(Cache<K, V> cache, 
                     StoreEntry.Factory<K, V> sef,
                     ExpirationEvictor.Factory<K, V> ef,
                     int capacity,
                     boolean fair) {
        super(cache, sef, capacity, ef, fair);
        // accessOrder false keeps insertion order, so reads do not move an entry, and putting an
        // existing key keeps its original position.
        this.values = new LinkedHashMap<K, StoreEntry<K, V>>(128, 0.75f, false);
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doSize()
     */
    @Override
    protected int doSize() {
        return this.values.size();
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doClear()
     */
    @Override
    protected void doClear() {
        this.values.clear();
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doRemove(java.lang.Object)
     */
    @Override
    protected StoreEntry<K, V> doRemove(K key) {
        return this.values.remove(key);
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doGet(java.lang.Object)
     */
    @Override
    protected StoreEntry<K, V> doGet(K key) {
        return this.values.get(key);
    }

    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doGetAll()
     */
    @Override
    protected Map<K, StoreEntry<K, V>> doGetAll() {
        return this.values;
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doEvictIfNeeded(java.lang.Object)
     */
    @Override
    protected StoreEntry<K, V> doEvictIfNeeded(K key) {
        // Replacing an existing key does not grow the map, so no eviction is needed.
        if (this.values.containsKey(key))
            return null;
        if (!isFull())
            return null;
        
        StoreEntry<K, V> entry = null;
        // Removes the first key in iteration order, the oldest inserted, whether or not it has
        // expired. Example: with capacity 2 holding a then b, putting c evicts a.
        Iterator<K> iter = this.values.keySet().iterator();
        if (iter.hasNext())
            entry = this.values.remove(iter.next());
        return entry;
    }

    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doPut(java.lang.Object, jp.syvevik.adv.common.cache.StoreEntry)
     */
    @Override
    protected StoreEntry<K, V> doPut(K key, StoreEntry<K, V> entry) {
        return this.values.put(key, entry);
    }
    
    /**
     * A capacity of zero or less means unbounded. In non-lenient mode every entry is scanned and
     * only unexpired ones are counted. Example: capacity 3 with three entries, one expired, counts
     * 2 and is not full; in lenient mode the raw size of 3 makes it full.
     */
    protected boolean isFull() {
        if (getCapacity() <= 0)
            return false;
        
        int size = 0;
        if (!isLenient()) {
            for (Map.Entry<K, StoreEntry<K, V>> entry : this.values.entrySet()) {
                if (!entry.getValue().isExpired())
                    size++;
            }
        } else {
            size = this.values.size();
        }
        
        if (size >= getCapacity())
            return true;
        
        return false;
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doPeek(jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore.Filter)
     */
    @Override
    protected Map<K, V> doPeek(Filter<K, V> filter) {
        return doFilter(filter, true);
    }

    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doPoll(jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore.Filter)
     */
    @Override
    protected Map<K, V> doPoll(Filter<K, V> filter) {
        return doFilter(filter, false);
    }
    
    /**
     * Matches are collected in insertion order. For poll, each match is also removed through the
     * iterator so that iteration can continue.
     */
    private Map<K, V> doFilter(Filter<K, V> filter, boolean readOnly) {
        Map<K, V> r = new HashMap<K, V>();
        
        Iterator<K> iter = this.values.keySet().iterator();
        while (iter.hasNext()) {
            K key = iter.next();
            StoreEntry<K, V> entry = this.values.get(key);
            if (entry != null && filter.accept(entry)) {
                r.put(key, entry.getValue());
                
                if (!readOnly)
                    iter.remove();
            }
        }
        
        return r;
    }
    
    /**
     * Builds FifoStores whose capacity is fixed when the factory is constructed and shared by
     * every store it creates.
     */
    public static class FactoryImpl<K, V>
    extends AbstractStoreFactory<K, V> {
    
        private final int capacity;
        
        public FactoryImpl(StoreEntry.Factory<K, V> sef, int capacity) {
            this(sef, null, capacity);
        }
        
        public FactoryImpl(StoreEntry.Factory<K, V> sef, 
                           ExpirationEvictor.Factory<K, V> eef, 
                           int capacity) {
            super(sef, eef);
            this.capacity = capacity;
        }

        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.StoreFactory#create(jp.syvevik.adv.common.cache.Cache)
         */
        @Override
        public Store<K, V> create(Cache<K, V> cache) {
            Store<K, V> r = new FifoStore<K, V>(cache, 
                                                this.storeEntryFactory, 
                                                this.expirationEvictorFactory, 
                                                this.capacity,
                                                this.fair);
            r.addStoreEventListener(super.getStoreEventListener());
            return r;
        }
    }
}
