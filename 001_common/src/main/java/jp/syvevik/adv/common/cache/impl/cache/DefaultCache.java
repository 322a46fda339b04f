/*
 * Builds a cache on a Store made by a Store.Factory, and keeps the cache's indices in step with
 * what the store holds. Reads and writes go to the store. The calls put, putIfAbsent, remove and
 * clear each publish a cache event. CacheListener, added in doStart, turns those events into add,
 * remove or clear calls on each index from getIndices(). StoreListener, added to the store at
 * start, drops expired or evicted entries from the indices unless adjustIndexOnStoreEvent is
 * false. get counts reads and hits in the optional statistics and calls load on a miss, and
 * DefaultCacheFactory copies its settings onto each cache it creates.
 */
package jp.syvevik.adv.common.cache.impl.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.CacheInitializer;
import jp.syvevik.adv.common.cache.CacheLoader;
import jp.syvevik.adv.common.cache.CacheStatistics;
import jp.syvevik.adv.common.cache.CacheValidator;
import jp.syvevik.adv.common.cache.Store;
import jp.syvevik.adv.common.cache.ValidationException;
import jp.syvevik.adv.common.cache.event.CacheEvent;
import jp.syvevik.adv.common.cache.event.CacheEventListener;
import jp.syvevik.adv.common.cache.event.CacheEventPublisher;
import jp.syvevik.adv.common.cache.event.CacheEventType;
import jp.syvevik.adv.common.cache.event.StoreEvent;
import jp.syvevik.adv.common.cache.event.StoreEventListener;
import jp.syvevik.adv.common.cache.event.StoreEventType;
import jp.syvevik.adv.common.cache.impl.store.BasicStore;
import jp.syvevik.adv.common.cache.index.Index;

public class DefaultCache<K,V> extends AbstractCache<K,V> {

    /**
     * Old and new values are compared by reference, not equals, so putting the same object again
     * only re-adds it to each index. A remove event with a null value touches no index, and any
     * other event type is ignored.
     */
    protected class CacheListener implements CacheEventListener<K,V> {
        @Override
        public void onEvent(CacheEvent<K, V> event) {
            if(event == null) {
                return;
            }
            if(event.getType() == CacheEventType.put) {
                K key = event.getKey();
                V value = event.getValue();
                V previousValue = event.getPreviousValue();
                for(Index<K,V> index : getIndices()) {
                    // 相同的key，但value不同的对象
                    if(previousValue != null && previousValue != value) {
                        index.remove(key, previousValue);
                    }
                    index.add(key, value);
                }
            } else if(event.getType() == CacheEventType.remove) {
                K key = event.getKey();
                V value = event.getValue();
                if(value != null) {
                    for(Index<K,V> index : getIndices()) {
                        index.remove(key, value);
                    }
                }
            } else if(event.getType() == CacheEventType.clear){
                for(Index<K,V> index : getIndices()) {
                    index.clear();
                }
            }
        }
    }

    // 监听指定的store上的expire和evict事件，以便同步更新indices
    protected class StoreListener implements StoreEventListener<K,V> {

        @Override
        public void onEvent(StoreEvent<K, V> event) {
            if(event == null) {
                return;
            }

            // The flag is read on every event, so changing it after start applies to the next
            // expire or evict without registering the listener again.
            if(!isAdjustIndexOnStoreEvent()) {
                return;
            }

            if(event.getType() == StoreEventType.expire
                || event.getType() == StoreEventType.evict) {
                K key = event.getKey();
                V value = event.getValue();
                if(value != null) {
                    for(Index<K,V> index : getIndices()) {
                        index.remove(key, value);
                    }
                }
            }
        }
    }

    /**
     * Settings are read when create runs, so a later change affects only caches created after it.
     * The no-argument constructor uses BasicStore.FactoryImpl as the store factory.
     */
    public static class DefaultCacheFactory<K,V> implements Cache.Factory<K,V> {

        private CacheLoader<K,V> loader;

        private CacheValidator<K,V> validator;

