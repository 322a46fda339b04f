/*
 * Exposes any target object as an MBean by building, on first use, a DynamicMBean with an
 * AnnotatedMBeanInspector. The inherited info, attribute and operation calls all delegate to that
 * lazily built instance.
 */
package jp.syvevik.adv.common.jmx.impl;

import javax.management.DynamicMBean;

import jp.syvevik.adv.common.jmx.JmxException;
import jp.syvevik.adv.common.jmx.impl.inspector.AnnotatedMBeanInspector;

/**
 * a simple bean to support annotation mbean
 * 
 */
public class AnnotatedMBean extends AbstractInspectedMBean {

    private final Object target;

    /**
     * ctor
     * 
     * @param target
     */
    public AnnotatedMBean(final Object target) {
        this.target = target;
    }
    
    /**
     * @return the target
     */
    public Object getTarget() {
        return this.target;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DynamicMBean getDynamicMBean() throws JmxException {
	    if (this.mbean.get() == null) {
            // Two racing threads may both run the inspector, but compareAndSet keeps only the
            // first result, so every caller gets the same instance.
            this.mbean.compareAndSet(null, new AnnotatedMBeanInspector()
                    .inspect(this.target, null));
        }
	    
        return this.mbean.get();
	}
}
