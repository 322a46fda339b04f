/*
 * Around advice that calls a Retriable method again when it throws the annotation's throwable type
 * or a subclass. Each matching throwable is logged as a warning with the method, its arguments and
 * the full stack trace, including the last one before it is rethrown. Other throwables propagate
 * at once, and there is no delay between attempts. An MBean-exposed enabled flag can bypass
 * retrying.
 */
package jp.syvevik.adv.common.spring.aop.retry;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@MBean
@Aspect
@Order(800)
public class RetriableAspect {

    private static Logger LOGGER = LoggerFactory.getLogger(RetriableAspect.class);

    private final AtomicBoolean enabled = new AtomicBoolean(true);

    @MBeanAttribute
    public boolean isEnabled() {
        return enabled.get();
    }

    @MBeanAttribute
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    @Around("@annotation(retriable)")
    public Object retry(ProceedingJoinPoint pjp, Retriable retriable) throws Throwable {
        if (!isEnabled()) {
            return pjp.proceed();
        }

        int attempts = 0;
        Throwable t = null;
        while (true) {
            attempts++;
            try {
                // Each proceed call runs the rest of the advice chain and the target method again
                // with the same arguments.
                return pjp.proceed();
            } catch (Throwable th) {
                t = th;
                // isAssignableFrom matches subclasses, so retrying on Exception also covers any
                // RuntimeException.
                if (retriable.throwable().isAssignableFrom(t.getClass())) {
                    String clazz = pjp.getSignature().getDeclaringTypeName();
                    String method = pjp.getSignature().getName();
                    String args = ArrayUtils.toString(pjp.getArgs());
                    StringBuilder sb = new StringBuilder();
                    sb.append("method: ").append(clazz).append(".").append(method).append("(").append(args).append(")");
                    sb.append(" was retried on throwable: ").append(ExceptionUtils.getFullStackTrace(th));
                    LOGGER.warn(sb.toString());
                    // attempts counts calls made so far, so count=2 allows three calls: failures
                    // at attempts 1 and 2 continue, and at 3 the throwable is rethrown; count=0
                    // means no retry.
                    if (attempts <= retriable.count()) {
                        continue;
                    }
                }
                throw t;
            }
        }
    }
}
