/*
 * Defines the contract for a named shell command: it declares its options, and execute receives
 * the console to talk through plus a Parameters view of the parsed command line, returning a
 * result object.
 */
package jp.syvevik.adv.common.application.shell;

import java.math.BigDecimal;
import java.util.List;

public interface Command {
    String getName();
    List<Option> getOptions();
    Object execute(Console console, Parameters parameters) throws Exception;

    public interface Parameters {
        String[] getArgs();
        String getCommandLine();
        boolean hasOption(String key);
        String getOption(String key);
        Long getOptionAsLong(String key, Long def);
        Integer getOptionAsInteger(String key, Integer def);
        Boolean getOptionAsBoolean(String key, Boolean def);
        BigDecimal getOptionAsDecimal(String key, BigDecimal def);
    }
}
