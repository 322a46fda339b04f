/*
 * Wraps a bit set and counts how often each index has been set, so a bit is cleared only after
 * every set has been matched by a clear. A count exists only for indices set two or more times:
 * the first set goes straight to the target, and a second set starts the count at 2. clear
 * decrements the count and clears the target bit when it reaches zero; an index with no count is
 * cleared at once.
 */
package jp.syvevik.adv.common.utils.collections.set;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class CountingBitSet implements BitSet {
    private final BitSet target;
    private final Map<Integer, AtomicInteger> counts = new HashMap<Integer, AtomicInteger>();

    public CountingBitSet(int size) {
        this.target = new DefaultBitSet(size);
    }

    public CountingBitSet(BitSet target) {
        this.target = target;
    }

    @Override
    public int size() {
        return this.target.size();
    }

    @Override
    public boolean get(int index) {
        return this.target.get(index);
    }

    @Override
    public boolean set(int index) {
        if (!this.target.get(index)) {
            return this.target.set(index);
        }

        AtomicInteger c = this.counts.get(index);

        if (null == c) {
            // Starts at 2 because the bit already being on accounts for the first set.
            c = new AtomicInteger(2);
            this.counts.put(index, c);
        } else {
            c.incrementAndGet();
        }

        return true;
    }

    @Override
    public void clear() {
        this.target.clear();
        this.counts.clear();
    }

    @Override
    public boolean clear(int index) {
        AtomicInteger c = this.counts.get(index);

        if (null == c) {
            return this.target.clear(index);
        }

        // After three sets the count is 3; the first two clears leave it at 2 and 1 and return
        // true, and the third removes it and clears the bit.
        if (0 == c.decrementAndGet()) {
            this.counts.remove(index);
            return this.target.clear(index);
        }

        return true;
    }
}
