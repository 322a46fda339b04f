/*
 * Base class for an index over a Cache. It holds a name, the cache reference, an optional
 * IndexLoader and builder, a read-write lock exposed through lock and unlock, and a started flag.
 * start and stop use compareAndSet so each runs once per state change, starting the loader before
 * doStart and stopping it after doStop. load fills tree nodes lazily: for each node not yet
 * initialized it hands a LoadingCallable to an ExclusiveExecutor, keyed by the node's id path. The
 * callable asks the loader for the values under that path, puts them into the cache and marks the
 * node initialized, then publishes an indexedLoad event.
 */
package jp.syvevik.adv.common.cache.impl.index;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.event.CacheEvent;
import jp.syvevik.adv.common.cache.event.CacheEventPublisher;
import jp.syvevik.adv.common.cache.event.CacheEventType;
import jp.syvevik.adv.common.cache.index.Index;
import jp.syvevik.adv.common.cache.index.IndexBuilder;
import jp.syvevik.adv.common.cache.index.IndexLoader;
import jp.syvevik.adv.common.cache.index.Node;
import jp.syvevik.adv.common.utils.concurrent.ExclusiveExecutor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndex<K,V> implements Index<K,V> {

    /**
     * The node and the loader are fixed when the task is created, so a later setLoader does not
     * change a task that is already scheduled.
     */
    protected class LoadingCallable implements Callable<Void> {

        private final Node<K,V> node;

        private final IndexLoader<K,V> loader;

        public LoadingCallable(Node<K, V> node, IndexLoader<K, V> loader) {
            this.node = node;
            this.loader = loader;
        }

        @Override
        public Void call() throws Exception {
            // The finally block publishes an indexedLoad event on both success and failure, with a
            // null exception on success and the caught one on failure, and with the node's id path
            // as its description. The exception is then rethrown to the executor's caller.
            Exception exception = null;
            try {
                if(isVerbose()) {
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("lazy load, index: {}, path: {}",
                                getName(), node.getIdPath());
                    }
                }

                Map<K,V> values = loader.load(node.getIdPath());

                if(isVerbose()) {
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("lazy load finished, index: {}, count: {}",
                                getName(), values == null ? -1 : values.size());
                    }
                }

                // putAll goes through the cache's put for each entry, so each loaded value fires a
                // put event; in DefaultCache that event adds the value to the indices. If the
                // loader returns null, putAll stores nothing and the node is still marked
                // initialized.
                getCache().putAll(values);

                // This is reached only after putAll returns, so a failed load leaves the node
                // uninitialized and a later load call can schedule it again.
                node.setInitialized(true);
            } catch (Exception e) {
                exception = e;
                throw e;
            } finally {
                // 监视loading事件发生
                CacheEvent<K,V> event = new CacheEvent<K,V>(CacheEventType.indexedLoad);
                event.setException(exception);
                event.setDescription(node.getIdPath().toString());
                CacheEventPublisher<K,V> publisher = getCache().getPublisher();
                if(publisher != null) {
                    publisher.publish(event);
                }
            }
            return null;
        }
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger(AbstractIndex.class);

    private final String name;

    private final AtomicBoolean verbose;

    private final AtomicBoolean started;

    // read-write lock used by lock(boolean) and unlock(boolean)
    private final ReentrantReadWriteLock lock;

    private final AtomicReference<Cache<K,V>> cache;

    // 用于调度lazy load
    private final ExclusiveExecutor<Void> loaderExecutor;

    /**
     * The loader may be null, and start, stop and load then skip it.
     */
    private final AtomicReference<IndexLoader<K,V>> loader;

    private final AtomicReference<IndexBuilder<K,V>> builder;

    public AbstractIndex(String name, IndexBuilder<K, V> builder, boolean fair) {
        this.name = name;
        // verbose starts true and started starts false. The cache and loader stay empty until they
        // are set.
        this.verbose = new AtomicBoolean(true);
        this.started = new AtomicBoolean(false);

        this.lock = new ReentrantReadWriteLock(fair);
        this.cache = new AtomicReference<Cache<K,V>>();

        this.loaderExecutor = new ExclusiveExecutor<Void>();
        this.loader = new AtomicReference<IndexLoader<K,V>>();

        this.builder = new AtomicReference<IndexBuilder<K,V>>(builder);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("name", this.name).toString();
    }

    @Override
    public final boolean isRunning() {
        return started.get();
    }

    /**
     * lock has not been implemented.
     */
    @Override
    public final void start() throws Exception {
        // Only the first call from the stopped state goes on; a second start throws
        // IllegalStateException. The loader is started before doStart runs.
        if(!started.compareAndSet(false, true)) {
            throw new IllegalStateException("the cache has already been started");
        }

        IndexLoader<K,V> loader = getLoader();
        if(loader != null) {
            loader.start();
        }
        this.doStart();
    }

    /**
     * lock has not been implemented.
     */
    @Override
    public final void stop() throws Exception {
        // stop on an index that is not running returns quietly. doStop runs before the loader
        // stops, the reverse of the order in start.
        if(!started.compareAndSet(true, false)) {
            return;
        }

        this.doStop();

        IndexLoader<K,V> loader = getLoader();
        if(loader != null) {
            loader.stop();
        }
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;

    @Override
    public final String getName() {
        return this.name;
    }

    public final boolean isFair() {
        return lock.isFair();
    }

    public final boolean isVerbose() {
        return verbose.get();
    }

    public final void setVerbose(boolean verbose) {
        this.verbose.set(verbose);
    }

    @Override
    public final Cache<K,V> getCache() {
        return this.cache.get();
    }

    @Override
    public final void setCache(Cache<K,V> cache) {
        this.cache.set(cache);
    }

    @Override
    public final IndexLoader<K,V> getLoader() {
        return this.loader.get();
    }

    public final void setLoader(IndexLoader<K,V> loader) {
        this.loader.set(loader);
    }

    @Override
    public final IndexBuilder<K,V> getBuilder() {
        return this.builder.get();
    }

    public void lock(boolean exclusive) {
        // The read lock is shared and the write lock is exclusive. unlock must be called with the
        // same flag as the matching lock, since unlocking a ReentrantReadWriteLock side that the
        // thread does not hold throws IllegalMonitorStateException.
        Lock target = exclusive ? lock.writeLock() : lock.readLock();
        target.lock();
    }

    public void unlock(boolean exclusive) {
        Lock target = exclusive ? lock.writeLock() : lock.readLock();
        target.unlock();
    }

    protected void load(Set<Node<K,V>> nodes) {
        // A null or empty set, or a missing loader, makes this a no-op.
        if(nodes == null || nodes.size() == 0) {
            return ;
        }

        // 这里先获取loader的值，本次load的所有节点都使用同一个loader
        IndexLoader<K,V> loader = getLoader();
        if(loader == null) {
            return ;
        }

        for (Node<K, V> node : nodes) {
            // should not exist!
            // assertion
            if(node.getId() == null) {
                LOGGER.warn("assertion failed, should not reach here, index: {}", getName());
                continue;
            }

            // 已经加载过了
            if(node.isInitialized()) {
                LOGGER.warn("node has already been initialized, index: {}, path: ", getName(), node.getIdPath());
                continue;
            }

            // execute loading
            StringBuilder id = new StringBuilder();
            for(Iterator<Object> iter = node.getIdPath().iterator(); iter.hasNext();) {
                id.append(System.identityHashCode(iter.next()));
                if(iter.hasNext()) {
                    id.append("-");
                }
            }
            try {
                loaderExecutor.execute(id.toString(), new LoadingCallable(node, loader));
            } catch (Exception e) {
                if(isVerbose()) {
                    LOGGER.error(new StringBuilder()
                        .append("lazy load failed, index: ").append(getName())
                        .append(", path: ").append(node.getIdPath()).toString(), e);
                }
            }
        }
    }
}
