/*
 * Gives each workbench window its window advisor and opens the first window in Perspective, whose
 * id is the class's fully qualified name and must equal the id the perspective is registered
 * under.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.application;

import jp.syvevik.adv.whitelabel.fix.rcp.extention.perspective.Perspective;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens the workbench with the client's perspective.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return Perspective.class.getName();
	}
}
