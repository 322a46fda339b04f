/*
 * Minimal fixed-size bit set used by the Bloom filters: per-index get, set and clear, plus a full
 * reset.
 */
package jp.syvevik.adv.common.utils.collections.set;

public interface BitSet {
    int size();
    void clear();
    boolean get(int index);
    boolean set(int index);
    boolean clear(int index);
}
