/*
 * Mutable tree node for one reached object, named by the field or array index that first led to
 * it. Constructing a node with a parent appends it to that parent's children, so the tree grows as
 * the profiler creates nodes. The reference count starts at 1 and the profiler raises it when more
 * references reach the same object.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import java.util.LinkedList;
import java.util.List;

import jp.syvevik.adv.common.utils.profiling.ClassProfile;
import jp.syvevik.adv.common.utils.profiling.ObjectProfile;

public class BasicObjectProfile extends AbstractObjectProfile {

	private String name;
	private Object target;
	private int referenceCount;
	private ClassProfile classProfile;
	private BasicObjectProfile parent;
	private List<BasicObjectProfile> children;

	public BasicObjectProfile(String name, Object target,
			BasicObjectProfile parent) {
		this.name = name;
		this.target = target;
		this.parent = parent;
		this.referenceCount = 1;
		if (parent != null) {
			parent.addChild(this);
		}
	}

	@Override
	public Object getTarget() {
		return target;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ObjectProfile getParent() {
		return parent;
	}

	@Override
	public int getReferenceCount() {
		return referenceCount;
	}

	public void addReferenceCount(int delta) {
		this.referenceCount += delta;
	}

	public void setReferenceCount(int referenceCount) {
		this.referenceCount = referenceCount;
	}

	@Override
	public ClassProfile getClassProfile() {
		return classProfile;
	}

	public void setClassProfile(ClassProfile classProfile) {
		this.classProfile = classProfile;
	}

	@Override
	public List<BasicObjectProfile> getChildren() {
		return children;
	}

	public void addChild(BasicObjectProfile child) {
		// A leaf keeps children null, and getSize and traverse check for null rather than an empty
		// list.
		if (children == null) {
			children = new LinkedList<BasicObjectProfile>();
		}
		children.add(child);
	}
}
