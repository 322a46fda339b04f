/*
 * Ends the shell session by calling stop on the shell this command was built with, and returns
 * true. The shell passed in must not be null, since execute calls it directly.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Shell;

public class QuitCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = 345688936402555763L;

    public static final String DEFAULT_COMMAND_NAME = "quit";

    public QuitCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public QuitCommand(String name, Shell shell) {
        super(name, shell);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        this.shell.stop();
        return true;
    }
}
