package jp.syvevik.adv.common.cache;

import java.util.List;
import java.util.Map;

import jp.syvevik.adv.common.cache.event.CacheEventListener;
import jp.syvevik.adv.common.cache.event.CacheEventPublisher;
import jp.syvevik.adv.common.cache.index.Index;

/**
 * A cache is in-memory database.
 * 
 */
public interface Cache<K, V> {
	
	/**
	 * Get the name of the cache
	 * 
	 * @return Object the cache name
	 */
	public Object getName();
	
	/**
	 * Test if the cache is started or not
	 * 
	 * @return true if the cache is started, otherwise false
	 */
	public boolean isRunning();
	
	/**
	 * Start the cache, and return immediately
	 * 
	 * @throws Exception if fail to start the cache
	 */
	public void start() throws Exception;
	
	/**
	 * Stop the cache
	 * 
	 * @throws Exception if fail to stop the cache
	 */
	public void stop() throws Exception;
	
	/**
	 * Get the size of the cache
	 * 
	 * @return int the cache size
	 */
	public int size();
	
	/**
	 * Clear the cache
	 */
	public void clear();
	
	/**
	 * Remove the value, which is associated with the key, from the cache.
	 * 
	 * @param key the key that the value associated with
	 * @return V the removed value
	 */
	public V remove(K key);
	
	/** 
	 * Returns <tt>true</tt> if this map contains value for the specified key.
	 * 
	 * @param key key whose presence in the cache is to be tested
	 * @return <tt>true</tt> if this map contains value for the specified key
	 */
	public boolean containsKey(K key);
	
	/**
	 * Get the value, which is associated with the key, in the cache.
	 * Based on the "lazy load" policy, the cache will load the value into
	 * the cache if there is no one.
	 * 
	 * @param key the key that the value associated with
	 * @return V the value associated with the key
	 */
	public V get(K key);
	
	/**
	 * Get all entries from the cache
	 * 
	 * @return Map<K, V> the entries, never be null
	 */
	public Map<K, V> getAll();
	
	/**
	 * Put (key, value) in the cache.
	 * 
	 * @param key the key which the value will be associated with 
	 * @param value the value that will be put in the cache
	 * @return V the previous value or null
	 */
	public V put(K key, V value);
	
	/** 
	 * Put (key, value) in the cache if there no key or the key is mapped
	 * to a null value.
	 * 
     * @param key the key which the value will be associated with 
     * @param value the value that will be put in the cache
     * @return V the prevous value or null
	 */
	public V putIfAbsent(K key, V value);
	
	/**
	 * Put many (key, value) pair in the cache.
	 * 
	 * @param value the map for put
	 * @return Map<K,V> the old value
	 */
	public Map<K, V> putAll(Map<K, V> value);
	
	/**
	 * Get all indices that this cache uses
	 * 
	 * @return List<Index<K, V>> the indices
	 */
	public List<Index<K, V>> getIndices();
	
	/**
	 * Get a index by the <code>name</code>
	 *
	 * If the specified index is not found, returns <code>null</code>
	 * 
	 * @param name of the specified index
	 * @return Index<K, V> a index or null
	 */
	public Index<K, V> getIndex(String name);
	
	/**
	 * Add a index into the cache if it does not exist
	 * 
	 * @param index the index
	 * @return true if the index had be added, otherwise false
	 */
	public boolean addIndex(Index<K, V> index);
	
	/**
	 * Get the cache event publisher
	 * 
	 * @return CacheEventPublisher<K, V> the cache event publisher
	 */
	public CacheEventPublisher<K,V> getPublisher();
	
	/**
	 * Add an event listener into the cache
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be added, otherwise false
	 */
	public boolean addCacheEventListener(CacheEventListener<K, V> listener);
	
	/**
	 * Remove an event listener from cache
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be removed, otherwise false
	 */
	public boolean removeCacheEventListener(CacheEventListener<K, V> listener);
	
	/**
	 * Get the cache loader 
	 * 
	 * @return CacheLoader<K, V> the current cache loader (maybe null)
	 */
	public CacheLoader<K, V> getLoader();
	
	/**
	 * Set the cache loader
	 * 
	 * @param loader the new loader (maybe null)
	 */
	public void setLoader(CacheLoader<K, V> loader);
	
	/**
	 * Get the cache initializer
	 * 
	 * @return CacheInitializer<K, V> the current cache initializer (maybe null)
	 */
	public CacheInitializer<K, V> getInitializer();
	
	/**
	 * Get the cache validator
	 * 
	 * @return CacheValidator<K, V> the current cache validator (maybe null)
	 */
	public CacheValidator<K, V> getValidator();
	
	/**
	 * Set the cache validator
	 * 
	 * @param validator the new validator (maybe null)
	 */
	public void setValidator(CacheValidator<K, V> validator);
	
	/**
	 * Get the cache statistics
	 * 
	 * @return CacheStatistics<K, V> the current cache statistics (maybe null)
	 */
	public CacheStatistics<K, V> getStatistics();
	
	/**
	 * Set the cache statistics
	 * 
	 * @param statistics the new cache statistics (maybe null)
	 */
	public void setStatistics(CacheStatistics<K, V> statistics);
	
	/**
	 * A factory which creates a Cache object.
	 *
	 */
	public interface Factory<K, V> {
		
		/**
		 * Create a cache instance
		 * 
		 * @param name the cache name
		 * @return Cache<K, V> a cache instance, never be null
		 */
		public Cache<K, V> create(Object name);
		
	}
}
