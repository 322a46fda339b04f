/*
 * Contract for a Bloom filter: add elements, test membership, reset.
 */
package jp.syvevik.adv.common.utils.collections.bloomfilter;

public interface BloomFilter<E> {
    int getBitSetSize();
    int getFilterCount();
    void clear();
    void add(E element);
    boolean contains(E element);
}
