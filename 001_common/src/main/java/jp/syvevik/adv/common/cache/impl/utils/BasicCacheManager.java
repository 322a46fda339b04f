/*
 * Hands out caches by name. A cache is created on first request through a factory, started, filled
 * from its initializer, announced with an initialize event and then registered in a concurrent
 * map. Later lookups are served straight from the map, and creation goes through an
 * ExclusiveExecutor keyed by the name. clear empties the registry and can also stop every removed
 * cache.
 */
package jp.syvevik.adv.common.cache.impl.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.CacheInitializer;
import jp.syvevik.adv.common.cache.CacheManager;
import jp.syvevik.adv.common.cache.event.CacheEvent;
import jp.syvevik.adv.common.cache.event.CacheEventPublisher;
import jp.syvevik.adv.common.cache.event.CacheEventType;
import jp.syvevik.adv.common.cache.impl.cache.DefaultCache;
import jp.syvevik.adv.common.utils.concurrent.ExclusiveExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BasicCacheManager<K, V> implements CacheManager<K, V> {
	private static final Logger LOGGER = LoggerFactory.getLogger(BasicCacheManager.class);
	
	private final ExclusiveExecutor<Cache<K, V>> initializer = new ExclusiveExecutor<Cache<K, V>>();
	private final ConcurrentHashMap<Object, Cache<K, V>> caches;

	public BasicCacheManager() {
		caches = new ConcurrentHashMap<Object, Cache<K, V>>();
	}

	@Override
	public void clear(boolean stop) {
		if (stop) {
			// The snapshot is taken before clearing so the caches can still be stopped after they
			// leave the map. A failure to stop one is logged and the rest are still stopped.
			List<Cache<K, V>> list = getAllCaches();
			caches.clear();
			for (Cache<K, V> cache : list) {
				try {
					cache.stop();
				} catch (Exception ex) {
					LOGGER.error("failed to stop cache: " + cache.getName(), ex);
				}
			}
		} else {
			caches.clear();
		}
	}
	
	@Override
	public List<Cache<K, V>> getAllCaches() {
		// Copies the map's values into a new list, so callers can change the list without touching
		// the registry.
		List<Cache<K, V>> r = new LinkedList<Cache<K, V>>();
		r.addAll(caches.values());
		return r;
	}

	@Override
	public Cache<K, V> getCache(Object name) throws Exception {
		return getCache(name, new DefaultCache.DefaultCacheFactory());
	}
	
	@Override
	public Cache<K, V> getCache(Object name, Cache.Factory<K, V> factory) throws Exception {
		// Fast path: a registered cache is returned without going through the executor.
		Cache<K, V> r = caches.get(name);
		if (r == null) {
			r = initialize(name, factory);
		}
		return r;
	}
	
	private Cache<K, V> initialize(Object name, final Cache.Factory<K, V> factory) throws Exception {
		return initializer.execute(name, new CacheCallable(name, factory));
	}
	
	private class CacheCallable implements Callable<Cache<K, V>> {
		private final Object name;
		private final Cache.Factory<K, V> factory;
		
		public CacheCallable(Object name, Cache.Factory<K, V> factory) {
			this.name = name;
			this.factory = factory;
		}
		
		@Override
		public Cache<K, V> call() throws Exception {
			Cache<K, V> cache = factory.create(name);
			cache.start();
			
			// The event is built before loading so the finally block can publish it on success and
			// failure alike. On failure it carries the exception, which is then rethrown, so the
			// cache is not registered.
			CacheEvent<K, V> event = new CacheEvent<K, V>(CacheEventType.initialize);
			event.setCache(cache);
			
			try {
				CacheInitializer<K, V> initializer = cache.getInitializer();
				if (initializer != null) {
					Map<K, V> values = initializer.initialize(name);
					cache.putAll(values);
				}
			} catch (Exception ex) {
				event.setException(ex);
				throw ex;
			} finally {
				CacheEventPublisher<K, V> publisher = cache.getPublisher();
				if (publisher != null) {
					publisher.publish(event);
				}
			}
			
			// putIfAbsent keeps any cache already mapped to this name; this call still returns the
			// cache it created.
			caches.putIfAbsent(name, cache);
			return cache;
		}
	}
}
