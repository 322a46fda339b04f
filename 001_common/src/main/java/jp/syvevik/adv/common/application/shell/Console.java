/*
 * Describes the text channel a command talks through: line reads with an optional prompt, raw and
 * line-terminated writes, and info, warn and error messages. It has a Lifecycle, and its Factory
 * builds one from an arbitrary argument.
 */
package jp.syvevik.adv.common.application.shell;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

public interface Console extends Lifecycle {
    String readLine() throws Exception;
    String readLine(String prompt) throws Exception;
    void write(String line) throws Exception;
    void writeLine(String line) throws Exception;
    void info(String message);
    void info(String format, Object... args);
    void warn(String message);
    void warn(String format, Object... args);
    void error(String message);
    void error(String format, Object... args);
    void error(String message, Exception e);

    public interface Factory {
        Console create(Object arg) throws Exception;
    }
}
