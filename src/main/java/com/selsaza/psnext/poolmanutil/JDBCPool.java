package com.selsaza.psnext.poolmanutil;

import com.selsaza.psnext.poolmansql.PoolManConnection;
import com.selsaza.psnext.poolmansql.PoolManConnectionHandle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * A pool of JDBC connections of one domain, opened through DriverManager (or the data source
 * named by the meta data). Callers reach it through the URL jdbc:poolman://poolName (see
 * com.selsaza.psnext.poolmansql.PoolMan); closing the handle they get gives the connection back.
 */
public class JDBCPool {
    private static Logger log = Logger.getLogger(JDBCPool.class);

    private final JDBCPoolMetaData metaData;

    /** Open connections that nobody uses, the most recently given back first. */
    private final LinkedList idle = new LinkedList();

    /** Connections handed out. */
    private final Set lent = new HashSet();

    private boolean running = false;
    private boolean initialized = false;
    private Timer skimmer;

    // statistics
    private long requests;
    private long created;
    private long destroyed;
    private long waits;

    /**
     * Creates the pool. With initial connections, the pool starts at once and opens them.
     */
    public JDBCPool(JDBCPoolMetaData metaData) {
        this.metaData = metaData;
        if (metaData.getInitialConnections() > 0) {
            start();
        }
    }

    public JDBCPoolMetaData getMetaData() {
        return metaData;
    }

    public JDBCPoolMetaData getPoolMetaData() {
        return metaData;
    }

    /**
     * Lets the pool hand out connections, opens its initial (at least its minimum) connections and
     * starts the skimmer. The pool is initialized when these connections could be opened.
     */
    public synchronized void start() {
        running = true;
        int wanted = Math.max(metaData.getInitialConnections(), metaData.getMinConnections());
        try {
            while (idle.size() + lent.size() < wanted) {
                idle.addLast(open());
            }
            initialized = true;
        } catch (SQLException e) {
            initialized = false;
            log.error("Pool " + metaData.getPoolName() + ": could not open its first connections to " + metaData.getUrl(), e);
        }
        if (skimmer == null && metaData.getSkimmerFrequency() > 0) {
            long period = metaData.getSkimmerFrequency() * 1000L;
            skimmer = new Timer("JDBCPool skimmer " + metaData.getPoolName(), true);
            skimmer.schedule(new TimerTask() {
                public void run() {
                    skim();
                }
            }, period, period);
        }
        if (metaData.isVerboseLogging()) {
            log.info("Pool " + metaData.getPoolName() + " started with " + idle.size() + " connections");
        }
    }

    /**
     * Stops the pool: no more connections are handed out, the unused ones are closed, and the
     * lent ones are closed when they come back.
     */
    public synchronized void stop() {
        running = false;
        initialized = false;
        if (skimmer != null) {
            skimmer.cancel();
            skimmer = null;
        }
        closeIdle();
        notifyAll();
        if (metaData.isVerboseLogging()) {
            log.info("Pool " + metaData.getPoolName() + " stopped");
        }
    }

