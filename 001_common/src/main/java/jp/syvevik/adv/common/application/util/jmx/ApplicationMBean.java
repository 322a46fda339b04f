/*
 * Exposes an Application as a managed bean through the AnnotatedMBean base, with the target getter
 * narrowed to return Application.
 */
package jp.syvevik.adv.common.application.util.jmx;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.jmx.impl.AnnotatedMBean;

public class ApplicationMBean extends AnnotatedMBean {
	public ApplicationMBean(Application target) {
		super(target);
	}

	@Override
	public Application getTarget() {
		return (Application)super.getTarget();
	}
}
