/*
 * Runtime-retained annotation for methods, carrying only a description that defaults to the empty
 * string.
 */
package jp.syvevik.adv.common.jmx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MBeanオペレーション
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(
        { ElementType.METHOD })
@Inherited
public @interface MBeanOperation {
    
    String description() default "";

}
