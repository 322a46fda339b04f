/*
 * Generic contract for objects that expose an alias of type T.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Aliasable<T> {
    T getAlias();
}
