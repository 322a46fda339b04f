package jp.syvevik.adv.common.utils.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 
 * Proxy Instance generate factory class.
 * 
 */
public class GenericProxyFactory {

    /**
     * 新規のProxyを生成する
     * @param <T> Interface
     * @param view
     * @param target
     *
     * @return Create a proxy Instance
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Class<T> view, Object target) {
        T t = (T) Proxy.newProxyInstance(view.getClassLoader(), new Class[] { view }, new DefaultInvocationHandler<Object>(target));
        if (t instanceof ProxyAware) {
            ((ProxyAware) t).setProxy(t);
        }
        return t;
    }

    /**
     * 委譲モデル
     * @param <T>
     *
     */
    private static class DefaultInvocationHandler<T> implements InvocationHandler {

        private T target;

        public DefaultInvocationHandler(T target) {
            this.target = target;
        }

        /* (非 Javadoc)
         * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
         */
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            try {
                // True when the target's class declares or inherits the method, e.g. an interface
                // it implements; other methods are looked up by name and parameter types.
                if (m.getDeclaringClass().isAssignableFrom(target.getClass())) {
                    return m.invoke(target, args);
                } else {
                    // getMethod finds only public methods and throws NoSuchMethodException itself
                    // when none matches, so the null check below never fires.
                    Method method = target.getClass().getMethod(m.getName(), m.getParameterTypes());
                    if (null == method) {
                        throw new NoSuchMethodException(m.toString());
                    }
                    return method.invoke(target, args);
                }
            } catch (InvocationTargetException e) {
                // the caller gets the target's own exception
                throw e.getCause();
            }
        }
    }
}
