/*
 * Sets up the client's workbench window. Before the window opens, it is given a 1024 by 768
 * initial size, a visible cool bar, no status line and a fixed title. Its menus and tool bar come
 * from ApplicationActionBarAdvisor. Once the window is open, the id of the active page's
 * perspective is logged.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.application;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The window: its size, title and tool bar.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationWorkbenchWindowAdvisor.class);

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1024, 768));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(false);
		configurer.setTitle("FIX RCP");
	}

	@Override
	public void postWindowOpen() {
		// The id is read from the page that is active just after opening, so the log shows the
		// perspective the window starts with.
		LOGGER.info("workbench window opened, perspective: {}",
				getWindowConfigurer().getWindow().getActivePage().getPerspective().getId());
	}
}
