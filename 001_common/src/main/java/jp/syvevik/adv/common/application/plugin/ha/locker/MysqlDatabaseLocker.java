/*
 * A database locker that retries the lock only for SQL state 41000, together with a factory that
 * builds such lockers from its settings.
 */
package jp.syvevik.adv.common.application.plugin.ha.locker;

import java.sql.SQLException;

import jp.syvevik.adv.common.application.plugin.ha.ResourceLocker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlDatabaseLocker extends AbstractDatabaseLocker
{
//  factory definition
    public static class MysqlDatabaseLockerFactory extends AbstractFactory
    {
//      @see ResourceLocker.Factory
        @Override
        public ResourceLocker create( Object resource ){
            // The resource argument is not used; every locker gets the same configured SQL and
            // data source.
            MysqlDatabaseLocker r = new MysqlDatabaseLocker();
            r.setLockSql( lockSql );
            r.setKeepAliveSql( keepAliveSql );
            r.setDataSource( dataSource );
            // Settings of zero or less fall back to defaults; for example, 0 gives a 5000
            // keep-alive interval and a 2000 acquire interval.
            r.setKeepAliveInterval( keepAliveInterval > 0 ? keepAliveInterval : 
                DEFAULT_KEEP_ALIVE_INTERVAL );
            r.setLockAcquireInterval( lockAcquireInterval > 0 ? lockAcquireInterval :
                DEFAULT_LOCK_ACQUIRE_INTERVAL );
            
            return r;
        }
    }
    
//  logger
    private static final Logger LOGGER = LoggerFactory.getLogger( MysqlDatabaseLocker.class );
    
//  @see AbstractDatabaseLocker    
    @Override
    protected boolean retryOnException( Exception e ) {
        // Any other exception, including the row-count failure from doLock, is not retried.
        if( !( e instanceof SQLException )){
            return false;
        }
        
        SQLException sqle = ( SQLException )e;
        if( "41000".equals( sqle.getSQLState() )){
            LOGGER.info( "lock wait timeout exceeded" );
            
            return true;
        }
        
        return false;
    }
}
