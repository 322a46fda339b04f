/*
 * Wraps a target in a StandardMBean for a given management interface, choosing between the MXBean
 * and standard-MBean modes. When the target does not implement the interface, it is first wrapped
 * in a proxy of the interface type. Any failure becomes an MBeanInspectionException.
 */
package jp.syvevik.adv.common.jmx.impl.inspector;

import javax.management.DynamicMBean;
import javax.management.MXBean;
import javax.management.StandardMBean;

import jp.syvevik.adv.common.jmx.MBeanInspectionException;
import jp.syvevik.adv.common.jmx.MBeanInspector;
import jp.syvevik.adv.common.utils.proxy.GenericProxyFactory;

public class SimpleMBeanInspector implements MBeanInspector {

	public DynamicMBean inspect(Object target, Class view) 
		throws MBeanInspectionException {
		try {			
			boolean isMXBean = false;
			// An explicit @MXBean annotation decides on its own. For example, "FooMXBean"
			// annotated with @MXBean(false) is treated as a standard MBean. The name suffix is
			// consulted only when the annotation is absent.
			if (view.isAnnotationPresent(MXBean.class)) {
				MXBean annotation = (MXBean) view.getAnnotation(MXBean.class);
				if (annotation.value()) {
					isMXBean = true;
				}
			} else if (view.getSimpleName().endsWith("MXBean")) {
				isMXBean = true;
			}
			
			// The direct path needs the target to implement view, since StandardMBean checks that.
			if (view.isAssignableFrom(target.getClass())) {
				return new StandardMBean(target, view, isMXBean);
			} else {
				return new StandardMBean(
						GenericProxyFactory.getProxy(view, target), view, isMXBean);
			}
		} catch (Exception e) {
			throw new MBeanInspectionException("not compliant mbean, target: " 
					+ target + ", view: " + view, e);
		}
	}
	
}
