/*
 * Callback that a traversal calls with each profile node it reaches.
 */
package jp.syvevik.adv.common.utils.profiling;

public interface ProfileVisitor {

	void visit(ObjectProfile profile);
}
