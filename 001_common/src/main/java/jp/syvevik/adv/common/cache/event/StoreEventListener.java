package jp.syvevik.adv.common.cache.event;

/**
 * The sotre event listener interface
 * 
 */
public interface StoreEventListener<K, V> {
	
	/**
	 * The callback function for the store event
	 * 
	 * @param event the store event
	 */
	public void onEvent(StoreEvent<K, V> event);
}
