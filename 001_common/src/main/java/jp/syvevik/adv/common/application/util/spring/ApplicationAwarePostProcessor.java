package jp.syvevik.adv.common.application.util.spring;

import java.util.Map;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.ApplicationAware;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A bean post processor to inject application to bean which implements
 * the {@link jp.syvevik.adv.common.application.ApplicationAware ApplicationAware} interface.
 * 
 */
public class ApplicationAwarePostProcessor implements ApplicationContextAware, BeanPostProcessor {
	
	private String beanName;
	
	private ApplicationContext context;
	
	/**
	 * Get the bean name of the application bean
	 * 
	 * @return String the bean name
	 */
	public String getBeanName() {
		return beanName;
	}
	
	/**
	 * Set the bean name of the application bean, 
	 * if not set, use the type of the application bean to find it.
	 * 
	 * @param beanName the bean name of the application bean
	 */
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}
	
	/**
	 * Get the application context
	 * 
	 * @return ApplicationContext the context
	 */
	public ApplicationContext getApplicationContext() {
		return context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object postProcessBeforeInitialization(Object bean, String name)
			throws BeansException {
		// This runs before the bean's own init callbacks, so an ApplicationAware bean already has
		// its application during initialization.
		if(bean instanceof ApplicationAware) {
			((ApplicationAware)bean).setApplication(getApplication());
		}
		return bean;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}
	
	/*
	 * get application
	 */
	private Application getApplication() {
		
		String bn = getBeanName();
		// A configured bean name takes priority and skips the type lookup and its uniqueness
		// check.
		if(bn != null) {
			return (Application)this.context.getBean(bn);
		}
		
		Map<String,Application> map = context.getBeansOfType(Application.class);
		if(map == null) {
			throw new RuntimeException(
				"failed to get beans of type: " + Application.class
			);
		}
		
		// More than one Application bean is rejected, so an ambiguous context needs beanName set.
		if(map.size() > 1) {
			throw new RuntimeException(
				"get more than one bean of type: " + Application.class
			);
		}
		
		// If no Application bean exists, the map is empty and next() throws
		// NoSuchElementException.
		return (Application)map.values().iterator().next();
	}

}
