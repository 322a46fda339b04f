/*
 * Declares an empty public class with no fields or methods.
 */
package jp.syvevik.adv.common.testing.jmock;

public class JMockUtils {

}
