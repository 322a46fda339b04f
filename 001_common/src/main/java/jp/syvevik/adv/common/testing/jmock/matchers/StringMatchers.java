/*
 * Builds two Hamcrest string matchers through static factories: one accepts strings that contain
 * the expected text, the other accepts strings equal to it when case is ignored. Each factory
 * wraps the expected text in a private TypeSafeMatcher subclass that keeps it in a final field.
 * Hamcrest calls matchesSafely only for non-null String values, so a null actual value never
 * matches. describeTo puts the expected value into the failure message.
 */
package jp.syvevik.adv.common.testing.jmock.matchers;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * {@link String}に対するマッチャ生成クラス。<br/>
 */
public class StringMatchers {

    /**
     * 指定値を含むことを条件とするマッチャ。<br/>
     */
    private static class ContainsMatcher extends TypeSafeMatcher<String> {

        /**
         * 期待値。
         */
        private final String expected;

        /**
         * コンストラクタ。
         * 
         * @param expected 期待値
         */
        public ContainsMatcher(String expected) {
            this.expected = expected;
        }

        @Override
        public boolean matchesSafely(String s) {
            // A case-sensitive substring test: with expected "ab", "xaby" matches but "xABy" does
            // not. A null expected makes String.contains throw NullPointerException.
            return s.contains(this.expected);
        }

        @Override
        public void describeTo(Description description) {
            description.appendText("a string containing ").appendValue(this.expected);
        }
    }

    /**
     * 大文字・小文字を無視して指定値と等値であることを条件とするマッチャ。<br/>
     */
    private static class EqualsIgnoreCaseMatcher extends TypeSafeMatcher<String> {

        /**
         * 期待値。
         */
        private final String expected;

        /**
         * コンストラクタ。
         * 
         * @param expected 期待値
         */
        public EqualsIgnoreCaseMatcher(String expected) {
            this.expected = expected;
        }

        @Override
        public boolean matchesSafely(String s) {
            // Expected "abc" accepts "ABC" and "aBc". A null expected is never matched, because
            // equalsIgnoreCase(null) returns false.
            return s.equalsIgnoreCase(this.expected);
        }

        @Override
        public void describeTo(Description description) {
            description.appendText("a string equal ingore case to ").appendValue(this.expected);
        }
    }

    /**
     * 大文字・小文字を無視して指定値と等値であることを条件とするマッチャ生成。<br/>
     * 
     * @param expected 期待値
     * @return 指定値と等値であることを条件とするマッチャ
     */
    @Factory
    public static Matcher<String> equalsIgnoreCase(String expected) {
        // A new matcher is built on each call, and it holds only its immutable expected value.
        return new EqualsIgnoreCaseMatcher(expected);
    }

    /**
     * 指定値を含めば成功のマッチャ生成。<br/>
     * 
     * @param expected 期待値
     * @return 指定値を含めば成功のマッチャ
     */
    @Factory
    public static Matcher<String> contains(String expected) {
        return new ContainsMatcher(expected);
    }
}
