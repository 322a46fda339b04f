/*
 * Quote stroke styles, each paired with a display label; displayValues gives the labels in
 * declaration order, so index 1 is "Bid/Ask".
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.glossary;

import jp.syvevik.adv.common.utils.ObjectUtils;

public enum QuoteStrokeType {
  
  BID_LINE("Bid"),
  BID_ASK_LINE("Bid/Ask"),
  BID_HISTOGRAM("Histogram");
  
  private final String value;
  
  private QuoteStrokeType(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return value;
  }
  
  public static String[] displayValues() {
    String[] r = new String[QuoteStrokeType.values().length];
    for (int i = 0; i < r.length; i++)
      r[i] = QuoteStrokeType.values()[i].getValue();
    return r;
  }
  
  /**
   * Linear scan over the three constants; an unknown label yields null, so callers must check.
   */
  public static QuoteStrokeType parse(String value) {
    for (QuoteStrokeType e : values())
      if (ObjectUtils.isEquals(e.value, value))
        return e;
    return null;
  }
  
}
