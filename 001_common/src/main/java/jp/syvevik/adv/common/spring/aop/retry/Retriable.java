/*
 * Marks a method for RetriableAspect: which throwable type, subclasses included, triggers another
 * attempt, and how many retries follow the first call.
 */
package jp.syvevik.adv.common.spring.aop.retry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface Retriable {

    Class<? extends Throwable> throwable();

    int count() default 1;
}
