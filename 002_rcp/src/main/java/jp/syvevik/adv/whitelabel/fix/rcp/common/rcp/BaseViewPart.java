/*
 * View part that hands each JFace action to the View its subclass supplies.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.rcp;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.part.ViewPart;

public abstract class BaseViewPart extends ViewPart {
  
  protected abstract View getView();
  
  public void onAction(Action action) {
    getView().onAction(action);
  }
  
}
