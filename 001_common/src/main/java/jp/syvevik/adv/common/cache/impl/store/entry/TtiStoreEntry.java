/*
 * A cache entry that expires after its value has gone unread for timeToIdle seconds. Each getValue
 * moves lastAccessTime to now. The factory sets the idle time and starts the clock at creation. A
 * timeToIdle of zero or less turns off both expiry and access tracking.
 */
package jp.syvevik.adv.common.cache.impl.store.entry;

import jp.syvevik.adv.common.cache.StoreEntry;

public class TtiStoreEntry<K, V> implements StoreEntry<K, V> {
    private K key;

    private V value;

    protected int timeToIdle;

    protected long lastAccessTime;

    public TtiStoreEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    /*
     * Each read slides the idle window forward.
     */
    public V getValue() {
        // Access time is tracked only when idle expiry is on.
        if (timeToIdle > 0) {
            lastAccessTime = System.currentTimeMillis();
        }
        return value;
    }

    public boolean isExpired() {
        if (timeToIdle > 0) {
            long now = System.currentTimeMillis();
            // Seconds are multiplied by 1000L so the product is a long in milliseconds. Example:
            // timeToIdle 60 and lastAccessTime 1000 mean the entry expires once now is past 61000;
            // at exactly 61000 it is still live.
            long expirationTime = lastAccessTime + (timeToIdle * 1000L);
            if (now > expirationTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return Returns the timeToIdle.
     */
    public int getTimeToIdle() {
        return timeToIdle;
    }

    /**
     * @param timeToIdle
     *            The timeToIdle to set.
     */
    public void setTimeToIdle(int timeToIdle) {
        this.timeToIdle = timeToIdle;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public static class FactoryImpl<K, V> implements StoreEntry.Factory<K, V> {

        private int timeToIdle;

        /**
         * @param timeToIdle
         *            in seconds
         */
        public FactoryImpl(int timeToIdle) {
            this.timeToIdle = timeToIdle;
        }

        public StoreEntry<K, V> create(K key, V value) {
            TtiStoreEntry<K, V> storeEntry = new TtiStoreEntry<K, V>(key, value);
            storeEntry.setTimeToIdle(timeToIdle);
            // Without this, lastAccessTime would stay 0, and any positive timeToIdle would make
            // the entry expired as soon as it was created.
            storeEntry.setLastAccessTime(System.currentTimeMillis());
            return storeEntry;
        }
    }

}
