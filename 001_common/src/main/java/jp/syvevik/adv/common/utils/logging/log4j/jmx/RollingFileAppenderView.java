/*
 * File appender view that adds a readable and writable maximum file size.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface RollingFileAppenderView extends FileAppenderView {
    long getMaximumFileSize();

    void setMaximumFileSize(long maximumFileSize);
}
