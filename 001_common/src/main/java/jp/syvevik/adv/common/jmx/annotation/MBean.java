/*
 * Runtime-retained, type-level annotation whose description defaults to empty. Because of
 * @Inherited, subclasses of an annotated class report it too.
 */
package jp.syvevik.adv.common.jmx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MBean
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Inherited
public @interface MBean {
    
    String description() default "";

}
