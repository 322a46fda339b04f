/*
 * Builds interface proxies of two kinds: map-backed beans, whose getters, is-methods and setters
 * read and write a caller's map keyed by property name, and read-only views that pass only getter
 * and is-method calls to an existing bean. A property name is the method name without its prefix,
 * with the next letter lowercased. A value found in the map is checked against the method's return
 * type before it is returned.
 */
package jp.syvevik.adv.common.utils.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import jp.syvevik.adv.common.utils.ClassUtils;

/**
 * 読み込み専用オブジェクトのProxy<BR>
 * <BR>
 * 
 */
public class BeanProxyFactory {

    /**
     * 臨時Beanを生成
     * 
     * @param <T>
     * @param clazz
     * @param definitions
     * 
     * @return Bean
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Class<T> clazz, Map<String, Object> definitions) {
        // The handler keeps the given map itself, so setter calls on the proxy write into the
        // caller's map and later changes to that map show through the getters.
        T t = (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz },
            new MapInvocationHandler<T>(definitions));
        // The proxy implements only clazz, so this holds when clazz extends ProxyAware; setProxy
        // then runs through the handler as a setter and stores the proxy under the key "proxy".
        if (t instanceof ProxyAware) {
            ((ProxyAware) t).setProxy(t);
        }
        return t;
    }

    /**
     * Mapとて、Beanへもちてくるミドルア
     * 
     */
    private static class MapInvocationHandler<T> implements InvocationHandler {

        private Map<String, Object> map;

        public MapInvocationHandler(Map<String, Object> map) {
            this.map = map;
        }

        public Object invoke(Object obj, Method m, Object[] args) throws Throwable {
            String key = null;
            Object obj1 = null;
            // Dispatch is by name prefix only; any other method, including toString, equals and
            // hashCode called on the proxy, reaches the last branch and throws
            // UnsupportedOperationException.
            if (m.getName().startsWith("get")) {
                key = BeanProxyFactory.getPropertyName(m.getName(), 3);
                obj1 = map.get(key);
            } else if (m.getName().startsWith("set")) {
                key = BeanProxyFactory.getPropertyName(m.getName(), 3);
                if (args.length != 1) {
                    throw new IllegalArgumentException("parameter's length must be 1");
                }
                // A setter leaves obj1 null, so it returns null and skips the type check below.
                map.put(key, args[0]);
            } else if (m.getName().startsWith("is")) {
                key = BeanProxyFactory.getPropertyName(m.getName(), 2);
                obj1 = map.get(key);
            } else {
                throw new UnsupportedOperationException(m.getName());
            }

            if (obj1 != null) {
                // The return type goes through ClassUtils.primitiveToClass before isInstance,
                // because isInstance on a primitive class such as int.class is false for every
                // object.
                Class<?> rt = ClassUtils.primitiveToClass(m.getReturnType());
                if (!rt.isInstance(obj1)) {
                    throw new ClassCastException(new StringBuilder(key).append(" is not a ").append(m.getReturnType().getName()).toString());
                }
            }
            return obj1;
        }
    }

    /**
     * インターフェースから、もち方をする
     * 
     * @param name
     * @param offset
     * @return
     */
    private static String getPropertyName(String name, int offset) {
        StringBuilder result = new StringBuilder();
        // Example: getUserName with offset 3 gives "u" plus "serName", that is "userName";
        // isActive with offset 2 gives "active".
        result.append(name.substring(offset, offset + 1).toLowerCase());
        result.append(name.substring(offset + 1));
        return result.toString();
    }

    /**
     * 読み取り専用Proxyを生成する
     * 
     * @param <T>
     * @param clazz
     * @param proxied
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T getReadOnlyProxy(Class<T> clazz, T proxied) {
        T t = (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz }, new ReadOnlyInvocationHandler<T>(proxied));
        // The read-only proxy refuses setters, so the proxied bean itself is told its proxy.
        if (proxied instanceof ProxyAware) {
            ((ProxyAware) proxied).setProxy(t);
        }
        return t;
    }

    /**
     * Proxy invoke helper class
     * 
     * @param <T>
     * 
     */
    private static class ReadOnlyInvocationHandler<T> implements InvocationHandler {

        private T target;

        public ReadOnlyInvocationHandler(T target) {
            this.target = target;
        }

        public Object invoke(Object o, Method m, Object[] args) throws Throwable {
            // Calls with two or more arguments are rejected first; a one-argument setter still
            // fails on the name check below.
            if (null != args && args.length > 1) {
                throw new RuntimeException(new StringBuilder(m.getName()).append(" is not allowed on a read only bean").toString());
            }

            if (!m.getName().startsWith("get") && !m.getName().startsWith("is")) {
                throw new RuntimeException(new StringBuilder(m.getName()).append(" is not allowed on a read only bean").toString());
            }
            try {
                // The Method belongs to clazz, so the target must be an instance of clazz, which
                // the T parameter requires.
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                // the caller gets the target's own exception
                throw e.getCause();
            }
        }
    }
}
