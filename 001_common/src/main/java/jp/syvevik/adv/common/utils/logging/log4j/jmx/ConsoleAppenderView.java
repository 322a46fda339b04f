/*
 * Attribute view for console appenders: a read-only name plus readable and writable target,
 * encoding and immediate-flush setting.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface ConsoleAppenderView extends AppenderView {
    String getTarget();

    void setTarget(String target);

    String getEncoding();

    void setEncoding(String encoding);

    boolean getImmediateFlush();

    void setImmediateFlush(boolean immediateFlush);
}
