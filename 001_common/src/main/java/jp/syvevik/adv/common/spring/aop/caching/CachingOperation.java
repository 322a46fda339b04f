/*
 * Three caching actions: none, cache a result, or flush.
 */
package jp.syvevik.adv.common.spring.aop.caching;

public enum CachingOperation {
    NOP,
    CACHEABLE,
    CACHE_FLUSH;
}
