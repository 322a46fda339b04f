/*
 * Contract for flushing a value of type T; implementations may throw any Exception.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Flushable<T> {
    void flush(T data) throws Exception;
}
