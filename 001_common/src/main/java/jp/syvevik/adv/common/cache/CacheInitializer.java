package jp.syvevik.adv.common.cache;

import java.util.Map;

/**
 * The cache initializer
 * 
 * 
 */
public interface CacheInitializer<K, V> {
	
	/**
	 * Initialize a map for a cache
	 * 
	 * @param name the cache name
	 * @return Map<K, V> the initialized map, never be null
	 */
	public Map<K, V> initialize(Object name) throws Exception;
	
}
