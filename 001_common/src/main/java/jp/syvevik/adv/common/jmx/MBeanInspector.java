/*
 * Turns a bean plus an interface class into a DynamicMBean, or throws MBeanInspectionException.
 */
package jp.syvevik.adv.common.jmx;

import javax.management.DynamicMBean;

public interface MBeanInspector {
    DynamicMBean inspect(Object bean, Class<?> iface)
            throws MBeanInspectionException;
}
