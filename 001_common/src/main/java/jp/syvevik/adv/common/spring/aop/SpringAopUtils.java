/*
 * Returns the current Spring AOP proxy cast to the caller's type; AopContext throws unless the
 * proxy is exposed.
 */
package jp.syvevik.adv.common.spring.aop;

import org.springframework.aop.framework.AopContext;

public final class SpringAopUtils {

    @SuppressWarnings("unchecked")
    public static final <T> T getCurrentProxy(Class<T> clazz) {
        return (T)AopContext.currentProxy();
    }
}
