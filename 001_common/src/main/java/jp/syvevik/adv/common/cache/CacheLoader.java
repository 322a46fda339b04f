package jp.syvevik.adv.common.cache;

/**
 * The cache loader interface.
 * 
 */
public interface CacheLoader<K, V> {
	
	/**
	 * Test if the cache loader is started or not
	 * 
	 * @return true if the cache loader is started, otherwise false
	 */
	public boolean isRunning();
	
	/**
	 * Start the cacheh loader
	 * 
	 * @throws Exception if fail to start the cache loader
	 */
	public void start() throws Exception;
	
	/**
	 * Stop the cache loader
	 * 
	 * @throws Exception if fail to stop the cache loader
	 */
	public void stop() throws Exception;
	
	/**
	 * Load the value by the key lazily and return it to
	 * caller. If the value does not exist, return null
	 * or throw an exception.
	 * 
	 * @param key the key
	 * @return V the value, but maybe null
	 */
	public V load(K key) throws Exception;
}
