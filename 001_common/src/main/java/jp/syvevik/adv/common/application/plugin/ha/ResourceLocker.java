/*
 * Contract for an exclusive lock on a resource, created for each resource by a Factory, with a
 * listener for failures the implementation reports.
 */
package jp.syvevik.adv.common.application.plugin.ha;

import jp.syvevik.adv.common.utils.misc.ExceptionListener;

public interface ResourceLocker
{
//  an exclusive lock factory.
    interface Factory {
        ResourceLocker create( Object resource );
    }
    
    boolean isLocked();
    
    void lock() throws Exception;
    
    void unlock() throws Exception;
 
    void setExceptionListener( ExceptionListener listener );
}
