/*
 * Provides a bounded store that keeps an approximate least-frequently-used policy. Each entry is
 * wrapped in an LfuStoreEntry that counts getValue calls. When a new key arrives while the store
 * is full, doEvictIfNeeded samples up to 30 entries at random positions in the HashMap and evicts
 * the sampled entry with the lowest count. The other hooks are direct HashMap calls, and peek and
 * poll share doFilter.
 */
package jp.syvevik.adv.common.cache.impl.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.Store;
import jp.syvevik.adv.common.cache.StoreEntry;
import jp.syvevik.adv.common.cache.impl.store.expiration.ExpirationEvictor;

/**
 * LFU Storeの実装クラス
 *
 */
public final class LfuStore<K, V>
extends AbstractSimpleStore<K, V> {
    
    /**
     * Upper bound on how many entries are examined per eviction. Smaller stores have every entry
     * sampled.
     */
    private static final int DEFAULT_SAMPLE_SIZE = 30;
    
    /**
     * Seeded from System.nanoTime, so the sampled positions differ between runs.
     */
    private final Random random = new Random(System.nanoTime());
    
    private HashMap<K, StoreEntry<K, V>> values = new HashMap<K, StoreEntry<K, V>>();
    
    public LfuStore(Cache<K, V> cache, 
                    StoreEntry.Factory<K, V> sef,
                    ExpirationEvictor.Factory<K, V> ef,
                    int capacity) {
        this(cache, sef, ef, capacity, false);
    }
    
    public LfuStore(Cache<K, V> cache, 
                    StoreEntry.Factory<K, V> sef,
                    ExpirationEvictor.Factory<K, V> ef,
                    int capacity,
                    boolean fair) {
        super(cache, sef, capacity, ef, fair);
    }
    
    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doSize()
     */
    @Override
    protected int doSize() {
        return values.size();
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
        if (this.values.containsKey(key))
            return null;
        if (!isFull())
            return null;
        
        // Sampling walks the map's values in HashMap iteration order, which is why the sampled
        // positions are random offsets rather than fixed ones.
        List<LfuStoreEntry<K, V>> samples = sampleElements(this.values.size());
        if (samples == null || samples.size() == 0)
            return null;
        
        LfuStoreEntry<K, V> leastHit = null;
        // Keeps the first sampled entry with the lowest count. Ties therefore go to the entry met
        // earliest in iteration.
        for (LfuStoreEntry<K, V> sample : samples) {
            if (leastHit == null) {
                leastHit = sample;
                
            } else {
                if (sample.getAcessCount() < leastHit.getAcessCount())
                    leastHit = sample;
            }
        }
        
        return this.values.remove(leastHit.getKey());
    }

    /* (非 Javadoc)
     * @see jp.syvevik.adv.common.cache.impl.store.AbstractSimpleStore#doPut(java.lang.Object, jp.syvevik.adv.common.cache.StoreEntry)
     */
    @Override
    protected StoreEntry<K, V> doPut(K key, StoreEntry<K, V> entry) {
        // Every put wraps the entry in a fresh LfuStoreEntry, so replacing a key resets its access
        // count to 0.
        return this.values.put(key, new LfuStoreEntry<K, V>(entry));
    }
    
    /**
     * A capacity of zero or less means unbounded. Non-lenient mode counts only unexpired entries,
     * while lenient mode uses the raw map size, including expired entries.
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
     * Calling getValue on each accepted entry also raises that entry's access count. Poll removes
     * matches through the iterator.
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
     * Each offset is a number of entries to skip before taking the next one, so the picks fall at
     * increasing positions and no entry is picked twice. Example: with size 100, the sample size
     * is 30 and the maximum offset is 3, so at most 30 × 3 = 90 entries are consumed and the
     * iterator never runs out.
     */
    private List<LfuStoreEntry<K, V>> sampleElements(int size) {
        int[] offsets = generateRandomSample(size);
        List<LfuStoreEntry<K, V>> samples = new ArrayList<LfuStoreEntry<K, V>>(offsets.length);
        
        Iterator<StoreEntry<K, V>> iterator = this.values.values().iterator();
        for (int i=0; i<offsets.length; i++) {
            for (int j=0; j<offsets[i]; j++)
                iterator.next();
            
            samples.add((LfuStoreEntry<K, V>) iterator.next());
        }
        
        return samples;
    }
    
    private int[] generateRandomSample(int size) {
        // Example: with size 10, the sample size is 10 and the maximum offset is 1, so every
        // offset is 0 and every entry is sampled.
        int sampleSize = (size < DEFAULT_SAMPLE_SIZE) ? size : DEFAULT_SAMPLE_SIZE;
        int[] offsets = new int[sampleSize];
        
        // Each offset is less than size / sampleSize, which keeps the total skipped plus taken
        // within size.
        int maxOffset = size / sampleSize;
        for (int i=0; i<sampleSize; i++)
            offsets[i] = this.random.nextInt(maxOffset);
        
        return offsets;
    }
    
    /**
     * Builds LfuStores whose capacity is fixed when the factory is constructed and shared by every
     * store it creates.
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
            Store<K, V> r = new LfuStore<K, V>(cache, 
                                               this.storeEntryFactory, 
                                               this.expirationEvictorFactory, 
                                               this.capacity,
                                               this.fair);
            r.addStoreEventListener(super.getStoreEventListener());
            return r;
        }
    }
    
    /**
     * Wraps a StoreEntry and counts reads of its value. The count is an AtomicLong, so concurrent
     * getValue calls are all counted without a lock. Any getValue call raises it, including calls
     * made by doFilter or by the base class.
     */
    private static class LfuStoreEntry<K, V>
    implements StoreEntry<K, V> {
        
        private StoreEntry<K, V> entry;
        
        private AtomicLong accessCount = new AtomicLong(0);
        
        LfuStoreEntry(StoreEntry<K, V> entry) {
            this.entry = entry;
        }

        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.StoreEntry#getKey()
         */
        @Override
        public K getKey() {
            return this.entry.getKey();
        }

        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.StoreEntry#getValue()
         */
        @Override
        public V getValue() {
            this.accessCount.incrementAndGet();
            return this.entry.getValue();
        }

        /* (非 Javadoc)
         * @see jp.syvevik.adv.common.cache.StoreEntry#isExpired()
         */
        @Override
        public boolean isExpired() {
            return this.entry.isExpired();
        }
        
        /**
         * Reads the count without changing it, unlike getValue, so eviction sampling does not
         * itself alter the counts.
         */
        public long getAcessCount() {
            return this.accessCount.get();
        }
    }
}
