package jp.syvevik.adv.common.utils;

import java.util.List;

/**
 * Class lookups: interfaces of a whole hierarchy, loading by name (primitive and array names
 * included) and boxing of primitive types.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Interfaces of the class and of all its superclasses, without duplicates.
     */
    @SuppressWarnings("unchecked")
    public static Class<?>[] getAllInterfacesAsArray(Class<?> clazz) {
        // The library returns a raw List, which is why this method suppresses unchecked warnings.
        List<Class<?>> interfaces = org.apache.commons.lang.ClassUtils.getAllInterfaces(clazz);
        return interfaces.toArray(new Class<?>[interfaces.size()]);
    }

    /**
     * Loads the class of the given name, which may also be a primitive ("long") or an array name
     * ("[Ljava.lang.String;", "[I").
     */
    public static Class<?> loadClass(String name, ClassLoader classLoader) throws ClassNotFoundException {
        // The library takes the loader first, while this method takes the name first.
        return org.apache.commons.lang.ClassUtils.getClass(classLoader, name);
    }

    /**
     * The wrapper class of a primitive type; any other class unchanged.
     */
    public static Class<?> primitiveToClass(Class<?> clazz) {
        // A null class throws NullPointerException here.
        return clazz.isPrimitive() ? org.apache.commons.lang.ClassUtils.primitiveToWrapper(clazz) : clazz;
    }
}
