package jp.syvevik.adv.common.cache.event;

/**
 * The cache event publisher interface
 * 
 */
public interface CacheEventPublisher<K,V> {
	
	/**
	 * Test if the publisher is started or not
	 * 
	 * @return true if the publisher is started, otherwise false
	 */
	public boolean isRunning();
	
	/**
	 * Start the publisher
	 * 
	 * @throws Exception if fail to start the publisher
	 */
	public void start() throws Exception;
	
	/**
	 * Stop the publisher
	 * 
	 * @throws Exception if fail to stop the publisher
	 */
	public void stop() throws Exception;
	
	/**
	 * Publish the event to listener(s)
	 * 
	 * @param event a cache event
	 */
	public void publish(CacheEvent<K,V> event);
	
	/**
	 * Add an event listener into the publisher
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be added, otherwise false
	 */
	public boolean addCacheEventListener(CacheEventListener<K, V> listener);
	
	/**
	 * Remove an event listener from the publisher
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be removed, otherwise false
	 */
	public boolean removeCacheEventListener(CacheEventListener<K, V> listener);
}
