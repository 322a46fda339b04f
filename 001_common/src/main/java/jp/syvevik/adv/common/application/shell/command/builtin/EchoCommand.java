/*
 * Echoes text back to the console. It writes the message option's value when that option is
 * present; otherwise it copies console input line by line until an empty line or end of input.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Option;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.option.Options;

public class EchoCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = -3658135739197446796L;

    public static final String DEFAULT_COMMAND_NAME = "echo";
    public static final Option OPTION_MESSAGE = Options.create("m", "message", true, false);

    public EchoCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public EchoCommand(String name, Shell shell) {
        super(name, shell);
        super.addOption(OPTION_MESSAGE);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        // The branch depends only on whether the option is present, not on its value.
        if (parameters.hasOption(OPTION_MESSAGE.getName())) {
            console.writeLine(parameters.getOption(OPTION_MESSAGE.getName()));
            return true;
        }
        else {
            // The empty or null line that ends the loop is not echoed. Both branches return true.
            String line = console.readLine();
            while (line != null && !line.equals("")) {
                console.writeLine(line);
                line = console.readLine();
            }
            return true;
        }
    }
}
