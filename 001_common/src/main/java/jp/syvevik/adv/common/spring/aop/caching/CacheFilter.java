/*
 * Decides, for each call, whether a freshly computed result may be stored; StaticCacheFilter gives
 * one fixed answer whatever the join point or value.
 */
package jp.syvevik.adv.common.spring.aop.caching;

import org.aspectj.lang.ProceedingJoinPoint;

public interface CacheFilter {
    public boolean isCacheable(ProceedingJoinPoint pjp, Object value);

    public static class StaticCacheFilter implements CacheFilter {
        private boolean cacheable;

        public StaticCacheFilter(boolean cacheable) {
            this.cacheable = cacheable;
        }

        @Override
        public boolean isCacheable(ProceedingJoinPoint pjp, Object value) {
            return cacheable;
        }
    }
}
