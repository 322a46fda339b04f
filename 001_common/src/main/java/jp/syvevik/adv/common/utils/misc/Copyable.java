/*
 * Contract for objects that produce a copy, returned as a plain Object.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Copyable {
    Object copy();
}
