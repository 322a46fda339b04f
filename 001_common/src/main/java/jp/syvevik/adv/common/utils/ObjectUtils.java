package jp.syvevik.adv.common.utils;

import java.io.Serializable;

import jp.syvevik.adv.common.utils.misc.Copyable;

import org.apache.commons.lang.SerializationUtils;

/**
 * Object helpers: default values of types, copies and null-safe equality.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * The boxed zero, false or '\0' for a primitive type, null for any other type.
     */
    public static Object getDefaultValue(Class<?> clazz) {
        // void is primitive but has no value, so it returns null like a reference type. This check
        // must stay before the final else, which would otherwise return 0d for it.
        if (clazz == null || !clazz.isPrimitive() || clazz == void.class) {
            return null;
        } else if (clazz == boolean.class) {
            return Boolean.FALSE;
        } else if (clazz == char.class) {
            return Character.valueOf('\0');
        } else if (clazz == byte.class) {
            return Byte.valueOf((byte) 0);
        } else if (clazz == short.class) {
            return Short.valueOf((short) 0);
        } else if (clazz == int.class) {
            return Integer.valueOf(0);
        } else if (clazz == long.class) {
            return Long.valueOf(0L);
        } else if (clazz == float.class) {
            return Float.valueOf(0f);
        } else {
            // Only double reaches here.
            return Double.valueOf(0d);
        }
    }

    /**
     * A copy of the object: its own copy for a Copyable, a serialization clone for a
     * Serializable; null for null. Any other object cannot be copied.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Copyable) {
            // Copyable is tested first, so a class that is also Serializable uses its own copy
            // rather than a serialization clone.
            return (T) ((Copyable) obj).copy();
        } else if (obj instanceof Serializable) {
            // The clone is deep, so every object reachable from obj must be serializable as well,
            // or the library throws.
            return (T) SerializationUtils.clone((Serializable) obj);
        } else {
            throw new IllegalArgumentException("can not copy object of: " + obj.getClass().getName());
        }
    }

    public static boolean isEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }
}
