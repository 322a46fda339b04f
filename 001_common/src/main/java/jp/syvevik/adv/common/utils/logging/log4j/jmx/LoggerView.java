/*
 * Attributes of one logger: its name, its own writable level and its effective level.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

public interface LoggerView {
    String getName();

    String getLevel();

    void setLevel(String level);

    String getEffectiveLevel();
}
