/*
 * Five mouse states: button up or down, enter, hover and exit.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.glossary;

public enum MouseStatus {
  
  UP,
  DOWN,
  ENTER,
  HOVER,
  EXIT;
  
}
