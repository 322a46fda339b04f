/*
 * Adapts java.util.BitSet to this BitSet interface, with set and clear returning the bit's value
 * before the change.
 */
package jp.syvevik.adv.common.utils.collections.set;

public class DefaultBitSet implements BitSet {
    private final java.util.BitSet target;

    public DefaultBitSet(int size) {
        this.target = new java.util.BitSet(size);
    }

    @Override
    public int size() {
        // java.util.BitSet.size() reports the allocated bits, a multiple of 64, so a requested 100
        // reports 128. The Bloom filter takes its modulo from this value.
        return this.target.size();
    }

    @Override
    public boolean get(int index) {
        return this.target.get(index);
    }

    @Override
    public boolean set(int index) {
        boolean r = this.target.get(index);

        this.target.set(index);

        return r;
    }

    @Override
    public void clear() {
        this.target.clear();
    }

    @Override
    public boolean clear(int index) {
        boolean r = this.target.get(index);

        this.target.clear(index);

        return r;
    }
}
