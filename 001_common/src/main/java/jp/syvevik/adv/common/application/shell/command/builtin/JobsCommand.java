/*
 * Lists the shell's background processes, one line each as the process id, a dot and the process
 * name, in the order the shell returns them. It takes no options and always returns true.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;
import java.util.List;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Process;
import jp.syvevik.adv.common.application.shell.Shell;

public class JobsCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = -4573626133217417628L;

    public static final String DEFAULT_COMMAND_NAME = "jobs";

    public JobsCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public JobsCommand(String name, Shell shell) {
        super(name, shell);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        List<Process> processes = this.shell.getBackgroundProcesses();
        for (int i = 0; i < processes.size(); i++) {
            Process process = processes.get(i);
            StringBuilder sb = new StringBuilder();
            // The number shown is the process id, not a list position, so it is the form of value
            // that fg's process id option takes.
            sb.append(process.getId()).append(". ").append(process.getName());
            console.writeLine(sb.toString());
        }
        return true;
    }
}
