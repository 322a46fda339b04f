/*
 * Lays out the page for this perspective, placing every view and folder relative to the editor
 * area, which is hidden and serves only as the anchor. A navigator without a title goes on the
 * left. A bottom folder holds the session, subscription and shell parts, and a top folder holds
 * the quote and order parts. Only the navigator and shell open at start; the other parts are
 * placeholders that fill their slot when opened.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.perspective;

import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.NavigatorViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.OrderHistoryViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.OrderSearchViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.QuoteGraphViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.QuoteHistoryViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.QuoteSearchViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.QuoteSubscriptionViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.SessionViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.ShellViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.view.SpotBoardViewPart;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {

		layout.setEditorAreaVisible(false);

		// The third argument hides the view's title, and the 0.2 ratio gives the left-hand
		// navigator a fifth of the width.
		layout.addStandaloneView(NavigatorViewPart.ID, false, IPageLayout.LEFT, 0.2f, layout.getEditorArea());

		// In this vertical split the upper part keeps the 0.6 ratio, so this folder takes the
		// lower 40% of the editor area's space.
		IFolderLayout consoleHolder = layout.createFolder("consoleHolder", IPageLayout.BOTTOM, 0.6f, layout.getEditorArea());
		consoleHolder.addPlaceholder(SessionViewPart.ID);
		consoleHolder.addPlaceholder(QuoteSubscriptionViewPart.ID);
		consoleHolder.addView(ShellViewPart.ID);

		// This split runs after the console split, so it divides only the upper 60% left to the
		// editor area, and this folder takes 45% of that.
		IFolderLayout mainHolder = layout.createFolder("mainHolder", IPageLayout.TOP, 0.45f, layout.getEditorArea());
		mainHolder.addPlaceholder(QuoteSearchViewPart.ID);
		mainHolder.addPlaceholder(QuoteHistoryViewPart.ID);
		mainHolder.addPlaceholder(QuoteGraphViewPart.ID);
		mainHolder.addPlaceholder(SpotBoardViewPart.ID);
		mainHolder.addPlaceholder(OrderSearchViewPart.ID);
		mainHolder.addPlaceholder(OrderHistoryViewPart.ID);

	}

}
