/*
 * makeActions creates the toggle for the navigator view and registers it. fillCoolBar, which the
 * workbench calls after makeActions, puts the toggle in a flat tool bar contributed under the id
 * main. The action field carries the toggle from the first call to the second.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.application;

import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ToggleNavigatorAction;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.NavigatorViewPart;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Puts the navigator toggle into the tool bar.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private ToggleNavigatorAction toggleNavigatorAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		toggleNavigatorAction = new ToggleNavigatorAction(window, "Navigator", NavigatorViewPart.ID);
		// Registering hands the action to the advisor, which disposes it with the window.
		register(toggleNavigatorAction);
	}

	@Override
	protected void fillCoolBar(ICoolBarManager coolBar) {
		IToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		coolBar.add(new ToolBarContributionItem(toolbar, "main"));
		toolbar.add(toggleNavigatorAction);
	}
}
