package com.selsaza.psnext.poolmansql;

import com.selsaza.psnext.poolmanutil.JDBCPoolMetaData;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One physical connection kept by a JDBCPool, with the time it was last used.
 */
public class PoolManConnection {

    private final Connection connection;
    private final JDBCPoolMetaData metaData;
    private long lastUsed = System.currentTimeMillis();

    public PoolManConnection(Connection connection, JDBCPoolMetaData metaData) {
        this.connection = connection;
        this.metaData = metaData;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Marks the connection as used now, so that the skimmer keeps it.
     */
    public void touch() {
        lastUsed = System.currentTimeMillis();
    }

    /**
     * @return true when unused for longer than lifeSeconds (never when lifeSeconds is 0 or less)
     */
    public boolean isExpired(int lifeSeconds) {
        return lifeSeconds > 0 && System.currentTimeMillis() - lastUsed > lifeSeconds * 1000L;
    }

    public boolean isClosed() {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    /**
     * Checks that the database answers, with the pool's test query when it has one, and keeps the
     * connection alive.
     * @throws SQLException when the connection doesn't work
     */
    public void ping() throws SQLException {
        String query = metaData.getTestQuery();
        if (query != null && query.length() > 0) {
            Statement stmt = connection.createStatement();
            try {
                stmt.executeQuery(query).close();
            } finally {
                stmt.close();
            }
        } else if (!connection.isValid(30)) {
            throw new SQLException("The connection to " + metaData.getUrl() + " is no longer valid.");
        }
        touch();
    }
}
