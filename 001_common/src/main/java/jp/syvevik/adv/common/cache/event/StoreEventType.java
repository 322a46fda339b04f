package jp.syvevik.adv.common.cache.event;

/**
 * The store event type
 * 
 */
public enum StoreEventType  {
	/**
	 * Lifecycle and removal kinds reported by a store.
	 */
	start, stop,
	expire, evict;
}
