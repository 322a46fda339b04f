/*
 * Brings a background process to the front by id and waits until it finishes. The required process
 * id option is read twice: raw, for error messages, and as a Long for the lookup. An id that
 * yields null as a Long and an id the shell does not know each print an error and return false.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;
import java.util.concurrent.Future;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Option;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.option.Options;

public class FgCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = -5327287138330346040L;

    public static final String DEFAULT_COMMAND_NAME = "fg";
    public static final Option OPTION_PROCESS_ID = Options.create("i", "process id", true, true);

    public FgCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public FgCommand(String name, Shell shell) {
        super(name, shell);
        super.addOption(OPTION_PROCESS_ID);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        String spid = parameters.getOption(OPTION_PROCESS_ID.getName());
        // Passing null as the default lets the check below treat a null result as an invalid id.
        Long pid = parameters.getOptionAsLong(OPTION_PROCESS_ID.getName(), null);
        if (pid == null) {
            console.error("invalid option: " + spid);
            return false;
        }
        // A null Future means the shell has no background process under this id.
        Future<Object> f = this.shell.foreground(pid);
        if (f == null) {
            console.error("the background process with id: " + spid + " does not exist");
            return false;
        }
        // get blocks until the process ends, which is what keeps it in the foreground. The command
        // returns true whether the process completed or threw.
        try {
            f.get();
        }
        catch (Exception e) {
            // the outcome of the foregrounded process is not reported here
        }
        return true;
    }
}
