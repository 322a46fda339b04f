/*
 * Method-level annotation retained at runtime, with a group string (default empty), an int
 * capacity (default 0) and a copy flag (default true).
 */
package jp.syvevik.adv.common.spring.aop.caching.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface Cacheable {

    String group() default "";

    int capacity() default 0;

    boolean copy() default true;
}
