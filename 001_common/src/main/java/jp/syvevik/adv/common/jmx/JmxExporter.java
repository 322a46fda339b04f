/*
 * A Lifecycle contract for exposing objects as MBeans on an MBeanServer under qualified names. The
 * server, default domain and registration strategy are settable, and a map of named beans can be
 * supplied. registerMBean has an overload that takes a strategy for a single call, and
 * unregisterMBean removes a bean by name.
 */
package jp.syvevik.adv.common.jmx;

import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXServiceURL;

import jp.syvevik.adv.common.jmx.enums.RegisterationStategy;
import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

public interface JmxExporter extends Lifecycle {

    JMXServiceURL getServiceUrl();

    MBeanServer getServer();

    void setServer(MBeanServer server);

    String getDefaultDomain();

    void setDefaultDomain(String defaultDomain);
    
    RegisterationStategy getRegisterationStategy();
    
    void setRegisterationStategy(
            RegisterationStategy registerationStategy);

    void setBeans(Map<String, Object> map);

    void registerMBean(String qualifiedName, Object mbean) throws Exception;
    
    void registerMBean(String qualifiedName, Object mbean,
            RegisterationStategy strategy) throws Exception;

    void unregisterMBean(String qualifiedName) throws Exception;
}
