/*
 * Extends the file appender view with a readable and writable date pattern.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface DailyRollingFileAppenderView extends FileAppenderView {
    String getDatePattern();

    void setDatePattern(String datePattern);
}
