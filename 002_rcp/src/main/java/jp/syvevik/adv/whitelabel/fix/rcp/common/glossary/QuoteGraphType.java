/*
 * Quote graph kinds, each paired with a display label; displayValues lists the labels in
 * declaration order and parse maps a label back to its constant.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.glossary;

import jp.syvevik.adv.common.utils.ObjectUtils;

public enum QuoteGraphType {
  
  TICK("Tick");
  
  private final String value;
  
  private QuoteGraphType(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return value;
  }
  
  public static String[] displayValues() {
    String[] r = new String[QuoteGraphType.values().length];
    for (int i = 0; i < r.length; i++)
      r[i] = QuoteGraphType.values()[i].getValue();
    return r;
  }
  
  /**
   * Returns null when no label matches under ObjectUtils.isEquals.
   */
  public static QuoteGraphType parse(String value) {
    for (QuoteGraphType e : values())
      if (ObjectUtils.isEquals(e.value, value))
        return e;
    return null;
  }
  
}
