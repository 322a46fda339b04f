/*
 * A cache entry that expires a fixed number of seconds after its creation time, whether or not it
 * is read. The factory stamps the creation time either from the current clock or, when given a
 * CreationTimeAware, from a time derived from the value itself. That lets an entry age from the
 * value's own origin rather than from when it was stored. A timeToLive of zero or less never
 * expires.
 */
package jp.syvevik.adv.common.cache.impl.store.entry;

import jp.syvevik.adv.common.cache.StoreEntry;

public class TtlStoreEntry<K, V> implements StoreEntry<K, V> {

    private K key;

    private V value;

    protected int timeToLive;

    protected long creationTime;

    public TtlStoreEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public boolean isExpired() {
        if (timeToLive > 0) {
            // Example: timeToLive 30 and creationTime 5000 mean the entry is expired once now
            // exceeds 35000; at exactly 35000 it is still live.
            long expirationTime = creationTime + (timeToLive * 1000L);
            long now = System.currentTimeMillis();
            if (now > expirationTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return Returns the timeToLive.
     */
    public int getTimeToLive() {
        return timeToLive;
    }

    /**
     * @param timeToLive
     *            The timeToLive to set.
     */
    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Returns a creation time for a value; it is compared with System.currentTimeMillis, so it
     * must be in the same milliseconds scale.
     */
    public interface CreationTimeAware<V> {
        long getCreationTime(V value);
    }

    public static class FactoryImpl<K, V> implements StoreEntry.Factory<K, V> {

        private int timeToLive;

        private CreationTimeAware<V> creationTimeAware;

        /**
         * @param timeToLive
         *            in seconds
         */
        public FactoryImpl(int timeToLive) {
            this(timeToLive, null);
        }

        /**
         * @param timeToLive
         *            in seconds
         */
        public FactoryImpl(int timeToLive, CreationTimeAware<V> creationTimeAware) {
            this.timeToLive = timeToLive;
            this.creationTimeAware = creationTimeAware;
        }

        public StoreEntry<K, V> create(K key, V value) {
            TtlStoreEntry<K, V> storeEntry = new TtlStoreEntry<K, V>(key, value);
            storeEntry.setTimeToLive(timeToLive);
            // Without a CreationTimeAware, the entry's lifetime starts now.
            if (creationTimeAware == null) {
                storeEntry.setCreationTime(System.currentTimeMillis());
            }
            else {
                // A creation time far enough in the past makes the entry expired the moment it is
                // stored.
                storeEntry.setCreationTime(creationTimeAware.getCreationTime(value));
            }
            return storeEntry;
        }

    }

}
