/*
 * Menu and toolbar action that finds the view with the given id on the active page and calls its
 * onAction with itself, so the view performs the clearing. A missing view raises a
 * NullPointerException and a view of another type raises a ClassCastException; both are caught and
 * reported in an error dialog.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.command;

import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.BaseViewPart;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.application.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * ログの内容をクリアにするアクション
 */
public class ClearAction extends Action {
	
	/** Window */
	private final IWorkbenchWindow window;
	/** viewId */
	private final String viewId;
	
	/**
	 * コンストラクタ
	 * @param window ウインドウ
	 * @param label メニュー／ツールバー表示名
	 * @param viewId viewId
	 */
	public ClearAction(IWorkbenchWindow window, String label, String viewId) {
		this.window = window;
		this.viewId = viewId;
		setText(label);
		setId("clear");
		setActionDefinitionId("clear");
		setImageDescriptor(Activator.getImageDescriptor("/icons/clear.png"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// With no window there is neither a page to search nor a shell for the dialog, so the
		// action quietly does nothing.
		if(window == null) {
			return;
		}
		try {
			/* アクティブなページにあるviewPart選択*/
	        BaseViewPart viewPart = (BaseViewPart)window.getActivePage().findView(this.viewId);
	        /* 選択されたビューにすべきアクションを走らせる*/
	        viewPart.onAction(this);
		} catch (Exception e) {
			MessageDialog.openError(window.getShell(), "Error", "Failed to perform action, detail: " + e.getMessage());
		}
	}
}
