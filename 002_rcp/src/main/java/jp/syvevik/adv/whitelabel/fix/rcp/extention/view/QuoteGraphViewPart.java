/*
 * Workbench part that shows the quote graph view inside a scrolled container filling the part; it
 * has no toolbar actions.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteGraphView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class QuoteGraphViewPart extends BaseViewPart {

	public static final String ID = "fix-rcp.QuoteGraphViewPart";

	private QuoteGraphView view;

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
		ScrolledComposite container = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout());
		// With both expand flags set, the view stretches to the visible area, and scroll bars
		// appear only when that area is smaller than the minimum size set below.
		container.setExpandVertical(true);
		container.setExpandHorizontal(true);
		view = new QuoteGraphView(container, SWT.NONE);
		view.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setContent(view);
		// The minimum is the view's preferred size at creation time, and nothing here recomputes
		// it if the view's content later changes size.
		container.setMinSize(view.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

}
