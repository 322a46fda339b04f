/*
 * Spring lifecycle adapter for the RMI JMX exporter. After properties are set it starts the
 * exporter, then registers every AbstractInspectedMBean bean it finds in its own context and in
 * each ancestor context. destroy stops the exporter again.
 */
package jp.syvevik.adv.common.jmx.impl.spring;

import java.util.Map;

import jp.syvevik.adv.common.jmx.impl.AbstractInspectedMBean;
import jp.syvevik.adv.common.jmx.impl.exporter.RmiJmxExporter;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RmiJmxExporterBean extends RmiJmxExporter 
	implements ApplicationContextAware, InitializingBean, DisposableBean {
	
	private ApplicationContext applicationContext;
	
	public void setApplicationContext(ApplicationContext context) 
		throws BeansException {
		this.applicationContext = context;
	}
	
	public void afterPropertiesSet() throws Exception {
		// The exporter is started before any registration, so that beans are registered with a
		// running exporter.
		start();
		
		ApplicationContext context = applicationContext;
		while (context != null) {
			Map<String, AbstractInspectedMBean> beans = 
				context.getBeansOfType(AbstractInspectedMBean.class, false, true);
			for (Map.Entry<String, AbstractInspectedMBean> entry : beans.entrySet()) {
				AbstractInspectedMBean mbean = entry.getValue();
				// Beans are registered under their own getName(), not under the Spring bean name
				// held in the entry key.
				registerMBean(mbean.getName(), mbean);
			}
			context = context.getParent();
		}
	}
	
	public void destroy() throws Exception {
		stop(0L);
	}

}
