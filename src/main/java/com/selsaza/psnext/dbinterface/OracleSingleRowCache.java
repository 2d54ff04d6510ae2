/*
 * Installs on Oracle JDBC statements a result-set cache that keeps only the values of the latest
 * row put into it. installRowCache unwraps a PoolManStatement to its delegate first, so pooled
 * statements also get the cache; statements of other types are left unchanged.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.poolmansql.PoolManStatement;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.sql.Statement;
import java.util.Vector;

import oracle.jdbc.OracleStatement;
import oracle.jdbc.driver.OracleResultSetCache;

public class OracleSingleRowCache {

    /**
     * Any error, including a Throwable from the driver, is reported through Verify.reportError and
     * is not rethrown.
     */
    public static void installRowCache(Statement stmt) {

        Statement guts = stmt;
        try {
            if (guts instanceof PoolManStatement)
                guts = ((PoolManStatement) guts).getDelegate();
            if (guts instanceof OracleStatement)
                ((OracleStatement) guts).setResultSetCache(new OracleSingleRowCacheImpl());
        } catch (Throwable e) {
            Verify.reportError(e, "Could not set cache for " + guts.getClass().getName());
        }
    }

    static class OracleSingleRowCacheImpl implements OracleResultSetCache, oracle.jdbc.OracleResultSetCache {

        /**
         * Holds the current row's values, indexed by column number; put never clears it, so values
         * from an earlier row stay until overwritten.
         */
        public Vector rows = new Vector();
        public int currentRow = -1; // not currently caching rows

        public OracleSingleRowCacheImpl() {
        }

        public void clear() throws IOException {
        }

        public void close() throws IOException {
        }

        /**
         * Only the row most recently put can be read; any other row number throws IOException.
         */
        public Object get(int row, int column) throws IOException {
            if (currentRow != row)
                throw new IOException("Internal cache failure.  Requested row is not current row. " + "Requested = " + Integer.toString(row)
                                + " current = " + Integer.toString(currentRow));
            return rows.get(column);
        }

        /**
         * Grows the vector to fit the column index, padding with nulls, and makes the row current.
         * On an empty cache, put(5, 2, x) gives size 3 with slots 0 and 1 null; a later get(4, 2)
         * then throws.
         */
        public void put(int row, int column, Object val) throws IOException {
            if (column + 1 > rows.size())
                rows.setSize(column + 1);
            rows.set(column, val);
            currentRow = row;
        }

        public void remove(int row, int column) throws IOException {
            // not used
        }

        public void remove(int row) throws IOException {
            // not used
        }
    }
}
