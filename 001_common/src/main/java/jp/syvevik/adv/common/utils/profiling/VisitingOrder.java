/*
 * With previous, traverse visits a node before its children; with post, after them.
 */
package jp.syvevik.adv.common.utils.profiling;

public enum VisitingOrder {

	previous, post;
}
