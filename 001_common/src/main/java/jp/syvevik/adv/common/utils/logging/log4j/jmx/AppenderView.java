/*
 * Base attribute view for appender beans, exposing only the appender's name, read-only.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface AppenderView {
    String getName();
}