        private Store.Factory<K,V> storeFactory;

        private CacheEventListener<K,V> listener;

        private CacheInitializer<K,V> initializer;

        private CacheEventPublisher<K,V> publisher;

        private boolean adjustIndexOnStoreEvent = true;

        public DefaultCacheFactory() {
            this(new BasicStore.FactoryImpl());
        }

        public DefaultCacheFactory(Store.Factory<K,V> storeFactory) {
            this.storeFactory = storeFactory;
        }

        @Override
        public Cache<K, V> create(Object id) {
            // The initializer and publisher go through the constructor, while the loader,
            // validator, listener and flag are applied by setters on the new cache; a null
            // listener is passed on as it is.
            DefaultCache<K,V> cache = new DefaultCache<K,V>(id, storeFactory, initializer, publisher);
            cache.setLoader(loader);
            cache.setValidator(validator);
            cache.addCacheEventListener(getListener());
            cache.setAdjustIndexOnStoreEvent(adjustIndexOnStoreEvent);
            return cache;
        }

        public CacheLoader<K, V> getLoader() {
            return loader;
        }

        public void setLoader(CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        public CacheValidator<K, V> getValidator() {
            return validator;
        }

        public void setValidator(CacheValidator<K, V> validator) {
            this.validator = validator;
        }

        public CacheEventListener<K, V> getListener() {
            return listener;
        }

        public void setListener(CacheEventListener<K, V> listener) {
            this.listener = listener;
        }

        public CacheInitializer<K, V> getInitializer() {
            return initializer;
        }

        public void setInitializer(CacheInitializer<K, V> initializer) {
            this.initializer = initializer;
        }

        public CacheEventPublisher<K, V> getPublisher() {
            return publisher;
        }

        public void setPublisher(CacheEventPublisher<K, V> publisher) {
            this.publisher = publisher;
        }

        public Store.Factory<K, V> getStoreFactory() {
            return storeFactory;
        }

        public void setStoreFactory(Store.Factory<K, V> storeFactory) {
            this.storeFactory = storeFactory;
        }

        public boolean isAdjustIndexOnStoreEvent() {
            return adjustIndexOnStoreEvent;
        }

        public void setAdjustIndexOnStoreEvent(boolean adjustIndexOnStoreEvent) {
            this.adjustIndexOnStoreEvent = adjustIndexOnStoreEvent;
        }
    }

    /**
     * One instance of each listener exists per cache, and the same instance is added in doStart
     * and removed in doStop, so the removal targets the exact object that was registered.
     */
    private final DefaultCache<K,V>.CacheListener cacheListener = new CacheListener();

    private final DefaultCache<K,V>.StoreListener storeListener = new StoreListener();

    // 该标志位指定是否在store层的expire和evict事件后从索引中移除对应的条目
    // 默认该标志为true
    private final AtomicBoolean adjustIndexOnStoreEvent = new AtomicBoolean(true);

    public DefaultCache(Object name, Store.Factory<K,V> storeFactory) {
        this(name, storeFactory, null, null);
    }

    public DefaultCache(Object name, Store.Factory<K,V> storeFactory,
            CacheInitializer<K,V> initializer) {
        this(name, storeFactory, initializer, null);
    }

    public DefaultCache(Object name, Store.Factory<K, V> storeFactory,
            CacheInitializer<K, V> initializer,
            CacheEventPublisher<K, V> publisher) {
        super(name, storeFactory, initializer, publisher);
    }

    @Override
    protected void doStart() {
        // Index maintenance depends on these registrations, so events published before start reach
        // no index; getStore() must already return the store here.
        addCacheEventListener(cacheListener);
        getStore().addStoreEventListener(storeListener);
    }

    @Override
    protected void doStop() {
        removeCacheEventListener(cacheListener);
        getStore().removeStoreEventListener(storeListener);
    }

    @Override
    public final int size() {
        return getStore().size();
    }

    @Override
    public final boolean containsKey(K key) {
        return getStore().containsKey(key);
    }

