package jp.syvevik.adv.common.utils.collections.map;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map in insertion order that drops its eldest entry past the capacity; a capacity of 0 or
 * less is unbounded.
 */
public class FifoMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int capacity;

    public FifoMap(int capacity) {
        this(capacity, false);
    }

    protected FifoMap(int capacity, boolean accessOrder) {
        super(16, 0.75f, accessOrder);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Called after each put, so at most one entry is dropped per insert. With capacity 2, the
        // third put removes the first key.
        return capacity > 0 && size() > capacity;
    }
}
