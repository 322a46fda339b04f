/*
 * Describes a unit of work the shell runs, with an id, a name, and background and nohup flags.
 */
package jp.syvevik.adv.common.application.shell;

public interface Process {
    Long getId();
    String getName();
    boolean isNohup();
    boolean isBackground();
    Object execute(Console console) throws Exception;
}
