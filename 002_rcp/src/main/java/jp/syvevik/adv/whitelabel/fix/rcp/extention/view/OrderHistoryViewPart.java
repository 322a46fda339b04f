/*
 * Workbench part that fills itself with the order history view and puts CSV and Clear actions on
 * the part's toolbar. createPartControl first fills the toolbar through the view site, then gives
 * the parent a grid layout and builds the view to fill it.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.OrderHistoryView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.CsvAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class OrderHistoryViewPart extends BaseViewPart {

	/**
	 * Perspective adds this key as a placeholder in the top folder, so the part shows there when
	 * it is opened.
	 */
	public static final String ID = "fix-rcp.OrderHistoryViewPart";

	private OrderHistoryView view;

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
		view = new OrderHistoryView(parent, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * Creates tool bar actions.
	 */
	private void createToolBar() {

		// Each action gets the workbench window, its label and this part's ID. The same action
		// classes serve the other parts, each with its own ID.
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		toolBarManager.add( new CsvAction(getViewSite().getWorkbenchWindow(), "CSV" , OrderHistoryViewPart.ID));
		toolBarManager.add( new ClearAction(getViewSite().getWorkbenchWindow(), "Clear" , OrderHistoryViewPart.ID));

	}

}
