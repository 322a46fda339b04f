/*
 * Around advice for methods annotated with Profilable: it times each call by wall clock and hands
 * the duration, arguments, result and any throwable to the injected Profiler, whether the call
 * returns or throws. An enabled flag, exposed as an MBean attribute and kept in an AtomicBoolean
 * so every thread sees a toggle, can bypass timing. Since Spring runs lower order values first,
 * RetriableAspect at 800 wraps this advice, so each retry attempt is profiled separately.
 */
package jp.syvevik.adv.common.spring.aop.profiling;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@MBean
@Aspect
@Order(900)
public class ProfilingAspect {

    private static Logger LOGGER = LoggerFactory.getLogger(ProfilingAspect.class);

    private Profiler profiler;

    private final AtomicBoolean enabled = new AtomicBoolean(true);

    @MBeanAttribute
    public boolean isEnabled() {
        return enabled.get();
    }

    @MBeanAttribute
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public Profiler getProfiler() {
        return profiler;
    }

    public void setProfiler(Profiler profiler) {
        this.profiler = profiler;
    }

    @Around("@annotation(profilable)")
    public Object profile(ProceedingJoinPoint pjp, Profilable profilable) throws Throwable {
        if (!isEnabled()) {
            return pjp.proceed();
        }

        Object r = null;
        Throwable throwable = null;
        // Start time in milliseconds; elapsed is taken in the finally block, so it covers both
        // normal and exceptional exits.
        long now = System.currentTimeMillis();
        try {
            r = pjp.proceed();
            return r;
        } catch (Throwable t) {
            // Recorded before rethrowing so the profiler can report the failed call.
            throwable = t;
            throw t;
        } finally {
            try {
                long elapsed = System.currentTimeMillis() - now;
                Class<?> clazz = pjp.getSignature().getDeclaringType();
                String method = pjp.getSignature().getName();
                profiler.profile(profilable, elapsed, clazz, method, pjp.getArgs(), r, throwable);
            } catch (Exception ex) {
                LOGGER.error("unhandled exception in profiler", ex);
            }
        }
    }
}
