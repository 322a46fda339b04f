/*
 * Provides the acquire-and-retry loop and the locked state shared by lockers, and leaves the
 * actual lock and release steps to doLock and doUnlock. lock keeps calling doLock, waiting
 * lockAcquireInterval on a monitor between failed attempts, until doLock succeeds, the thread is
 * interrupted or unlock is called. unlock sets the stop flag, wakes the waiting loop and then
 * releases through doUnlock.
 */
package jp.syvevik.adv.common.application.plugin.ha.locker;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.application.plugin.ha.ResourceLocker;
import jp.syvevik.adv.common.utils.misc.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResourceLocker implements ResourceLocker
{
//  logger
    private static final Logger LOGGER = LoggerFactory.getLogger( AbstractResourceLocker.class );
    
    protected static final long DEFAULT_LOCK_ACQUIRE_INTERVAL = 2000L;
    
    /**
     * Monitor for the wait between attempts, so unlock can cut the wait short with notifyAll.
     */
    private final Object guard = new Object();
    
    private final AtomicBoolean locked = new AtomicBoolean( false );
    private final AtomicBoolean verbose = new AtomicBoolean( true );
    /**
     * Set by unlock to end a lock loop running on another thread; reset at the start of each lock.
     */
    private final AtomicBoolean stopLocking = new AtomicBoolean( false );
    private final AtomicLong lockAcquireInterval;
    private final AtomicReference< ExceptionListener > exceptionListener = 
            new AtomicReference< ExceptionListener >();
    
    public AbstractResourceLocker(){
        this.lockAcquireInterval = new AtomicLong( DEFAULT_LOCK_ACQUIRE_INTERVAL );
    }
    
    public final boolean isVerbose(){
        return verbose.get();
    }
    
    public final void setVerbose( boolean verbose ){
        this.verbose.set( verbose );
    }
    
    public final long getLockAcquireInterval(){
        return lockAcquireInterval.get();
    }
    
    public final void setLockAcquireInterval( long interval ){
        this.lockAcquireInterval.set( interval );
    }
    
    public final ExceptionListener getExceptionListener(){
        return exceptionListener.get();
    }
    
//  @see ResourceLocker    
    @Override
    public final void setExceptionListener( ExceptionListener listener ){
        this.exceptionListener.set( listener );
    }
    
    protected abstract boolean doLock() throws Exception;
    
    protected abstract boolean doUnlock() throws Exception;

//  @see ResourceLocker    
    @Override
    public boolean isLocked(){
        return locked.get();
    }
    
//  @see ResourceLocker    
    @Override
    public void lock() throws Exception {
        // Calling lock twice without unlock throws IllegalStateException before any attempt.
        assertNotLocked();
        
        stopLocking.set( false );
        
        while( !stopLocking.get() ){
            if( Thread.currentThread().isInterrupted() ){
                LOGGER.info( "current thread was interrupted" );
                break;
            }
            
            if( isVerbose() && LOGGER.isInfoEnabled() ){
                LOGGER.info( "start to acquire the exclusive lock..." );
            }
            
            if( !doLock() ){
                long interval = getLockAcquireInterval();
                // An interval of zero or less retries at once; the default of 2000 waits up to two
                // seconds unless unlock wakes the loop.
                if( interval > 0 ){
                    synchronized( guard ){
                        // An interrupt during the wait throws InterruptedException out of lock.
                        guard.wait( interval );
                    }
                }
                
                continue;
            }
            
            if( isVerbose() && LOGGER.isInfoEnabled() ){
                LOGGER.info( "the exclusive lock was successfully acquired" );
            }
            
            locked.set( true );
            break;
        }
        
        // The loop ends without the lock only when it was stopped or interrupted, and in that case
        // this throws IllegalStateException.
        assertLocked();
    }

//  @see ResourceLocker    
    @Override
    public void unlock() throws Exception {
        if( isVerbose() && LOGGER.isInfoEnabled() ){
            LOGGER.info( "start to release the exclusive lock..." );
        }
        
        stopLocking.set( true );
        
        synchronized( guard ){
            guard.notifyAll();
        }
        
        // When doUnlock returns false the state stays locked and only an error is logged; an
        // exception from doUnlock propagates with the state unchanged.
        if( doUnlock()){
            locked.set( false );
            
            if( isVerbose() && LOGGER.isInfoEnabled() ){
                LOGGER.info( "the exclusive lock was successfully released" );
            }
        }else{
            LOGGER.error( "failed to release the exclusive lock" );
        }
    }

    protected void assertLocked(){
        if( !locked.get() ){
            throw new IllegalStateException( "the exclusive lock has not been acquired" );
        }
    }

    protected void assertNotLocked(){
        if( locked.get() ){
            throw new IllegalStateException( "the exclusive lock has already been acquired" );
        }
    }
}
