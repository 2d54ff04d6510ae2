/*
 * Wraps one physical connection lent by a JDBCPool so that callers see an ordinary Connection. The
 * pool creates the handle in lend() and records the pooled connection as lent; close() hands it
 * back through returnConnection(), after which this handle stays unusable while the physical
 * connection lives on for other callers. Statements made by createStatement are wrapped in
 * PoolManStatement so that their getConnection() leads back here, while prepared and callable
 * statements come straight from the driver.
 */
package com.selsaza.psnext.poolmansql;

import com.selsaza.psnext.poolmanutil.JDBCPool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection a JDBCPool lends. It passes every call to the pooled connection; close() gives
 * that connection back to the pool instead of closing it.
 */
public class PoolManConnectionHandle implements Connection {

    private final JDBCPool pool;
    /**
     * Null once the handle is closed; every forwarding call checks it through delegate(), so this
     * field also serves as the closed flag.
     */
    private PoolManConnection pooled;

    public PoolManConnectionHandle(JDBCPool pool, PoolManConnection pooled) {
        this.pool = pool;
        this.pooled = pooled;
    }

    public PoolManConnection getPooledConnection() {
        return pooled;
    }

    /**
     * Gives the same object as getPooledConnection().
     */
    public PoolManConnection getJdbcConnection() {
        return pooled;
    }

    /**
     * Guards all forwarding calls: after close() they fail with SQLException instead of reaching a
     * connection that may already be lent to another caller.
     */
    private Connection delegate() throws SQLException {
        if (pooled == null) {
            throw new SQLException("The connection is closed.");
        }
        return pooled.getConnection();
    }

    public void close() throws SQLException {
        if (pooled != null) {
            PoolManConnection pc = pooled;
            // Cleared before the pool gets the connection back, so a second close() does nothing
            // and returnConnection() is never asked twice for the same connection.
            pooled = null;
            pool.returnConnection(pc);
        }
    }

    public boolean isClosed() throws SQLException {
        // Reports true after close() without touching the connection, and also when the driver
        // connection itself was closed while lent.
        return pooled == null || pooled.getConnection().isClosed();
    }

    public Statement createStatement() throws SQLException {
        // Wrapped so that stmt.getConnection().close() returns the connection to the pool rather
        // than closing the physical one.
        return new PoolManStatement(this, delegate().createStatement());
    }

    public Statement createStatement(int index, int index2) throws SQLException {
        return new PoolManStatement(this, delegate().createStatement(index, index2));
    }

    public Statement createStatement(int index, int index2, int index3) throws SQLException {
        return new PoolManStatement(this, delegate().createStatement(index, index2, index3));
    }

    public <T> T unwrap(Class<T> type) throws SQLException {
        // Checks this handle's own types first, so unwrap(Connection.class) yields the handle;
        // other types come from the driver connection.
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return delegate().unwrap(type);
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return type.isInstance(this) || delegate().isWrapperFor(type);
    }

    public void abort(Executor executor) throws SQLException {
        // Acts on the physical connection directly; the pool learns of it only when close()
        // returns the connection and returnConnection() finds it closed.
        delegate().abort(executor);
    }

    public void clearWarnings() throws SQLException {
        // When the pool keeps the connection on return, it clears warnings again, so they do not
        // reach the next caller.
        delegate().clearWarnings();
    }

    public void commit() throws SQLException {
        // Commit before close() when auto-commit is off: returnConnection() rolls back whatever is
        // still open.
        delegate().commit();
    }

    public Array createArrayOf(String name, Object[] values) throws SQLException {
        return delegate().createArrayOf(name, values);
    }

    public Blob createBlob() throws SQLException {
        return delegate().createBlob();
    }

    public Clob createClob() throws SQLException {
        return delegate().createClob();
    }

    public NClob createNClob() throws SQLException {
        return delegate().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return delegate().createSQLXML();
    }

    public Struct createStruct(String name, Object[] values) throws SQLException {
        return delegate().createStruct(name, values);
    }

    public boolean getAutoCommit() throws SQLException {
        return delegate().getAutoCommit();
    }

    public String getCatalog() throws SQLException {
        return delegate().getCatalog();
    }

    public Properties getClientInfo() throws SQLException {
        return delegate().getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        return delegate().getClientInfo(name);
    }

