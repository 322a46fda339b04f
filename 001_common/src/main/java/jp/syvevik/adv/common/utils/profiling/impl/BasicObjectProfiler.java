/*
 * Walks an object graph reflectively from a root, either summing estimated sizes or building a
 * BasicObjectProfile tree. Both walks keep an identity map of seen objects and a deque worked from
 * its front, so newly found references are handled depth-first. Arrays are sized by the axiom and
 * their non-primitive elements followed; other objects are sized by a cached class profile whose
 * reference fields are read. Identity rather than equals decides whether an object was seen, so
 * each distinct object is counted once and cycles end.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.LinkedList;

import jp.syvevik.adv.common.utils.profiling.ClassProfile;
import jp.syvevik.adv.common.utils.profiling.ObjectProfile;
import jp.syvevik.adv.common.utils.profiling.ObjectProfiler;
import jp.syvevik.adv.common.utils.profiling.ProfilingAxiom;

public final class BasicObjectProfiler implements ObjectProfiler {

	private static final String ROOT_NAME = "ROOT";

	private final ProfilingAxiom axiom;
	private final BasicClassProfiler classProfiler;

	public BasicObjectProfiler() {
		this(new BasicProfilingAxiomFactory().create());
	}

	public BasicObjectProfiler(ProfilingAxiom axiom) {
		this.axiom = axiom;
		// CachedClassProfiler keeps its cache in a static map, so class profiles are shared across
		// all profiler instances.
		this.classProfiler = new CachedClassProfiler(axiom);
	}

	@Override
	public int sizeOf(Object target) throws Exception {
		if (target == null) {
			return 0;
		}
		return sizeOf(target, new IdentityHashMap<Object, Object>());
	}

	@Override
	public ObjectProfile profile(Object target) throws Exception {
		if (target == null) {
			return null;
		}
		return profile(target, new IdentityHashMap<Object, Object>());
	}

	private int sizeOf(Object target, IdentityHashMap<Object, Object> visited)
			throws Exception {
		if (target == null) {
			return 0;
		}

		LinkedList<Object> toVisit = new LinkedList<Object>();
		// Objects are marked when queued, not when processed, so two references to one object
		// never queue it twice.
		visited.put(target, target);
		toVisit.add(target);

		int size = 0;
		while (!toVisit.isEmpty()) {
			Object object = toVisit.removeFirst();
			Class<?> clazz = object.getClass();
			if (clazz.isArray()) {
				int length = Array.getLength(object);
				// With the basic axiom an Object[3] costs 16 + 3 * 4 = 28; primitive arrays hold
				// no references to follow.
				size += axiom.arraySize(clazz, length);
				if (!clazz.getComponentType().isPrimitive()) {
					for (int i = 0; i < length; i++) {
						Object element = Array.get(object, i);
						if (element != null && !visited.containsKey(element)) {
							visited.put(element, element);
							// Pushing to the front makes the walk depth-first; the order does not
							// change the sum.
							toVisit.addFirst(element);
						}
					}
				}
			} else {
				ClassProfile cp = classProfiler.profile(clazz);
				// The class profile already includes inherited fields, so no separate superclass
				// step is needed.
				size += cp.getSize();
				for (Field field : cp.getReferenceFields()) {
					if (!field.isAccessible()) {
						field.setAccessible(true);
					}
					Object reference = field.get(object);
					if (reference != null && !visited.containsKey(reference)) {
						visited.put(reference, reference);
						toVisit.addFirst(reference);
					}
				}
			}
		}

		return size;
	}

	private ObjectProfile profile(Object target,
			IdentityHashMap<Object, Object> visited) throws Exception {
		// The root is named ROOT and has no parent; every other name comes from a field name or
		// from the parent's name plus an index.
		BasicObjectProfile root = new BasicObjectProfile(ROOT_NAME, target,
				null);
		LinkedList<BasicObjectProfile> toVisit = new LinkedList<BasicObjectProfile>();
		// Here the map goes from object to its node, so a later reference can find the existing
		// node.
		visited.put(target, root);
		toVisit.add(root);

		while (!toVisit.isEmpty()) {
			BasicObjectProfile node = toVisit.removeFirst();
			Class<?> clazz = node.getTarget().getClass();
			if (clazz.isArray()) {
				int length = Array.getLength(node.getTarget());
				// Arrays get a one-off class profile whose size is the whole array estimate and
				// whose field list is null.
				BasicClassProfile cp = new BasicClassProfile(clazz,
						axiom.arraySize(clazz, length), null);
				node.setClassProfile(cp);
				if (!clazz.getComponentType().isPrimitive()) {
					for (int i = 0; i < length; i++) {
						Object element = Array.get(node.getTarget(), i);
						if (element != null) {
							BasicObjectProfile child = (BasicObjectProfile) visited
									.get(element);
							if (child != null) {
								// A seen object gets no second node, only a higher count, so its
								// size sits under the node that reached it first and is counted
								// once in the root total.
								child.addReferenceCount(1);
							} else {
								StringBuilder name = new StringBuilder(node
										.getName());
								// E.g. element 2 under a node named items is named items[2].
								name.append("[").append(i).append("]");
								child = new BasicObjectProfile(name.toString(),
										element, node);
								visited.put(element, child);
								toVisit.addFirst(child);
							}
						}
					}
				}
			} else {
				ClassProfile cp = classProfiler.profile(clazz);
				node.setClassProfile(cp);
				for (Field field : cp.getReferenceFields()) {
					if (!field.isAccessible()) {
						field.setAccessible(true);
					}
					Object reference = field.get(node.getTarget());
					if (reference == null) {
						continue;
					}
					BasicObjectProfile child = (BasicObjectProfile) visited
							.get(reference);
					if (child != null) {
						child.addReferenceCount(1);
					} else {
						// Only the field name is used, so nodes at different depths can share a
						// name.
						child = new BasicObjectProfile(field.getName(),
								reference, node);
						visited.put(reference, child);
						toVisit.addFirst(child);
					}
				}
			}
		}

		return root;
	}
}
