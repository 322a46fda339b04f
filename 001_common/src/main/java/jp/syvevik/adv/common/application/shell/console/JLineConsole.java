/*
 * Interactive console built on JLine: start opens a ConsoleReader over standard input with the
 * configured bell and pagination settings, reads go through that reader, and writes go straight to
 * System.out. As a Shell listener it rebuilds tab completion from the shell's current command list
 * before each line is read. The other listener callbacks do nothing.
 */
package jp.syvevik.adv.common.application.shell.console;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.ConsoleReader;
import jline.NullCompletor;
import jline.SimpleCompletor;

import jp.syvevik.adv.common.application.shell.Command;
import jp.syvevik.adv.common.application.shell.Shell;

/**
 * JLineを用いたコンソール実装クラス。
 * 
 * <!-- Spring nested-beans.xml
 * <bean class="jp.syvevik...console.JLineConsole">
 *   ...
 * </bean>
 * // -->
 */
public class JLineConsole extends AbstractConsole implements Shell.Listener {
    // Instance members
    private ConsoleReader reader;
    /**
     * Bell and pagination are only copied into the reader at start, so changing them afterwards
     * has no effect on a reader already made.
     */
    private boolean bellEnabled = true;
    private boolean usePagination = true;
    /**
     * Holds the completor currently installed on the reader so the next beforeReadLine can remove
     * it.
     */
    private AtomicReference<ArgumentCompletor> completor = new AtomicReference<ArgumentCompletor>();

    // Constructors
    public JLineConsole() {}

    public JLineConsole(Object id) {
        super(id);
    }

    // Hooking entries
    @Override
    protected void doStart() throws Exception {
        reader = new ConsoleReader(System.in, new PrintWriter(System.out));
        reader.setBellEnabled(isBellEnabled());
        reader.setUsePagination(isUsePagination());
    }

    @Override
    protected void doStop(long timeout) throws Exception {
        // After stop, readLine and beforeReadLine have no reader to use.
        reader = null;
    }

    // Public entries
    @Override
    public String readLine() throws Exception {
        return reader.readLine();
    }

    @Override
    public String readLine(String prompt) throws Exception {
        return reader.readLine(prompt);
    }

    @Override
    public void write(String message) throws Exception {
        System.out.print(message);
        System.out.flush();
    }

    @Override
    public void writeLine(String message) throws Exception {
        System.out.println(message);
    }

    @Override
    public void beforeReadLine(Shell shell) {
        // Set a argument completor for command names.
        ArgumentCompletor previous = completor.getAndSet(null);
        // Removing the previous completor first keeps completors from piling up on the reader, one
        // per read.
        if (previous != null) reader.removeCompletor(previous);

        // Get command names
        List<Command> commands = shell.getCommands();
        String[] names = new String[commands.size()];
        for (int i = 0; i < names.length; ++i) {
            // Names are copied in shell order; with commands "start" and "stop", typing "st" and
            // pressing tab offers both.
            names[i] = commands.get(i).getName();
        }

        // Set a argument completer
        List<Completor> current = new ArrayList<Completor>();
        current.add(new SimpleCompletor(names));
        // The argument completor matches words by position: the first word completes from the
        // names, and the NullCompletor offers nothing for later words.
        current.add(new NullCompletor());
        completor.set(new ArgumentCompletor(current));

        reader.addCompletor(completor.get());
    }

    @Override
    public void afterReadLine(Shell shell, String line) {}

    @Override
    public void afterParseLine(Shell shell, String line, jp.syvevik.adv.common.application.shell.Process process,
            Exception exception) {}

    @Override
    public void beforeExecuteProcess(Shell shell, jp.syvevik.adv.common.application.shell.Process process) {}

    @Override
    public void afterExecuteProcess(Shell shell, jp.syvevik.adv.common.application.shell.Process process, Object rv,
            Exception exception) {}

    // Commma entries
    public boolean isBellEnabled() {
        return bellEnabled;
    }

    public void setBellEnabled(boolean bellEnabled) {
        this.bellEnabled = bellEnabled;
    }

    public boolean isUsePagination() {
        return usePagination;
    }

    public void setUsePagination(boolean usePagination) {
        this.usePagination = usePagination;
    }
}