    public int getHoldability() throws SQLException {
        return delegate().getHoldability();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return delegate().getMetaData();
    }

    public int getNetworkTimeout() throws SQLException {
        return delegate().getNetworkTimeout();
    }

    public String getSchema() throws SQLException {
        return delegate().getSchema();
    }

    public int getTransactionIsolation() throws SQLException {
        return delegate().getTransactionIsolation();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate().getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException {
        return delegate().getWarnings();
    }

    public boolean isReadOnly() throws SQLException {
        return delegate().isReadOnly();
    }

    public boolean isValid(int index) throws SQLException {
        // The argument is a timeout in seconds, passed through as is.
        return delegate().isValid(index);
    }

    public String nativeSQL(String name) throws SQLException {
        return delegate().nativeSQL(name);
    }

    public CallableStatement prepareCall(String name) throws SQLException {
        // Returned as the driver gives it, without a wrapper.
        return delegate().prepareCall(name);
    }

    public CallableStatement prepareCall(String name, int index, int index2) throws SQLException {
        return delegate().prepareCall(name, index, index2);
    }

    public CallableStatement prepareCall(String name, int index, int index2, int index3) throws SQLException {
        return delegate().prepareCall(name, index, index2, index3);
    }

    public PreparedStatement prepareStatement(String name) throws SQLException {
        // Not wrapped either; its getConnection() answers whatever the driver returns.
        return delegate().prepareStatement(name);
    }

    public PreparedStatement prepareStatement(String name, String[] names) throws SQLException {
        return delegate().prepareStatement(name, names);
    }

    public PreparedStatement prepareStatement(String name, int index) throws SQLException {
        return delegate().prepareStatement(name, index);
    }

    public PreparedStatement prepareStatement(String name, int[] indexs) throws SQLException {
        return delegate().prepareStatement(name, indexs);
    }

    public PreparedStatement prepareStatement(String name, int index, int index2) throws SQLException {
        return delegate().prepareStatement(name, index, index2);
    }

    public PreparedStatement prepareStatement(String name, int index, int index2, int index3) throws SQLException {
        return delegate().prepareStatement(name, index, index2, index3);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        delegate().releaseSavepoint(savepoint);
    }

    public void rollback() throws SQLException {
        delegate().rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        delegate().rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // When a caller turns auto-commit off, the pool rolls back and turns it on again when the
        // connection comes back.
        delegate().setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException {
        // Unlike auto-commit, this setting is not reset by returnConnection() and carries over to
        // the next borrower of the same physical connection.
        delegate().setCatalog(catalog);
    }

    public void setClientInfo(Properties clientInfo) throws SQLClientInfoException {
        // Must throw SQLClientInfoException, the only checked exception this signature allows, so
        // delegate() cannot be used here.
        if (pooled == null) {
            throw new SQLClientInfoException();
        }
        pooled.getConnection().setClientInfo(clientInfo);
    }

    public void setClientInfo(String name, String name2) throws SQLClientInfoException {
        if (pooled == null) {
            throw new SQLClientInfoException();
        }
        pooled.getConnection().setClientInfo(name, name2);
    }

    public void setHoldability(int holdability) throws SQLException {
        delegate().setHoldability(holdability);
    }

    /**
     * Not reset on return; the timeout stays with the physical connection.
     */
    public void setNetworkTimeout(Executor executor, int index) throws SQLException {
        delegate().setNetworkTimeout(executor, index);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        // Not reset on return either; the next caller gets the connection still read-only.
        delegate().setReadOnly(readOnly);
    }

    public Savepoint setSavepoint() throws SQLException {
        return delegate().setSavepoint();
    }

    public Savepoint setSavepoint(String savepoint) throws SQLException {
        return delegate().setSavepoint(savepoint);
    }

    public void setSchema(String schema) throws SQLException {
        delegate().setSchema(schema);
    }

    public void setTransactionIsolation(int transactionIsolation) throws SQLException {
        // The isolation level also stays on the physical connection after close().
        delegate().setTransactionIsolation(transactionIsolation);
    }

    public void setTypeMap(Map<String, Class<?>> typeMap) throws SQLException {
        delegate().setTypeMap(typeMap);
    }

}
