/*
 * Creates interface proxies that do nothing: every call ignores its arguments and returns
 * ObjectUtils.getDefaultValue for the method's return type.
 */
package jp.syvevik.adv.common.utils.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.syvevik.adv.common.utils.ObjectUtils;

/**
 * Dummy Object
 * 
 */
public class DummyProxyFactory {

    /**
     * Dummy Objectを生成する
     * @param <T>
     * @param view
     * 
     * @return Proxy instance
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Class<T> view) {
        T t = (T) Proxy.newProxyInstance(view.getClassLoader(), new Class[] { view }, new DefaultInvocationHandler());
        // True only when view extends ProxyAware; setProxy is then answered by the same do-nothing
        // handler.
        if (t instanceof ProxyAware) {
            ((ProxyAware) t).setProxy(t);
        }
        return t;
    }

    private static class DefaultInvocationHandler implements InvocationHandler {

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // いずれかはvoidになる
            return ObjectUtils.getDefaultValue(m.getReturnType());
        }
    }
}