    /**
     * Closes all unused connections; the pool stays running and opens new ones as needed.
     */
    public synchronized void flush() {
        closeIdle();
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * @return true while the pool is started and could open its connections
     */
    public synchronized boolean isValid() {
        return running && initialized;
    }

    /**
     * Takes a connection and asks the driver whether it works (the test query is not used: the
     * tables it reads may not exist yet).
     * @return true when the pool gives a working connection
     */
    public boolean hasGoodConnections() {
        Connection conn = null;
        try {
            conn = getConnection();
            return ((PoolManConnectionHandle) conn).getPooledConnection().getConnection().isValid(30);
        } catch (SQLException e) {
            log.warn("Pool " + metaData.getPoolName() + " has no good connection", e);
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // already reported
                }
            }
        }
    }

    /**
     * @return the pool that lends the connections: this pool
     */
    public JDBCPool getClientPool() {
        return this;
    }

    /**
     * Makes sure the pool holds one working connection and returns it. The connection stays in the
     * pool, unlent.
     * @param key unused; all connections of the pool are alike
     */
    public synchronized PoolManConnection getClient(Object key) throws SQLException {
        if (!running) {
            throw new SQLException("The connection pool " + metaData.getPoolName() + " is not started.");
        }
        while (!idle.isEmpty()) {
            PoolManConnection pc = (PoolManConnection) idle.getFirst();
            try {
                pc.ping();
                return pc;
            } catch (SQLException e) {
                idle.removeFirst();
                destroy(pc);
            }
        }
        PoolManConnection pc = open();
        idle.addFirst(pc);
        return pc;
    }

    /**
     * Lends a connection. When all are lent and the pool is at its maximum, waits up to the
     * connection timeout for one to come back (or opens one more when the size is a threshold).
     * @return a handle whose close() gives the connection back
     */
    public synchronized Connection getConnection() throws SQLException {
        requests++;
        long deadline = System.currentTimeMillis() + metaData.getConnectionTimeout() * 1000L;
        while (true) {
            if (!running) {
                throw new SQLException("The connection pool " + metaData.getPoolName() + " is not started.");
            }
            while (!idle.isEmpty()) {
                PoolManConnection pc = (PoolManConnection) idle.removeFirst();
                if (pc.isClosed() || pc.isExpired(metaData.getConnectionLife())) {
                    destroy(pc);
                    continue;
                }
                return lend(pc);
            }
            if (lent.size() < metaData.getMaxConnections() || metaData.isSizeIsThreshold()) {
                return lend(open());
            }
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                throw new SQLException("Timed out waiting for a free connection of pool " + metaData.getPoolName() + ".");
            }
            waits++;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while waiting for a connection of pool " + metaData.getPoolName() + ".");
            }
        }
    }

    private Connection lend(PoolManConnection pc) {
        lent.add(pc);
        pc.touch();
        return new PoolManConnectionHandle(this, pc);
    }

    /**
     * Takes back a lent connection: ends its open transaction and keeps it for the next caller,
     * or closes it when the pool is stopped or above its maximum.
     */
    public synchronized void returnConnection(PoolManConnection pc) {
        if (!lent.remove(pc)) {
            return;
        }
        boolean keep = running && !pc.isClosed() && idle.size() + lent.size() < metaData.getMaxConnections();
        if (keep) {
            try {
                Connection conn = pc.getConnection();
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                    conn.setAutoCommit(true);
                }
                conn.clearWarnings();
            } catch (SQLException e) {
                keep = false;
            }
        }
        if (keep) {
            pc.touch();
            idle.addFirst(pc);
        } else {
            destroy(pc);
        }
        notifyAll();
    }

    /**
     * Opens a new physical connection and runs the connect string on it.
     */
    private PoolManConnection open() throws SQLException {
        Connection conn;
        String ds = metaData.getDataSource();
        if (ds != null && ds.length() > 0) {
            try {
                DataSource source = (DataSource) new InitialContext().lookup(ds);
                conn = metaData.getUser() == null ? source.getConnection()
                        : source.getConnection(metaData.getUser(), metaData.getPassword());
            } catch (NamingException e) {
                throw new SQLException("Data source " + ds + " not found: " + e.getMessage(), e);
            }
        } else {
            if (metaData.getDriver() != null && metaData.getDriver().length() > 0) {
                try {
                    Class.forName(metaData.getDriver());
                } catch (ClassNotFoundException e) {
                    throw new SQLException("JDBC driver " + metaData.getDriver() + " not found.", e);
                }
            }
            if (metaData.getUser() == null || metaData.getUser().length() == 0) {
                conn = DriverManager.getConnection(metaData.getUrl());
            } else {
                conn = DriverManager.getConnection(metaData.getUrl(), metaData.getUser(), metaData.getPassword());
            }
        }
        String connectString = metaData.getConnectString();
        if (connectString != null && connectString.length() > 0) {
            try {
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute(connectString);
                } finally {
                    stmt.close();
                }
            } catch (SQLException e) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                    // the first error is reported
                }
                throw e;
            }
        }
        created++;
        if (metaData.isVerboseLogging()) {
            log.info("Pool " + metaData.getPoolName() + " opened a connection to " + metaData.getUrl());
        }
        return new PoolManConnection(conn, metaData);
    }

    private void destroy(PoolManConnection pc) {
        destroyed++;
        try {
            pc.getConnection().close();
        } catch (SQLException e) {
            log.debug("Pool " + metaData.getPoolName() + ": error while closing a connection", e);
        }
    }

    private void closeIdle() {
        while (!idle.isEmpty()) {
            destroy((PoolManConnection) idle.removeFirst());
        }
    }

    /**
     * Closes the unused connections older than their life, at most shrinkBy of them, keeping the
     * minimum number of connections open.
     */
    synchronized void skim() {
        int closed = 0;
        List old = new ArrayList();
        for (int i = idle.size() - 1; i >= 0; i--) {
            PoolManConnection pc = (PoolManConnection) idle.get(i);
            if (closed >= metaData.getShrinkBy() || idle.size() + lent.size() - closed <= metaData.getMinConnections()) {
                break;
            }
            if (pc.isClosed() || pc.isExpired(metaData.getConnectionLife())) {
                old.add(pc);
                closed++;
            }
        }
        for (int i = 0; i < old.size(); i++) {
            idle.remove(old.get(i));
            destroy((PoolManConnection) old.get(i));
        }
        if (closed > 0 && metaData.isVerboseLogging()) {
            log.info("Pool " + metaData.getPoolName() + " closed " + closed + " unused connections");
        }
    }

    public synchronized void clearStatistics() {
        requests = 0;
        created = 0;
        destroyed = 0;
        waits = 0;
    }

    public synchronized String toString() {
        return "JDBCPool " + metaData.getPoolName() + " [idle " + idle.size() + ", lent " + lent.size()
                + ", requests " + requests + ", waits " + waits + ", opened " + created + ", closed " + destroyed + "]";
    }
}
