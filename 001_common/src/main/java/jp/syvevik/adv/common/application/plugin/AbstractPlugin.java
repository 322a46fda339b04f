/*
 * Wraps an application in a dynamic proxy that implements every interface of the application's
 * class and sends each call to the handler a subclass supplies. The returned proxy is itself an
 * Application, and the plugin's priority is a plain settable value.
 */
package jp.syvevik.adv.common.application.plugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.utils.ClassUtils;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

public abstract class AbstractPlugin extends AbstractLifecycle 
implements ApplicationPlugin, Lifecycle
{
    protected int priority;
    
    /**
     * Called once for each install with the application being wrapped, so any handlers or hooks it
     * registers are added again on every install.
     */
    protected abstract InvocationHandler getInvocationHandler( Application app );
    
//  @see ApplicationPlugin    
    public Application install( Application app ){
        ClassLoader cl = app.getClass().getClassLoader();
        Class[] ifaces = ClassUtils.getAllInterfacesAsArray( app.getClass() );
        // The proxy implements only interfaces, so callers must use it through Application or
        // another interface and never cast it to the concrete class.
        return ( Application )Proxy.newProxyInstance( cl, ifaces, 
                getInvocationHandler( app ));
    }

//  @see Priority
    public int getPriority(){
        return priority;
    }
    
    public void setPriority( int priority ){
        this.priority = priority;
    }
}
