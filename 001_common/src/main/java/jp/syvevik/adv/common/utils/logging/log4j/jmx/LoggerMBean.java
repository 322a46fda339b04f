/*
 * Exposes one log4j logger's name and levels as strings through an adapter. After registration, it
 * registers a bean for each appender attached to the logger at that moment. Each appender gets the
 * view that matches its most specific known class, so its managed attributes follow its type. The
 * appenders are scanned only in postRegister, so appenders added later get no bean.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

import java.util.Enumeration;

import javax.management.DynamicMBean;

import jp.syvevik.adv.common.jmx.JmxException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

public class LoggerMBean extends SimpleMBean {
    /**
     * Same logger the adapter wraps; kept here so postRegister can enumerate its appenders.
     */
    private Logger logger;

    /**
     * コンストラクタです。
     * 
     * @param logger ロガー
     */
    public LoggerMBean(Logger logger) {
        super(new LoggerAdapter(logger), LoggerView.class);
        this.logger = logger;
    }

    @Override
    public void postRegister(Boolean registrationDone) {
        /* アペンダの登録 */
        for (Enumeration e = logger.getAllAppenders(); e.hasMoreElements();) {
            Appender appender = (Appender) e.nextElement();

            try {
                DynamicMBean mbean = null;

                // Order matters: DailyRollingFileAppender and RollingFileAppender both extend
                // FileAppender, so they must be tested before FileAppender. For example, a
                // RollingFileAppender fails the first two tests and matches the third, so it
                // exposes MaximumFileSize rather than only the plain file attributes.
                if (appender instanceof ConsoleAppender) {
                    mbean = new AppenderMBean(appender, ConsoleAppenderView.class);
                } else if (appender instanceof DailyRollingFileAppender) {
                    mbean = new AppenderMBean(appender, DailyRollingFileAppenderView.class);
                } else if (appender instanceof RollingFileAppender) {
                    mbean = new AppenderMBean(appender, RollingFileAppenderView.class);
                } else if (appender instanceof FileAppender) {
                    mbean = new AppenderMBean(appender, FileAppenderView.class);
                } else {
                    // An appender of any other type exposes only its name.
                    mbean = new AppenderMBean(appender);
                }

                // The fragment depends only on the appender name, so two appenders that share a
                // name produce the same fragment.
                register(new StringBuilder("Appender=").append(appender.getName()).toString(), mbean);
            } catch (Exception exp) {
                // The first failure ends the loop, so appenders later in the enumeration are left
                // unregistered.
                throw new JmxException(new StringBuilder("failed to register appender: ").append(appender.getName())
                        .toString(), exp);
            }
        }
    }

    /**
     * Wraps one logger and converts its Level objects to and from strings for the view.
     */
    private static class LoggerAdapter implements LoggerView {
        private Logger logger;

        /**
         * コンストラクタです。
         * 
         * @param logger ロガー
         */
        public LoggerAdapter(Logger logger) {
            this.logger = logger;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            return logger.getName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setLevel(String level) {
            // As in the log manager adapter, an unrecognised level name becomes DEBUG through
            // Level.toLevel.
            logger.setLevel(Level.toLevel(level));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLevel() {
            // A null level means the logger inherits its level; it is reported as the text "null".
            return logger.getLevel() == null ? "null" : logger.getLevel().toString(); //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getEffectiveLevel() {
            // The effective level comes from the nearest ancestor that has a level set. For
            // example, a child logger with no level under a root at INFO shows Level "null" and
            // EffectiveLevel "INFO".
            return logger.getEffectiveLevel() == null ? "null" : logger.getEffectiveLevel().toString(); //$NON-NLS-1$
        }
    }
}
