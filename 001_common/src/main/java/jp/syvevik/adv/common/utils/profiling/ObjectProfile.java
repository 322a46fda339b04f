/*
 * Node of an object-graph profile tree, linked to its object, class profile, parent and children,
 * and walkable before or after its children with an optional filter.
 */
package jp.syvevik.adv.common.utils.profiling;

import java.util.List;

public interface ObjectProfile {

	ClassProfile getClassProfile();

	Object getTarget();

	int getSize();

	int getDepth();

	String getName();

	int getReferenceCount();

	ObjectProfile getRoot();

	ObjectProfile getParent();

	List<? extends ObjectProfile> getChildren();

	boolean traverse(VisitingOrder order, ProfileVisitor visitor);

	boolean traverse(VisitingOrder order, ProfileVisitor visitor,
			ProfileFilter filter);
}
