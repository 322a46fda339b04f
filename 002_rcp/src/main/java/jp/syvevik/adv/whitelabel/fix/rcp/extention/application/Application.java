/*
 * Runs the client in two steps. A login dialog comes first, on a temporary shell. Only if the
 * dialog returned SWT.OK does the workbench run, until it closes, and its restart code becomes
 * EXIT_RESTART. ApplicationContext and the display are disposed on every way out, including
 * exceptions, and stop closes a running workbench from outside.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.application;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view.DlgLogin;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client application: the login dialog, then the workbench.
 */
public class Application implements IApplication {

	private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			Shell shell = new Shell(display);
			int result = new DlgLogin(shell, SWT.NONE).open();
			// The shell served only as the dialog's parent and is disposed before the workbench
			// opens.
			shell.dispose();
			if (result != SWT.OK) {
				LOGGER.info("login cancelled");
				return IApplication.EXIT_OK;
			}
			LOGGER.info("logged in, opening the workbench");
			int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			ApplicationContext.dispose();
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// The workbench is closed on the UI thread, and only if the display has not been disposed
		// meanwhile.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
