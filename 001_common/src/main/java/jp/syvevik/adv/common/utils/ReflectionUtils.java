/*
 * Recognizes and finds JavaBeans accessors by name. The is-methods classify a Method and
 * getFieldName strips its prefix. The find-methods go from a Field to its public accessor and
 * answer null rather than throwing when there is none.
 */
package jp.syvevik.adv.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang.StringUtils;

/**
 * Reflection helpers for JavaBeans style getters and setters.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static Method getPublicMethod(Class<?> clazz, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        Method method = clazz.getMethod(name, parameterTypes);
        if (!Modifier.isPublic(method.getModifiers())) {
            throw new NoSuchMethodException("method is not public: " + method);
        }
        return method;
    }

    /**
     * getXxx() or isXxx() returning a value, with no parameter.
     */
    public static boolean isGetterMethod(Method method) {
        if (method.getParameterTypes().length != 0 || method.getReturnType() == void.class) {
            return false;
        }
        String name = method.getName();
        // A bare get or is fails the length checks. isXxx counts only with a primitive boolean
        // return, so an isXxx returning Boolean is not a getter.
        return (name.startsWith("get") && name.length() > 3)
            || (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class);
    }

    /**
     * setXxx(value) with one parameter.
     */
    public static boolean isSetterMethod(Method method) {
        String name = method.getName();
        return name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1;
    }

    /**
     * The field name of a getter or setter: getName gives name, isRunning gives running.
     */
    public static String getFieldName(Method method) {
        String name = method.getName();
        // Only meaningful for names the checks above accept: setUrl drops three characters and
        // yields url, while getURL yields uRL because only the first letter is lowered.
        int prefix = name.startsWith("is") ? 2 : 3;
        return StringUtils.uncapitalize(name.substring(prefix));
    }

    public static Method findGetterMethod(Class<?> clazz, Field field) {
        String suffix = StringUtils.capitalize(field.getName());
        Method method = findMethod(clazz, "get" + suffix);
        // The isXxx lookup runs only when getXxx is absent and the field is boolean or Boolean.
        if (method == null && (field.getType() == boolean.class || field.getType() == Boolean.class)) {
            method = findMethod(clazz, "is" + suffix);
        }
        return method;
    }

    public static Method findSetterMethod(Class<?> clazz, Field field) {
        // getMethod matches parameter types exactly, so a setter taking a supertype or the boxed
        // form of the field type is not found.
        return findMethod(clazz, "set" + StringUtils.capitalize(field.getName()), field.getType());
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
