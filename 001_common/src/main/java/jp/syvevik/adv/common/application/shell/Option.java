/*
 * Describes one command option: its name, its description, and whether it is required or takes an
 * argument.
 */
package jp.syvevik.adv.common.application.shell;

public interface Option {
    boolean hasArg();
    boolean isRequired();
    String getName();
    String getDescription();
}
