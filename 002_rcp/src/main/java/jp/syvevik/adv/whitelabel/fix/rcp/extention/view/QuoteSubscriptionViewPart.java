/*
 * Workbench part that fills itself with the quote subscription view and has one toolbar action,
 * labelled to subscribe all currency pairs. The toolbar is filled through the view site before the
 * view is built in the parent's grid layout.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.QuoteSubscriptionView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.AllAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class QuoteSubscriptionViewPart extends BaseViewPart {

	/**
	 * Perspective adds this key as a placeholder in the bottom folder, beside the session and
	 * shell parts.
	 */
	public static final String ID = "fix-rcp.QuoteSubscriptionViewPart";

	private QuoteSubscriptionView view;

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
		view = new QuoteSubscriptionView(parent, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Creates tool bar actions.
	 */
	private void createToolBar() {

		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		// SessionViewPart also uses AllAction; here only the label and this part's ID set it
		// apart.
		toolBarManager.add( new AllAction(getViewSite().getWorkbenchWindow(),
					"Subscribe all currency pairs",
					QuoteSubscriptionViewPart.ID));

	}

}
