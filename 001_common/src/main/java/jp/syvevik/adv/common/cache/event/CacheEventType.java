package jp.syvevik.adv.common.cache.event;

/**
 * The cache event type
 * 
 */
public enum CacheEventType {
	/**
	 * Published by the cache for its lifecycle, loads, writes and validator rejections.
	 */
	start, stop, 
	initialize,
	load, clear, 
	put, remove, reject,
	indexedLoad;
}
