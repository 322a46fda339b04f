/*
 * Contract for self-validation that signals failure by throwing T.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Validatable<T extends Throwable> {
    void validate() throws T;
}
