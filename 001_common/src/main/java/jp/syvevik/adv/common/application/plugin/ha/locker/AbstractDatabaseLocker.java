/*
 * Implements the lock on top of a database transaction. doLock runs the lock query on one cached
 * connection with autocommit off, requires exactly one row, and then schedules a repeating
 * keep-alive update on a single background thread. The transaction stays open until doUnlock rolls
 * it back, closes the connection and shuts the thread down. A failed lock query is rolled back and
 * then either retried, when the subclass's retryOnException says so, or thrown. Keep-alive
 * failures go to the exception listener, or are logged when none is set.
 */
package jp.syvevik.adv.common.application.plugin.ha.locker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import jp.syvevik.adv.common.application.plugin.ha.ResourceLocker;
import jp.syvevik.adv.common.utils.JdbcUtils;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.misc.ExceptionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * extends in order to lock a database resource.<br>
 * 
 */
public abstract class AbstractDatabaseLocker extends AbstractResourceLocker
{
//  logger
    private static final Logger LOGGER = LoggerFactory.getLogger( AbstractDatabaseLocker.class );

    /**
     * Default keep-alive period in milliseconds; 5000 runs the update about five seconds after the
     * previous run ends.
     */
    protected static final long DEFAULT_KEEP_ALIVE_INTERVAL = 5000L;

    protected final AtomicLong keepAliveInterval;
    protected final AtomicReference< String > lockSql = new AtomicReference< String >();
    protected final AtomicReference< String > keepAliveSql = new AtomicReference< String >();
    /**
     * The one connection whose open transaction holds the lock; null before the first lock and
     * after each unlock.
     */
    protected final AtomicReference< Connection > connection = new AtomicReference< Connection >();
    protected final AtomicReference< DataSource > dataSource = new AtomicReference< DataSource >();
    // A single thread runs the keep-alive task; unlock shuts it down and the next lock makes a new one.
    protected volatile ScheduledExecutorService keepAliveExecutor;
    
    public AbstractDatabaseLocker(){
        keepAliveInterval = new AtomicLong( DEFAULT_KEEP_ALIVE_INTERVAL );
    }
    
    public String getLockSql(){
        return lockSql.get();
    }
    
    public void setLockSql( String sql ){
        lockSql.set( sql );
    }
    
    public String getKeepAliveSql(){
        return keepAliveSql.get();
    }
    
    public void setKeepAliveSql( String sql ){
        keepAliveSql.set( sql );
    }
    
    public long getKeepAliveInterval(){
        return keepAliveInterval.get();
    }
    
    public void setKeepAliveInterval( long interval ){
        keepAliveInterval.set( interval );
    }
    
    public DataSource getDataSource(){
        return dataSource.get();
    }
    
    public void setDataSource( DataSource dataSource ){
        this.dataSource.set( dataSource );
    }
    
    /**
     * Returning true makes doLock swallow the exception and report false, so lock waits and tries
     * again; returning false rethrows it.
     */
    protected abstract boolean retryOnException( Exception exception );
    
//  @see AbstractResourceLocker   
    @Override
    protected boolean doLock() throws Exception {
        // Reuses the cached connection, so a retry after a rollback runs on the same connection.
        final Connection con = getConnection();
        
        boolean r = false;
        ResultSet rs = null;
        PreparedStatement statement = null;
        try{
            statement = con.prepareStatement( getLockSql() );
            rs = statement.executeQuery();
            
            // Counts all rows, so both zero rows and two rows fail the check below.
            int count = 0;
            while( rs.next() ) ++count;
            
            //  check the result... the result count should be one.
            if( count != 1 ){
                throw new Exception( new StringBuilder( "invalid result set" ).append( ", count: " 
                        ).append( count ).append( ", lock sql: " 
                        ).append( getLockSql()).toString());
            }

//          schedule the keep-alive task.
            long interval = getKeepAliveInterval();
            // A new thread pool is made for the first lock and after each unlock, because a
            // shut-down executor cannot take new tasks.
            if( keepAliveExecutor == null || keepAliveExecutor.isShutdown() ){
                keepAliveExecutor = Executors.newScheduledThreadPool( 1,
                        new XThreadFactory( getClass().getSimpleName(), true ));
            }
            // The first run comes one interval after scheduling, and each later run one interval
            // after the previous run ends; with 5000 and quick updates, runs fall near 5 s, 10 s
            // and 15 s.
            keepAliveExecutor.scheduleWithFixedDelay( new KeepAliveTask(), 
                    interval, interval, TimeUnit.MILLISECONDS );
            
            r = true;
        }catch( Exception e ){
            try{
                // Ends the failed transaction; a rollback failure is only logged, so the original
                // exception is the one handled.
                con.rollback();
            }catch( Exception re ){
                LOGGER.warn( "failed to roll back the lock transaction", re );
            }
            // The row-count exception above also reaches this point, so the subclass decides
            // whether that failure is retried.
            if( !retryOnException( e )){
                throw e;
            }
        }finally{
            JdbcUtils.closeQuietly( rs );
            JdbcUtils.closeQuietly( statement );
        }
        
        return r;
    }

//  @see AbstractResourceLocker
    @Override
    protected boolean doUnlock() throws Exception {
        boolean r = false;
        // Clearing the cache first means the next lock gets a fresh connection even if the
        // rollback below throws.
        final Connection con = connection.getAndSet( null );
        try{
            if( keepAliveExecutor != null && !keepAliveExecutor.isShutdown() ){
                keepAliveExecutor.shutdown();
            }
            
            if( con != null ){
                // Rolling back ends the transaction that held the lock; if it throws, the
                // exception leaves doUnlock, and the finally block still closes the connection.
                con.rollback();
            }
            
            r = true;
        }finally{
            JdbcUtils.closeQuietly( con );
        }
        
        return r;
    }

