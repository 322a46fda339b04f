/*
 * Workbench part that fills itself with the shell view and has a single Clear action on its
 * toolbar. Perspective opens it at start as the only visible tab of the bottom folder; the session
 * and subscription parts there are placeholders.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.ShellView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ShellViewPart extends BaseViewPart {

	public static final String ID = "fix-rcp.ShellViewPart";

	private ShellView view;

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
		// The toolbar comes from the view site, not from parent, so it can be filled before the
		// view is built.
		crateToolBar();
		parent.setLayout(new GridLayout());
		view = new ShellView(parent, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Creates tool bar actions.
	 */
	private void crateToolBar() {

		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		// The only action here is Clear; unlike the list parts, this part has no CSV action.
		toolBarManager.add( new ClearAction(getViewSite().getWorkbenchWindow(),
					"Clear",
					ShellViewPart.ID));

	}

}
