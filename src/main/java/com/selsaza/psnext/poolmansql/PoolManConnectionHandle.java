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
    private PoolManConnection pooled;

    public PoolManConnectionHandle(JDBCPool pool, PoolManConnection pooled) {
        this.pool = pool;
        this.pooled = pooled;
    }

    public PoolManConnection getPooledConnection() {
        return pooled;
    }

    public PoolManConnection getJdbcConnection() {
        return pooled;
    }

    private Connection delegate() throws SQLException {
        if (pooled == null) {
            throw new SQLException("The connection is closed.");
        }
        return pooled.getConnection();
    }

    public void close() throws SQLException {
        if (pooled != null) {
            PoolManConnection pc = pooled;
            pooled = null;
            pool.returnConnection(pc);
        }
    }

    public boolean isClosed() throws SQLException {
        return pooled == null || pooled.getConnection().isClosed();
    }

    public Statement createStatement() throws SQLException {
        return new PoolManStatement(this, delegate().createStatement());
    }

    public Statement createStatement(int arg0, int arg1) throws SQLException {
        return new PoolManStatement(this, delegate().createStatement(arg0, arg1));
    }

    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        return new PoolManStatement(this, delegate().createStatement(arg0, arg1, arg2));
    }

    public <T> T unwrap(Class<T> arg0) throws SQLException {
        if (arg0.isInstance(this)) {
            return arg0.cast(this);
        }
        return delegate().unwrap(arg0);
    }

    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return arg0.isInstance(this) || delegate().isWrapperFor(arg0);
    }

    public void abort(Executor arg0) throws SQLException {
        delegate().abort(arg0);
    }

    public void clearWarnings() throws SQLException {
        delegate().clearWarnings();
    }

    public void commit() throws SQLException {
        delegate().commit();
    }

    public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        return delegate().createArrayOf(arg0, arg1);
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

    public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        return delegate().createStruct(arg0, arg1);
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

    public String getClientInfo(String arg0) throws SQLException {
        return delegate().getClientInfo(arg0);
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

    public boolean isValid(int arg0) throws SQLException {
        return delegate().isValid(arg0);
    }

    public String nativeSQL(String arg0) throws SQLException {
        return delegate().nativeSQL(arg0);
    }

    public CallableStatement prepareCall(String arg0) throws SQLException {
        return delegate().prepareCall(arg0);
    }

    public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        return delegate().prepareCall(arg0, arg1, arg2);
    }

    public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return delegate().prepareCall(arg0, arg1, arg2, arg3);
    }

    public PreparedStatement prepareStatement(String arg0) throws SQLException {
        return delegate().prepareStatement(arg0);
    }

    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        return delegate().prepareStatement(arg0, arg1);
    }

    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        return delegate().prepareStatement(arg0, arg1);
    }

    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        return delegate().prepareStatement(arg0, arg1);
    }

    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
        return delegate().prepareStatement(arg0, arg1, arg2);
    }

    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        return delegate().prepareStatement(arg0, arg1, arg2, arg3);
    }

    public void releaseSavepoint(Savepoint arg0) throws SQLException {
        delegate().releaseSavepoint(arg0);
    }

    public void rollback() throws SQLException {
        delegate().rollback();
    }

    public void rollback(Savepoint arg0) throws SQLException {
        delegate().rollback(arg0);
    }

    public void setAutoCommit(boolean arg0) throws SQLException {
        delegate().setAutoCommit(arg0);
    }

    public void setCatalog(String arg0) throws SQLException {
        delegate().setCatalog(arg0);
    }

    public void setClientInfo(Properties arg0) throws SQLClientInfoException {
        if (pooled == null) {
            throw new SQLClientInfoException();
        }
        pooled.getConnection().setClientInfo(arg0);
    }

    public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
        if (pooled == null) {
            throw new SQLClientInfoException();
        }
        pooled.getConnection().setClientInfo(arg0, arg1);
    }

    public void setHoldability(int arg0) throws SQLException {
        delegate().setHoldability(arg0);
    }

    public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
        delegate().setNetworkTimeout(arg0, arg1);
    }

    public void setReadOnly(boolean arg0) throws SQLException {
        delegate().setReadOnly(arg0);
    }

    public Savepoint setSavepoint() throws SQLException {
        return delegate().setSavepoint();
    }

    public Savepoint setSavepoint(String arg0) throws SQLException {
        return delegate().setSavepoint(arg0);
    }

    public void setSchema(String arg0) throws SQLException {
        delegate().setSchema(arg0);
    }

    public void setTransactionIsolation(int arg0) throws SQLException {
        delegate().setTransactionIsolation(arg0);
    }

    public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
        delegate().setTypeMap(arg0);
    }

}
