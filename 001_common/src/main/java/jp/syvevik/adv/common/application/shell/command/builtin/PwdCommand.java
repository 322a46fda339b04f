/*
 * Prints SystemUtils.USER_DIR, which Commons Lang reads from the user.dir system property when
 * that class loads. Later changes to the property are therefore not shown, and the command always
 * returns true.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Shell;

import org.apache.commons.lang.SystemUtils;

public class PwdCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = 4365481966169294044L;

    public static final String DEFAULT_COMMAND_NAME = "pwd";

    public PwdCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public PwdCommand(String name, Shell shell) {
        super(name, shell);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        console.writeLine(SystemUtils.USER_DIR);
        return true;
    }
}
