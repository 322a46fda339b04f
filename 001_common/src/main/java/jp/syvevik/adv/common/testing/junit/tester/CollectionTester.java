package jp.syvevik.adv.common.testing.junit.tester;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;

/**
 * {@link Collection}に対するJUnitのテストに使用するテスターユーティリティクラス。<br/>
 * 
 */
public class CollectionTester {

    /**
     * {@link List}の等値テスト。<br/>
     * <p>
     * {@link Collection}に対するテストメソッドは、型チェック無しで行われる。<br/>
     * それでは以下のデータ構造がテスト対象となった時に問題が発生するため、２つのオブジェクトの型チェック後に等値チェックを行う。<br/>
     * </p>
     * <p>
     * 例<br/>
     * <br/>
     * <code>List l1 = new ArrayList();</code><br/>
     * <code>    l1.add("aa");</code><br/>
     * <code>    l1.add("bb");</code><br/>
     * <br/>
     * <code>    List l2 = new LinkedList();</code><br/>
     * <code>    l2.add("aa");</code><br/>
     * <code>    l2.add("bb");</code><br/>
     * <br/>
     * <code>Assert.assertEquals(l1, l2);</code><br/>
     * </p>
     * 
     * @param <E> 要素の型
     * @param expected 期待値
     * @param actual 実測値
     */
    public static <E> void testEqualsWithType(List<E> expected, List<E> actual) {
        Assert.assertNotNull(expected);
        Assert.assertNotNull(actual);
        // The classes are compared first because List.equals accepts any List, so an ArrayList and
        // a LinkedList with the same elements would otherwise pass.
        Assert.assertEquals(expected.getClass(), actual.getClass());
        // Once the classes match, List.equals compares the elements in order.
        Assert.assertEquals(expected, actual);
    }

    /**
     * {@link Set}の等値テスト。<br/>
     * <p>
     * {@link Collection#equals(Object)}は型チェックをしいないため、以下の場合問題が発生する。<br/>
     * その対応として、各コレクションの等値テストメソッドを提供する。<br/>
     * </p>
     * <p>
     * 例<br/>
     * <br/>
     * <code>Set soa1 = new HashSet();</code><br/>
     * <code>    soa1.add(Boolean.TRUE);</code><br/>
     * <code>    soa1.add(Boolean.FALSE);</code><br/>
     * <br/>
     * <code>    Set soa2 = new ConcurrentSkipListSet();</code><br/>
     * <code>    soa2.add(Boolean.FALSE);</code><br/>
     * <code>    soa2.add(Boolean.TRUE);</code><br/>
     * <br/>
     * <code>Assert.assertEquals(soa1, soa2);</code><br/>
     * </p>
     * 
     * @param <E> 要素の型
     * @param expected 期待値
     * @param actual 実測値
     */
    public static <E> void testEqualsWithType(Set<E> expected, Set<E> actual) {
        Assert.assertNotNull(expected);
        Assert.assertNotNull(actual);
        // Set.equals ignores the implementation class, so the class check is what separates a
        // HashSet from a sorted set holding the same elements.
        Assert.assertEquals(expected.getClass(), actual.getClass());
        Assert.assertEquals(expected, actual);
    }

    /**
     * {@link Map#equals(Object)}は型チェックをしいないため、以下の場合問題が発生する。<br/>
     * その対応として、各コレクションの等値テストメソッドを提供する。<br/>
     * 
     * @param <K> Keyの型
     * @param <V> Valueの型
     * @param expected 期待値
     * @param actual 実測値
     */
    public static <K, V> void testEqualsWithType(Map<K, V> expected, Map<K, V> actual) {
        Assert.assertNotNull(expected);
        Assert.assertNotNull(actual);
        // Map.equals compares only the entries, so the class check has to come first.
        Assert.assertEquals(expected.getClass(), actual.getClass());
        Assert.assertEquals(expected, actual);
    }

    /**
     * ２つのコレクションを{@link Set}とみなしてJUnitの等値テストを実施。<br/>
     * <p>
     * 例<br/>
     * <br/>
     * <code>Collection c1 = Arrays.asList("a", "A", "a");</code><br/>
     * <code>    Collection c2 = Arrays.asList("A", "a");</code><br/>
     * <br/>
     * <code>CollectionTester.testEqualsBySet(c1, c2);</code><br/>
     * </p>
     * 
     * @param <E> 要素の型
     * @param expected 期待値
     * @param actual 実測値
     */
    public static <E> void testEqualsBySet(Collection<E> expected, Collection<E> actual) {
        Assert.assertNotNull(expected);
        Assert.assertNotNull(actual);
        // Duplicates and order are dropped by the copy, so ["a","A","a"] and ["A","a"] both become
        // {"a","A"} and are equal.
        Assert.assertEquals(new HashSet<E>(expected), new HashSet<E>(actual));
    }

    /**
     * ２つのコレクションの各要素が互いに含まれることをJUnitでテスト。<br/>
     * <p>
     * 例<br/>
     * <br/>
     * <code>Collection expected = Arrays.asList("a", "A", "a",  "b");</code><br/>
     * <code>    Collection actual = Arrays.asList("A", "b", "a", "A");</code><br/>
     * <br/>
     * <code>CollectionTester.testEqualsByBag(expected, actual);</code><br/>
     * </p>
     * 
     * @param <E> 要素の型
     * @param expected 期待値
     * @param actual 実測値
     */
    public static <E> void testEqualsByBag(Collection<E> expected, Collection<E> actual) {
        Assert.assertNotNull(expected);
        Assert.assertNotNull(actual);
        // Only membership is checked both ways; counts are not compared, so ["a","a","b"] passes
        // against ["a","b","b"].
        for (E e0 : expected) {
            // In these messages, c2 means actual and c1 means expected.
            Assert.assertTrue(e0 + " is not in c2", actual.contains(e0));
        }
        for (E e1 : actual) {
            Assert.assertTrue(e1 + " is not in c1", expected.contains(e1));
        }
    }

}
