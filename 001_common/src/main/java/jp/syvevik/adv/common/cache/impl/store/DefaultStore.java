/*
 * Provides an unbounded store for AbstractSimpleStore, holding every StoreEntry in a single
 * HashMap. The base class drives the store through the do* hooks: each is a direct HashMap call,
 * apart from doEvictIfNeeded, which always returns null, and peek and poll, which share doFilter.
 * Capacity 0 is passed to the superclass, and nothing in this class removes entries to make room.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.Store;
import jp.syvevik.adv.common.cache.StoreEntry;
import jp.syvevik.adv.common.cache.impl.store.expiration.ExpirationEvictor;

/**
 * Default Storeの実装クラス
 *
 */
public final class DefaultStore<K, V>
extends AbstractSimpleStore<K, V> {
    
    /**
     * With an initial capacity of 128 and a load factor of 0.75, the first resize happens once the
     * map grows past 96 entries.
     */
    private HashMap<K, StoreEntry<K, V>> values = new HashMap<K, StoreEntry<K, V>>(128, 0.75f);
    
    public DefaultStore(Cache<K, V> cache, 
                        StoreEntry.Factory<K, V> sef) {
        this(cache, sef, null);
    }
    
    public DefaultStore(Cache<K, V> cache, 
                        StoreEntry.Factory<K, V> sef,
                        ExpirationEvictor.Factory<K, V> ef) {
        this(cache, sef, ef, false);
    }
    
    public DefaultStore(Cache<K, V> cache, 
                        StoreEntry.Factory<K, V> sef,
                        ExpirationEvictor.Factory<K, V> ef,
                        boolean fair) {
        // A capacity of 0 is passed to the base class. Only doRemove, doClear and doPoll ever
        // shrink the map.
        super(cache, sef, 0, ef, fair);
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
        // Returns the live map, so changes made through it are changes to the store.
        return this.values;
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doEvictIfNeeded(java.lang.Object)
     */
    @Override
    protected StoreEntry<K, V> doEvictIfNeeded(K key) {
        // Always null: this store never evicts an entry to make room for a new one.
        return null;
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doPut(java.lang.Object, jp.syvevik.adv.common.cache.StoreEntry)
     */
    @Override
    protected StoreEntry<K, V> doPut(K key, StoreEntry<K, V> entry) {
        return this.values.put(key, entry);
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
     * Collects the value of every entry the filter accepts. When readOnly is false, each match is
     * also removed through iter.remove, which avoids a ConcurrentModificationException. Example: a
     * filter accepting two of five entries returns those two, and poll leaves three entries in the
     * map.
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
     * Builds DefaultStores that use the given entry and evictor factories, the fair flag from
     * AbstractStoreFactory, and the factory's store event listener.
     */
    public static class FactoryImpl<K, V>
    extends AbstractStoreFactory<K, V> {
    
        public FactoryImpl() {
            super(null, null);
        }
        
        public FactoryImpl(StoreEntry.Factory<K, V> sef) {
            super(sef, null);
        }
        
        public FactoryImpl(StoreEntry.Factory<K, V> sef, 
                           ExpirationEvictor.Factory<K, V> eef) {
            super(sef, eef);
        }
        
        
        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.StoreFactory#create(jp.syvevik.adv.common.cache.Cache)
         */
        @Override
        public Store<K, V> create(Cache<K, V> cache) {
            Store<K, V> r = new DefaultStore<K, V>(cache, 
                                                   this.storeEntryFactory, 
                                                   this.expirationEvictorFactory,
                                                   this.fair);
            r.addStoreEventListener(super.getStoreEventListener());
            return r;
        }
    }
}
