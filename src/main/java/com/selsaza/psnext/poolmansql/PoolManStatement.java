package com.selsaza.psnext.poolmansql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A statement of a pooled connection: it passes every call to the driver's statement, and gives
 * the pool's connection handle as its connection.
 */
public class PoolManStatement implements java.sql.Statement {

    private final PoolManConnectionHandle connection;
    private final java.sql.Statement delegate;

    public PoolManStatement(PoolManConnectionHandle connection, java.sql.Statement delegate) {
        this.connection = connection;
        this.delegate = delegate;
    }

    /**
     * @return the driver's own statement
     */
    public java.sql.Statement getDelegate() {
        return delegate;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public <T> T unwrap(Class<T> arg0) throws SQLException {
        if (arg0.isInstance(this)) {
            return arg0.cast(this);
        }
        return delegate.unwrap(arg0);
    }

    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return arg0.isInstance(this) || delegate.isWrapperFor(arg0);
    }

    public void addBatch(String arg0) throws SQLException {
        delegate.addBatch(arg0);
    }

    public void cancel() throws SQLException {
        delegate.cancel();
    }

    public void clearBatch() throws SQLException {
        delegate.clearBatch();
    }

    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    public void close() throws SQLException {
        delegate.close();
    }

    public void closeOnCompletion() throws SQLException {
        delegate.closeOnCompletion();
    }

    public boolean execute(String arg0) throws SQLException {
        return delegate.execute(arg0);
    }

    public boolean execute(String arg0, String[] arg1) throws SQLException {
        return delegate.execute(arg0, arg1);
    }

    public boolean execute(String arg0, int[] arg1) throws SQLException {
        return delegate.execute(arg0, arg1);
    }

    public boolean execute(String arg0, int arg1) throws SQLException {
        return delegate.execute(arg0, arg1);
    }

    public int[] executeBatch() throws SQLException {
        return delegate.executeBatch();
    }

    public ResultSet executeQuery(String arg0) throws SQLException {
        return delegate.executeQuery(arg0);
    }

    public int executeUpdate(String arg0) throws SQLException {
        return delegate.executeUpdate(arg0);
    }

    public int executeUpdate(String arg0, String[] arg1) throws SQLException {
        return delegate.executeUpdate(arg0, arg1);
    }

    public int executeUpdate(String arg0, int arg1) throws SQLException {
        return delegate.executeUpdate(arg0, arg1);
    }

    public int executeUpdate(String arg0, int[] arg1) throws SQLException {
        return delegate.executeUpdate(arg0, arg1);
    }

    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return delegate.getFetchSize();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        return delegate.getGeneratedKeys();
    }

    public int getMaxFieldSize() throws SQLException {
        return delegate.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        return delegate.getMaxRows();
    }

    public boolean getMoreResults() throws SQLException {
        return delegate.getMoreResults();
    }

    public boolean getMoreResults(int arg0) throws SQLException {
        return delegate.getMoreResults(arg0);
    }

    public int getQueryTimeout() throws SQLException {
        return delegate.getQueryTimeout();
    }

    public ResultSet getResultSet() throws SQLException {
        return delegate.getResultSet();
    }

    public int getResultSetConcurrency() throws SQLException {
        return delegate.getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws SQLException {
        return delegate.getResultSetHoldability();
    }

    public int getResultSetType() throws SQLException {
        return delegate.getResultSetType();
    }

    public int getUpdateCount() throws SQLException {
        return delegate.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return delegate.isCloseOnCompletion();
    }

    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    public boolean isPoolable() throws SQLException {
        return delegate.isPoolable();
    }

    public void setCursorName(String arg0) throws SQLException {
        delegate.setCursorName(arg0);
    }

    public void setEscapeProcessing(boolean arg0) throws SQLException {
        delegate.setEscapeProcessing(arg0);
    }

    public void setFetchDirection(int arg0) throws SQLException {
        delegate.setFetchDirection(arg0);
    }

    public void setFetchSize(int arg0) throws SQLException {
        delegate.setFetchSize(arg0);
    }

    public void setMaxFieldSize(int arg0) throws SQLException {
        delegate.setMaxFieldSize(arg0);
    }

    public void setMaxRows(int arg0) throws SQLException {
        delegate.setMaxRows(arg0);
    }

    public void setPoolable(boolean arg0) throws SQLException {
        delegate.setPoolable(arg0);
    }

    public void setQueryTimeout(int arg0) throws SQLException {
        delegate.setQueryTimeout(arg0);
    }

}
