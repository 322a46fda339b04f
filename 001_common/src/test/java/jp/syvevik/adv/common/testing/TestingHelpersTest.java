/*
 * Feeds EqualityTester, CollectionTester and StringMatchers both good and bad inputs. A bad input
 * passes only if the helper throws an AssertionError. Near shows that an equals that agrees with
 * hashCode is still rejected when it is not transitive.
 */
package jp.syvevik.adv.common.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import jp.syvevik.adv.common.testing.jmock.matchers.StringMatchers;
import jp.syvevik.adv.common.testing.junit.tester.CollectionTester;
import jp.syvevik.adv.common.testing.junit.tester.EqualityTester;

import org.hamcrest.StringDescription;
import org.junit.Test;

/** The equality and collection testers and the string matchers. */
public class TestingHelpersTest {

    /** Equal to values at most one apart, which is not transitive. */
    static class Near {
        final int value;

        Near(int value) {
            this.value = value;
        }

        public boolean equals(Object o) {
            return o instanceof Near && Math.abs(((Near) o).value - value) <= 1;
        }

        /**
         * A constant hash matches any equals, so only the missing transitivity can break Near.
         */
        public int hashCode() {
            return 0;
        }
    }

    @Test
    public void equalityTesterAcceptsAValueClassAndRejectsABrokenOne() {
        // new String gives two distinct but equal instances, followed by a third value that
        // differs.
        EqualityTester.test(new String("a"), new String("a"), "b");
        // Separate Object instances are not equal to each other, yet the first two arguments must
        // be.
        assertRejected(() -> EqualityTester.test(new Object(), new Object(), new Object()));
        // 1 equals 2 and 2 equals 3, but 1 and 3 are 2 apart, so transitivity fails.
        assertRejected(() -> EqualityTester.test(new Near(1), new Near(2), new Near(3)));
    }

    /** fail() inside the try would be caught as the expected AssertionError. */
    private static void assertRejected(Runnable check) {
        try {
            check.run();
        } catch (AssertionError expected) {
            return;
        }
        fail();
    }

    @Test
    public void collectionTesterComparesListsInOrderAndBagsByMembership() {
        CollectionTester.testEqualsWithType(Arrays.asList("a", "b"), Arrays.asList("a", "b"));
        // A bag comparison ignores order and how often a value appears: both sides hold only a and
        // b.
        CollectionTester.testEqualsByBag(Arrays.asList("a", "b"), Arrays.asList("b", "a", "a"));
        // Typed list comparison is order-sensitive, so swapped elements must be rejected.
        assertRejected(() -> CollectionTester.testEqualsWithType(Arrays.asList("a", "b"), Arrays.asList("b", "a")));
    }

    @Test
    public void stringMatchers() {
        assertTrue(StringMatchers.contains("ell").matches("hello"));
        assertFalse(StringMatchers.contains("xyz").matches("hello"));
        // The matcher describes itself with the quoted substring it looks for.
        assertEquals("a string containing \"ell\"", StringDescription.toString(StringMatchers.contains("ell")));
        assertTrue(StringMatchers.equalsIgnoreCase("HeLLo").matches("hello"));
        assertFalse(StringMatchers.equalsIgnoreCase("help").matches("hello"));
    }
}
