package jp.syvevik.adv.common.testing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import jp.syvevik.adv.common.testing.jmock.matchers.StringMatchers;
import jp.syvevik.adv.common.testing.junit.tester.CollectionTester;
import jp.syvevik.adv.common.testing.junit.tester.EqualityTester;

import org.junit.Test;

/** L31: the equality and collection testers and the string matchers. */
public class TestingHelpersTest {

    @Test
    public void equalityTesterAcceptsAValueClassAndRejectsABrokenOne() {
        EqualityTester.test(new String("a"), new String("a"), "b");
        try {
            EqualityTester.test(new Object(), new Object(), new Object());
            fail();
        } catch (AssertionError expected) {
        }
    }

    @Test
    public void collectionTesterComparesListsInOrderAndBagsByMembership() {
        CollectionTester.testEqualsWithType(Arrays.asList("a", "b"), Arrays.asList("a", "b"));
        CollectionTester.testEqualsByBag(Arrays.asList("a", "b"), Arrays.asList("b", "a", "a"));
        try {
            CollectionTester.testEqualsWithType(Arrays.asList("a", "b"), Arrays.asList("b", "a"));
            fail();
        } catch (AssertionError expected) {
        }
    }

    @Test
    public void stringMatchers() {
        assertTrue(StringMatchers.contains("ell").matches("hello"));
        assertFalse(StringMatchers.contains("xyz").matches("hello"));
        assertTrue(StringMatchers.equalsIgnoreCase("HeLLo").matches("hello"));
        assertFalse(StringMatchers.equalsIgnoreCase("help").matches("hello"));
    }
}
