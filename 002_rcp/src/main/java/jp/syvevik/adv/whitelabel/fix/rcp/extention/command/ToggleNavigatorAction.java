/*
 * Checkbox action that alternately shows and hides the view with the given id on the window's
 * active page. A boolean field holds the expected visibility. It starts true, and the check mark
 * is set to match in the constructor. Each run flips the field, updates the check mark, then opens
 * or hides the view. A failure is reported in an error dialog.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.extention.command;

import jp.syvevik.adv.whitelabel.fix.rcp.extention.application.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * ナビゲータの表示／非表示をトグルするアクション.
 */
public class ToggleNavigatorAction extends Action {
	
	/** viewId */
	private final String viewId;
	/** Window */
	private final IWorkbenchWindow window;
	/** visible or not */
	private boolean visible = true;
	
	/**
	 * コンストラクタ
	 * @param window ウインドウ
	 * @param label メニュー／ツールバー表示名
	 * @param viewId viewId
	 */
	public ToggleNavigatorAction(IWorkbenchWindow window, String label, String viewId) {
		this.window = window;
		this.viewId = viewId;
		setText(label);
		this.setChecked(this.visible);
		setId("navigator.toggle");
		setActionDefinitionId("navigator.toggle");
		setImageDescriptor(Activator.getImageDescriptor("/icons/navigator.gif"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void run() {
		if (window != null) {
			try {
				// The field flips before the branch, so the new value picks the branch. Starting
				// from true, the first run hides the view and the second shows it again.
				this.visible = !this.visible;
            	if(this.visible) {
            		this.setChecked(this.visible);
    				window.getActivePage().showView(this.viewId);
            	} else {
            		this.setChecked(this.visible);
                    window.getActivePage().hideView(window.getActivePage().findView(this.viewId));
            	}
			} catch (Exception e) {
				MessageDialog.openError(window.getShell(), "Error","Error opening view:" + e.getMessage());
			}
		}
	}
}
