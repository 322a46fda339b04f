/*
 * Runs a string-to-string cache built from an LRU store whose entries carry a time to live, and
 * checks eviction order, read-through loading, rejection by a validator, expiry, and queries on a
 * first-letter index. Each test builds its cache through cache(), attaches the loader, validator
 * or index before start(), and stops the cache in finally. The index tests query the BasicIndex
 * directly while puts and removes go through the cache, so they check that the index follows the
 * cache's contents.
 */
package jp.syvevik.adv.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.cache.impl.cache.DefaultCache;
import jp.syvevik.adv.common.cache.impl.index.BasicIndex;
import jp.syvevik.adv.common.cache.impl.store.LruStore;
import jp.syvevik.adv.common.cache.impl.store.entry.TtlStoreEntry;
import jp.syvevik.adv.common.cache.index.IndexBuilder;
import jp.syvevik.adv.common.cache.index.IndexLoader;
import jp.syvevik.adv.common.cache.index.criterion.Criteria;
import jp.syvevik.adv.common.utils.enums.SortingOrder;

import org.junit.Test;

/** A cache with an LRU store, TTL expiry, a loader, a validator and an index. */
public class CacheTest {

    /** Indexes values by their first letter; keys in natural order. */
    static class ByLetter implements IndexBuilder<String, String> {
        /**
         * One level of nodes, matching the single-element path that build returns.
         */
        public int getMaxDepth() {
            return 1;
        }

        /**
         * The path for a value is its first character, so apple, avocado and apricot share node a;
         * an empty value would make substring throw StringIndexOutOfBoundsException.
         */
        public Object[] build(String key, String value) {
            return new Object[] { value.substring(0, 1) };
        }

        /**
         * Leaves under a node are ordered by cache key, not by value, which is why apple (1),
         * avocado (2), apricot (3) come back in that order rather than alphabetically.
         */
        public Comparator<String> getLeafComparator() {
            return Comparator.naturalOrder();
        }

        /**
         * The raw cast lets String natural order serve as a Comparator<Object> for the node values
         * built above.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Comparator<Object> getNodeComparator(int depth) {
            return (Comparator) Comparator.naturalOrder();
        }
    }

    /**
     * Every cache is named c; the expiry test passes a TTL of 1, while the others pass 0 and still
     * expect their entries to stay readable.
     */
    private static Cache<String, String> cache(int capacity, int ttlSeconds) {
        return new DefaultCache<String, String>("c", new LruStore.FactoryImpl<String, String>(
                new TtlStoreEntry.FactoryImpl<String, String>(ttlSeconds), capacity));
    }

    @Test
    public void lruStoreLoaderAndValidator() throws Exception {
        Cache<String, String> cache = cache(3, 0);
        final AtomicInteger loads = new AtomicInteger();
        cache.setLoader(new CacheLoader<String, String>() {
            public boolean isRunning() {
                return true;
            }

            public void start() {
            }

            public void stop() {
            }

            public String load(String key) {
                loads.incrementAndGet();
                return "loaded-" + key;
            }
        });
        cache.setValidator(new CacheValidator<String, String>() {
            public void validate(String key, String existing, String value) {
                if (value.startsWith("bad")) {
                    throw new ValidationException("rejected: " + value);
                }
            }
        });
        cache.start();
        try {
            cache.put("a", "1");
            cache.put("b", "2");
            cache.put("c", "3");
            // Reading a makes it the most recently used, so with capacity 3 the put of d pushes
            // out b, the oldest untouched entry.
            cache.get("a");
            cache.put("d", "4");
            assertFalse("least recently used is evicted", cache.containsKey("b"));
            assertTrue(cache.containsKey("a"));

            // x was never put, so the loader supplies it; the second get is expected to hit the
            // cached value, leaving the load count at 1.
            assertEquals("loaded-x", cache.get("x"));
            assertEquals("loaded-x", cache.get("x"));
            assertEquals(1, loads.get());

            try {
                // The validator throws for any value starting with bad, and the assertion after
                // the catch checks that the rejected put stored nothing.
                cache.put("e", "bad value");
                fail();
            } catch (ValidationException expected) {
            }
            assertFalse(cache.containsKey("e"));
        } finally {
            cache.stop();
        }
    }

    @Test
    public void entriesExpireAfterTheirTimeToLive() throws Exception {
        Cache<String, String> cache = cache(10, 1);
        cache.start();
        try {
            cache.put("k", "v");
            assertEquals("v", cache.get("k"));
            // 1200 ms gives the 1-second time to live a 200 ms margin before the read that expects
            // null.
            Thread.sleep(1200);
            assertNull(cache.get("k"));
        } finally {
            cache.stop();
        }
    }

    @Test
    public void indexQueriesWithCriteriaLimitAndOffset() throws Exception {
        Cache<String, String> cache = cache(100, 0);
        BasicIndex<String, String> index = new BasicIndex<String, String>("byLetter", new ByLetter());
        cache.addIndex(index);
        cache.start();
        try {
            cache.put("1", "apple");
            cache.put("2", "avocado");
            cache.put("3", "apricot");
            cache.put("4", "banana");
            assertEquals(3, index.count(Criteria.basic("a")));
            assertEquals(Arrays.asList("apple", "avocado", "apricot"), index.query(Criteria.basic("a"), Criteria.order(SortingOrder.ASC)));
            assertEquals(Arrays.asList("apple", "avocado"), index.query(2, Criteria.basic("a"), Criteria.order(SortingOrder.ASC)));
            // The first number skips one match and the second keeps two: from apple, avocado,
            // apricot that leaves avocado, apricot.
            assertEquals(Arrays.asList("avocado", "apricot"), index.query(1, 2, Criteria.basic("a"), Criteria.order(SortingOrder.ASC)));
            // Removing through the cache must also drop avocado from node a, so the count falls
            // from 3 to 2.
            cache.remove("2");
            assertEquals(Arrays.asList("banana"), index.query(Criteria.basic("b")));
            assertEquals(2, index.count(Criteria.basic("a")));
        } finally {
            cache.stop();
        }
    }

    @Test
    public void indexLoadsALeafThatIsNotCachedYetOnce() throws Exception {
        Cache<String, String> cache = cache(100, 0);
        BasicIndex<String, String> index = new BasicIndex<String, String>("byLetter", new ByLetter());
        final AtomicInteger loads = new AtomicInteger();
        index.setLoader(new IndexLoader<String, String>() {
            public boolean isRunning() {
                return true;
            }

            public void start() {
            }

            public void stop() {
            }

            public Map<String, String> load(List<Object> ids) {
                loads.incrementAndGet();
                Map<String, String> values = new HashMap<String, String>();
                // ids.get(0) is the node value being queried, c here, so the loader returns cherry
                // and citron under keys 5 and 6, which the key order then sorts.
                values.put("5", ids.get(0) + "herry");
                values.put("6", ids.get(0) + "itron");
                return values;
            }
        });
        cache.addIndex(index);
        cache.start();
        try {
            assertEquals(Arrays.asList("cherry", "citron"), index.query(Criteria.basic("c")));
            // The repeated query is expected to be served from what the first load stored, so the
            // loader runs only once.
            assertEquals(Arrays.asList("cherry", "citron"), index.query(Criteria.basic("c")));
            assertEquals(1, loads.get());
        } finally {
            cache.stop();
        }
    }
}
