/*
 * Exercises JDBCPool registered with the process-wide SQLManager and reached through DriverManager
 * with a poolman URL: lending and returning connections, refusing a request over the maximum, a
 * removed pool, and a failing connect string. Each pool gets its own in-memory Derby database
 * named after the pool. tearDown destroys every pool, so each test starts with an empty
 * SQLManager.
 */
package com.selsaza.psnext.poolmanutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.poolmansql.PoolManConnectionHandle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

/**
 * The domain pool as the server uses it: registered with SQLManager under the domain name and
 * reached through jdbc:poolman://domain, on an in-memory Derby database.
 */
public class JDBCPoolTest {

    @After
    public void tearDown() {
        // SQLManager is a singleton, so pools left registered here would carry into the next test.
        SQLManager.getInstance().destroyPools();
    }

    /**
     * Starts with one connection and allows up to max; the timeout of 1 bounds how long a request
     * over the maximum waits before failing.
     */
    private JDBCPool createPool(String name, int max) {
        JDBCPoolMetaData md = new JDBCPoolMetaData();
        md.setPoolName(name);
        md.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        // create=true has Derby make the in-memory database on first connect, so no setup is
        // needed.
        md.setUrl("jdbc:derby:memory:" + name + ";create=true");
        md.setInitialConnections(1);
        md.setMaxConnections(max);
        md.setConnectionTimeout(1);
        JDBCPool pool = new JDBCPool(md);
        SQLManager.getInstance().addPool(name, pool);
        return pool;
    }

    @Test
    public void lendsAndTakesBackConnections() throws Exception {
        JDBCPool pool = createPool("pooltest1", 2);
        assertTrue(pool.isInitialized());
        // Loads and instantiates the PoolMan class before DriverManager is asked for a poolman
        // URL.
        Class.forName("com.selsaza.psnext.poolmansql.PoolMan").newInstance();

        // The name is upper case here but lower case below and when the pool was added, so the
        // lookup is expected to ignore case.
        Connection c = DriverManager.getConnection("jdbc:poolman://POOLTEST1");
        assertTrue(c instanceof PoolManConnectionHandle);
        Statement s = c.createStatement();
        s.execute("create table t (i int)");
        s.execute("insert into t values (7)");
        ResultSet rs = s.executeQuery("select i from t");
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        // The statement reports the handle it was made from, not the underlying Derby connection.
        assertEquals(c, s.getConnection());
        // Auto commit is turned off before the close so the next borrower can check that the pool
        // restored it.
        c.setAutoCommit(false);
        c.close();
        assertTrue(c.isClosed());

        // the connection came back with auto commit restored
        Connection c2 = DriverManager.getConnection("jdbc:poolman://pooltest1");
        assertTrue(c2.getAutoCommit());
        // c2 and c3 fill the maximum of 2, so the third request must fail.
        Connection c3 = DriverManager.getConnection("jdbc:poolman://pooltest1");
        try {
            DriverManager.getConnection("jdbc:poolman://pooltest1");
            fail("the pool is at its maximum");
        } catch (SQLException expected) {
            // waited the connection timeout
        }
        c2.close();
        c3.close();
        assertTrue(pool.hasGoodConnections());
    }

    @Test
    public void stoppedPoolLendsNothing() throws Exception {
        JDBCPool pool = createPool("pooltest2", 5);
        // Removing the pool stops it while the test still holds the object, whose getConnection
        // must then throw.
        SQLManager.getInstance().removePool("pooltest2");
        assertFalse(pool.isValid());
        try {
            pool.getConnection();
            fail("a stopped pool lends no connection");
        } catch (SQLException expected) {
            // stopped
        }
    }

    /**
     * A domain whose connect string fails (PSServer.properties' connect string, run on each new
     * connection): the pool reports the failure and closes the connection it opened, so a server
     * whose pool keeps failing does not run the database out of connections.
     */
    @Test
    public void aConnectionWhoseConnectStringFailsIsClosed() throws Exception {
        // Records every connection the wrapping driver opens, so the test can check whether the
        // pool closed it.
        final java.util.List<Connection> opened = new java.util.ArrayList<Connection>();
        // Accepts only jdbc:recording: URLs, so it never takes the poolman or plain Derby URLs of
        // the other tests.
        java.sql.Driver recording = new org.apache.derby.jdbc.EmbeddedDriver() {
            public boolean acceptsURL(String url) { return url.startsWith("jdbc:recording:"); }
            public Connection connect(String url, java.util.Properties info) throws SQLException {
                if (!acceptsURL(url))
                    return null;
                // Strips the 15-character prefix jdbc:recording:, e.g.
                // jdbc:recording:memory:pooltest3;create=true becomes
                // jdbc:derby:memory:pooltest3;create=true.
                Connection c = super.connect("jdbc:derby:" + url.substring(15), info);
                opened.add(c);
                return c;
            }
        };
        // Deregistered in the finally block so the wrapper does not outlive this test.
        DriverManager.registerDriver(recording);
        try {
            JDBCPoolMetaData md = new JDBCPoolMetaData();
            md.setPoolName("pooltest3");
            md.setUrl("jdbc:recording:memory:pooltest3;create=true");
            // The schema does not exist, so running this on each new connection fails.
            md.setConnectString("SET SCHEMA NO_SUCH_SCHEMA");
            md.setInitialConnections(1);
            md.setMaxConnections(2);
            // The constructor does not throw on the failure; the pool reports it through
            // isInitialized.
            JDBCPool pool = new JDBCPool(md);
            assertFalse(pool.isInitialized());
            // Exactly one connection was opened for the one initial connection, and it must
            // already be closed.
            assertEquals(1, opened.size());
            assertTrue(opened.get(0).isClosed());
        } finally {
            DriverManager.deregisterDriver(recording);
        }
    }
}
