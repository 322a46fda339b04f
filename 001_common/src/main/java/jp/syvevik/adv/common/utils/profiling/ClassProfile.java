/*
 * Describes a class's estimated instance size and its reference-typed instance fields.
 */
package jp.syvevik.adv.common.utils.profiling;

import java.lang.reflect.Field;
import java.util.List;

public interface ClassProfile {

	Class<?> getTarget();

	int getSize();

	List<Field> getReferenceFields();
}
