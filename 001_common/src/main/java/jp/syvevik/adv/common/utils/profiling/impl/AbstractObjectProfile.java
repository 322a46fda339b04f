/*
 * Derives tree-wide values from the parent, children and class profile a subclass supplies: total
 * size, depth, root and traversal. Size is summed lazily and then cached, so read it only after
 * the tree is fully built, or later children are missed.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import jp.syvevik.adv.common.utils.profiling.ObjectProfile;
import jp.syvevik.adv.common.utils.profiling.ProfileFilter;
import jp.syvevik.adv.common.utils.profiling.ProfileVisitor;
import jp.syvevik.adv.common.utils.profiling.VisitingOrder;

public abstract class AbstractObjectProfile implements ObjectProfile {

	/**
	 * <ul>
	 * <li>-1は未計算固定</li>
	 * </ul>
	 */
	private volatile int size = -1;

	/**
	 * {@inheritDoc}
	 * <ul>
	 * <li>遅延評価を利用</li>
	 * </ul>
	 */
	@Override
	public int getSize() {
		// A node's size is its class-profile size plus each child's size, recursively; e.g. 24 own
		// bytes with children of 16 and 40 gives 80.
		if (size >= 0) {
			return size;
		}

		int r = 0;

		if (getClassProfile() != null) {
			r += getClassProfile().getSize();
		}

		if (getChildren() != null) {
			for (ObjectProfile profile : getChildren()) {
				r += profile.getSize();
			}
		}

		size = r;
		return size;
	}

	@Override
	public int getDepth() {
		// Depth counts parent hops, so the root is 0 and its children are 1.
		int r = 0;
		ObjectProfile parent = getParent();
		while (parent != null) {
			r += 1;
			parent = parent.getParent();
		}
		return r;
	}

	@Override
	public ObjectProfile getRoot() {
		ObjectProfile root = this;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	@Override
	public boolean traverse(VisitingOrder order, ProfileVisitor visitor) {
		return traverse(order, visitor, null);
	}

	@Override
	public boolean traverse(VisitingOrder order, ProfileVisitor visitor,
			ProfileFilter filter) {
		// A rejected node skips itself and its whole subtree; child results are ignored, so
		// siblings are still visited.
		if (filter != null && !filter.accepts(this)) {
			return false;
		}
		if (order == VisitingOrder.previous) {
			visitor.visit(this);
		}
		if (getChildren() != null) {
			for (ObjectProfile child : getChildren()) {
				child.traverse(order, visitor, filter);
			}
		}
		if (order == VisitingOrder.post) {
			visitor.visit(this);
		}
		return true;
	}
}
