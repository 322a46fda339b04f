/*
 * Holds a command, the parameters parsed for it, an id, a name and two run flags. execute hands
 * the parameters to the command with the given console and returns what the command returns.
 */
package jp.syvevik.adv.common.application.shell.process;

import jp.syvevik.adv.common.application.shell.Command;
import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Process;

/**
 * A parsed command line: the command and its parameters, run on a console.
 */
public class DefaultProcess implements Process {
    private Long id;
    private String name;
    private boolean nohup;
    private boolean background;
    private Command command;
    private Command.Parameters parameters;

    /**
     * setCommand must be called first, or this throws a NullPointerException; the parameters are
     * passed as they are, null included. The nohup and background flags are not read here.
     */
    public Object execute(Console console) throws Exception {
        return command.execute(console, parameters);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNohup() {
        return nohup;
    }

    public void setNohup(boolean nohup) {
        this.nohup = nohup;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setParameters(Command.Parameters parameters) {
        this.parameters = parameters;
    }
}
