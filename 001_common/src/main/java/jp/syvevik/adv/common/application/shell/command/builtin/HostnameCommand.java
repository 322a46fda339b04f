/*
 * Prints the local host's name as resolved through InetAddress and returns true. If name
 * resolution fails, the exception propagates out of execute instead of being reported on the
 * console, so the caller must handle it.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;
import java.net.InetAddress;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Shell;

public class HostnameCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = -3015623056308325093L;

    public static final String DEFAULT_COMMAND_NAME = "hostname";

    public HostnameCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public HostnameCommand(String name, Shell shell) {
        super(name, shell);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        String hostname = InetAddress.getLocalHost().getHostName();
        console.writeLine(hostname);
        return true;
    }
}
