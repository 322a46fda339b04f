/*
 * Keeps cache entries in an access-ordered LinkedHashMap and, when a new key arrives while the
 * store is full, removes the least recently accessed entry. AbstractSimpleStore drives the do*
 * hooks, and this class supplies the storage, the fullness test and the choice of victim. A
 * capacity of zero or less means no limit. In strict mode only unexpired entries count towards
 * capacity; lenient mode counts every entry. Peek and poll both select values with a filter, and
 * poll also removes what it selects.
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

public final class LruStore<K, V> extends AbstractSimpleStore<K, V> {
    
    /**
     * The third argument, true, selects access order: each get or put moves that key to the end of
     * iteration, so the first key iterated is the least recently used one.
     */
    private final LinkedHashMap<K, StoreEntry<K, V>> values
        = new LinkedHashMap<K, StoreEntry<K, V>>(128, 0.75f, true);

    public LruStore(Cache<K, V> cache, StoreEntry.Factory<K, V> sef, ExpirationEvictor.Factory<K, V> ef, int capacity) {
        this(cache, sef, ef, capacity, false);
    }
    
    public LruStore(Cache<K, V> cache, StoreEntry.Factory<K, V> sef, ExpirationEvictor.Factory<K, V> ef, int capacity, boolean fair) {
        super(cache, sef, capacity, ef, fair);
    }

    protected int doSize() {
        return values.size();
    }

    protected void doClear() {
        values.clear();
    }

    protected StoreEntry<K, V> doRemove(K key) {
        return values.remove(key);
    }

    protected StoreEntry<K, V> doGet(K key) {
        return values.get(key);
    }

    @Override
    protected Map<K, StoreEntry<K, V>> doGetAll() {
        // Returns the backing map itself, so any change made through the result changes the store.
        return values;
    }

    /**
     * Returns the evicted entry, or null when no eviction was needed.
     */
    protected StoreEntry<K, V> doEvictIfNeeded(K key) {
        // If there is an old value for this key then in effect
        // there will be a free slot when this one is replaced, so
        // no eviction needed.
        if (values.containsKey(key)) {
            return null;
        }
        // Check if full, return null if not
        if (!isFull()) {
            return null;
        }
        // Evict
        StoreEntry<K, V> entry = null;
        // The loop reads only the first key, which is the least recently accessed one, removes it
        // and breaks; on an empty map entry stays null.
        for (Iterator<K> iter = values.keySet().iterator(); iter.hasNext();) {
            entry = values.remove(iter.next());
            break;
        }
        return entry;
    }

    protected StoreEntry<K, V> doPut(K key, StoreEntry<K, V> entry) {
        return values.put(key, entry);
    }

    protected boolean isFull() {
        // A capacity of zero or less never counts as full.
        if (getCapacity() <= 0) {
            return false;
        }
        int size = 0;
        // Example with capacity 3 holding 3 entries, one of them expired: strict mode counts 2 and
        // is not full, while lenient mode counts 3 and is full.
        if (!isLenient()) {
            for (Map.Entry<K, StoreEntry<K, V>> entry : values.entrySet()) {
                if (!entry.getValue().isExpired()) {
                    size++;
                }
            }
        } else {
            size = values.size();
        }
        if (size >= getCapacity()) {
            return true;
        }
        return false;
    }

    @Override
    protected Map<K, V> doPeek(Filter<K, V> filter) {
        return doFilter(filter, true);
    }

    @Override
    protected Map<K, V> doPoll(Filter<K, V> filter) {
        return doFilter(filter, false);
    }
    
    /**
     * Copies the key and current value of each entry the filter accepts into a new HashMap.
     * Removal happens in a second pass over the collected keys, so the backing map is not changed
     * while it is being iterated.
     */
    private Map<K, V> doFilter(Filter<K, V> filter, boolean readOnly) {
        Map<K, V> r = new HashMap<K, V>();
        for (Iterator<Map.Entry<K, StoreEntry<K, V>>> iterator = values.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<K, StoreEntry<K, V>> entry = iterator.next();
            StoreEntry<K, V> se = entry.getValue();
            if (entry != null) {
                if (filter.accept(se)) {
                    r.put(entry.getKey(), se.getValue());
                }
            }
        }
        if (!readOnly) {
            for (K key : r.keySet()) {
                values.remove(key);
            }
        }
        return r;
    }

    public static class FactoryImpl<K, V> extends AbstractStoreFactory<K, V> {
        
        private final int capacity;

        public FactoryImpl(StoreEntry.Factory<K, V> sef, int capacity) {
            // Passes a null evictor factory.
            this(sef, null, capacity);
        }
        
        public FactoryImpl(StoreEntry.Factory<K, V> sef, ExpirationEvictor.Factory<K, V> ef, int capacity) {
            super(sef, ef);
            this.capacity = capacity;
        }

        public Store<K, V> create(Cache<K, V> cache) {
            // The fair flag is not set in this class.
            Store<K, V> r = new LruStore<K, V>(cache, storeEntryFactory, expirationEvictorFactory, capacity, fair);
            r.addStoreEventListener(getStoreEventListener());
            return r;
        }
    }
}
