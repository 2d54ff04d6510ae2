package com.selsaza.psnext.poolmansql;

import com.selsaza.psnext.poolmanutil.JDBCPool;
import com.selsaza.psnext.poolmanutil.SQLManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver of the URLs jdbc:poolman://poolName: it lends a connection of the JDBCPool that
 * SQLManager holds under that name. Loading the class registers it with DriverManager.
 */
public class PoolMan implements Driver {

    public static final String URL_PREFIX = "jdbc:poolman://";

    static {
        try {
            DriverManager.registerDriver(new PoolMan());
        } catch (SQLException e) {
            // Rethrown as an error because a static initializer cannot throw a checked exception;
            // loading the class then fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    public PoolMan() {
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Null, not an exception, tells DriverManager that the URL belongs to another driver.
            return null;
        }
        String name = url.substring(URL_PREFIX.length());
        JDBCPool pool = SQLManager.getInstance().getPool(name);
        if (pool == null) {
            throw new SQLException("No connection pool named " + name + ".");
        }
        // The info properties are ignored; the pool's own settings supply user and password.
        return pool.getConnection();
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
