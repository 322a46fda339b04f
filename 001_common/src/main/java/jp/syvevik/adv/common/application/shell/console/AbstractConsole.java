/*
 * Gives every console a level-tagged message front: info, warn and error prefix the text with
 * INFO, WARN or ERROR and hand it to the subclass's writeLine. The pattern overloads first fill
 * placeholders with MessageFormat. Output failures are caught and logged through SLF4J instead of
 * propagating, so reporting never disturbs the caller.
 */
package jp.syvevik.adv.common.application.shell.console;

import java.text.MessageFormat;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * コンソールの基本実装クラス。
 */
public abstract class AbstractConsole extends AbstractLifecycle implements Console {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractConsole.class);

    /**
     * Optional identifier, passed in by factories such as PlatformConsoleFactory; the no-argument
     * constructor leaves it null.
     */
    private Object id;

    // Constructors
    public AbstractConsole() {}

    public AbstractConsole(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    // Public entries
    @Override
    public void info(String message) {
        writeLineQuietly(concat("INFO ", message));
    }

    @Override
    public void info(String pattern, Object... arguments) {
        info(format(pattern, arguments));
    }

    @Override
    public void warn(String message) {
        writeLineQuietly(concat("WARN ", message));
    }

    @Override
    public void warn(String pattern, Object... arguments) {
        warn(format(pattern, arguments));
    }

    @Override
    public void error(String message) {
        writeLineQuietly(concat("ERROR ", message));
    }

    @Override
    public void error(String pattern, Object... arguments) {
        error(format(pattern, arguments));
    }

    @Override
    public void error(String message, Exception exception) {
        error(message);
        // The stack trace text spans many lines but goes out as one writeLine call, so only its
        // first line carries the ERROR prefix.
        error(ExceptionUtils.getFullStackTrace(exception));
    }

    // Protected entries
    protected String concat(String s1, String s2) {
        StringBuilder r = new StringBuilder();
        r.append(s1).append(s2);
        return r.toString();
    }

    protected String format(String pattern, Object... arguments) {
        // For example, "{0} items" with 3 gives "3 items"; a lone single quote starts quoted text,
        // so placeholders after it are not filled.
        return MessageFormat.format(pattern, arguments);
    }

    protected void writeLineQuietly(String message) {
        try {
            writeLine(message);
        } catch (Exception e) {
            LOGGER.error(new StringBuilder().append("failed to write line: ").append(message).toString(), e);
        }
    }
}
