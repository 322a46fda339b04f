/*
 * Converts a source value of type SRC into a destination value of type DST.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Transformer<SRC, DST> {
    DST transform(SRC src);
}
