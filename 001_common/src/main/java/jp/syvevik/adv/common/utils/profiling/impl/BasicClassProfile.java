/*
 * Holds a class, its estimated instance size and its reference fields exactly as passed in; for
 * arrays the object profiler passes a null field list, so callers must not assume a list.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import java.lang.reflect.Field;
import java.util.List;

import jp.syvevik.adv.common.utils.profiling.ClassProfile;

public final class BasicClassProfile implements ClassProfile {

	private final Class<?> target;
	private final int size;
	private final List<Field> referenceFields;

	public BasicClassProfile(Class<?> target, int size,
			List<Field> referenceFields) {
		this.target = target;
		this.size = size;
		this.referenceFields = referenceFields;
	}

	@Override
	public Class<?> getTarget() {
		return target;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public List<Field> getReferenceFields() {
		return referenceFields;
	}
}
