/*
 * A DynamicMBean that also hands out a DynamicMBean through getDynamicMBean.
 */
package jp.syvevik.adv.common.jmx;

import javax.management.DynamicMBean;

public interface InspectedMBean extends DynamicMBean {

    DynamicMBean getDynamicMBean();
}
