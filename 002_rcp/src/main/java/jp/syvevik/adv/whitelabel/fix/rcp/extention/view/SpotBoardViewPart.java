/*
 * Workbench part that shows the spot board view inside a scrolled container filling the part, with
 * a Clear action on its toolbar. Unlike the order and quote list parts, it has no CSV action. The
 * toolbar is filled through the view site first, then the container and the view are built.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.SpotBoardView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SpotBoardViewPart extends BaseViewPart {

	/**
	 * Perspective adds this key as a placeholder in the top folder with the quote and order parts.
	 */
	public static final String ID = "fix-rcp.SpotBoardViewPart";

	private SpotBoardView view;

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
		ScrolledComposite container = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout());
		// With both expand flags set, the board stretches to the visible area, and scroll bars
		// appear only when that area shrinks below the minimum size set below.
		container.setExpandVertical(true);
		container.setExpandHorizontal(true);
		view = new SpotBoardView(container, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setContent(view);
		// The minimum is the board's preferred size when it is created, and nothing here updates
		// it if the board later changes size.
		container.setMinSize(view.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Creates tool bar actions.
	 */
	private void createToolBar() {

		// The Clear action gets the workbench window, its label and this part's ID.
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		toolBarManager.add( new ClearAction(getViewSite().getWorkbenchWindow(),
					"Clear",
					SpotBoardViewPart.ID));

	}

}
