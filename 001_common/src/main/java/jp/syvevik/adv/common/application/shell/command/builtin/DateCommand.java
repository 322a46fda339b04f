/*
 * Prints the current time using the pattern given with the format option, or a fixed pattern down
 * to milliseconds when none is given. It returns true when a line was written and false when the
 * custom pattern path fails.
 */
package jp.syvevik.adv.common.application.shell.command.builtin;

import java.io.Serializable;
import java.util.Date;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Option;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.option.Options;
import jp.syvevik.adv.common.utils.format.DateFormat;

public class DateCommand extends AbstractBuiltinCommand implements Serializable {
    private static final long serialVersionUID = -5239140398909732940L;

    public static final String DEFAULT_COMMAND_NAME = "date";
    public static final Option OPTION_FORMAT = Options.create("f", "format", true, false);

    /**
     * Built once and reused for every call that has no custom format.
     */
    private final DateFormat dateFormat = new DateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public DateCommand(Shell shell) {
        this(DEFAULT_COMMAND_NAME, shell);
    }

    public DateCommand(String name, Shell shell) {
        super(name, shell);
        super.addOption(OPTION_FORMAT);
    }

    @Override
    public Object execute(Console console, Parameters parameters) throws Exception {
        // Captured once before the branch, so whichever pattern is used formats the same instant.
        Date now = new Date();
        String format = parameters.getOption(OPTION_FORMAT.getName());
        // An empty value is treated like an absent option and falls back to the default pattern.
        if (format != null && !format.equals("")) {
            // The catch covers building the pattern, formatting and writing the line. A failure in
            // any of them is reported as an invalid format and yields false.
            try {
                DateFormat df = new DateFormat(format);
                console.writeLine(df.format(now));
                return true;
            }
            catch (Exception e) {
                console.error("invalid format: " + format);
                return false;
            }
        }
        else {
            console.writeLine(this.dateFormat.format(now));
            return true;
        }
    }
}
