/*
 * Single-method contract for producing an object of type T.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Builder<T> {
    T build();
}
