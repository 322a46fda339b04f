/*
 * Exposes log4j's global LogManager as a managed bean through an adapter that resets the
 * configuration and reads or sets any named logger's level. Once registered, it registers a
 * LoggerMBean for the root logger. That bean then registers the root logger's appenders, and each
 * appender bean registers its layout. One registration of this bean therefore exposes the root
 * logger, its appenders and their layouts.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

import javax.management.DynamicMBean;

import jp.syvevik.adv.common.jmx.JmxException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogManagerMBean extends SimpleMBean {
    /**
     * コンストラクタです。
     */
    public LogManagerMBean() {
        super(new LogManagerAdapter(), LogManagerView.class);
    }

    @Override
    public void postRegister(Boolean registrationDone) {
        Logger logger = LogManager.getRootLogger();

        try {
            DynamicMBean mbean = new LoggerMBean(logger);

            register(new StringBuilder("Logger=").append(logger.getName()).toString(), mbean);
        } catch (Exception e) {
            // A failure stops here, so the root logger's appenders are not registered.
            throw new JmxException(new StringBuilder("failed to register logger: ").append(logger.getName()).toString(),
                    e);
        }

    }

    /**
     * Stateless adapter: every call goes straight to the static LogManager, so all instances act
     * on the same global logging state.
     */
    private static class LogManagerAdapter implements LogManagerView {
        /**
         * {@inheritDoc}
         */
        @Override
        public void resetConfiguration() {
            LogManager.resetConfiguration();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setLoggerLevel(String logger, String level) {
            // LogManager.getLogger creates the logger if none exists. Level.toLevel maps an
            // unrecognised name to DEBUG, so a mistyped level sets DEBUG rather than failing.
            LogManager.getLogger(logger).setLevel(Level.toLevel(level));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLoggerLevel(String logger) {
            Level level = LogManager.getLogger(logger).getLevel();
            // A logger with no level of its own returns null from getLevel. The text "null" is
            // returned instead, so the attribute always has a string value.
            return level == null ? "null" : level.toString(); //$NON-NLS-1$
        }
    }
}
