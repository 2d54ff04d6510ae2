/*
 * Turns a view definition into a plain table definition and changes that table's schema. The
 * constructor copies each view column's ColDef, makeTableIndexes adds one single-column index for
 * each indexed column, and dropColumns runs ALTER TABLE ... DROP COLUMN per column, first dropping
 * that column's index through dropIndexes2. In dropColumns, failures inside the per-column step
 * are recorded on the ColDef as an error code and collected into the returned list rather than
 * thrown, so callers must check that list.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extend TableDef to remove references to View. Allows the development of view
 * table definition using table structures.
 */
public class ViewTableDef extends TableDef
{
    private static Log logger = Log.getLoggerFor(ViewTableDef.class);

    
    /**
     * This makes a TableDef without a view.
     */
    public ViewTableDef(ViewDefinition vd)
    {
        super(vd.getTableName(), false);
        // Each element is cast to ViewColumn, so the list must hold only ViewColumn objects; a
        // null or empty list only logs and leaves the table with no columns.
        final List columnDefs = vd.copyViewFields();
        if (columnDefs == null || columnDefs.isEmpty()) {
            logger.debug("No colDefs for View: " + vd.getName() );
        } else {
            final Iterator i = columnDefs.iterator();
            while (i.hasNext()) {
                final ViewColumn vc = (ViewColumn) i.next();
                addColumnDef(vc.getColDef());
            }
        }
    }

    /**
     * This is not a legacy table because it is a view table def.
     */
    @Override
    public boolean isLegacyTable()
    {
        return false;
    }

    /**
     * Make all the table indexes.
     */
    @Override
    public void makeTableIndexes()
    {
        final Iterator i = columnIterator();
        while (i.hasNext()) {
            final ColDef cd = (ColDef) i.next();
            if (cd.isIndexed()) {
                // Each indexed column gets its own index, named from its raw index name and built
                // with the same false argument that dropIndexes2 uses, so a later drop targets the
                // same name.
                addIndex(cd.getRawIndexName(), false).addCol(cd);
            }
        }
    }

    /**
     * Drop columns from any associated database table.
     */
    public List dropColumns(Database db, List colDefs, String err)
            throws SQLException, ExtException
    {
        // Returns null, not an empty list, when there is nothing to drop; otherwise the list holds
        // only the ColDefs that failed, tagged 11 for a missing or too short name and 10 when the
        // ALTER step failed.
        if (colDefs == null || colDefs.isEmpty()) {
            return null;
        }
        logger.debug("Dropping columns from view");
        final Iterator colsI = colDefs.iterator();
        final List errColDefs = new ArrayList();
        while (colsI.hasNext()) {
            final ColDef cd = (ColDef) colsI.next();
            Statement stmt = null;
            String quotedTable = "";
            try {
                // The lookup uses the lower-cased old name, so the map from getColumnsFromDb must
                // be keyed in lower case; the column query is made again for every ColDef.
                final DbColumn dbc = (DbColumn) getColumnsFromDb(db).get(cd.getOldName().toLowerCase());
                if (dbc == null || cd.getUnquotedTableName().length() <= 1
                        || cd.getOldName().length() <= 1) {
                    // No such column or the name is invalid.
                    cd.setErrorCode(11);
                    errColDefs.add(cd);
                    continue;
                }
                /*
                 * We drop the indices before proceeding with the
                 * column dropping.
                 */
                if (cd.isIndexed()) {
                    final List colDefList = new ArrayList(1);
                    colDefList.add(cd);
                    try {
                        dropIndexes2(db, colDefList);
                    } catch (ExtException ex) {
                        // Ignore it. This is a best effort to remove indexes,
                        // before dropping
                        // the column.
                    }
                }
                // Whether the catalog goes into the qualified name follows the JDBC driver's
                // supportsCatalogsInTableDefinitions answer.
                quotedTable = db.makeQualifiedName(cd
                        .getTableName(db.getMetaData()), db.getConnection()
                        .getMetaData().supportsCatalogsInTableDefinitions());
                final String alterTableStr = "ALTER TABLE " + quotedTable + " DROP COLUMN "
                        + cd.getQuotedOldName(db.getMetaData());
                logger.debug("alterTableStr = " + alterTableStr);
                stmt = db.getConnection().createStatement();
                stmt.executeUpdate(alterTableStr);
                stmt.close();
            } catch (Throwable th) {
                // Any failure in this column's step lands here, including one from the lookup;
                // quotedTable is still empty if the failure came before the qualified name was
                // built.
                ExtException ex = ExtException.wrap(
                        th,
                        "There is a problem altering table "
                                + quotedTable
                                + " when dropping column "
                                + cd.getQuotedOldName(db.getMetaData())
                                + ".  This column will not be dropped.");
                if (db.hasDbType(16)) {
                    logger
                            .error("Derby does not currently support DROP COLUMN.");
                } else if (db.hasDbType(4)) {
                    logger
                            .error("DB2 does not currently support DROP COLUMN.");
                }
                logger.error(ex.buildReport());
                err += ex.buildReport() + "\n";
                cd.setErrorCode(10);
                errColDefs.add(cd);
            } finally {
                if (stmt != null) {
                    // An SQLException thrown by close here is not caught, so it leaves dropColumns
                    // and the remaining ColDefs are not processed.
                    stmt.close();
                }
            }
        } // next column definition.
        return errColDefs;
    }

    /**
     * Sets the connection's current database to the metadata catalog with a USE statement, skipped
     * for database type 12 or an empty catalog, then drops one index per ColDef through the
     * inherited dropIndexes. A failure in the USE step is only logged at debug level; a failure
     * while dropping is wrapped in an ExtException, which stops the remaining indexes.
     */
    public void dropIndexes2(Database db, List colDefs) throws ExtException
    {
        try {
            Statement stmt = null;
            try {
                if (!db.hasDbType(12)) {
                    final String catalog = db.getMetaData().getCatalog();
                    if (catalog != null && catalog.length() > 0) {
                        stmt = db.getConnection().createStatement();
                        stmt.execute("Use " + db.getMetaData().enquote(catalog));
                    }
                }
            } catch (Throwable th) {
                logger
                        .debug("Exception while executing Use Database\n"
                                + th.toString());
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
            final Iterator colDefsI = colDefs.iterator();
            while (colDefsI.hasNext()) {
                final ColDef cd = (ColDef) colDefsI.next();
                // The index is rebuilt from the same raw index name and arguments that
                // makeTableIndexes uses, so it names the index that was created.
                final TableIndex index = new TableIndex(cd.getRawIndexName(),
                        false);
                index.addCol(cd);
                final List indexList = new ArrayList(1);
                indexList.add(index);
                dropIndexes(db, indexList);
            }
        } catch (Throwable th) {
            throw ExtException.wrap(th, "There was a problem dropping an index.");
        }

    }

}
