/*
 * Keeps a bounded log of input lines and prints it on demand. As a Shell.Listener it records each
 * non-null line passed to afterReadLine, together with the time of recording, so it only sees
 * lines while registered as a listener; the other hooks do nothing. When the log grows past
 * capacity, the oldest entry is dropped. execute prints entries oldest first, each as a 1-based
 * index, the timestamp and the line, limited by the count option when that count is positive.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Option;
import jp.syvevik.adv.common.application.shell.Process;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.option.Options;
import jp.syvevik.adv.common.utils.format.DateFormat;

public class HistoryCommand extends AbstractBuiltinCommand implements Serializable, Shell.Listener {
    private static final long serialVersionUID = -4988981122913685617L;

    public static final String DEFAULT_COMMAND_NAME = "history";
    public static final Option OPTION_COUNT = Options.create("c", "count", true, false);

    /**
     * Maximum number of entries kept. Lowering it does not trim existing entries at once; each
     * later record call removes at most one entry.
     */
    private int capacity = 20;
    /**
     * The oldest entry sits at index 0. A LinkedList makes removing the head cheap, while get(i)
     * in execute walks the list from its ends.
     */
    private List<CommandWrapper> history = new LinkedList<CommandWrapper>();
    private final DateFormat dateFormat = new DateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public HistoryCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public HistoryCommand(String name, Shell shell) {
        super(name, shell);
        super.addOption(OPTION_COUNT);
    }

    public int getCapacity() {
        return this.capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        int count = parameters.getOptionAsInteger(OPTION_COUNT.getName(), 0);
        for (int i = 0; i < this.history.size() && (count <= 0 || i < count); i++) {
            CommandWrapper wrapper = this.history.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(i + 1).append(" ");
            sb.append(this.dateFormat.format(wrapper.getTime())).append("] ");
            sb.append(wrapper.getCommand());
            console.writeLine(sb.toString());
        }
        return true;
    }

    @Override
    public void beforeReadLine(Shell shell) {
    }

    @Override
    public void afterReadLine(Shell shell, String line) {
        this.record(line);
    }

    @Override
    public void afterParseLine(Shell shell, String line, Process process, Exception e) {
    }

    @Override
    public void beforeExecuteProcess(Shell shell, Process process) {
    }

    @Override
    public void afterExecuteProcess(Shell shell, Process process, Object rv, Exception e) {
    }

    /**
     * Appends first and trims second, so the list briefly holds capacity + 1 entries. Example:
     * with capacity 20, the 21st line evicts the first. Null lines are ignored.
     */
    public void record(String command) {
        if (command == null) {
            return;
        }
        this.history.add(new CommandWrapper(command));
        if (this.history.size() > this.getCapacity()) {
            this.history.remove(0);
        }
    }

    /**
     * Pairs an input line with the wall-clock milliseconds at which it was recorded; execute
     * formats that time for display.
     */
    protected static class CommandWrapper implements Serializable {
        private static final long serialVersionUID = -7019754344618702537L;

        private long time;
        private String command;

        public CommandWrapper(String command) {
            this.command = command;
            this.time = System.currentTimeMillis();
        }

        public long getTime() {
            return this.time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getCommand() {
            return this.command;
        }

        public void setCommand(String command) {
            this.command = command;
        }
    }
}
