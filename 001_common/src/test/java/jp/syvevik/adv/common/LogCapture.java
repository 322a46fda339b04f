/*
 * Attaches itself to one log4j logger on construction and keeps the rendered messages of ERROR and
 * higher events until close detaches it. errors returns a snapshot copy of them.
 */
package jp.syvevik.adv.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Collects what one logger writes at ERROR, for tests of what the code reports. */
public class LogCapture extends AppenderSkeleton {

    private final List<String> errors = new ArrayList<String>();
    private final Logger logger;

    public LogCapture(Class<?> loggerClass) {
        logger = Logger.getLogger(loggerClass);
        logger.addAppender(this);
    }

    /**
     * Both methods are synchronized because logging threads may append while the test reads the
     * list.
     */
    public synchronized List<String> errors() {
        return new ArrayList<String>(errors);
    }

    @Override
    protected synchronized void append(LoggingEvent event) {
        if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            errors.add(event.getRenderedMessage());
        }
    }

    @Override
    public void close() {
        logger.removeAppender(this);
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }
}
