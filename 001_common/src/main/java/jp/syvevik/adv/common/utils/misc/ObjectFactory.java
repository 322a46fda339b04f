/*
 * Looks up objects by type and alias, and exposes a parent factory.
 */
package jp.syvevik.adv.common.utils.misc;

public interface ObjectFactory {
    ObjectFactory getParent();

    <T> T getObject(Class<T> type, String alias);
}
