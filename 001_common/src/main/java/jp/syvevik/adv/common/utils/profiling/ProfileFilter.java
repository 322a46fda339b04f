/*
 * Predicate deciding whether a traversal enters a node and its subtree.
 */
package jp.syvevik.adv.common.utils.profiling;

public interface ProfileFilter {

	boolean accepts(ObjectProfile profile);
}
