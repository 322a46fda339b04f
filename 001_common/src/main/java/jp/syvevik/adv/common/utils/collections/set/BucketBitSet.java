/*
 * Bit set split into power-of-two buckets of longs. A bucket is allocated only when an index in it
 * is first set or cleared, so sparse use of a large range costs little memory. An index splits
 * into a bucket number (high bits) and an offset (low bits, via the mask); the bucket then splits
 * the offset into a long and a bit within it. set and clear return the bit's previous value, and
 * clear() drops every bucket back to null.
 */
package jp.syvevik.adv.common.utils.collections.set;

import java.io.Serializable;

public class BucketBitSet implements BitSet, Serializable {
    private static final long serialVersionUID = 5897114506402439952L;

    private static final int DEFAULT_BUCKET_SIZE_EXPONENT = 11;

    private final int size;
    private final Bucket[] buckets;
    private final int bucketSizeMask;
    private final int bucketSizeExponent;

    public BucketBitSet(int size) {
        this(size, DEFAULT_BUCKET_SIZE_EXPONENT);
    }

    public BucketBitSet(int size, int bucketSizeExponent) {
        if (0 >= size) {
            throw new IllegalArgumentException("invalid parameter size: " + size);
        }

        // The exponent must exceed 6, the exponent of the 64 bits in one long; the loop below
        // never lowers it to 6.
        if (Bucket.LONG_BITS_EXPONENT >= bucketSizeExponent) {
            throw new IllegalArgumentException("invalid parameter bucketSizeExponent: " + bucketSizeExponent);
        }

        // Shrinks buckets for small sets while half a bucket would still hold size. For size 100
        // from 11, it steps 10, 9, 8, 7 and stops because 100 > 64, giving one 128-bit bucket.
        while (Bucket.LONG_BITS_EXPONENT < bucketSizeExponent && size <= (int) Math.pow(2, bucketSizeExponent - 1)) {
            bucketSizeExponent--;
        }

        this.size = size;
        this.bucketSizeExponent = bucketSizeExponent;
        // The mask keeps the low offset bits; exponent 7 gives 127.
        this.bucketSizeMask = (int) Math.pow(2, this.bucketSizeExponent) - 1;
        // Ceiling division: size 300 with exponent 7 gives (299>>7)+1 = 3 buckets, which cover 384
        // bits.
        this.buckets = new Bucket[((this.size - 1) >> this.bucketSizeExponent) + 1];
    }

    @Override
    public int size() {
        return this.size;
    }

    public int getBucketSize() {
        return (int) Math.pow(2, this.bucketSizeExponent);
    }

    @Override
    public void clear() {
        for (int i = 0; i < this.buckets.length; i++) {
            this.buckets[i] = null;
        }
    }

    @Override
    public boolean get(int index) {
        if ((0 > index) || (this.size <= index)) {
            throw new IllegalArgumentException("invalid parameter index: " + index);
        }

        // With exponent 7, index 200 falls in bucket 1 at offset 200&127 = 72.
        int bucketIndex = index >>> this.bucketSizeExponent;
        Bucket bucket = this.buckets[bucketIndex];

        // A null bucket has never been touched, so all of its bits read false.
        if ((null != bucket) && (bucket.get(index & this.bucketSizeMask))) {
            return true;
        }

        return false;
    }

    @Override
    public boolean set(int index) {
        if ((0 > index) || (this.size <= index)) {
            throw new IllegalArgumentException("invalid parameter index: " + index);
        }

        int bucketIndex = index >>> this.bucketSizeExponent;
        Bucket bucket = this.buckets[bucketIndex];

        if (null == bucket) {
            bucket = new Bucket(getBucketSize());
            this.buckets[bucketIndex] = bucket;
        }

        return bucket.set(index & this.bucketSizeMask, true);
    }

    @Override
    public boolean clear(int index) {
        if ((0 > index) || (this.size <= index)) {
            throw new IllegalArgumentException("invalid parameter index: " + index);
        }

        int bucketIndex = index >>> this.bucketSizeExponent;
        Bucket bucket = this.buckets[bucketIndex];

        // Clearing an untouched index still allocates its bucket; the returned previous value is
        // false.
        if (null == bucket) {
            bucket = new Bucket(getBucketSize());
            this.buckets[bucketIndex] = bucket;
        }

        return bucket.set(index & this.bucketSizeMask, false);
    }

    /**
     * Holds size/64 longs. Bucket sizes here are powers of two above 64, so the division leaves no
     * remainder.
     */
    protected static class Bucket implements Serializable {
        private static final long serialVersionUID = 1391105601990658866L;

        protected static final int LONG_BITS_EXPONENT = 6;
        protected static final int LONG_BITS_MASK = (int) Math.pow(2, LONG_BITS_EXPONENT) - 1;

        private final long[] bits;

        public Bucket(int size) {
            this.bits = new long[size >>> LONG_BITS_EXPONENT];
        }

        public boolean get(int index) {
            final int segment = index >>> LONG_BITS_EXPONENT;
            final int offset = index & LONG_BITS_MASK;

            // Offset 72 is bit 72&63 = 8 of long 72>>>6 = 1.
            if (0 != (this.bits[segment] & (1L << offset))) {
                return true;
            }

            return false;
        }

        public boolean set(int index, boolean value) {
            final int segment = index >>> LONG_BITS_EXPONENT;
            final int offset = index & LONG_BITS_MASK;
            final long mask = 1L << offset;
            // The prior value is read before the write so that it can be returned.
            boolean r = (0 != (this.bits[segment] & mask));

            if (value) {
                this.bits[segment] |= mask;
            } else {
                this.bits[segment] &= ~mask;
            }

            return r;
        }
    }
}
