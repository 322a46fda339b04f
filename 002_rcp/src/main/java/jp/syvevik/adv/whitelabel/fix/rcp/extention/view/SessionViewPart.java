/*
 * Workbench part that fills itself with the session view and has one toolbar action, labelled to
 * log out all sessions. The toolbar is filled through the view site before the view is built in
 * the parent's grid layout.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.SessionView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.AllAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SessionViewPart extends BaseViewPart {

	/**
	 * Perspective adds this key as a placeholder in the bottom folder, beside the subscription and
	 * shell parts.
	 */
	public static final String ID = "fix-rcp.SessionViewPart";

	private SessionView view;

	@Override
	protected View getView() {
		return view;
	}

	@Override
	public void setFocus() {
		view.setFocus();
	}

	@Override
	public void createPartControl(Composite parent) {
		createToolBar();
		parent.setLayout(new GridLayout());
		view = new SessionView(parent, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Creates tool bar actions.
	 */
	private void createToolBar() {

		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		// QuoteSubscriptionViewPart also uses AllAction; here the label and this part's ID set it
		// apart.
		toolBarManager.add( new AllAction(getViewSite().getWorkbenchWindow(),
					"Logout all sessions",
					SessionViewPart.ID));

	}

}
