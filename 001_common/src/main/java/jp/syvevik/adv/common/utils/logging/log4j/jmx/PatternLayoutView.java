/*
 * Layout view that adds a readable and writable conversion pattern.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface PatternLayoutView extends LayoutView {
    String getConversionPattern();

    void setConversionPattern(String conversionPattern);
}
