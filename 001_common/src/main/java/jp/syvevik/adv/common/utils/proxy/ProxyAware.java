/*
 * Lets an object receive the proxy that the factories create for it.
 */
package jp.syvevik.adv.common.utils.proxy;

/**
 * プロクシの中で、プロクシ自身を記録するため
 * 
 */
public interface ProxyAware {
    public void setProxy(Object proxy);
}
