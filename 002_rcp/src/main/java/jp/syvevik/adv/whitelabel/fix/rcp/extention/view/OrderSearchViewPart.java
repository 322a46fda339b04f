/*
 * Workbench part that fills itself with the order search view and puts CSV and Clear actions on
 * its toolbar. The toolbar is filled through the view site before the parent composite gets its
 * grid layout and the view is built to fill it.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.OrderSearchView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.CsvAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class OrderSearchViewPart extends BaseViewPart {

	/**
	 * Perspective adds this key as a placeholder in the top folder, so the part takes that slot
	 * when opened.
	 */
	public static final String ID = "fix-rcp.OrderSearchViewPart";

	private OrderSearchView view;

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
		view = new OrderSearchView(parent, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Creates tool bar actions.
	 */
	private void createToolBar() {

		// Each action gets the workbench window, a label and this part's ID. The CSV and Clear
		// classes are shared with other parts, which pass their own IDs.
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		toolBarManager.add( new CsvAction(getViewSite().getWorkbenchWindow(), "CSV" , OrderSearchViewPart.ID));
		toolBarManager.add( new ClearAction(getViewSite().getWorkbenchWindow(), "Clear" , OrderSearchViewPart.ID));

	}

}
