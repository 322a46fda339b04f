package jp.syvevik.adv.common.cache;

import java.util.Map;

import jp.syvevik.adv.common.cache.event.StoreEventListener;

/**
 * The cache storage.
 * 
 */
public interface Store<K, V> {
	
	/**
	 * Test if the store is started or not
	 * 
	 * @return true if the store is started, otherwise false
	 */
	public boolean isRunning();
	
	/**
	 * Start the store
	 * 
	 * @throws Exception if fail to start the store
	 */
	public void start() throws Exception;
	
	/**
	 * Stop the store
	 * 
	 * @throws Exception if fail to stop the store
	 */
	public void stop() throws Exception;
	
	/**
	 * Get the size of the store
	 * 
	 * @return int the current size of the store
	 */
	public int size();
	
	/** 
	 * Returns <tt>true</tt> if this map contains value for the specified key.
	 * 
	 * @param key key whose presence in the store is to be tested
	 * @return <tt>true</tt> if this map contains value for the specified key
	 */
	public boolean containsKey(K key);
	
	/**
	 * Clear the store
	 */
	public void clear();
	
	/**
	 * Remove the value from the store
	 * 
	 * @param key the key that the value associated with
	 * @return V the removed value
	 */
	public V remove(K key);
	
	/**
	 * Get the value, which is associated with the key, from the store.
	 * </br>
	 * Maybe the return value is null.
	 * 
	 * @param key the key that the value associated with
	 * @return V the value associated with the specified key, maybe null
	 */
	public V get(K key);
	
	/**
	 * Get all entries from the store
	 * 
	 * @return Map<K, V> the entries, never be null
	 */
	public Map<K, V> getAll();
	
	/**
	 * Put (key, value) in the store
	 * 
	 * @param key the key which the value will be associated with 
	 * @param value the value that will be put in the store
	 * @return V the old value or null
	 */
	public V put(K key, V value);
	
	/** 
	 * Put (key, value) in the store if no value associated with
	 * the specified key.
	 *
	 * @param key the key that the value associated with
	 * @param value the value that will be put in the store 
	 * @return V the previous value or null
	 */
	public V putIfAbsent(K key, V value);
	
	/**
	 * Add a event listener into the store
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be added, otherwise false
	 */
	public boolean addStoreEventListener(StoreEventListener<K, V> listener);
	
	/**
	 * Remove a event listener from the store
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be removed, otherwise false
	 */
	public boolean removeStoreEventListener(StoreEventListener<K, V> listener);
	
	/**
	 * A factory which creates a Store object.
	 *
	 */
	public interface Factory<K, V> {
		
		/**
		 * Create a store instance
		 * 
		 * @param cache the cache for the store
		 * @return Store<K, V> a store instance, never be null
		 */
		public Store<K, V> create(Cache<K, V> cache);
		
	}
			
}
