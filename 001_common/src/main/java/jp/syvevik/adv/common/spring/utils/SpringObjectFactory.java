/*
 * Exposes a Spring ApplicationContext as the project's ObjectFactory. Objects are looked up by
 * bean name, and getParent moves up the context hierarchy by wrapping the parent context in a new
 * factory. The context comes either from the constructor or from Spring calling
 * setApplicationContext, and must be present before either lookup method is used.
 */
package jp.syvevik.adv.common.spring.utils;

import jp.syvevik.adv.common.utils.misc.ObjectFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring implementation for ObjectFactory
 * 
 */
public final class SpringObjectFactory implements ObjectFactory, ApplicationContextAware {

    /** the application context */
    private ApplicationContext context;

    /**
     * Create SpringObjectFactory object
     */
    public SpringObjectFactory() {
    }

    /**
     * Create SpringObjectFactory object
     * @param applicationContext the application context
     */
    public SpringObjectFactory(ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    /**
     * @see jp.syvevik.adv.common.utils.misc.ObjectFactory#getParent()
     */
    public SpringObjectFactory getParent() {
        // At the root context this returns null, so callers can stop walking the chain there; each
        // other call creates a new wrapper.
        if (context.getParent() == null) {
            return null;
        }
        return new SpringObjectFactory(context.getParent());
    }

    /**
     * @see jp.syvevik.adv.common.utils.misc.ObjectFactory#getObject(java.lang.Class, java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public final <T> T getObject(Class<T> clazz, String name) {
        // Only name is used; clazz just fixes T, and because the cast is unchecked, a bean of
        // another type fails with ClassCastException at the caller's assignment, not here.
        return (T) context.getBean(name);
    }

    /**
     * @return the application context
     */
    public ApplicationContext getApplicationContext() {
        return context;
    }

    /**
     * @see ApplicationContextAware#setApplicationContext(ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }
}
