/*
 * Method-level annotation retained at runtime, carrying a single group string that defaults to
 * empty.
 */
package jp.syvevik.adv.common.spring.aop.caching.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface CacheFlush {

    String group() default "";
}
