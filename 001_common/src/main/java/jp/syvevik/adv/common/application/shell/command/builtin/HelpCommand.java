/*
 * Prints usage lines for the shell's commands. With the command option, it prints only the entries
 * whose name matches exactly. Without it, it prints every command numbered from 1, sorting the
 * list first when a comparator is set. The builtin flag switches the source from the shell's
 * ordinary commands to its builtin ones.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.syvevik.adv.common.application.shell.Command;
import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Option;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.option.Options;

public class HelpCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = -4863580521071232201L;

    public static final String DEFAULT_COMMAND_NAME = "help";
    public static final Option OPTION_COMMAND = Options.create("c", "command", true, false);
    public static final Option OPTION_BUILTIN = Options.create("b", "builtin", false, false);

    /**
     * Optional. When it is null, commands are listed in the order the shell returns them.
     */
    private Comparator<Command> comparator;

    public HelpCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public HelpCommand(String name, Shell shell) {
        super(name, shell);
        super.addOption(OPTION_COMMAND);
        super.addOption(OPTION_BUILTIN);
    }

    public Comparator<Command> getComparator() {
        return comparator;
    }

    public void setComparator(Comparator<Command> comparator) {
        this.comparator = comparator;
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        boolean builtin = parameters.hasOption(OPTION_BUILTIN.getName());
        String command = parameters.getOption(OPTION_COMMAND.getName());
        // Collections.sort below reorders this returned list in place.
        List<Command> commands = (builtin == true) ? this.shell.getBuiltinCommands() : this.shell.getCommands();
        if (command != null) {
            boolean found = false;
            // Every entry with the name is printed, not just the first, so duplicates each appear.
            // If none match, an error is printed and the result is false.
            for (int i = 0; i < commands.size(); i++) {
                Command c = commands.get(i);
                if (c.getName().equals(command)) {
                    console.writeLine(format(c));
                    found = true;
                }
            }
            if (found == false) {
                console.error("command: " + command + " not found");
            }
            return found;
        }
        else {
            if (this.comparator != null) {
                Collections.sort(commands, this.comparator);
            }
            for (int i = 0; i < commands.size(); i++) {
                Command c = commands.get(i);
                StringBuilder sb = new StringBuilder();
                // Numbers follow the position after sorting; the first command prints as "1. "
                // followed by its usage line.
                sb.append(i + 1).append(". ").append(format(c));
                console.writeLine(sb.toString());
            }
            return true;
        }
    }

    /**
     * Builds a usage line. It starts with the command name. For each option it adds a space, a
     * dash and the option name, then the description in angle brackets when it is non-empty, then
     * " arg" when the option takes a value. Optional options are wrapped in square brackets.
     * Example: a command named echo whose one optional option has name m, description message and
     * takes an argument gives "echo [-m<message> arg]".
     */
    protected String format(Command command) {
        StringBuilder sb = new StringBuilder();
        sb.append(command.getName());
        for (Option option : command.getOptions()) {
            sb.append(" ");
            if (!option.isRequired()) { sb.append("["); }
            sb.append("-").append(option.getName());
            if (option.getDescription() != null && !option.getDescription().equals("")) {
                sb.append("<").append(option.getDescription()).append(">");
            }
            if (option.hasArg()) { sb.append(" arg"); }
            if (!option.isRequired()) { sb.append("]"); }
        }
        return sb.toString();
    }
}
