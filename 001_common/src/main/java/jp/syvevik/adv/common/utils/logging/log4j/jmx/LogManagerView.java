/*
 * Operations on the global logging setup: reset it, and get or set a named logger's level as text.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface LogManagerView {
    void resetConfiguration();

    String getLoggerLevel(String logger);

    void setLoggerLevel(String logger, String level);
}
