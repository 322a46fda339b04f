/*
 * Runtime-retained annotation for fields or methods. All three elements have defaults, so a bare
 * use means readable, writable and an empty description.
 */
package jp.syvevik.adv.common.jmx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MBean属性
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(
        { ElementType.FIELD, ElementType.METHOD})
@Inherited
public @interface MBeanAttribute {
    
    String description() default "";
    
    boolean readable() default true;

    boolean writable() default true;
    
}
