/*
 * Attribute view for file appenders: file path, encoding, buffer size and immediate-flush flag are
 * all readable and writable, alongside the inherited name.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface FileAppenderView extends AppenderView {
    String getFile();

    void setFile(String file);

    String getEncoding();

    void setEncoding(String encoding);

    int getBufferSize();

    void setBufferSize(int bufferSize);

    boolean getImmediateFlush();

    void setImmediateFlush(boolean immediateFlush);
}
