/*
 * Estimates the shallow size of a class's instances from a ProfilingAxiom: one base size, plus a
 * size for each non-static declared field, plus the superclass's contribution. It also gathers the
 * reference-typed instance fields of the whole hierarchy, which the object profiler reads to
 * follow references.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;

import jp.syvevik.adv.common.utils.profiling.ClassProfile;
import jp.syvevik.adv.common.utils.profiling.ClassProfiler;
import jp.syvevik.adv.common.utils.profiling.ProfilingAxiom;

public class BasicClassProfiler implements ClassProfiler {

	private final ProfilingAxiom axiom;

	public BasicClassProfiler() {
		this(new BasicProfilingAxiomFactory().create());
	}

	public BasicClassProfiler(ProfilingAxiom axiom) {
		this.axiom = axiom;
	}

	@Override
	public ClassProfile profile(Class<?> target) throws Exception {
		if (target == null) {
			return null;
		}

		int size = axiom.objectBaseSize();
		List<Field> referenceFields = new LinkedList<Field>();
		for (Field field : target.getDeclaredFields()) {
			if (!field.isAccessible()) {
				field.setAccessible(true);
			}
			// Static fields are not part of an instance, so they add no size.
			if ((Modifier.STATIC & field.getModifiers()) != 0) {
				continue;
			}
			Class<?> type = field.getType();
			if (type.isPrimitive()) {
				size += axiom.primitiveSize(type);
			} else {
				size += axiom.referenceSize();
				referenceFields.add(field);
			}
		}

		// 親クラスのサイズ（ベースサイズ分を除く）と参照フィールドを加える
		Class<?> superClass = target.getSuperclass();
		if (superClass != null) {
			ClassProfile cp = profile(superClass);
			// The superclass profile already includes a base size, so it is subtracted to count
			// the header once; e.g. one int field over Object gives 8 + 4 + (8 - 8) = 12.
			size += cp.getSize() - axiom.objectBaseSize();
			referenceFields.addAll(cp.getReferenceFields());
		}

		return new BasicClassProfile(target, size, referenceFields);
	}
}
