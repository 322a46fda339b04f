/*
 * Read-only view of a layout's header, footer and content type.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface LayoutView {
    String getHeader();

    String getFooter();

    String getContentType();
}
