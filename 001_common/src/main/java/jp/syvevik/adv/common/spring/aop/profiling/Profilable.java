/*
 * Marks a method for ProfilingAspect; LoggerProfiler labels calls with id, and a positive timeout
 * sets its warning threshold in milliseconds.
 */
package jp.syvevik.adv.common.spring.aop.profiling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface Profilable {

    String id() default "";

    long timeout() default 0;
}
