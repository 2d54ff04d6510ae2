/*
 * Gives statements from PoolManConnectionHandle.createStatement a connection that points back at
 * the handle, while every other call goes to the driver statement unchanged. Results, batches and
 * settings therefore behave exactly as the driver's, and only getConnection() and the wrapper
 * checks differ. The statement belongs to one handle, and the pool does not close it when that
 * handle's connection goes back.
 */
package com.selsaza.psnext.poolmansql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A statement of a pooled connection: it passes every call to the driver's statement, and gives
 * the pool's connection handle as its connection.
 */
public class PoolManStatement implements Statement {

    /**
     * The handle, not the physical connection, so callers never reach the driver connection
     * through this statement.
     */
    private final PoolManConnectionHandle connection;
    private final Statement delegate;

    public PoolManStatement(PoolManConnectionHandle connection, Statement delegate) {
        this.connection = connection;
        this.delegate = delegate;
    }

    /**
     * @return the driver's own statement
     */
    public Statement getDelegate() {
        return delegate;
    }

    /**
     * Closing the returned connection gives it back to the pool instead of ending the physical
     * session.
     */
    public Connection getConnection() throws SQLException {
        return connection;
    }

    public <T> T unwrap(Class<T> type) throws SQLException {
        // Own types first, so unwrap(Statement.class) returns this wrapper; getDelegate() or a
        // driver-specific class reaches the driver statement.
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        return delegate.unwrap(type);
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return type.isInstance(this) || delegate.isWrapperFor(type);
    }

    public void addBatch(String name) throws SQLException {
        delegate.addBatch(name);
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
        // Closes only the driver statement; the connection stays lent until the handle is closed.
        delegate.close();
    }

    public void closeOnCompletion() throws SQLException {
        // The driver decides when the statement counts as complete; this wrapper adds no tracking
        // of its own.
        delegate.closeOnCompletion();
    }

    public boolean execute(String name) throws SQLException {
        return delegate.execute(name);
    }

    public boolean execute(String name, String[] names) throws SQLException {
        // The column names, like the indexes and the flag in the next overloads, choose generated
        // keys and are passed unchanged.
        return delegate.execute(name, names);
    }

    public boolean execute(String name, int[] indexs) throws SQLException {
        return delegate.execute(name, indexs);
    }

    public boolean execute(String name, int index) throws SQLException {
        return delegate.execute(name, index);
    }

    public int[] executeBatch() throws SQLException {
        // Runs the batch queued by addBatch on the driver statement; clearBatch empties it.
        return delegate.executeBatch();
    }

    public ResultSet executeQuery(String name) throws SQLException {
        // The result set comes straight from the driver, without a wrapper.
        return delegate.executeQuery(name);
    }

    public int executeUpdate(String name) throws SQLException {
        return delegate.executeUpdate(name);
    }

    public int executeUpdate(String name, String[] names) throws SQLException {
        return delegate.executeUpdate(name, names);
    }

    public int executeUpdate(String name, int index) throws SQLException {
        return delegate.executeUpdate(name, index);
    }

    public int executeUpdate(String name, int[] indexs) throws SQLException {
        return delegate.executeUpdate(name, indexs);
    }

    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
        return delegate.getFetchSize();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        // Generated keys are available only after an execute or executeUpdate that asked for them.
        return delegate.getGeneratedKeys();
    }

    public int getMaxFieldSize() throws SQLException {
        return delegate.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
        return delegate.getMaxRows();
    }

    public boolean getMoreResults() throws SQLException {
        // Moves to the next result of the driver statement, closing the current result set as JDBC
        // requires.
        return delegate.getMoreResults();
    }

    public boolean getMoreResults(int index) throws SQLException {
        return delegate.getMoreResults(index);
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
        // Minus one when the current result is a result set or there are no more results.
        return delegate.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return delegate.isCloseOnCompletion();
    }

    public boolean isClosed() throws SQLException {
        // Reflects only the driver statement; closing the handle leaves it as it was.
        return delegate.isClosed();
    }

    public boolean isPoolable() throws SQLException {
        return delegate.isPoolable();
    }

    public void setCursorName(String cursorName) throws SQLException {
        delegate.setCursorName(cursorName);
    }

    public void setEscapeProcessing(boolean escapeProcessing) throws SQLException {
        delegate.setEscapeProcessing(escapeProcessing);
    }

    public void setFetchDirection(int fetchDirection) throws SQLException {
        delegate.setFetchDirection(fetchDirection);
    }

    public void setFetchSize(int fetchSize) throws SQLException {
        delegate.setFetchSize(fetchSize);
    }

    public void setMaxFieldSize(int maxFieldSize) throws SQLException {
        delegate.setMaxFieldSize(maxFieldSize);
    }

    public void setMaxRows(int maxRows) throws SQLException {
        delegate.setMaxRows(maxRows);
    }

    public void setPoolable(boolean poolable) throws SQLException {
        // Only a hint to the driver; the pool itself does not cache statements.
        delegate.setPoolable(poolable);
    }

    public void setQueryTimeout(int queryTimeout) throws SQLException {
        // Seconds, passed through; zero means no limit under JDBC.
        delegate.setQueryTimeout(queryTimeout);
    }

}
