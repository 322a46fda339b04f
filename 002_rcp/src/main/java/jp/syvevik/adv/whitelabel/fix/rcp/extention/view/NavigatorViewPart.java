/*
 * Workbench part that fills itself with the navigator view and has no toolbar actions.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view.NavigatorView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class NavigatorViewPart extends BaseViewPart {

	/**
	 * Perspective uses this key to dock the part on the left, so the two must stay in step.
	 */
	public static final String ID = "fix-rcp.MenuViewPart";

	/**
	 * Stays null until createPartControl runs, so getView returns null before then.
	 */
	private NavigatorView view;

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
		parent.setLayout(new GridLayout());
		view = new NavigatorView(parent, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

}
