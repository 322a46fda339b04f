/*
 * Ties an application's lifecycle to an exclusive lock held through a ResourceLocker. Install
 * creates a locker from the configured factory and wraps the application: start first blocks until
 * the lock is acquired, and stop releases the lock afterwards. It also registers a JVM shutdown
 * hook that releases a still-held lock. When the locker reports a failure to keep the lock, the
 * application is stopped within the termination timeout and the JVM exits with the configured exit
 * code. The plugin's own start and stop do nothing.
 */
package jp.syvevik.adv.common.application.plugin.ha;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.plugin.AbstractPlugin;
import jp.syvevik.adv.common.utils.concurrent.TimeoutableExecutor;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.misc.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaPlugin extends AbstractPlugin
{
//  logger
    private static final Logger LOGGER = LoggerFactory.getLogger( HaPlugin.class );

    /**
     * Exit status passed to System.exit after a lock failure; 2 unless changed.
     */
    protected static final int DEFAULT_EXIT_CODE = 2;
    /**
     * Limit for stopping the application after a lock failure; it is used both as the
     * application's stop timeout and as the executor's wait.
     */
    protected static final long DEFAULT_TERMINATION_TIMEOUT = 200L;
    
    private final AtomicInteger exitCode = new AtomicInteger( DEFAULT_EXIT_CODE );
    private final AtomicLong terminationTimeout = new AtomicLong( DEFAULT_TERMINATION_TIMEOUT );
    
    private final AtomicReference< ResourceLocker.Factory > factory =
            new AtomicReference< ResourceLocker.Factory >();
    
//  @see AbstractLifecycle    
    @Override
    protected void doStart() throws Exception {}

//  @see AbstractLifecycle    
    @Override
    protected void doStop( long timeout ) throws Exception {}
    
    public int getExitCode(){
        return exitCode.get();
    }
    
    public void setExitCode( int exitCode ){
        this.exitCode.set( exitCode );
    }
    
    public long getTerminationTimeout(){
        return terminationTimeout.get();
    }
    
    public void setTerminationTimeout( long timeout ){
        this.terminationTimeout.set( timeout );
    }
    
    public ResourceLocker.Factory getFactory(){
        return factory.get();
    }
    
    public void setFactory( ResourceLocker.Factory factory ){
        this.factory.set( factory );
    }
    
//  @see AbstractPlugin    
    @Override
    protected InvocationHandler getInvocationHandler( Application application ) {
//      create the resource locker instance.
        final ResourceLocker locker = getFactory().create( application );

//      set exception listener to the locker
        locker.setExceptionListener( new ExceptionListener(){
            public void onException( Exception exception ) {
                LOGGER.error( new StringBuilder( "failed to keep exclusive lock"
                        ).append( " for application: " ).append( application.getName()
                        ).toString(), exception );
                // Any failure to keep the lock ends the process, because terminate exits the JVM.
                terminate( application );
            }
        });

//      install a shutdown hook which will release the lock on shutting down.
        final XThreadFactory xtf = new XThreadFactory( new StringBuilder(
                getClass().getSimpleName() ).append( ".shutdown-hook"
                ).toString() );
        // Registered once per install and never removed; the System.exit in terminate also runs
        // this hook, which releases the lock if it is still held.
        Runtime.getRuntime().addShutdownHook( xtf.newThread( new Runnable(){
            public void run() {
                try{
                    if( locker != null && locker.isLocked() ){
                        locker.unlock();
                    }
                }catch( Exception e ){
                    LOGGER.error( new StringBuilder( "failed to release exclusive lock"
                            ).append( " for application: " ).append( application.getName()
                            ).toString(), e );
                }
            }
        }));
        
        return new IHandler( locker, application );
    }

    /**
     * Stops the application through a TimeoutableExecutor and logs any failure rather than
     * throwing it. The finally block then always exits the JVM, so the exit happens even when
     * stopping fails or times out.
     */
    protected void terminate( final Application application ){
        final TimeoutableExecutor executor = new TimeoutableExecutor();
        try{
            executor.execute( new Callable< Boolean >(){
                @Override
                public Boolean call(){
                    boolean r = false;
                    try{
                        application.stop( getTerminationTimeout() );
                        r = true;
                    }catch( Exception e ){
                        LOGGER.error( new StringBuilder( "failed to stop application" 
                                ).append( ": " ).append( application.getName()
                                ).toString(), e );
                    }
                    
                    return r;
                }
            }, getTerminationTimeout() );
        }catch( Exception e ){
            LOGGER.error( new StringBuilder( "failed to terminate application" 
                    ).append( ": " ).append( application.getName()
                    ).toString(), e );
        }finally{
            System.exit( getExitCode() );
        }
    }
    
//  inner class definition.
    protected class IHandler implements InvocationHandler
    {
        private final ResourceLocker locker;
        private final Application application;
        
        public IHandler( ResourceLocker locker, Application application ){
            this.locker = locker;
            this.application = application;
        }

        /**
         * Reflective call that rethrows the application's own exception instead of
         * InvocationTargetException.
         */
        private Object invokeTarget( Method method, Object[] args ) throws Throwable {
            try{
                return method.invoke( application, args );
            }catch( InvocationTargetException e ){
                throw e.getCause();
            }
        }

//      @see InvocationHandler    
        @Override
        public Object invoke( Object proxy, Method method, Object[] args )
                throws Throwable {
            if( method.getName().equals( "start" )){
                // Blocks until the lock is acquired, so the application starts only while holding
                // it; if lock throws, start is never invoked.
                locker.lock();
                
                return invokeTarget( method, args );
            }
            
            if( method.getName().equals( "stop" )){
                try{
                    return invokeTarget( method, args );
                }finally{
                    // In finally, so the lock is released even when the application's stop throws.
                    locker.unlock();
                }
            }
            
            // Every other method goes straight to the application.
            return method.invoke( application, args );
        }        
    }
}