    @Override
    public final void clear() {
        // The store is cleared first, and the indices are then cleared only through the published
        // clear event handled by CacheListener.
        getStore().clear();
        publish(CacheEventType.clear);
    }

    @Override
    public final V remove(K key) {
        V value = getStore().remove(key);
        // A key that was not present publishes nothing, so the indices are left unchanged.
        if(value != null) {
            publish(CacheEventType.remove, key, value);
        }
        return value;
    }

    @Override
    public final V get(K key) {
        V result = getStore().get(key);

        // The read count rises once per call. On a miss, load(key) runs and its time is sampled
        // even when it returns null. The hit count rises whenever the final result is non-null, so
        // a value found by load counts as a hit. For example, a store miss followed by a load that
        // returns v gives read +1, hit +1 and one load-time sample.
        CacheStatistics<K,V> statistics = super.getStatistics();
        if(statistics != null) {
            statistics.addAndGetReadCount(1L);
        }

        // miss
        if(result == null) {
            long startTime = statistics == null ? 0L : System.currentTimeMillis();
            result = load(key);
            if(statistics != null) {
                statistics.sampleAverageLoadTime(System.currentTimeMillis() - startTime);
            }
        }

        // hit
        if(result != null  && statistics != null) {
            statistics.addAndGetHitCount(1L);
        }

        return result;
    }

    @Override
    public final Map<K, V> getAll() {
        // The store's map is returned as given. Every entry in it counts as both a read and a hit,
        // so a map with 5 entries adds 5 to each count; its size is read only when statistics are
        // present.
        Map<K,V> result = getStore().getAll();

        CacheStatistics<K,V> statistics = super.getStatistics();
        if(statistics !=  null) {
            statistics.addAndGetHitCount(result.size());
            statistics.addAndGetReadCount(result.size());
        }

        return result;
    }

    @Override
    public final V put(K key, V value) {
        // The write is counted and a put event is published on every call, even when existing is
        // the same object as value. Passing existing as the previous value lets CacheListener take
        // the old value out of each index.
        V existing = getStore().put(key, value);

        CacheStatistics<K,V> statistics = super.getStatistics();
        if(statistics != null) {
            statistics.addAndGetWriteCount(1L);
        }

        publish(CacheEventType.put, key, value, existing);
        return existing;
    }

    @Override
    public final V putIfAbsent(K key, V value) {
        V existing = getStore().putIfAbsent(key, value);
        // Only when the store reports no earlier value is the write counted and a put event
        // published, with a null previous value. When a value is already there, it is returned and
        // neither the statistics nor the indices change.
        if(existing == null) {
            CacheStatistics<K,V> statistics = super.getStatistics();
            if(statistics != null) {
                statistics.addAndGetWriteCount(1L);
            }
            publish(CacheEventType.put, key, value, existing);
        }
        return existing;
    }

    @Override
    public final Map<K, V> putAll(Map<K, V> values) {
        // A null map gives null, not an empty map.
        if(values == null) {
            return null;
        }

        // Each entry goes through put, so statistics and events happen once per entry. The result
        // maps each key to the value it replaced, for example {a:1, b:2} where a held 0 gives
        // {a:0, b:null}. An entry whose put throws ValidationException is left out of the result
        // and the loop goes on; any other exception ends the call, and earlier entries stay
        // stored.
        Map<K,V> result = new HashMap<K,V>(values.size());
        for (Map.Entry<K, V> entry : values.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();
            try {
                result.put(key, put(key, value));
            } catch(ValidationException e) {
                // 如果put失败则进行下一个值的添加
            }
        }
        return result;
    }

    // 是否在Store的expire和evict事件后从索引中移除对应的条目
    public boolean isAdjustIndexOnStoreEvent() {
        return adjustIndexOnStoreEvent.get();
    }

    public void setAdjustIndexOnStoreEvent(boolean adjustIndexOnStoreEvent) {
        this.adjustIndexOnStoreEvent.set(adjustIndexOnStoreEvent);
    }
}
