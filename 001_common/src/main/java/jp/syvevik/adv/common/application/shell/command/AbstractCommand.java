/*
 * Base for commands that holds the name and a mutable option list, prints both through toString,
 * and offers subclasses a yes/no confirmation prompt.
 */
package jp.syvevik.adv.common.application.shell.command;

import java.util.ArrayList;
import java.util.List;

import jp.syvevik.adv.common.application.shell.Command;
import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Option;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public abstract class AbstractCommand implements Command {
    protected String name;
    /**
     * getOptions returns this list itself, so callers share it; subclasses fill it from their
     * constructors through addOption.
     */
    protected List<Option> options = new ArrayList<Option>();

    public AbstractCommand() {
    }

    public AbstractCommand(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        tsb.append("name", name);
        tsb.append("options", options);
        return tsb.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<Option> getOptions() {
        return options;
    }

    public void addOption(Option option) {
        options.add(option);
    }

    protected boolean confirm(Console console) throws Exception {
        return confirm(console, 1);
    }

    /**
     * Prompts up to count times. A y or yes reply (in any case) returns true at once, and an n or
     * no reply returns false at once. Any other reply, including null, prompts again. Example:
     * with count 1 and the input "maybe", the prompt is shown once and the method returns false. A
     * count of 0 or less returns false without prompting.
     */
    protected boolean confirm(Console console, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            console.write("Are you sure to proceed? (y/n)");
            String line = console.readLine();
            if (line != null && (line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes"))) {
                return true;
            }
            else if (line != null && (line.equalsIgnoreCase("n") || line.equalsIgnoreCase("no"))) {
                return false;
            }
        }
        return false;
    }
}