    /**
     * Returns the cached connection, or opens one with autocommit off. When two threads race,
     * compare-and-set lets one connection win, and the losing thread closes its own and loops to
     * return the winner.
     */
    protected Connection getConnection() throws Exception {
        Connection con = null;
        
        while( true ){
            if(( con = connection.get()) != null ) return con;
            
            con = getDataSource().getConnection();
            con.setReadOnly( false );
            con.setAutoCommit( false );
            
            if( connection.compareAndSet( null, con )){
                LOGGER.info( "acquired a fresh connection: {}", con );
                
                return con;
            }
            
            LOGGER.warn( "discarded a connection: {}", con );
            JdbcUtils.closeQuietly( con );
        }
    }
    
//  inner class definition    
    protected class KeepAliveTask implements Runnable
    {
//      @see Runnable    
        @Override
        public void run(){
            PreparedStatement statement = null;
            try{
                if( isVerbose() && LOGGER.isInfoEnabled() ){
                    LOGGER.info( "start to keep the exclusive lock alive..." );
                }
                
                // Uses the lock connection, so the update runs inside the same open transaction as
                // the lock query.
                final Connection con = connection.get();
                
                statement = con.prepareStatement( getKeepAliveSql() );
                // The keep-alive SQL must take exactly one parameter, the current time in
                // milliseconds, and must update exactly one row.
                statement.setLong( 1, System.currentTimeMillis() );
                int count = statement.executeUpdate();
                if( count != 1 ){
                    throw new Exception( new StringBuilder( "update count is not 1"
                            ).append( ", sql: " ).append( getKeepAliveSql()
                            ).toString());
                }
                
                if( isVerbose() && LOGGER.isInfoEnabled() ){
                    LOGGER.info( "the exclusive lock was successfully kept alive" );
                }
            }catch( Exception e ){
                onException( e );
            }finally{
                JdbcUtils.closeQuietly( statement );
            }
        }

        /**
         * Passes the failure to the listener, which HaPlugin uses to stop the application.
         * Listener errors are logged rather than thrown out of run, because an exception escaping
         * a scheduled task suppresses its later runs.
         */
        protected void onException( Exception exception ) {
            final ExceptionListener listener = getExceptionListener();
            if( listener == null ){
                LOGGER.error( "unhandled exception in keep alive task", exception );
                
                return;
            }
            
            try{
                listener.onException( exception );
            }catch( Exception e ){
                LOGGER.error( "unhandled exception in exception listener", e );
            }
        }
    }
    
    /**
     * Plain configuration fields that a concrete factory copies into each locker it creates.
     */
    protected abstract static class AbstractFactory implements ResourceLocker.Factory
    {
        protected String lockSql;
        protected String keepAliveSql;
        protected DataSource dataSource;
        protected long keepAliveInterval;
        protected long lockAcquireInterval;

        public String getLockSql(){
            return lockSql;
        }
        
        public void setLockSql( String lockSql ){
            this.lockSql = lockSql;
        }
        
        public String getKeepAliveSql(){
            return keepAliveSql;
        }
        
        public void setKeepAliveSql( String keepAliveSql ){
            this.keepAliveSql = keepAliveSql;
        }
        
        public DataSource getDataSource(){
            return dataSource;
        }
        
        public void setDataSource( DataSource dataSource ){
            this.dataSource = dataSource;
        }
        
        public long getKeepAliveInterval(){
            return keepAliveInterval;
        }
        
        public void setKeepAliveInterval( long keepAliveInterval ){
            this.keepAliveInterval = keepAliveInterval;
        }
        
        public long getLockAcquireInterval(){
            return lockAcquireInterval;
        }
        
        public void setLockAcquireInterval( long lockAcquireInterval ){
            this.lockAcquireInterval = lockAcquireInterval;
        }
    }
}
