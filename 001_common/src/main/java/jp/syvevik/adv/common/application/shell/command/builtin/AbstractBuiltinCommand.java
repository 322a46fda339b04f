/*
 * Base for builtin commands that need the Shell they run in. Every constructor funnels into the
 * two-argument one, so the name and shell may start as null and be set later through setName and
 * setShell. Subclasses call methods on shell directly, so it must be set before they execute.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.command.AbstractCommand;

public abstract class AbstractBuiltinCommand extends AbstractCommand {
    protected Shell shell;

    public AbstractBuiltinCommand() {
        this(null, null);
    }

    public AbstractBuiltinCommand(String name) {
        this(name, null);
    }

    public AbstractBuiltinCommand(Shell shell) {
        this(null, shell);
    }

    public AbstractBuiltinCommand(String name, Shell shell) {
        super(name);
        this.shell = shell;
    }

    public Shell getShell() {
        return shell;
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }
}
