package jp.syvevik.adv.common.cache;

import java.util.List;

/**
 * Cache manager interface.
 * 
 */
public interface CacheManager<K, V> {
	
	/**
	 * Clear the cache manager and the underlying cache
	 * 
	 * @param cache true: clear the underlying cache, otherwise: not
	 */
	public void clear(boolean cache);
	
	/**
	 * Get all caches from the cache manager
	 * 
	 * @return List<Cache<K, V>> all caches
	 */
	public List<Cache<K, V>> getAllCaches();
	
	/**
	 * Get a cache by the <code>name</code>
	 * 
	 * If the specified cache is not found, returns <code>null</code>
	 * 
	 * @param name the cache name
	 * @return Cache<K, V> a cache or null
	 */
	public Cache<K, V> getCache(Object name) throws Exception;
	
	/**
	 * Get a cache by the <code>name</code>
	 * 
	 * If the specified cache is not found and the <code>factory</code> is not null, 
	 * create a new cache by the factory object, otherwise returns <code>null</code>
	 * 
	 * @param name the cache name
	 * @param factory create a new cache
	 * @return Cache<K, V> a cache or null
	 */
	public Cache<K, V> getCache(Object name, Cache.Factory<K, V> factory) throws Exception;
	
}
