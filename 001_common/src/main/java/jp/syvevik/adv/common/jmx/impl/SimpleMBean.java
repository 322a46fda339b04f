package jp.syvevik.adv.common.jmx.impl;

import javax.management.DynamicMBean;

import jp.syvevik.adv.common.jmx.impl.inspector.SimpleMBeanInspector;

/**
 * a simple bean to support plain mbean
 * 
 */
public class SimpleMBean extends AbstractInspectedMBean {

    private final Object target;
    private final Class<?> view;

    /**
     * ctor
     * 
     * @param target
     * @param view
     */
    public SimpleMBean(final Object target, final Class<?> view) {
        this.target = target;
        this.view = view;
    }
    
    /**
     * @return the target
     */
    public Object getTarget() {
        return this.target;
    }

    /**
     * @return the view
     */
    public Class<?> getView() {
        return this.view;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DynamicMBean getDynamicMBean() {
	    // Same lazy, first-wins setup as AnnotatedMBean. Target and view are passed to the
	    // inspector as given.
	    if (this.mbean.get() == null) {
            this.mbean.compareAndSet(null, new SimpleMBeanInspector().inspect(this.target, this.view)); 
        }
	    
        return this.mbean.get();
	}
}
