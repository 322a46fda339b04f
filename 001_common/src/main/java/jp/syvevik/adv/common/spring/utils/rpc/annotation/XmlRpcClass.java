/*
 * A runtime-retained type annotation that marks a class for XML-RPC handler registration under a
 * domain string.
 */
package jp.syvevik.adv.common.spring.utils.rpc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface XmlRpcClass {

	// Compared for equality with the mapping's configured domain.
	public String domain() default "";

}
