/*
 * A runtime-retained method annotation that marks a public method as an XML-RPC handler. If
 * handlerName is left empty, the mapping uses the class's simple name, a dot and the method name.
 */
package jp.syvevik.adv.common.spring.utils.rpc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface XmlRpcMethod {

	/**
	 * the name to associate with this handler method
	 */
	public String handlerName() default "";

}
