/*
 * Checks fixed hash outputs, counting bloom filter add, lookup and removal, simple and exponential
 * moving averages over a window, and a token bucket that fills only after start().
 */
package jp.syvevik.adv.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.math.hash.impl.JenkinsHash;
import jp.syvevik.adv.common.math.statistics.EMA;
import jp.syvevik.adv.common.math.statistics.MA;
import jp.syvevik.adv.common.math.tsa.impl.DefaultTokenBucket;
import jp.syvevik.adv.common.utils.collections.bloomfilter.impl.CountingBloomFilter;

import org.junit.Test;

/** Hashes, bloom filters, moving averages, token bucket. */
public class MathTest {

    /**
     * Hashes the whole ASCII encoding of s from offset 0 with the given seed.
     */
    private static int jenkins(String s, int seed) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        return new JenkinsHash().hash(b, 0, b.length, seed);
    }

    @Test
    public void jenkinsHashGivesTheLookup3ValuesForEveryLength() {
        assertEquals(0xdeadbeef, jenkins("", 0));
        assertEquals(0x17770551, jenkins("Four score and seven years ago", 0));
        // The same input with seed 1 must give a different value than with seed 0, so the seed
        // feeds into the result.
        assertEquals(0xcd628161, jenkins("Four score and seven years ago", 1));
        // a whole number of 12-byte blocks ends in the final mix too
        assertEquals(1267287771, jenkins("hello world!", 0));
        assertEquals(1103651504, jenkins("hello world!hello world!", 0));
    }

    @Test
    public void countingBloomFilterFindsAddedElementsAndForgetsRemovedOnes() {
        CountingBloomFilter<String> filter = new CountingBloomFilter<String>(1 << 16, 4);
        for (int i = 0; i < 100; i++) {
            filter.add("key-" + i);
        }
        for (int i = 0; i < 100; i++) {
            assertTrue(filter.contains("key-" + i));
        }
        assertFalse(filter.contains("absent"));
        // remove reports true for a present key; afterwards key-7 is gone, its neighbour key-8 is
        // still found, and the count drops from 100 to 99.
        assertTrue(filter.remove("key-7"));
        assertFalse(filter.contains("key-7"));
        assertTrue(filter.contains("key-8"));
        assertEquals(99, filter.getElementCount());
    }

    @Test
    public void movingAveragesKeepOnlyThePeriod() {
        MA<Integer> ma = new MA<Integer>(3);
        EMA<Integer> ema = new EMA<Integer>(3);
        for (int v : new int[] { 1, 2, 3, 10 }) {
            ma.sample(v);
            ema.sample(v);
        }
        // A window of 3 keeps only 2, 3 and 10 after four samples: (2 + 3 + 10) / 3 = 5, minimum
        // 2, maximum 10.
        assertEquals(5.0d, ma.getAverage(), 1e-9);
        assertEquals(Integer.valueOf(2), ma.getMin());
        assertEquals(Integer.valueOf(10), ma.getMax());
        // The exponential average weights the last sample, 10, more heavily, so it is expected to
        // sit above 5.
        assertTrue(ema.getAverage() > ma.getAverage());
    }

    @Test
    public void tokenBucketHandsOutTokensAtItsRateUpToItsSize() throws Exception {
        DefaultTokenBucket bucket = new DefaultTokenBucket("t", 20, 2);
        // Before start no tokens have been added, so the first try fails.
        assertFalse(bucket.tryAcquire());
        bucket.start();
        try {
            Thread.sleep(300);
            // After 300 ms the count is expected to be exactly 2, the bound it stops growing at.
            assertEquals(2, bucket.getTokenCount());
            assertTrue(bucket.tryAcquire());
            assertTrue(bucket.tryAcquire());
            // Both tokens were just taken, so this waits up to one second for a refill.
            assertTrue(bucket.acquire(1, TimeUnit.SECONDS));
        } finally {
            bucket.stop();
        }
    }
}
