/*
 * Static sizing helpers for Bloom filters. One picks a hash count from c, the bits per element;
 * the other estimates the false-positive rate as (1 - e^(-kn/m))^k.
 */
package jp.syvevik.adv.common.utils.collections.bloomfilter.impl;

import jp.syvevik.adv.common.utils.collections.bloomfilter.BloomFilter;

public abstract class AbstractBloomFilter<E> implements BloomFilter<E> {
    /**
     * For 1000 bits and 100 elements: c=10, x=1/14.2≈0.0704, y≈1.099, and 10*1.099*ln2≈7.6, which
     * rounds to 8.
     */
    public static int calculateOptimalFilterCount(final int bitSetSize, final int maxElementCount) {
        double c = (double) bitSetSize / (double) maxElementCount;
        double x = Math.pow(c + 4.2, -1.0);
        double y = Math.pow(3.8, x);

        return (int) Math.round((c * y) * Math.log(2.0));
    }

    public static double calculateFalsePositiveProbability(final int filterCount, final int bitSetSize, final int maxElementCount) {
        return Math.pow(1.0 - Math.exp(-filterCount * (double) maxElementCount / bitSetSize), filterCount);
    }
}
