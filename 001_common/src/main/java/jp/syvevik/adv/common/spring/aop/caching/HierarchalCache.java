/*
 * Two-level in-memory cache of method results, exposed as an MBean. A concurrent map goes from
 * group name to CacheManager, each manager maps an id to a Cache, and each Cache is an LRU map
 * from an argument Key to a result. Callers get a Cache through getCache and then call Cache.get
 * with the join point, which returns the stored value or runs the method and stores its result.
 * Flushing removes whole CacheManagers, so the next getCache builds fresh ones; listeners are told
 * separately through notifyFlushListeners. Enabled, verbose and default capacity are atomics, so
 * management calls can change them while caches are in use.
 */
package jp.syvevik.adv.common.spring.aop.caching;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;
import jp.syvevik.adv.common.jmx.annotation.MBeanOperation;
import jp.syvevik.adv.common.utils.collections.map.LruMap;
import jp.syvevik.adv.common.utils.misc.FlushListener;
import jp.syvevik.adv.common.utils.misc.Flushable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;

@MBean
public class HierarchalCache implements Flushable<Set<String>>, BeanNameAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(HierarchalCache.class);

    protected String name;

    /**
     * Checked by callers such as CachingAspect to decide whether to bypass the cache; getCache and
     * Cache.get do not check it.
     */
    protected final AtomicBoolean enabled = new AtomicBoolean(true);
    protected final AtomicBoolean verbose = new AtomicBoolean(false);
    /**
     * Capacity given to a new Cache when the requested capacity is zero or negative; changing it
     * does not resize existing Caches.
     */
    protected final AtomicInteger defaultCapacity = new AtomicInteger(512);

    protected final ConcurrentHashMap<String, CacheManager> cacheManagers = new ConcurrentHashMap<String, CacheManager>(128);
    /**
     * Copy-on-write, so notifyFlushListeners can iterate while listeners are added or removed.
     */
    protected final CopyOnWriteArrayList<FlushListener<Set<String>>> flushListeners = new CopyOnWriteArrayList<FlushListener<Set<String>>>();

    public void setBeanName(String name) {
        this.name = name;
    }

    @MBeanOperation
    public Set<String> getAllGroups() {
        final HashSet<String> r = new HashSet<String>();
        r.addAll(((AbstractMap<String, CacheManager>) cacheManagers).keySet());
        return r;
    }

    @MBeanOperation
    public Cache getCache(String group, String id) {
        return getCacheManager(group).getCache(id, 0);
    }

    @MBeanOperation
    public Cache getCache(String group, String id, int capacity) {
        return getCacheManager(group).getCache(id, capacity);
    }

    @MBeanOperation
    public boolean flush() throws Exception {
        // Drops every group at once; a Cache already handed out still works but is no longer
        // reachable through getCache.
        cacheManagers.clear();
        LOGGER.info("cache: {} was successfully flushed", name);

        return true;
    }

    @MBeanOperation
    public boolean flush(String group) throws Exception {
        if (isAllGroup(group)) {
            return flush();
        } else {
            CacheManager cm = cacheManagers.remove(group);
            if (cm == null) {
                LOGGER.info("the group: {} does NOT exist in cache: {}", group, name);
            } else {
                LOGGER.info("cache: {} was successfully flushed, group: {}", name, group);
            }

            return cm != null;
        }
    }

    @Override
    @MBeanOperation
    public void flush(Set<String> groups) throws Exception {
        if (groups == null || groups.size() == 0) {
            flush();
        } else {
            for (String group : groups) {
                try {
                    if (!isAllGroup(group)) {
                        flush(group);
                    } else {
                        flush();
                        break;
                    }
                } catch (Exception e) {
                    LOGGER.error("failed to flush cache: " + name + ", group: " + group, e);
                }
            }
        }
    }

    @MBeanAttribute
    public String getName() {
        return name;
    }

    @MBeanAttribute
    public void setName(String name) {
        this.name = name;
    }

    @MBeanAttribute
    public boolean isVerbose() {
        return verbose.get();
    }

    @MBeanAttribute
    public void setVerbose(boolean verbose) {
        this.verbose.set(verbose);
    }

    @MBeanAttribute
    public boolean isEnabled() {
        return enabled.get();
    }

    @MBeanAttribute
    public void setEnabled(boolean enabled) {
        // getAndSet reads and writes in one step, so the flush runs only on a real change, in
        // either direction; setEnabled(true) while already enabled keeps all entries.
        final boolean current = this.enabled.getAndSet(enabled);
        if (current != enabled) {
            try {
                flush();
            } catch (Exception e) {
                LOGGER.error("failed to flush cache: " + name, e);
            }
        }
    }

    @MBeanAttribute
    public int getDefaultCapacity() {
        return defaultCapacity.get();
    }

    @MBeanAttribute
    public void setDefaultCapacity(int capacity) {
        defaultCapacity.set(capacity);
    }

    @MBeanOperation
    public void dumpStatistics() {
        for (Map.Entry<String, CacheManager> entry : cacheManagers.entrySet()) {
            for (Cache cache : entry.getValue().getAllCaches()) {
                final int hc = cache.getHitCount();
                final int rc = cache.getReadCount();
                final int rrc = cache.getReadRequestCount();
                final int wc = cache.getWriteCount();
                final int wrc = cache.getWriteRequestCount();
                final String ratio = rc == 0 ? "NA" : String.valueOf((double)hc / (double)rrc);

                LOGGER.info("group: {}, method: {}, hit: {}, hit ratio: {}, read: {}, read request: {}, write: {}, write request: {}",
                            cache.group,
                            cache.id,
                            hc,
                            ratio,
                            rc,
                            rrc,
                            wc,
                            wrc);
            }
        }
    }

    public List<FlushListener<Set<String>>> getFlushListeners() {
        // Returns a copy; changing it does not change the registered listeners.
        return new ArrayList<FlushListener<Set<String>>>(flushListeners);
    }

    public void setFlushListeners(List<FlushListener<Set<String>>> listeners) {
        // Replaces all listeners; null leaves the list empty.
        flushListeners.clear();
        if (listeners != null) {
            flushListeners.addAll(listeners);
        }
    }

    public boolean addFlushListener(FlushListener<Set<String>> listener) {
        // Returns false for null or for a listener already present by equals; otherwise adds it
        // and returns true.
        return listener != null && !flushListeners.contains(listener) ? flushListeners.add(listener) : false;
    }

    public boolean removeFlushListener(FlushListener<Set<String>> listener) {
        return listener == null ? false : flushListeners.remove(listener);
    }

    public void notifyFlushListeners(String group) {
        final Set<String> groups = new HashSet<String>();
        groups.add(group);

        notifyFlushListeners(groups);
    }

    public void notifyFlushListeners(Set<String> groups) {
        // Each listener gets this cache and the group set; an exception from one listener is
        // logged and the rest are still notified.
        for (FlushListener<Set<String>> listener : flushListeners) {
            try {
                listener.onFlush(this, groups);
            } catch (Exception e) {
                LOGGER.error("unhandled exception in flush listener: " + listener, e);
            }
        }
    }

    protected boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    protected boolean isAllGroup(String group) {
        return isEmpty(group);
    }

    /**
     * Two threads may both miss and each build a manager. putIfAbsent stores only one of them and
     * the other thread adopts the stored one, so both return the same manager.
     */
    protected CacheManager getCacheManager(String group) {
        CacheManager r = cacheManagers.get(group);
        if (r == null) {
            r = new CacheManager(group);
            final CacheManager existing = cacheManagers.putIfAbsent(group, r);

            r = existing != null ? existing : r;
        }

        return r;
    }

    /**
     * Holds the Caches of one group, one per id; removing the manager from cacheManagers discards
     * all of them together.
     */
    public class CacheManager {
        protected final String group;
        protected final ConcurrentHashMap<String, Cache> caches;

        public CacheManager(String group) {
            this.group = group;
            caches = new ConcurrentHashMap<String, Cache>();
        }

        public List<Cache> getAllCaches() {
            return new ArrayList<Cache>(caches.values());
        }

        /**
         * Uses the same putIfAbsent pattern as getCacheManager. Capacity counts only when this
         * call creates the Cache, so capacity 0 with the default of 512 gives a 512-entry Cache.
         */
        public Cache getCache(String id, int capacity) {
            Cache cache = caches.get(id);
            if (cache == null) {
                cache = new Cache(group, id, capacity > 0 ? capacity : getDefaultCapacity());
                final Cache existing = caches.putIfAbsent(id, cache);

                cache = existing != null ? existing : cache;
            }

            return cache;
        }
    }

    /**
     * Stored results of one id within one group, plus the counters reported by dumpStatistics.
     */
    public class Cache {
        protected final String id;
        protected final String group;

        /**
         * These counters feed only dumpStatistics, never the decision to hit, store or reject.
         */
        protected volatile int hitCount;
        protected volatile int readCount;
        protected volatile int readRequestCount;
        protected volatile int writeCount;
        protected volatile int writeRequestCount;

        /**
         * Guarded by lock: lookups happen under the read lock and inserts under the write lock.
         */
        protected final Map<Key, Object> values;
        protected final ReentrantReadWriteLock lock;

        public Cache(String group, String id, int capacity) {
            this.group = group;
            this.id = id;

            lock = new ReentrantReadWriteLock();
            values = new LruMap<Key, Object>(capacity);
        }

        public int getHitCount() {
            return hitCount;
        }

        public int getReadCount() {
            return readCount;
        }

        public int getReadRequestCount() {
            return readRequestCount;
        }

        public int getWriteCount() {
            return writeCount;
        }

        public int getWriteRequestCount() {
            return writeRequestCount;
        }

        public Object get(ProceedingJoinPoint pjp) throws Throwable {
            // Passing no filter means every result computed on a miss is stored.
            return get(pjp, null);
        }

        public Object get(ProceedingJoinPoint pjp, CacheFilter filter) throws Throwable {
            Object r = null;
            boolean hit = false;
            // The key wraps the argument array as given, so a call with (1, "a") matches a later
            // call whose arguments are element-wise equal.
            final Key key = new Key(pjp.getArgs());

            lock.readLock().lock();
            try {
                ++readRequestCount;
                // Uses containsKey rather than a null check, so a stored null result still counts
                // as a hit.
                if (values.containsKey(key)) {
                    hit = true;
                    ++hitCount;

                    r = values.get(key);
                }
            } finally {
                lock.readLock().unlock();
            }

            if (hit) {
                return r;
            }

            ++readCount;
            // The method runs outside any lock, so concurrent misses on one key may each call it;
            // if it throws, the exception propagates and nothing is stored.
            r = pjp.proceed();

            if (isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("value: {} was read thourgh, group: {}, id: {}, key: {}", r, group, id, key);
            }

            // A result the filter refuses is returned to the caller but never stored.
            if (filter != null && !filter.isCacheable(pjp, r)) {
                if (isVerbose() && LOGGER.isInfoEnabled()) {
                    LOGGER.info("value: {} is uncacheable, group: {}, id: {}, key: {}", r, group, id, key);
                }

                return r;
            }

            boolean rejected = false;
            lock.writeLock().lock();
            try {
                ++writeRequestCount;
                // Rechecks under the write lock: if another thread stored a value in the meantime,
                // that value is kept and returned instead of this call's result, so every caller
                // sees the one stored value.
                if (values.containsKey(key)) {
                    rejected = true;
                    r = values.get(key);
                } else {
                    ++writeCount;
                    values.put(key, r);
                }
            } finally {
                lock.writeLock().unlock();
            }

            if (rejected && isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("value: {} is rejected, group: {}, id: {}, key: {}", r, group, id, key);
            }

            return r;
        }
    }

    /**
     * Map key built from call arguments; the commons-lang builders compare and hash the array
     * element by element, not by identity.
     */
    public static class Key {
        protected final Object[] args;

        public Key(Object[] args) {
            this.args = args;
        }

        @Override
        public String toString() {
            return (new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)).append("args", args).toString();
        }

        @Override
        public boolean equals(Object obj) {
            boolean r = false;
            if (obj != null && obj instanceof Key) {
                Key rhs = (Key)obj;
                // Two keys with null argument arrays are equal, because the builder treats
                // matching nulls as equal.
                r = new EqualsBuilder().append(this.args, rhs.args).isEquals();
            }

            return r;
        }

        @Override
        public int hashCode() {
            // Hashes the array contents, consistent with equals, so equal argument lists map to
            // the same entry.
            return new HashCodeBuilder(17, 37).append(args).toHashCode();
        }
    }
}
