package jp.syvevik.adv.common.cache.event;

/**
 * The cache event listener interface
 * 
 */
public interface CacheEventListener<K, V> {
	
	/**
	 * The callback function for the cache event
	 * 
	 * @param event the cache event
	 */
	public void onEvent(CacheEvent<K, V> event);
	
}
