/*
 * Records elements as filterCount bit indices derived from three hashes of the element's toString
 * bytes. add sets each index and counts the element; the element is also counted as unique when at
 * least one of its bits was previously clear. contains is true only when all of its bits are set,
 * so false positives can occur. The hash list must hold exactly three algorithms, because hash
 * reads positions 0 to 2.
 */
package jp.syvevik.adv.common.utils.collections.bloomfilter.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.math.hash.Hash;
import jp.syvevik.adv.common.math.hash.impl.BKDRHash;
import jp.syvevik.adv.common.math.hash.impl.JenkinsHash;
import jp.syvevik.adv.common.math.hash.impl.MurmurHash;
import jp.syvevik.adv.common.utils.collections.set.BitSet;
import jp.syvevik.adv.common.utils.collections.set.DefaultBitSet;

public class FingerprintingBloomFilter<E> extends AbstractBloomFilter<E> {
    protected final BitSet bitSet;
    protected final int filterCount;
    protected final List<Hash> hashAlgorithms = new ArrayList<Hash>();
    protected final AtomicInteger elementCount = new AtomicInteger();
    protected final AtomicInteger uniqueElementCount = new AtomicInteger();

    public FingerprintingBloomFilter(int bitSetSize, int filterCount) {
        this(new DefaultBitSet(bitSetSize), filterCount);
    }

    public FingerprintingBloomFilter(BitSet bitSet, int filterCount) {
        if (null == bitSet) {
            throw new IllegalArgumentException("invalid parameter bitSet");
        }

        // filterCount is the number of indices each element maps to; hash allocates an array of
        // that length.
        if (0 >= filterCount) {
            throw new IllegalArgumentException("invalid parameter filterCount");
        }

        this.bitSet = bitSet;
        this.filterCount = filterCount;

        // Order matters: position 0 seeds the first index, and positions 1 and 2 drive the
        // stepping in hash.
        this.hashAlgorithms.add(new BKDRHash());
        this.hashAlgorithms.add(new MurmurHash());
        this.hashAlgorithms.add(new JenkinsHash());
    }

    @Override
    public int getBitSetSize() {
        return this.bitSet.size();
    }

    @Override
    public int getFilterCount() {
        return this.filterCount;
    }

    @Override
    public void clear() {
        this.bitSet.clear();
        this.elementCount.set(0);
        this.uniqueElementCount.set(0);
    }

    @Override
    public void add(E element) {
        this.elementCount.incrementAndGet();

        // bitSet.set returns the previous bit. collision stays true only if every index was
        // already set; with indices 3 and 7, a clear bit 7 makes it false, and the element counts
        // as unique.
        boolean collision = true;

        for (int index : hash(element)) {
            collision &= this.bitSet.set(index);
        }

        if (!collision) {
            this.uniqueElementCount.incrementAndGet();
        }
    }

    @Override
    public boolean contains(E element) {
        for (int index : hash(element)) {
            if (!this.bitSet.get(index)) {
                return false;
            }
        }

        return true;
    }

    public final int getElementCount() {
        return this.elementCount.get();
    }

    public final int getUniqueElementCount() {
        return this.uniqueElementCount.get();
    }

    /**
     * This is the share of adds that landed only on bits already set. With no adds it divides 0 by
     * 0, giving NaN.
     */
    public final double getEmissionRate() {
        return (double) (getElementCount() - getUniqueElementCount()) / getElementCount();
    }

    public List<Hash> getHashAlgorithms() {
        // Returns a copy, so callers cannot change the filter's list through it.
        return new ArrayList<>(this.hashAlgorithms);
    }

    public void setHashAlgorithms(List<Hash> hashAlgorithms) {
        if ((null == hashAlgorithms) || (3 != hashAlgorithms.size())) {
            throw new IllegalArgumentException("invalid parameter hashAlgorithms");
        }

        synchronized (this.hashAlgorithms) {
            this.hashAlgorithms.clear();
            this.hashAlgorithms.addAll(hashAlgorithms);
        }
    }

    protected int[] hash(E element) {
        final int bitSetSize = getBitSetSize();

        // getBytes uses the platform default charset; elements with equal toString values map to
        // the same indices.
        byte[] data = element.toString().getBytes();
        int x = this.hashAlgorithms.get(0).hash(data, 0, data.length, 0);
        int y = this.hashAlgorithms.get(1).hash(data, 0, data.length, 0);
        int z = this.hashAlgorithms.get(2).hash(data, 0, data.length, 0);

        int[] indice = new int[this.filterCount];
        // Double hashing: each step adds y to x and z to y, both reduced modulo the size. For size
        // 10, x=13, y=4, z=5: index 3, then x=17%10=7 and y=9, then x=16%10=6, giving 3, 7, 6.
        indice[0] = abs(x) % bitSetSize;

        for (int i = 1; i < this.filterCount; i++) {
            x = abs(x + y) % bitSetSize;
            y = abs(y + z) % bitSetSize;

            indice[i] = x;
        }

        return indice;
    }

    /**
     * Math.abs(Integer.MIN_VALUE) stays negative. Mapping it to MAX_VALUE keeps the modulo in hash
     * non-negative, and 0 takes the last branch and yields 0.
     */
    protected int abs(int x) {
        if (0 < x) {
            return x;
        } else if (Integer.MIN_VALUE == x) {
            return Integer.MAX_VALUE;
        } else {
            return -x;
        }
    }
}
