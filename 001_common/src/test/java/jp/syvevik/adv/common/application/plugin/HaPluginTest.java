/*
 * Starts two application nodes that compete for one database row lock through the HA plugin, and
 * checks that only the holder of the lock runs. Each node is a DefaultApplication passed through
 * HaPlugin.install, with a MysqlDatabaseLocker factory that points at row 1 of ha_lock. The test
 * creates that table and row first. It starts the first node on the test thread and the second on
 * its own thread, because the second start blocks while it waits. Stopping the first node must let
 * the second take over, and a restarted node must get the lock again.
 */
package jp.syvevik.adv.common.application.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.plugin.ha.HaPlugin;
import jp.syvevik.adv.common.application.plugin.ha.locker.MysqlDatabaseLocker;
import jp.syvevik.adv.common.application.util.DefaultApplication;

import org.junit.Test;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

/**
 * The HA plugin with a MySQL locker against the MariaDB server on loopback that .ci/run
 * starts (database hatest, user adv).
 */
public class HaPluginTest {

    /**
     * Each call builds a new data source, so the setup step and each node open their own
     * connections.
     */
    private static MysqlDataSource dataSource() {
        MysqlDataSource ds = new MysqlDataSource();
        // a short lock wait, so a waiting node retries quickly
        ds.setURL("jdbc:mysql://127.0.0.1:3306/hatest?useSSL=false&sessionVariables=innodb_lock_wait_timeout=1");
        ds.setUser("adv");
        ds.setPassword("adv");
        return ds;
    }

    private static Application node(String name) {
        MysqlDatabaseLocker.MysqlDatabaseLockerFactory lockers = new MysqlDatabaseLocker.MysqlDatabaseLockerFactory();
        lockers.setDataSource(dataSource());
        // Both nodes lock the same row with SELECT ... FOR UPDATE, so the row inserted during
        // setup must exist before either node starts.
        lockers.setLockSql("SELECT id FROM ha_lock WHERE id = 1 FOR UPDATE");
        lockers.setKeepAliveSql("UPDATE ha_lock SET alive = ? WHERE id = 1");
        lockers.setKeepAliveInterval(500);
        lockers.setLockAcquireInterval(200);
        HaPlugin plugin = new HaPlugin();
        plugin.setFactory(lockers);
        DefaultApplication app = new DefaultApplication();
        app.setName(name);
        // The test drives the Application that install returns, not the DefaultApplication it was
        // given.
        return plugin.install(app);
    }

    @Test
    public void theSecondNodeWaitsForTheLockAndTakesItWhenTheFirstStops() throws Exception {
        try (Connection con = dataSource().getConnection(); Statement st = con.createStatement()) {
            // IF NOT EXISTS and INSERT IGNORE let the test run again against a database that still
            // has the table and row.
            st.execute("CREATE TABLE IF NOT EXISTS ha_lock (id INT PRIMARY KEY, alive BIGINT) ENGINE=InnoDB");
            st.execute("INSERT IGNORE INTO ha_lock VALUES (1, 0)");
        }
        Application first = node("first");
        final Application second = node("second");
        first.start();
        assertTrue(first.isRunning());
        // second.start() runs on its own thread because it is expected to block while the first
        // node holds the lock. A Runnable cannot throw checked exceptions, so failures are
        // rethrown unchecked.
        Thread standby = new Thread(() -> {
            try {
                second.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        standby.start();
        // Three seconds covers several one-second lock waits, so the second node has had time to
        // try and fail.
        Thread.sleep(3000);
        assertFalse("the second node waits while the first holds the lock", second.isRunning());
        first.stop();
        // join gives up after at most 15 seconds without failing; the next assertion is what
        // catches a takeover that never happened.
        standby.join(15000);
        assertTrue("the second node took the lock", second.isRunning());
        second.stop();
        // Restarting the same application checks that a node which has released the lock can
        // acquire it again.
        second.start();
        assertTrue("a stopped node takes the lock again", second.isRunning());
        second.stop();
    }
}
