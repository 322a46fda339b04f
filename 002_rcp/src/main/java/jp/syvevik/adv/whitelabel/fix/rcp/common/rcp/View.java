/*
 * Receiver for JFace actions forwarded from BaseViewPart.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.rcp;

import org.eclipse.jface.action.Action;

public interface View {

  public void onAction(Action action);
  
}
