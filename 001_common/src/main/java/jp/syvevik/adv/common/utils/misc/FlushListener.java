/*
 * Callback told when a Flushable source flushes data of type T.
 */
package jp.syvevik.adv.common.utils.misc;

public interface FlushListener<T> {
    void onFlush(Flushable<T> source, T data);
}
