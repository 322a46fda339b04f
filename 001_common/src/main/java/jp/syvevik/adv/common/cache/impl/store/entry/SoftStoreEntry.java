/*
 * Holds a cache value through a SoftReference, so the garbage collector may clear it under memory
 * pressure. Once it is cleared, the entry reports itself expired and getValue returns null.
 */
package jp.syvevik.adv.common.cache.impl.store.entry;

import java.lang.ref.SoftReference;

import jp.syvevik.adv.common.cache.StoreEntry;

public final class SoftStoreEntry<K, V> implements StoreEntry<K, V> {
    private final K key;

    private final SoftReference<V> value;

    public SoftStoreEntry(K key, V value) {
        this.key = key;
        this.value = new SoftReference<V>(value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value.get();
    }

    public boolean isExpired() {
        if (value.get() == null) {
            return true;
        }
        return false;
    }

    public static class FactoryImpl<K, V> implements StoreEntry.Factory<K, V> {
        /** {@inheritDoc} */
        public StoreEntry<K, V> create(K key, V value) {
            // Each value is wrapped in a new soft reference.
            return new SoftStoreEntry<K, V>(key, value);
        }

    }

}
