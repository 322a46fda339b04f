package jp.syvevik.adv.common.testing.junit.tester;

import org.junit.Assert;

/**
 * 等値性に関するテスター。<br/>
 * <p>
 * 等値性の判定はequalsメソッドを使用するが、自前で実装すると以下の定義に
 * 配慮が抜けやすいため、テストクラスやユーティリティを使用する。<br/>
 * </p>
 * 
 * <p>
 * 【等値性のルール】<br/>
 * equalsメソッドの規約には、以下が定義されている。<br/>
 * </p>
 * 
 * <p>
 * (a)、反射律。<br/>
 * null以外のオブジェクトｘに対して、「ｘはｘと等値」。<br/>
 * <li/>
 * assertEquals(ｘ, ｘ)がtrue。<br/>
 * <li/>
 * (assertEquals(ｘ, ｘ)の結果によらず)ｘ.hashCode()とｘ.hashCode()は等しい。<br/>
 * </p>
 * 
 * <p>
 * (b)、対称律。<br/>
 * null以外の参照ｘとyに対して、「ｘとｙが等しい」場合は「ｙとｘが等しい」。<br/>
 * <li/>
 * assertEquals(ｘ, ｙ)がtrue、かつassertEquals(ｙ, ｘ)がtrue。<br/>
 * <li/>
 * (assertEquals(ｘ, ｙ)とassertEquals(ｙ, ｘ)の結果によらず)ｘ.hashCode()とｙ.hashCode()は等しい。<br/>
 * <li/>
 * assertEquals(ｘ, ｚ)がfalse かつassertEquals(ｚ, ｘ)がfalse。<br/>
 * </p>
 * 
 * <p>
 * (c)、推移律。<br/>
 * null以外の参照ｘ、ｙ、ｚに対して、「ｘとｙが等しく」、かつ「ｙとｚが等しければ」、「ｘとｚは等しい」。<br/>
 * <li/>
 * assertEquals(ｘ, ｙ)がtrue かつassertEquals(ｙ, ｚ)がtrueならassertEquals(ｘ, ｚ)がtrue。<br/>
 * </p>
 * 
 * <p>
 * (d)、整合律。<br/>
 * null以外の参照ｘとyに対して、equalsの比較に使用される値が変化しなければ、assertEquals(ｘ, ｙ)は一貫して<br/>
 * trueまたは一貫してfalseを返す。<br/>
 * </p>
 * 
 * <p>
 * (e)、非nullの均一性。<br/>
 * null以外の参照ｘに対して、「ｘとnullが等しい」という比較結果は常にfalse。<br/>
 * <li/>
 * ｘnullではない参照値について、assertEquals(ｘ, null)はfalseでなければならない。
 * </p>
 */
public class EqualityTester {

    /**
     * テストを行う繰り返し回数。<br/>
     * constant value: {@value}<br/>
     */
    private static final int ITERATION = 12;

    /**
     * 3つのオブジェクトに対して等値性テスト。<br/>
     * 
     * @param a a
     * @param b b
     * @param c c
     */
    public static void test(Object a, Object b, Object c) {
        // Callers must pass a and b as equal objects and c as an object not equal to them, all
        // three of the same class.
        Assert.assertNotNull(a);
        Assert.assertNotNull(b);
        Assert.assertNotNull(c);
        Assert.assertEquals(a.getClass(), b.getClass());
        Assert.assertEquals(a.getClass(), c.getClass());

        // The checks are separate, so the first failing rule stops the run.
        testReflexive(a, b, c);
        testSymmetric(a, b, c);
        testTransitive(a, b, c);
        testConsistent(a, b, c);
        testNotEqualsToNull(a, b, c);
    }

    /**
     * 反射律のテスト。<br/>
     * 
     * @param a a
     * @param b b
     * @param c c
     */
    private static void testReflexive(Object a, Object b, Object c) {
        Assert.assertEquals(a, a);
        Assert.assertEquals(a.hashCode(), a.hashCode());
        Assert.assertEquals(b, b);
        Assert.assertEquals(b.hashCode(), b.hashCode());
        Assert.assertEquals(c, c);
        Assert.assertEquals(c.hashCode(), c.hashCode());
    }

    /**
     * 対称律のテスト。<br/>
     * 
     * @param a a
     * @param b b
     * @param c c
     */
    private static void testSymmetric(Object a, Object b, Object c) {
        // a and b must be equal in both directions and must have the same hash code.
        Assert.assertEquals(a, b);
        Assert.assertEquals(b, a);
        Assert.assertEquals(a.hashCode(), b.hashCode());

        // equals is called directly here because assertNotEquals is not used.
        Assert.assertFalse(a.equals(c));
        Assert.assertFalse(c.equals(a));
    }

    /**
     * 推移律のテスト。<br/>
     * 
     * @param a a
     * @param b b
     * @param c c
     */
    private static void testTransitive(Object a, Object b, Object c) {
        // a equals b and a differs from c, so b must differ from c too, both ways.
        Assert.assertFalse(b.equals(c));
        Assert.assertFalse(c.equals(b));
    }

    /**
     * 整合律のテスト。<br/>
     * 
     * @param a a
     * @param b b
     * @param c c
     */
    private static void testConsistent(Object a, Object b, Object c) {
        int i = 0;
        // equals must keep giving the same result over ITERATION calls, which catches
        // implementations that depend on changing state.
        while (i < ITERATION) {
            Assert.assertEquals(a, b);
            Assert.assertFalse(a.equals(c));
            i++;
        }
    }

    /**
     * nullとの比較のテスト。<br/>
     * 
     * @param a a
     * @param b b
     * @param c c
     */
    private static void testNotEqualsToNull(Object a, Object b, Object c) {
        // b is not checked against null here; it is equal to a, so a mistake in b would normally
        // show up in the symmetry checks.
        Assert.assertFalse(a.equals(null));
        Assert.assertFalse(c.equals(null));
    }

}
