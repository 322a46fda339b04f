/*
 * A Bloom filter over a CountingBitSet, so that elements can be removed; an index shared by
 * several adds stays set until each of those adds is undone.
 */
package jp.syvevik.adv.common.utils.collections.bloomfilter.impl;

import jp.syvevik.adv.common.utils.collections.set.CountingBitSet;

public class CountingBloomFilter<E> extends FingerprintingBloomFilter<E> {
    public CountingBloomFilter(int bitSetSize, int filterCount) {
        super(new CountingBitSet(bitSetSize), filterCount);
    }

    public boolean remove(E element) {
        if (!super.contains(element)) {
            return false;
        }

        this.elementCount.decrementAndGet();

        for (int index : super.hash(element)) {
            this.bitSet.clear(index);
        }

        // The unique count drops only if the element no longer tests present after its indices are
        // cleared.
        if (!super.contains(element)) {
            this.uniqueElementCount.decrementAndGet();
        }

        return true;
    }
}
