/*
 * Around advice that sends @Cacheable methods through a HierarchalCache and clears a cache group
 * after @CacheFlush methods run. When the cache is disabled, both advice methods simply call the
 * method. Entries are grouped by the annotation's group, or by the target class name when that is
 * empty. Within a group they are keyed first by method name and then by the call arguments.
 */
package jp.syvevik.adv.common.spring.aop.caching;

import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.spring.aop.AspectOrder;
import jp.syvevik.adv.common.spring.aop.caching.annotation.CacheFlush;
import jp.syvevik.adv.common.spring.aop.caching.annotation.Cacheable;
import jp.syvevik.adv.common.utils.ObjectUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;

@MBean
@Aspect
@Order(AspectOrder.CACHING_ASPECT)
public final class CachingAspect {
    private HierarchalCache cache;

    @Around("@annotation(cacheable)")
    protected Object cache(ProceedingJoinPoint pjp, Cacheable cacheable) throws Throwable {
        if (!cache.isEnabled()) {
            return pjp.proceed();
        } else {
            String group = getGroup(pjp, cacheable.group());
            String id = getId(pjp);

            Object r = cache.getCache(group, id, cacheable.capacity()).get(pjp);
            // With copy set, each caller gets ObjectUtils.copy of the stored object instead of the
            // shared instance.
            return cacheable.copy() ? ObjectUtils.copy(r) : r;
        }
    }

    @Around("@annotation(cacheFlush)")
    protected Object flush(ProceedingJoinPoint pjp, CacheFlush cacheFlush) throws Throwable {
        if (!cache.isEnabled()) {
            return pjp.proceed();
        } else {
            // The flush runs in finally, so the group is cleared even when the method throws. The
            // inner finally notifies listeners even if the flush itself fails.
            try {
                return pjp.proceed();
            } finally {
                String group = getGroup(pjp, cacheFlush.group());

                try {
                    cache.flush(group);
                } finally {
                    cache.notifyFlushListeners(group);
                }
            }
        }
    }

    public HierarchalCache getCache() {
        return cache;
    }

    public void setCache(HierarchalCache cache) {
        this.cache = cache;
    }

    private boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private String getId(ProceedingJoinPoint pjp) {
        return pjp.getSignature().getName();
    }

    private String getGroup(ProceedingJoinPoint pjp, String group) {
        return isEmpty(group) ? pjp.getTarget().getClass().getName() : group;
    }
}
