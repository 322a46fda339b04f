package jp.syvevik.adv.common.cache;

/**
 * The cache store entry
 * 
 */
public interface StoreEntry<K,V> {
	
	/**
	 * Get the key
	 * 
	 * @return K the key
	 */
	public K getKey();
	
	/**
	 * Get the value
	 * 
	 * @return V the value or null
	 */
	public V getValue();
	
	/**
	 * Indicate if the entry is expired or not
	 * 
	 * @return <tt>true</tt> if the entry is expired
	 */
	public boolean isExpired();
	
	/**
	 * A factory which creates a StoreEntry object.
	 *
	 */
	public interface Factory<K, V> {
		
		/**
		 * Create a StoreEntry instance
		 * 
		 * @param key the key
		 * @param value the value
		 * @return StoreEntry<K,V> the store entry, never be null
		 */
		public StoreEntry<K,V> create(K key, V value);
	}
	
}
