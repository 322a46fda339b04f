/*
 * Describes a command shell that owns a replaceable console and keeps two command lists, ordinary
 * and builtin. Processes are run through submit, which returns a Future. A background process can
 * be brought back by id with foreground. Listener callbacks are named for the points around
 * reading a line, parsing it into a Process (with any parse exception), and executing it (with its
 * return value or exception), so observers such as a history log can follow each input.
 */
package jp.syvevik.adv.common.application.shell;

import java.util.List;
import java.util.concurrent.Future;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

public interface Shell extends Lifecycle {
    Object getId();
    Console getConsole();
    void setConsole(Console console);
    List<Command> getCommands();
    List<Command> getBuiltinCommands();
    Future<Object> submit(Process process);
    List<Process> getBackgroundProcesses();
    Future<Object> foreground(Long pid);
    List<Listener> getListeners();
    boolean addListener(Listener listener);
    boolean removeListener(Listener listener);
    void setListeners(List<Listener> listeners);

    public interface Factory {
        Shell create(Object arg) throws Exception;
    }

    public interface Listener {
        void beforeReadLine(Shell shell);
        void afterReadLine(Shell shell, String line);
        void afterParseLine(Shell shell, String line, Process process, Exception e);
        void beforeExecuteProcess(Shell shell, Process process);
        void afterExecuteProcess(Shell shell, Process process, Object rv, Exception e);
    }
}
