/*
 * Converts an object to and from a node of type T, and reports a length.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Transformable<T> {
    T format();

    void parse(T node);

    int getLength();
}
