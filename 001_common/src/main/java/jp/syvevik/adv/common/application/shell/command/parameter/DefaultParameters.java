/*
 * Holds one parsed command line: its raw text, positional arguments and named options, filled
 * through the setters and addOption and read through the Command.Parameters getters. The typed
 * getters all read the option text through getOption and fall back to the caller's default
 * whenever the option is absent or its text cannot be converted, so none of them throws on bad
 * input.
 */
package jp.syvevik.adv.common.application.shell.command.parameter;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.syvevik.adv.common.application.shell.Command;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * コマンドのパラメータ実装クラス。
 * 
 * <!-- Spring nested-beans.xml
 * <bean class="jp.syvevik...command.parameter.DefaultParameters"/>
 * // -->
 */
public class DefaultParameters implements Command.Parameters {
    // Instance members
    private String[] args;
    private String commandLine;
    /**
     * LinkedHashMap keeps options in insertion order; adding a name twice replaces its value but
     * keeps its first position.
     */
    private Map<String, String> options = new LinkedHashMap<String, String>();

    // Public entries
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("commandLine", commandLine)
            .append("args", args)
            .append("options", options)
            .toString();
    }

    // Commma entries
    @Override
    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    @Override
    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String commandLine) {
        this.commandLine = commandLine;
    }

    @Override
    public boolean hasOption(String name) {
        // True even when the option was added with a null value, which getOption cannot tell apart
        // from an absent option.
        return options.containsKey(name);
    }

    @Override
    public String getOption(String name) {
        return options.get(name);
    }

    @Override
    public Long getOptionAsLong(String name, Long defaultValue) {
        Long r = null;
        try {
            // A missing option reaches parseLong as null and throws, like unparsable text such as
            // "12x", so both give defaultValue; "42" gives 42.
            r = Long.parseLong(getOption(name));
        } catch (Exception ex) {
            // do nothing
        }
        return (r != null) ? r : defaultValue;
    }

    @Override
    public Integer getOptionAsInteger(String name, Integer defaultValue) {
        Integer r = null;
        try {
            // Values outside int range fail too, so "3000000000" gives defaultValue.
            r = Integer.parseInt(getOption(name));
        } catch (Exception ex) {
            // do nothing
        }
        return (r != null) ? r : defaultValue;
    }

    @Override
    public Boolean getOptionAsBoolean(String name, Boolean defaultValue) {
        Boolean r = null;
        try {
            // A missing option or a null value gives defaultValue. Any other text than a
            // case-insensitive "true" gives false.
            String value = getOption(name);
            r = (value != null) ? Boolean.valueOf(value) : null;
        } catch (Exception ex) {
            // do nothing
        }
        return (r != null) ? r : defaultValue;
    }

    @Override
    public BigDecimal getOptionAsDecimal(String name, BigDecimal defaultValue) {
        BigDecimal r = null;
        try {
            // Accepts forms such as "1.5" or "1E3"; a null option makes the constructor throw,
            // which is caught below, so the default is returned.
            r = new BigDecimal(getOption(name));
        } catch (Exception ex) {
            // do nothing
        }
        return (r != null) ? r : defaultValue;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void addOption(String name, String value) {
        options.put(name, value);
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
}
