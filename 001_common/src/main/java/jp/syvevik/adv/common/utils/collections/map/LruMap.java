package jp.syvevik.adv.common.utils.collections.map;

/**
 * Map in access order that drops its least recently used entry past the capacity; a capacity
 * of 0 or less is unbounded. A get reorders the map: gets exclude each other, so readers that
 * share a read lock may call it together.
 */
public class LruMap<K, V> extends FifoMap<K, V> {
    private static final long serialVersionUID = 1L;

    public LruMap(int capacity) {
        super(capacity, true);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }
}
