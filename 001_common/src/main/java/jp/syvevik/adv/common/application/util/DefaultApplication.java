/*
 * A concrete application whose doStart and doStop do nothing, meant to be built by Spring. The
 * container's bean name becomes the application name, and the container's ApplicationContext is
 * stored. It also carries the application home and the list of initializers that the launcher
 * reads before starting it.
 */
package jp.syvevik.adv.common.application.util;

import java.util.ArrayList;
import java.util.List;

import jp.syvevik.adv.common.application.initializer.ApplicationInitializer;
import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@MBean
public class DefaultApplication extends AbstractApplication implements BeanNameAware, ApplicationContextAware {
    protected String applicationHome;
    protected ApplicationContext context;
    protected List<ApplicationInitializer> initializers = new ArrayList<ApplicationInitializer>();

    @Override
    protected void doStart() throws Exception {}

    @Override
    protected void doStop(long timeout) throws Exception {}

    @Override
    public void setBeanName(String name) {
        this.setName(name);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @MBeanAttribute
    public String getApplicationHome() {
        return applicationHome;
    }

    public void setApplicationHome(String home) {
        this.applicationHome = home;
    }

    public ApplicationContext getContext() {
        return context;
    }

    public void setContext(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Returns a fresh copy, or null if null was set, so a caller that sorts the result leaves the
     * stored list unchanged.
     */
    public List<ApplicationInitializer> getInitializers() {
        return this.initializers == null ? null : new ArrayList<ApplicationInitializer>(this.initializers);
    }

    public void setInitializers(List<ApplicationInitializer> initializers) {
        this.initializers = initializers;
    }
}
