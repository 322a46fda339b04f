/*
 * Runs an operating-system command built from the words after the command name, through
 * RuntimeUtils.exec. The two handlers passed to exec relay lines to the console: one as plain
 * lines and the other as error messages. Each handler reports UTF-8 as its encoding. A console
 * write failure inside a handler is logged instead of thrown, so one failing line does not end the
 * relay.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.IOException;
import java.io.Serializable;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.utils.RuntimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = 5816935247095554442L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemCommand.class);
    public static final String DEFAULT_COMMAND_NAME = "system";

    public SystemCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public SystemCommand(String name, Shell shell) {
        super(name, shell);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        // args[0] is taken to be the command's own name, so a length of 1 means there is nothing
        // to run. Example: the args system, ls, -l join into "ls -l".
        if (parameters.getArgs().length == 1) {
            console.error("please specify the command to execute");
            return false;
        }
        StringBuilder command = new StringBuilder();
        // Words are rejoined with single spaces, so the spacing between words in the original line
        // is not kept.
        for (int i = 1; i < parameters.getArgs().length; i++) {
            command.append(parameters.getArgs()[i]);
            if (i != parameters.getArgs().length - 1) {
                command.append(" ");
            }
        }
        RuntimeUtils.exec(command.toString(), new OutHandler(console), new ErrHandler(console));
        return true;
    }

    private class OutHandler implements RuntimeUtils.StreamHandler {
        private Console console;
        public OutHandler(Console console) { this.console = console; }
        public String getEncoding() { return "utf-8"; }
        /**
         * Catching here keeps a console failure from propagating out of onReadLine; the failing
         * line is logged instead.
         */
        public void onReadLine(String line) throws IOException {
            try { this.console.writeLine(line); }
            catch (Exception e) { LOGGER.error("failed to write line: " + line, e); }
        }
    }

    private class ErrHandler implements RuntimeUtils.StreamHandler {
        private Console console;
        public ErrHandler(Console console) { this.console = console; }
        public String getEncoding() { return "utf-8"; }
        public void onReadLine(String line) throws IOException {
            try { this.console.error(line); }
            catch (Exception e) { LOGGER.error("failed to write line: " + line, e); }
        }
    }
}
