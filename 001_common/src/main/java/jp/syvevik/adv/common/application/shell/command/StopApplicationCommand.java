/*
 * Stops the injected Application, first asking the user to confirm unless the force option is
 * present. It returns true when stop was called and false when the user declined.
 */
package jp.syvevik.adv.common.application.shell.command;

import java.io.Serializable;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.ApplicationAware;
import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Option;
import jp.syvevik.adv.common.application.shell.option.Options;

public class StopApplicationCommand extends AbstractCommand implements ApplicationAware, Serializable {
    private static final long serialVersionUID = 7021212608533665842L;

    public static final String DEFAULT_COMMAND_NAME = "stop";
    public static final Option OPTION_FORCE = Options.create("f", "force", false, false);

    /**
     * Set through ApplicationAware; execute calls stop on it directly, so it must be set before
     * the command runs.
     */
    private Application application;

    public StopApplicationCommand() {
        this(DEFAULT_COMMAND_NAME);
    }

    public StopApplicationCommand(String name) {
        super(name);
        super.addOption(OPTION_FORCE);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        // Only the option's presence is checked; any value given with it plays no part.
        boolean force = parameters.hasOption(OPTION_FORCE.getName());
        // Short-circuit evaluation: with force set, confirm is never called and no prompt appears.
        if (!force && !confirm(console)) {
            return false;
        }
        this.application.stop();
        return true;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void setApplication(Application application) {
        this.application = application;
    }
}
