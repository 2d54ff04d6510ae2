package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.OnlineClientSession;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.poolmansql.PoolManConnectionHandle;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Stack;

import oracle.sql.BLOB;

/**
 * TableDef stands for Table Definition Class.
 * Classes derived from this class capture the definition (name, columns, etc..)
 * of a table in the database.  One can create a table, update its schema,
 * and obtain information (columns, indexes, etc..) about the table.
 *
 * @see ColDef
 * @see DBSchema
 */
public abstract class TableDef implements Serializable {
    public static final long serialVersionUID = 7223258519926445771L;

    /**
     * Resource message bundle for public strings.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("dbinterface.TableDef");

    public static boolean oracleCacheAvailable = true;

    public void configureOracleCache(Statement theStatement) {
        if (oracleCacheAvailable)
            try {
                OracleSingleRowCache.installRowCache(theStatement);
            }
            catch (NoClassDefFoundError err) {
                // the Oracle driver classes are not available
                oracleCacheAvailable = false;
            }
    }


    /**
     * The Session column definition.
     */
    public static ColDef sessionIdColumn;

    /**
     * The InternalVersion column definition.
     */
    public static ColDef internalVersionColumn;

    /**
     * The List of ColDefs.
     */
    private List columns = new ArrayList();

    /**
     * The List of TableIndexes.
     */
    private List indexes = new ArrayList();

    /**
     * The List of ForeignKeys.
     */
    private List foreignKeys = new ArrayList();

    /**
     * The current insert index.  Regular columns are inserted at this position, ahead of
     * the internal columns (SessionId and InternalVersion), which are appended to the end
     * of the list.  It starts at zero and is incremented each time a regular column is
     * inserted.  The internal columns do not affect the insert index.
     */
    private int insertIndex = 0;

    /**
     * The table name.
     */
    private String tableName;

    private static Log log = Log.getLoggerFor(TableDef.class);

    /**
     * Creates a table definition object and defines a table whose name is given
     * by <EM>tableName</EM>.
     *
     * @param tableName the table name
     */
    public TableDef(final String tableName) {
        this(tableName, true);
    }

    /**
     * Create a table definition object and defines a table whose name is given
     * by <EM>tableName</EM>.  If <EM>addSessionColumns</EM> is true then the
     * <CODE>sessionIdColumn</CODE> and <CODE>internalVersionColumn</CODE> are
     * added.
     *
     * @param tableName the table name
     * @param addSessionColumns whether the internal session columns are added
     */
    public TableDef(final String tableName, final boolean addSessionColumns) {
        Verify.isTrue(tableName.length() <= 18, "Table names should not have a length greater then 18.  The '" + tableName + "' is currently " + tableName.length() + " please change it to 18 or less characters.");
        this.tableName = tableName;
        if (addSessionColumns) {
            internalVersionColumn = addColumnInternal("InternalVersion", Types.INTEGER, 0, 0);
            sessionIdColumn = addColumnInternal("SessionID", Types.DECIMAL, 19, 0);
        }
    }

    public String getQuotedName(DBMetaData metaData) {
        return metaData.enquote(tableName);
    }

    /**
     * Get the unquoted table name.
     *
     * @return The table name.
     */
    public String getTableName() {
        return tableName;
    }


    /**
     * Get the indexes of the table.
     *
     * @return The List of indexes.
     */
    public List getIndexes() {
        return indexes;
    }


    /**
     * Defines and appends a column to the current table. The column is initialized with
     * data type <EM>dataType</EM>, gets name <EM>colName</EM> and specified
     * lock-level.
     *
     * @param colName   the column for which we define the type and name
     * @param dataType  the data type for the column
     * @param lockLevel the lock level 
     * 
     * @return the created column
     */
    public ColDef addColumn(
            final String colName,
            final int dataType,
            final int lockLevel) {
        Verify.isTrue((dataType != Types.CHAR) &&
                (dataType != Types.VARCHAR) &&
                (dataType != Types.BINARY) &&
                (dataType != Types.VARBINARY) &&
                (dataType != Types.BLOB),
                "The call to TableDef.makeColDef for table " + tableName +
                " and column " + colName + " must contain the length of " +
                "the column.");
        return addColumnDef(
                new ColDef(colName, dataType, tableName, lockLevel));
    }

    public Iterator columnIterator() {
        if (null == columns)
            return null;
        return columns.iterator();
    }

    /**
     * Defines and appends a column.
     *
     * @param colName   the colName
     * @param dataType  the dataType
     * @param length    the length
     * @param lockLevel the lockLevel

     * @return the created ColDef
     */
    public ColDef addColumnWithLength(
            final String colName,
            final int dataType,
            final int length,
            final int lockLevel) {
        Verify.isTrue(
                length != 0,
                "The call to TableDef.makeColDef for table " + tableName +
                " and column " + colName + " must have a length specified." +
                "  Zero is not a valid length.");
        final ColDef colDef = new ColDef(colName, dataType, length, tableName, lockLevel);
        this.registerColumn(colDef);
        return colDef;
    }

    public boolean isColumnNameUnused(final String colName) {
        for (final Iterator columnIt = columnIterator(); columnIt.hasNext();)
            if (Util.areEqual(((ColDef) columnIt.next()).getUnquotedName(), colName))
                return false; // column name found

        return true; // column name is available
    }

    /**
     * Indicates this table is potentially a legacy table that may have been exposed.
     *
     * @return boolean
     */
    public boolean isLegacyTable() {
        return false;
    }

    /**
     * Defines and appends a column to the current table.  The added ColDef is returned
     * so that it's properties may be modified.
     *
     * @param colDef the column definition to add
     * 
     * @return the added column
     */
    public ColDef addColumnDef(final ColDef colDef) {
        columns.add(insertIndex, colDef);
        ++insertIndex;
        return colDef;
    }

    public void registerColumn(final ColDef colDef) {
        addColumnDef(colDef);
    }

    public void createTable(final Database db) throws SQLException, DBInterfaceException {
        DBSchema.dropTable(db, getQuotedName(db.getMetaData()));
    }

    /**
     * Defines and appends a primary key.
     *
     * @param colName  the column
     * @param dataType the data type
     *
     * @return the column to which the primary key must be added
     */
    public ColDef addPrimaryKeyColumn(final String colName, final int dataType) {
        Verify.isTrue((dataType != Types.CHAR) &&
                (dataType != Types.VARCHAR) &&
                (dataType != Types.BINARY) &&
                (dataType != Types.VARBINARY),
                "The call to TableDef.makePrimaryKeyColDef for table " + tableName +
                " and column " + colName + " must contain the length of " +
                "the column.");

        return addColumnDef(
                new ColDef(colName, dataType, tableName, 5));
    }

    /**
     * Defines and appends a key column.
     *
     * @param colName  the column name
     * @param dataType the column type
     * @param length   the length
     * 
     * @return the column to which a key is defined
     */
    public ColDef addKeyColumn(
            final String colName,
            final int dataType,
            final int length) {
        return addColumnDef(new ColDef(colName, dataType, length,
                tableName, 5));
    }

    /**
     * Defines and appends a column.
     *
     * @param colName   column name for the column
     * @param dataType  data type for the column
     * @param length    the length of the internal column.
     *                  <BR>It is used for adding sessionIdColumn.
     * @param lockLevel lock level for the column
     * 
     * @return the created column
     */
    private ColDef addColumnInternal(
            final String colName,
            final int dataType,
            final int length,
            final int lockLevel) {
        final ColDef colDef = new ColDef(colName, dataType, length, tableName, lockLevel);

        columns.add(colDef);

        return colDef;
    }

    /**
     * Specifies the various foreign keys to be added.
     */
    public void defineForeignKeys() {
        // this method should be overriden in the derived "TableDef" class for which
        // foreign keys are required.
    }

    /**
     * Makes the necessary calls to create indexes. Creates a complete range of indexes.
     */
    public void makeTableIndexes() {
        // this method should be overriden in the derived "TableDef"
        // classes for which indexes are required.
    }

    /**
     * Adds an index to the list of table indexes.
     *
     * @param indexName the index name
     * @param unique indicates whether the index is unique
     *
     * @return the created index
     */
    public TableIndex addIndex(final String indexName, final boolean unique) {
        final TableIndex theIndex = new TableIndex(indexName, unique);
        indexes.add(theIndex);
        return theIndex;
    }

    /**
     * Creates or updates the table schema.
     *
     * @param db Database
     * @param config DomainConfig
     * 
     * @return the accumulated error messages, empty if none
     */
    public String getSchemaSql(final Database db,
            final DomainConfig config)
            throws ExtException {
        return updateSchemaWithProperties(db, config, null, null, null, null, null, null);
    }

    /**
     * Creates or updates the table schema.
     *
     * @param db         the database to get info from
     * @param config domain config
     * @param sqlStream  receives a message if the table could not be created
     * 
     * @return the accumulated error messages, empty if none
     */
    public String getSchemaSqlTo(final Database db,
            final DomainConfig config,
            final StringBuffer sqlStream)
            throws ExtException {
        return updateSchemaWithProperties(db, config, null, null, null, null, sqlStream, null);
    }

    /**
     * Returns a Map of column names that do not match their respective sizes as defined in the database.
     * The return Map will be null if all column sizes match.
     * The Map will contain exposed column names as keys and the database size of the column as values.
     * <br/>NOTE: Since this is used to return columns that do not match their sizes all integer values in the
     * return Map are of type Integer and the keys are of type String.
     */
    public Map findLengthMismatches(final Database db) {
        Map colsFromDb = null;
        Map results = null;
        try {
            for (final Iterator i = columns.iterator(); i.hasNext();) {
                final ColDef col = (ColDef) i.next();
                // only VARCHAR columns have lengths to check
                if (col.getDataType() != Types.VARCHAR) {
                    continue;
                }

                if (null == colsFromDb) {
                    colsFromDb = getColumnsFromDb(db);
                }

                if (null != colsFromDb) {
                    final DbColumn dbCol = (DbColumn) colsFromDb.get(col.getUnquotedName().toLowerCase());
                    if (null != dbCol) {
                        if (dbCol.columnSize != col.getColLength()) {
                            if (null == results) {
                                results = new HashMap();
                            }

                            System.out.println(col + ": Expected= " + col.getColLength() + " /Actual= " + dbCol.columnSize);
                            results.put(col.getUnquotedName(), Integer.valueOf(dbCol.columnSize));
                        }
                    }
                } else {
                    // no column information available
                    return null;
                }
            }
        }
        catch (ExtException e) {
            // return what has been collected so far
        }
        return results;
    }

    /**
     * Re-applies given column lengths to existing columns.
     *
     * @param colLengthMap Maps column names to Integer lengths.
     */
    public void applyColumnLengths(final Map colLengthMap) {
        int expected = null == colLengthMap ? 0 : colLengthMap.size();
        if (0 < expected)
            for (final Iterator i = columns.iterator(); i.hasNext();) {
                final ColDef col = (ColDef) i.next();
                final Integer desiredLength = (Integer) colLengthMap.get(col.getUnquotedName());
                if ((null != desiredLength) && (0 < desiredLength.intValue())) {
                    col.setColLength(desiredLength);
                    if (0 >= --expected) // verify we don't expect any more...
                        // ... and if not quit trying
                        return;
                }
            }
    }

    /**
     * Generates or updates (add columns and indexes) a table schema.
     *
     * @param db          the database on which to run the commands
     * @param config     client properties
     * @param activeTypeCodeMapping   a String containing name=code(,name=code)
     * @param inactiveTypeCodeMapping   a String containing name=code(,name=code)
     * @param exceptionCodeMapping   a String containing name=code(,name=code)
     * @param postdatedCodeMapping   a String containing name=code(,name=code)
     * @param sqlStream   receives a message if the table could not be created
     * @param customProperties addition properties (from some external source) to use when processing.
     * 
     * @return the accumulated error messages, empty if none
     */
    public String updateSchemaWithProperties(final Database db,
            final DomainConfig config,
            final String activeTypeCodeMapping,
            final String inactiveTypeCodeMapping,
            final String exceptionCodeMapping,
            final String postdatedCodeMapping,
            final StringBuffer sqlStream,
            final Properties customProperties) throws ExtException {
        return updateSchema(db, config, activeTypeCodeMapping,
                inactiveTypeCodeMapping, exceptionCodeMapping, postdatedCodeMapping, sqlStream, customProperties, false);
    }

    /**
     * Generates or updates (add columns and indexes) a table schema.
     *
     * @param db          the database on which to run the commands
     * @param config     client properties
     * @param activeTypeCodeMapping   a String containing name=code(,name=code)
     * @param inactiveTypeCodeMapping   a String containing name=code(,name=code)
     * @param exceptionCodeMapping   a String containing name=code(,name=code)
     * @param postdatedCodeMapping   a String containing name=code(,name=code)
     * @param sqlStream   receives a message if the table could not be created
     * @param customProperties addition properties (from some external source) to use when processing.
     * @param startupProcessing true if called as part of server startup logic, false otherwise
     * 
     * @return the accumulated error messages, empty if none
     */
    public String updateSchema(final Database db,
            final DomainConfig config,
            final String activeTypeCodeMapping,
            final String inactiveTypeCodeMapping,
            final String exceptionCodeMapping,
            final String postdatedCodeMapping,
            final StringBuffer sqlStream,
            final Properties customProperties,
            final boolean startupProcessing) throws ExtException {
        String errorMsg = "";
        boolean tableExists = false;
        try {
            if (columns.isEmpty()) {
                final StringBuilder msg = new StringBuilder();
                msg.append("You must specify columns for table ").append(tableName)
                        .append(". You can do so in the constructor of your derived TableDef")
                        .append(" using the TableDef.makeColDef() method.");
                Verify.isTrue(false, msg.toString());
            }

            Statement stmt = null;
            Map columnsFromDb;

            tableExists = tableExists(db, tableName);
            final String catalog = getCatalogForQuery(db);
            final String qualifiedTableName = db.makeQualifiedName(getQuotedName(db.getMetaData()), db.getConnection().getMetaData().supportsCatalogsInTableDefinitions());

            foreignKeys.clear();
            if (config.getCreateFKs()) {
                defineForeignKeys();
            }

            indexes.clear();
            makeTableIndexes();

            String sql = null;

            if (tableExists) {
                columnsFromDb = getColumnsFromDb(db);
                ColDef col;
                final Iterator i = columns.iterator();
                List columnsToCreate = new ArrayList();
                // Get all of the columns that don't exist in the db
                // that need to be added.
                while (i.hasNext()) {
                    col = (ColDef) i.next();
                    // Does column already exist in db for this table?
                    final DbColumn dbCol = (DbColumn) columnsFromDb.get(col.getUnquotedName().toLowerCase());
                    if (null == dbCol) // Column does not exist in table in db
                    {
                        columnsToCreate.add(col); // Add column def to list to be created
                    }
                    else if (!dbCol.name.equalsIgnoreCase(col.getUnquotedName())) { // Case change of column name
                        final String errorText = "The name of the column " + col.getUnquotedName() +
                                " in table " + tableName + " has been changed by case only.  " +
                                "We don't support case changes in database columns names.  " +
                                "You must first drop the column then re-add " +
                                "it to change its " +
                                " case.";
                        log.error(errorText);
                        errorMsg += errorText + "\n";
                    }
                }

                // did the columns successfully get created?
                boolean columnsCreated = true;

                // Verify that there are columns to add, Create the columns
                if (!columnsToCreate.isEmpty()) {
                    ColDef colDef = (ColDef) columnsToCreate.iterator().next();
                    Iterator j = columnsToCreate.iterator();
                    String alterTableStr;
                    stmt = null;
                    while (j.hasNext()) {
                        try {
                            colDef = (ColDef) j.next();
                            alterTableStr = "ALTER TABLE " + qualifiedTableName + " ADD ";
                            alterTableStr += colDef.schemaString(
                                    db.getMetaData(),
                                    db.getMetaData().getTypeInfoMap(),
                                    db.getConnParam(),
                                    config.getUseNCharDataTypes(),
                                    customProperties,
                                    startupProcessing
                            );
                            log.debug("alterTableStr = " + alterTableStr);
                            stmt = db.getConnection().createStatement();
                            stmt.executeUpdate(alterTableStr);
                        }
                        catch (final Throwable e) {
                            final ExtException extEx = ExtException.wrap(e, "There is a problem updating table " +
                                    qualifiedTableName + " with column " + colDef.getFullName(db.getMetaData()) +
                                    ".  The table will be updated without the column.");
                            log.error(extEx.buildReport());
                            errorMsg += extEx.buildReport() + "\n";
                            columnsCreated = false;
                        }
                        finally {
                            if (null != stmt)
                                stmt.close();
                        }
                    }

                    if (!columnsCreated)
                        return errorMsg;
                }

                // Add Primary Key
                // If there's a pkey do nothing
                ResultSet pkeyRS = null;
                stmt = null;
                try {
                    pkeyRS = db.getConnection().getMetaData().getPrimaryKeys(catalog, db.getMetaData().getSchema(), tableName);
                    if (!pkeyRS.next()) {
                        final String primaryKeyClause = getPrimaryKeyClause(db.getMetaData());
                        if (primaryKeyClause.length() > 0) {
                            sql = "ALTER TABLE " + qualifiedTableName + " ADD " + primaryKeyClause;
                            log.debug("primaryKeyStr = " + sql);
                            stmt = db.getConnection().createStatement();
                            stmt.executeUpdate(sql);
                        }
                    }
                }
                catch (final Throwable e) {
                    // Do not treat Oracle's "ORA-02260 : table can have only one primary key" as an error
                    if (db.hasDbType(2)) {
                        if ((e instanceof SQLException) && (2260 == ((SQLException) e).getErrorCode())) {
                            log.info("Primary key for table " + qualifiedTableName +
                                    " was not created because the " +
                                    "Oracle driver reported that the table already has one.");
                        }
                        else {
                            final ExtException extEx = ExtException.wrap(e, "There is a problem creating the primary key for table " +
                                    tableName + ".  The table will not contain a primary key.");
                            log.error(extEx.buildReport());
                            errorMsg += extEx.buildReport() + "\n";
                        }
                    }
                    else {
                        final ExtException extEx = ExtException.wrap(e, "There is a problem creating the primary key for table " +
                                tableName + ".  The table will not contain a primary key.");
                        log.error(extEx.buildReport());
                        errorMsg += extEx.buildReport() + "\n";
                    }
                }
                finally {
                    if (null != stmt)
                        stmt.close();
                    if (null != pkeyRS)
                        pkeyRS.close();
                }

                if ((null != foreignKeys) && (0 < foreignKeys.size())) {
                    ForeignKey current = null;
                    Map fkInfos = null;
                    try {
                        fkInfos = getForeignKeyInformation(db);
                        try {
                            for (final Iterator ik = foreignKeys.iterator(); ik.hasNext();) {
                                current = (ForeignKey) ik.next();
                                // check if a FK with that name already exists. If yes, do not recreate the object.
                                if ((null != fkInfos) && fkInfos.containsKey(current.getName().toLowerCase())) {
                                    continue;
                                }

                                sql = current.toSql(db);
                                final String alterTableStr = "ALTER TABLE " + qualifiedTableName + " ADD " + sql;
                                log.debug("createForeignKeyStr = " + alterTableStr);
                                stmt = db.getConnection().createStatement();
                                stmt.executeUpdate(alterTableStr);
                                stmt.close();
                            }
                        }
                        catch (final Throwable e) {
                            final ExtException extEx = ExtException.wrap(e, "There was a problem creating foreign key " + current.getName() + " for table " + tableName + ".");
                            errorMsg += extEx.buildReport() + "\n";
                        }
                        finally {
                            if (null != stmt)
                                stmt.close();
                        }
                    }
                    catch (final Throwable e) {
                        final ExtException extEx = ExtException.wrap(e, "There was a problem getting foreign key information for table " + tableName + ".");
                        errorMsg += extEx.buildReport() + "\n";
                    }
                }

                try {
                    createRecords(db, new SessionData(0));
                    populateRecordsForConfig(db, new SessionData(0), config);
                    populateRecords(db, new SessionData(0), activeTypeCodeMapping, inactiveTypeCodeMapping,
                            exceptionCodeMapping, postdatedCodeMapping);
                }
                catch (final Throwable e) {
                    final ExtException extEx = ExtException.wrap(e, "There was a problem inserting/updating records into table " + tableName + ".");
                    errorMsg += extEx.buildReport() + "\n";
                    log.error(errorMsg);
                }

                createIndexes(db, indexes, errorMsg);

                // Drop the "Ndx" indexes that exist in the db but are no longer defined.
                final Map indexInfos = getIndexInformation(db);
                List oldIndexes = new ArrayList();
                for (final Iterator it = indexInfos.values().iterator(); it.hasNext();) {
                    final IndexInfo indexInfo = (IndexInfo) it.next();
                    boolean foundIt = false;
                    for (final Iterator itndx = indexes.iterator(); itndx.hasNext();) {
                        final TableIndex idx = (TableIndex) itndx.next();
                        if (indexInfo.name.equalsIgnoreCase(idx.getName())) {
                            foundIt = true;
                            break;
                        }
                    }

                    if (!foundIt) {
                        // primary keys are kept
                        if (indexInfo.name.endsWith("_pkey")) {
                            continue;
                        }

                        if (indexInfo.name.startsWith("Ndx")) {
                            final TableIndex tmpIndex = new TableIndex(indexInfo.name, false);
                            // Add the first column as the list of columns that need
                            // to exist when dropping an index.
                            tmpIndex.addCol((ColDef) columns.get(0));
                            oldIndexes.add(tmpIndex);
                        }
                    }
                }

                if (oldIndexes.size() > 0) {
                    dropIndexes(db, oldIndexes);
                }

                try {
                    postProcessRecords(db, new SessionData(0));
                }
                catch (final Throwable e) {
                    final ExtException extEx = ExtException.wrap(e, "There was a problem fixing records in table " + tableName + ".");
                    errorMsg += extEx.buildReport() + "\n";
                    log.error(errorMsg);
                }
            }
            else {
                // Build Create Script
                ColDef col;
                Iterator iterator = columns.iterator();
                col = (ColDef) iterator.next();
                boolean tableCreated = true;

                String createTableStr = "CREATE TABLE " + qualifiedTableName + " (";

                createTableStr += col.schemaString(db.getMetaData(), db.getMetaData().getTypeInfoMap(), db.getConnParam(), config.getUseNCharDataTypes(), customProperties, startupProcessing);
                while (iterator.hasNext()) {
                    try {
                        col = (ColDef) iterator.next();
                        createTableStr += "," + col.schemaString(db.getMetaData(), db.getMetaData().getTypeInfoMap(), db.getConnParam(), config.getUseNCharDataTypes(), customProperties, startupProcessing);
                    }
                    catch (final Throwable e) {
                        final ExtException extEx = ExtException.wrap(e, "There is a problem creating table " + qualifiedTableName + " with column " + col.getFullName(db.getMetaData()) + ".  The table will be created without the column.");
                        log.error(extEx.buildReport());
                        errorMsg += extEx.buildReport() + "\n";
                        tableCreated = false;
                    }
                }

                try {
                    final String primaryKeyStr = getPrimaryKeyClause(db.getMetaData());
                    if (primaryKeyStr.length() > 0) {
                        createTableStr += ", " + primaryKeyStr;
                    }

                    for (final Iterator ik = foreignKeys.iterator(); ik.hasNext();) {
                        final ForeignKey foreignKey = (ForeignKey) ik.next();
                        createTableStr += ", " + foreignKey.toSql(db);
                    }

                    createTableStr += ")";

                    log.debug("createTableStr = " + createTableStr);
                    stmt = db.getConnection().createStatement();
                    try {
                        stmt.executeUpdate(createTableStr);
                    }
                    catch (final SQLException sqe) {
                        if (null != sqlStream)
                        {
                            sqlStream.append(resourceBundle.getString("The_connection_to_the_database") + sqe.getMessage());
                            return "";
                        }
                        throw sqe;
                    }
                    finally {
                        stmt.close();
                    }


                    if (!tableCreated) {
                        return errorMsg;
                    }
                }
                catch (final Throwable e) {
                    String exMsg = "There was a problem creating table " +
                            qualifiedTableName + ".  The table was not created.";
                    if (errorMsg.length() > 0) {
                        exMsg = exMsg + "\nPreceding exception(s):\n" + errorMsg;
                    }
                    final ExtException extEx = ExtException.wrap(e, exMsg);
                    log.error(extEx.buildReport());
                    throw extEx;
                }

                // Add optional indexes
                TableIndex current = null;
                stmt = null;
                try {
                    for (final Iterator ik = indexes.iterator(); ik.hasNext();) {
                        current = (TableIndex) ik.next();
                        sql = current.buildSql(db);
                        log.debug("createIndexStr = " + sql);
                        stmt = db.getConnection().createStatement();
                        stmt.executeUpdate(sql);
                        stmt.close();
                    }
                }
                catch (final Throwable e) {
                    if (null != stmt)
                        stmt.close();

                    final ExtException extEx = ExtException.wrap(e, "There was a problem creating index " +
                            current.getName() + " for table " + tableName + ".");
                    errorMsg += extEx.buildReport() + "\n";
                    log.error(errorMsg);
                }

                // Set row level lock mode where the database type requires it.
                if (db.hasDbType(32)) {
                    try {
                        final String sLockMode = "ALTER TABLE " + qualifiedTableName + " LOCK MODE (ROW)";
                        log.debug("createLockStr = " + sLockMode);
                        stmt = db.getConnection().createStatement();
                        stmt.executeUpdate(sLockMode);
                        stmt.close();
                    }
                    catch (final Throwable e) {
                        // a failure here is only traced and otherwise ignored
                        log.debug("There was a problem setting lock mode... Ignoring", e);
                    }
                    finally {
                        if (null != stmt)
                            stmt.close();
                    }
                }

                try {
                    createRecords(db, new SessionData(0));
                    populateRecordsForConfig(db, new SessionData(0), config);
                    populateRecords(db, new SessionData(0), activeTypeCodeMapping,
                            inactiveTypeCodeMapping, exceptionCodeMapping,
                            postdatedCodeMapping);
                }
                catch (final Throwable e) {
                    final ExtException extEx = ExtException.wrap(e, "There was a problem inserting records into table " + tableName + ".");
                    errorMsg += extEx.buildReport() + "\n";
                    log.error(errorMsg);
                }

            }

        }
        catch (final Throwable e) {
            String exMsg = "Exception caught in TableDef.updateSchema()";
            if (errorMsg.length() > 0) {
                exMsg = exMsg + "\nPreceding exception(s):\n" + errorMsg;
            }
            final ExtException extEx = ExtException.wrap(e, exMsg);
            log.error(extEx.buildReport());
            throw extEx;
        }
        if (0 < errorMsg.length()) {
            log.error(errorMsg);
        }

        return errorMsg;
    }

    public static boolean tryDropIndex(final Database db, final String indexName, final Stack errs) {
        Statement stmt = null;
        try {
            stmt = db.getConnection().createStatement();
            final String sql = "DROP INDEX " + indexName;
            stmt.executeUpdate(sql);
        }
        catch (final Throwable e) {
            errs.push(ExtException.wrap(e, "DROP INDEX failed. Statement: " + "DROP INDEX " + indexName));
            return false;
        }
        finally {
            try {
                if (null != stmt) {
                    stmt.close();
                }
            }
            catch (SQLException e) {
                // ignore
            }
        }
        return true;
    }

    public static String getSchemaPrefix(final DBMetaData dbMeta) {
        final String schemaName = dbMeta.getSchema();
        return (null == schemaName) || ("".equals(schemaName)) ? "" : dbMeta.enquote(schemaName) + ".";
    }

    public void dropIndexes(final Database db, final List oldIndexes) throws ExtException {
        TableIndex tmpIndex = null;
        boolean dropOk = false;
        final DBMetaData dbMeta = db.getMetaData();

        final Map indexInfos = getIndexInformation(db);
        final boolean oracle = db.hasDbType(62);
        final boolean sybase = db.hasDbType(256);
        final boolean mysql = db.hasDbType(64);
        final boolean generic = !oracle && !sybase && !mysql;

        final Stack errs = new Stack();
        for (final Iterator ik = oldIndexes.iterator(); ik.hasNext();) {
            tmpIndex = (TableIndex) ik.next();
            // drop it if exists
            if (indexInfos.containsKey(tmpIndex.getName().toLowerCase())) {
                dropOk = false;

                // [ schema . ] index name
                if ((oracle || generic) && !dropOk) {
                    dropOk = tryDropIndex(db, getSchemaPrefix(dbMeta) + dbMeta.enquote(tmpIndex.getName()), errs);
                }

                // [ schema . ] table name . index name
                if ((sybase || generic) && !dropOk) {
                    dropOk = tryDropIndex(db, getSchemaPrefix(dbMeta) + tmpIndex.getTableName(dbMeta) + "." + dbMeta.enquote(tmpIndex.getName()), errs);
                }

                if ((sybase || generic) && !dropOk) {
                    // qualified table name . index name
                    try {
                        final boolean caic = db.getConnection().getMetaData().supportsCatalogsInIndexDefinitions();
                        final String tname = db.makeQualifiedName(tmpIndex.getTableName(dbMeta), caic);
                        dropOk = tryDropIndex(db, tname + "." + dbMeta.enquote(tmpIndex.getName()), errs);
                    }
                    catch (SQLException e) {
                        // ignore
                    }
                }

                if ((mysql || generic) && !dropOk) {
                    // index name ON tablename
                    dropOk = tryDropIndex(db, dbMeta.enquote(tmpIndex.getName()) + " ON " + tmpIndex.getTableName(dbMeta), errs);
                }

                if (!dropOk && !errs.isEmpty()) {
                    // last exception is default exception
                    Throwable e = (Throwable) errs.pop();
                    final StringBuffer msgs = new StringBuffer();
                    // the others go into a report for easier troubleshooting
                    while (!errs.isEmpty()) {
                        msgs.insert(0, "\n");
                        msgs.insert(0, e.getMessage());
                        e = (Throwable) errs.pop();
                    }

                    throw ExtException.wrap(e, MessageFormat.format("There was a problem dropping index {0} for table {1}.\n", tmpIndex == null ? "NULL" : tmpIndex.getName(), tableName) + (msgs.length() > 0 ? "\nOther exception(s):\n" + msgs.toString() : ""));
                }

            }
        }
    }

    /**
     * Create any indexes that do not already exist for this table.
     *
     * @param db    The database to use.
     * @param indexes The list of indexes to check and create.
     * @param errorMsg The error messages collected so far.
     * @throws SQLException if an error occurs.
     */
    public void createIndexes(final Database db, final List indexes, final String errorMsg) throws SQLException {
        TableIndex tmpIndex = null;
        Statement stmt = null;

        try {
            // Get the index information.
            final Map indexInfos = getIndexInformation(db);

            for (final Iterator ik = indexes.iterator(); ik.hasNext();) {
                tmpIndex = (TableIndex) ik.next();
                // Without any index information every index is created;
                // a failure is taken to mean that the index already exists.
                if (indexInfos.isEmpty()) {
                    try {
                        String sql = tmpIndex.buildSql(db);
                        log.debug("createIndexStr = " + sql);
                        stmt = db.getConnection().createStatement();
                        stmt.executeUpdate(sql);
                    }
                    catch (final Throwable e) {
                        log.info("Assuming index " + tmpIndex.getName() + " for table " + tableName +
                                " already exists due to the following exception upon " +
                                "attempting to create it: " + e.toString() + " " + e.getMessage());
                    }
                    finally {
                        try {
                            if (null != stmt) {
                                stmt.close();
                            }
                        }
                        catch (SQLException e) {
                            // ignore;
                        }
                    }
                    // Otherwise the index information has already been retrieved
                    // so validate that the index does not already exist.
                } else if (!indexInfos.containsKey(tmpIndex.getName().toLowerCase())) {
                    // Set the current schema if necessary.
                    try {
                        final String schemaName = db.getMetaData().getSchema();
                        if ((schemaName != null) && (schemaName.length() > 0)) {
                            stmt = db.getConnection().createStatement();
                            stmt.execute("SET SCHEMA '" + schemaName + "'");
                        }
                    }
                    catch (final Throwable e) {
                        // Ignored
                        log.debug("Exception while calling SET SCHEMA\n" + e.toString());
                    }
                    finally {
                        try {
                            if (null != stmt) {
                                stmt.close();
                            }
                        }
                        catch (SQLException e) {
                            // ignore;
                        }
                    }

                    final String sql = tmpIndex.buildSql(db);
                    log.debug("createIndexStr = " + sql);
                    try {
                        stmt = db.getConnection().createStatement();
                        stmt.executeUpdate(sql);
                    }
                    finally {
                        try {
                            if (null != stmt) {
                                stmt.close();
                            }
                        }
                        catch (SQLException e) {
                            // ignore;
                        }
                    }
                } else {
                    log.debug("Index already exists. Index Name = " +
                            tmpIndex.getName());
                }
            }
        }
        catch (final Throwable e) {
            final ExtException extEx =
                    ExtException.wrap(e, MessageFormat.format("There was a problem creating index {0} for table {1}.\n", tmpIndex == null ? "NULL" : tmpIndex.getName(), tableName));
            final String report = errorMsg + extEx.buildReport() + "\n";
            log.error(report);
        } finally {
            try {
                if (null != stmt) {
                    stmt.close();
                }
            }
            catch (SQLException e) {
                // ignore;
            }
        }
    }

    /**
     * Gets the primary key clause.
     *
     * @param metaDB metaDB
     * @return the primary key clause if exists
     */
    private String getPrimaryKeyClause(final DBMetaData metaDB) {

        final Iterator i = columns.iterator();
        ColDef col = null;
        String primaryKeyStr = "";
        try {
            while (i.hasNext()) {
                col = (ColDef) i.next();
                if (col.isPrimaryKey()) {
                    if (0 == primaryKeyStr.length()) {
                        primaryKeyStr = " PRIMARY KEY (" + col.getName(metaDB);
                    } else {
                        primaryKeyStr += "," + col.getName(metaDB);
                    }
                }
            }
            if (primaryKeyStr.length() > 0) {
                primaryKeyStr += ")";
            }
        }
        catch (final Throwable e) {
            final ExtException extEx = ExtException.wrap(e, "There is a problem creating the primary key for table " + tableName + " on column " + col.getUnquotedName() + ".  The table will be created without the primary key.");
            log.error(extEx.buildReport());
            primaryKeyStr = "";
        }

        return primaryKeyStr;
    }

    /**
     * Get the columns information from the <EM>db</EM> for the
     * <EM>tableName</EM> table.
     *
     * @param db the database to get info from
     * 
     * @return A Map keyed on lower case column names with values of DbColumn
     */
    public Map getColumnsFromDb(Database db) throws ExtException {
        ResultSet results = null;
        final Map dbColumnsMap = new HashMap();
        boolean complete = false;
        int colnum = 0;

        try {
            if (tableExists(db, tableName)) {

                final String catalog = getCatalogForQuery(db);

                results = db.getConnection().getMetaData().getColumns(catalog, db.getMetaData().getSchema(), tableName, null);

                while (results.next()) {

                    final DbColumn dbCol = new DbColumn();

                    dbCol.name = results.getString("COLUMN_NAME");
                    dbCol.dataType = results.getInt("DATA_TYPE");
                    dbCol.columnSize = results.getInt("COLUMN_SIZE");
                    dbCol.nullable = results.getInt("NULLABLE");

                    dbColumnsMap.put(dbCol.name.toLowerCase(), dbCol);
                    complete = true;
                }
            }
            // Fall back to an empty query when the metadata returned no columns.
            if (!complete)
            {
                PersistentObject.close(results);
                results = null;
                // now, try as a query
                Statement st = null;
                try {
                    st = db.getConnection().createStatement();
                    results = st.executeQuery("SELECT * FROM " + getQualifiedTableName(db.getMetaData(), tableName) + " WHERE '1' = '2'");
                    colnum = results.getMetaData().getColumnCount();
                    for (int z = 1; z <= colnum; z++) {

                        final DbColumn dbCol = new DbColumn();

                        dbCol.name = results.getMetaData().getColumnName(z);
                        dbCol.dataType = results.getMetaData().getColumnType(z);
                        dbCol.columnSize = results.getMetaData().getColumnDisplaySize(z);
                        dbCol.nullable = results.getMetaData().isNullable(z);

                        dbColumnsMap.put(dbCol.name.toLowerCase(), dbCol);
                        complete = true;
                    }
                }
                catch (final Throwable t) {

                }
                finally {
                    if (null != st)
                        try {
                            st.close();
                        }
                        catch (final Throwable t) {
                        }
                }
            }
            if (!complete) {
                log.debug("getColumnsFromDb: Failed to get Column info for Table: " +
                        getQualifiedTableName(db.getMetaData(), tableName) +
                        ", table may not exist.");
            }
        }
        catch (final NullPointerException npe) {
            // the columns collected so far are returned
        }
        catch (final Throwable e) {
            throw new ExtException(e, "Exception caught in TableDef.getColumnsFromDb()");
        }
        finally {
            PersistentObject.close(results);
        }

        return dbColumnsMap;
    }

    /**
     * Get index information from the <EM>dbMetaData</EM> and the participating
     * <EM>dbSchema</EM> for the <EM>tableName</EM> table.
     *
     * @param db the database to get info from
     * 
     * @return Map
     */
    private Map getIndexInformation(final Database db) throws ExtException {
        ResultSet results = null;
        Statement st = null;

        try {
            final DatabaseMetaData dbMetaData = db.getConnection().getMetaData();
            final DBMetaData dbMeta = db.getMetaData();

            final String catalog = getCatalogForQuery(db);

            final Map indexInfos = new HashMap();

            if (db.hasDbType(2)) {
                try {
                    results = dbMetaData.getIndexInfo(catalog, dbMeta.getSchema(), tableName, false, true);
                    if (!results.next()) {
                        PersistentObject.close(results);
                        results = null;
                        // now, try as a query
                        st = db.getConnection().createStatement();
                        final StringBuffer query = new StringBuffer();
                        query.append("SELECT INDEX_NAME FROM dba_indexes WHERE TABLE_TYPE = 'TABLE'");
                        query.append(" AND OWNER = '");
                        query.append(dbMeta.getSchema());
                        query.append("' AND TABLE_NAME = '");
                        query.append(tableName);
                        query.append("'");
                        results = st.executeQuery(query.toString());
                        while (results.next()) {
                            final String indexName = results.getString("INDEX_NAME");
                            IndexInfo existingInfo = (IndexInfo) indexInfos.get(indexName.toLowerCase());
                            if (existingInfo == null) {
                                existingInfo = new IndexInfo();
                                existingInfo.name = indexName;
                                indexInfos.put(existingInfo.name.toLowerCase(), existingInfo);
                            }
                        }
                    }
                }
                catch (final Throwable e) {
                    // Fall Through
                    e.printStackTrace();
                }
            } else {
                try {
                    results = dbMetaData.getIndexInfo(catalog, dbMeta.getSchema(), tableName, false, false);
                }
                catch (final Throwable e) {
                    // Fall Through
                }
            }

            if (results != null) {
                while (results.next()) {
                    if (results.getShort("TYPE") != DatabaseMetaData.tableIndexStatistic) {
                        final String indexName = results.getString("INDEX_NAME");
                        IndexInfo existingInfo = (IndexInfo) indexInfos.get(indexName.toLowerCase());
                        if (existingInfo == null) {
                            existingInfo = new IndexInfo();
                            existingInfo.name = indexName;
                        }

                        existingInfo.columnNames.add(results.getString("COLUMN_NAME"));
                        indexInfos.put(existingInfo.name.toLowerCase(), existingInfo);
                    }
                }
            }

            return indexInfos;
        }
        catch (final Throwable e) {
            throw new ExtException(e, "Exception caught in TableDef.getIndexInformation()");
        }
        finally {
            PersistentObject.close(results);
            if (null != st) {
                try {
                    st.close();
                }
                catch (final SQLException e) {
                    // ignore
                }
            }
        }
    }

    private static final String getCatalogForQuery(final Database db) throws SQLException {
        String catalog = null;
        if (db.hasDbType(256)) {
            try {
                db.getConnection().setCatalog(db.getMetaData().getCatalog());
            }
            catch (final Throwable t) {
                log.debug("There was a problem setting the connection's catalog. ", t);
            }
        } else {
            if (db.getConnection().getMetaData().supportsCatalogsInDataManipulation())
                catalog = db.getMetaData().getCatalog();
        }
        return catalog;
    }

    /**
     * Get foreignKey information from the <EM>dbMetaData</EM> and the participating
     * <EM>dbSchema</EM> for the <EM>tablename</EM> table.
     *
     * @param db the database to get info from
     * 
     * @return Map
     */
    private Map getForeignKeyInformation(final Database db) throws ExtException {
        ResultSet results = null;

        try {
            IndexInfo existingInfo;
            final String catalog = getCatalogForQuery(db);

            results = db.getConnection().getMetaData().getImportedKeys(catalog, db.getMetaData().getSchema(), tableName);

            final Map dbExistingFks = new HashMap();
            while (results.next()) {
                final String fkName = results.getString("FK_NAME");
                existingInfo = (IndexInfo) dbExistingFks.get(fkName.toLowerCase()); // for a foreign key, there can be multiple associated columnNames
                if (existingInfo == null) {
                    existingInfo = new IndexInfo();
                    existingInfo.name = fkName;
                }

                existingInfo.columnNames.add(results.getString("FKCOLUMN_NAME"));
                dbExistingFks.put(existingInfo.name.toLowerCase(), existingInfo);
            }

            PersistentObject.close(results);
            return dbExistingFks;
        }
        catch (final Throwable e) {
            throw new ExtException(e, "Exception caught in TableDef.getFkInformation())");
        }
        finally {
            PersistentObject.close(results);
        }
    }

    /** The name callers across the program use for {@link #getQualifiedTableName}. */
    public static String getFullTableName(final DBMetaData dbMeta, final String tabName) throws ExtException {
        return getQualifiedTableName(dbMeta, tabName);
    }

    /**
     * Construct a fully qualified table name (includes catalog & schema as needed)
     *
     * @param dbMeta  The database to construct the name for (from the meta data)
     * @param tabName The unquoted table name
     * 
     * @return The fully qualified table name, by DB specifics.
     */
    public static String getQualifiedTableName(final DBMetaData dbMeta, final String tabName) throws ExtException {
        String fullTabName;
        boolean catalogSupported = (null != dbMeta.getCatalog()) &&
                (0 != dbMeta.getCatalog().length()) &&
                dbMeta.getSupportsCatalogsInDataManipulation();

        if (catalogSupported && 0 == dbMeta.getSchema().length()) {
            throw new ExtException(null, "If a catalog is specified you must also specify a schema.");
        }

        if (catalogSupported) {
            final StringBuffer buf = new StringBuffer(
                    dbMeta.getCatalog().length() + tabName.length() +
                    dbMeta.getSchema().length() + 10);
            if (dbMeta.isCatalogAtStart()) {
                buf.append(dbMeta.enquote(dbMeta.getCatalog()));
                buf.append(dbMeta.getCatalogSeparator());
                buf.append(dbMeta.enquote(dbMeta.getSchema()));
                buf.append(".");
                buf.append(dbMeta.enquote(tabName));
            } else {
                buf.append(dbMeta.enquote(dbMeta.getSchema()));
                buf.append(".");
                buf.append(dbMeta.enquote(tabName));
                buf.append(dbMeta.getCatalogSeparator());
                buf.append(dbMeta.enquote(dbMeta.getCatalog()));
            }

            fullTabName = buf.toString();
        } else {
            final StringBuffer buf = new StringBuffer(
                    tabName.length() + dbMeta.getSchema().length() + 6);
            if (0 != dbMeta.getSchema().length()) {
                buf.append(dbMeta.enquote(dbMeta.getSchema()));
                buf.append(".");
            }
            buf.append(dbMeta.enquote(tabName));

            fullTabName = buf.toString();
        }
        return fullTabName;
    }

    // Methods reserved to be implemented in derived classes, for record insertion etc.

    /**
     * Creates the necessary records in the db. Reserved to be implemented in derived classes.
     *
     * @param db             the db on which to create the records
     * @param sessionData the session data.
     */
    public void createRecords(Database db, SessionData sessionData)
            throws DBInterfaceException {
        // Optional for derived classes
    }

    /**
     * Populates the created records with values, using the given code mappings.
     *
     * @param db             the db on which to create the records
     * @param sessionData the session data.
     * @param activeTypeCodeMapping   a String containing name=code(,name=code)
     * @param inactiveTypeCodeMapping   a String containing name=code(,name=code)
     * @param exceptionCodeMapping   a String containing name=code(,name=code)
     * @param postdatedCodeMapping   a String containing name=code(,name=code)
     */
    public void populateRecords(Database db,
            SessionData sessionData,
            String activeTypeCodeMapping,
            String inactiveTypeCodeMapping,
            String exceptionCodeMapping,
            String postdatedCodeMapping) throws DBInterfaceException {
        // Optional for derived classes
    }

    /**
     * Populates the created records with values based on the domain configuration.
     *
     * @param db             the db on which to create the records
     * @param sessionData the session data.
     * @param config   domain config
     */
    public void populateRecordsForConfig(Database db,
            SessionData sessionData,
            DomainConfig config)
            throws DBInterfaceException {
        // Optional for derived classes
    }

    public void postProcessRecords(final Database db, final SessionData sessionData)
            throws DBInterfaceException {
        // Optional for derived classes
    }

    /**
     * Checks if a table exists in the database
     *
     * @param db          the db created
     * @param tableName the table for which we want information
     * 
     * @return true if the table exists
     */
    public static boolean tableExists(Database db, String tableName) {
        ResultSet results = null;
        Statement stmt = null;
        boolean found = false;

        try {

            final String catalog = getCatalogForQuery(db);

            try {
                try {
                    results = db.getConnection().getMetaData().getTables(catalog, db.getMetaData().getSchema(), tableName, new String[]{"TABLE"});

                    if ((null != results) && results.next()) {
                        found = true;
                    }
                }
                catch (final NullPointerException npe) {
                    found = false;
                }
                catch (final SQLException se) {
                    Verify.reportException(se, "Problems determining if table exists: " + tableName);
                }
            }
            finally {
                PersistentObject.close(results);
            }

            // Account for instances where getTables() does not return
            // the table.
            if (!found) {
                log.debug("tableExists: getTables failed to determine if table: " +
                        tableName + " exists, try via Select * method.");
                // now, try as a query
                stmt = db.getConnection().createStatement();
                results = stmt.executeQuery("SELECT * FROM " + getQualifiedTableName(db.getMetaData(), tableName) + " WHERE '1' = '2'");
                found = true;
                stmt.close();
            }
        }
        catch (final SQLException sqe) {
            // if an exception is thrown then the table does not exist
            log.debug("tableExists: Select * method also failed , so table must not exist: " + tableName);
        }
        catch (final ExtException ex) {
            log.debug("Problems determining if table exists: " + tableName + "\n" + ex.getMessage());
        }
        finally {
            try {
                if (null != stmt) {
                    try {
                        stmt.close();
                    }
                    catch (final SQLException e) {
                        // ignore
                    }
                }
                PersistentObject.close(results);
            }
            catch (final DBInterfaceException e) {
                // ignore
            }
        }

        return found;
    }

    /**
     * Adds the listed ColDefs that are missing from the database schema.
     * The ColDef components, where an error occurred or a column already existed, will have
     * the ColDef ErrorCode property updated.
     *
     * <b>ErrorCodes:</b><br>
     * <ul>
     * <li>1 - Column exists with the same data type</li>
     * <li>2 - Column exists with a different data type</li>
     * <li>3 - Column could not be added because of an error</li>
     * <li>4 - Column not mapped</li>
     * </ul>
     *
     * @param db the database connection to use
     * @param config DomainConfig
     * @param expected The List of ColDefs representing the desired db schema (program def) to match.
     * @param errList The existing error text
     * 
     * @return A List of all column definitions that need to be processed/serviced,
     * or null if <CODE>expected</CODE> is null or empty.
     *
     * @throws SQLException - An SQL error occurred
     */
    public static List addMissingColumns(final Database db, DomainConfig config, final List expected, final String errList)
            throws SQLException {
        List unexpectedCols = null;
        if ((null != expected) && !expected.isEmpty()) {
            unexpectedCols = new ArrayList();
            for (final Iterator i = expected.iterator(); i.hasNext();) {
                final ColDef col = (ColDef) i.next();
                Statement stmt = null;
                String tableName = "";
                try {
                    final TableDef tbl = DBSchema.findTableDef(col.getUnquotedTableName());
                    if (null != tbl) {
                        final Map actual = tbl.getColumnsFromDb(db);
                        DbColumn dbCol = (DbColumn) actual.get(col.getUnquotedName().toLowerCase());
                        final int expectedDataType = ((DBMetaData.DbTypeInfo) db.getMetaData().getTypeInfoMap().get(Integer.valueOf(col.getDataType()))).dataType;

                        if ((null == dbCol) &&
                                (col.getUnquotedTableName().length() > 1) &&
                                (col.getUnquotedName().length() > 1)) {
                            // the column does not exist at all in the table so add it.
                            String alterTableStr;
                            tableName = db.makeQualifiedName(col.getTableName(db.getMetaData()), db.getConnection().getMetaData().supportsCatalogsInTableDefinitions());
                            alterTableStr = "ALTER TABLE " + tableName + " ADD ";
                            alterTableStr += col.schemaString(db.getMetaData(), db.getMetaData().getTypeInfoMap(), db.getConnParam(), config.getUseNCharDataTypes(), null);
                            log.debug("alterTableStr = " + alterTableStr);
                            stmt = db.getConnection().createStatement();
                            stmt.executeUpdate(alterTableStr);
                            stmt.close();
                        } else if (dbCol.dataType != expectedDataType) {
                            // Error 2: exists but wrong data type
                            col.setErrorCode(2);
                            unexpectedCols.add(col);
                        } else {
                            // Error 1: exists with the same data type
                            col.setErrorCode(1);
                            unexpectedCols.add(col);
                        }
                    } else {
                        //Error 4: column not mapped...needs unmapping
                        col.setErrorCode(4);
                        unexpectedCols.add(col);
                    }
                }
                catch (final Throwable e) {
                    final ExtException extEx = ExtException.wrap(e, "There is a problem altering table " + tableName + " when adding column " + col.getFullName(db.getMetaData()) + ".  This column will not be added.");
                    log.error(extEx.buildReport());
                    final String errorMsg = errList + extEx.buildReport() + "\n";
                    // Error 3: the column could not be added
                    col.setErrorCode(3);
                    unexpectedCols.add(col);
                }
                finally {
                    if (null != stmt)
                        stmt.close();
                }
            }
        }
        return unexpectedCols;
    }

    /**
     * Drop unmapped ColDefs from the database.
     *
     * @param db the database connection to use
     * @param drop The List of ColDefs to remove from the database.
     * @param errList Any errors that have occurred.
     * @param outStrm The ObjectOutputStream used to communicate with the client.
     * 
     * @return null if no work to do
     * @throws SQLException - An SQL error occurred
     * @throws ExtException - An error occurred
     */
    public static List dropColumns(final Database db, final List drop, String errList, final ObjectOutputStream outStrm) throws SQLException, ExtException {
        if (null != outStrm) {
            try {
                outStrm.writeObject(String.valueOf((null != drop) ? drop.size() : 0));
                outStrm.flush();
            }
            catch (final Throwable e) {
                throw ExtException.wrap(e, "Failed during dropColumns conversion procession.");
            }
        }

        if ((null != drop) && !drop.isEmpty()) {
            String tableName;
            final Iterator i = drop.iterator();
            ColDef col;
            final List notDroppedCols = new ArrayList();
            while (i.hasNext()) {
                col = (ColDef) i.next();
                Statement stmt = null;
                tableName = "";
                try {
                    if (null != outStrm) {
                        outStrm.writeObject(MessageFormat.format(resourceBundle.getString("Dropping_table"), col.getUnquotedName(), col.getUnquotedTableName()));
                        outStrm.flush();
                    }

                    final TableDef tbl = DBSchema.findTableDef(col.getUnquotedTableName());
                    if (null != tbl) {
                        final Map actual = tbl.getColumnsFromDb(db);
                        final DbColumn dbCol = (DbColumn) actual.get(col.getOldName().toLowerCase());

                        if ((null != dbCol) &&
                                (col.getUnquotedTableName().length() > 1) &&
                                (col.getOldName().length() > 1)) {
                            if (col.isIndexed() || ((null != col.getRawIndexName()) && (0 < col.getRawIndexName().length()))) {
                                final List indxs = new ArrayList(1);
                                indxs.add(col);
                                TableIndexProcessor.dropIndexes(db, indxs, null);
                            }
                            tableName = db.makeQualifiedName(col.getTableName(db.getMetaData()), db.getConnection().getMetaData().supportsCatalogsInTableDefinitions());
                            final String alterTableStr = "ALTER TABLE " + tableName + " DROP COLUMN " + col.getQuotedOldName(db.getMetaData());
                            log.debug("alterTableStr = " + alterTableStr);
                            stmt = db.getConnection().createStatement();
                            stmt.executeUpdate(alterTableStr);
                            stmt.close();
                        } else {
                            //Error 11: column does not exist...needs dropping
                            col.setErrorCode(11);
                            notDroppedCols.add(col);
                        }
                    } else {
                        //Error 12: column's table does not exist
                        col.setErrorCode(12);
                        notDroppedCols.add(col);
                    }
                }
                catch (final Throwable e) {
                    final ExtException extEx = ExtException.wrap(e, "There is a problem altering table " + tableName + " when dropping column " + col.getQuotedOldName(db.getMetaData()) + ".  This column will not be dropped.");
                    if (db.hasDbType(16)) {
                        log.error("Derby does not currently support DROP COLUMN.");
                    }

                    log.error(extEx.buildReport());
                    errList += extEx.buildReport() + "\n";
                    // Error 10: Attempted drop. Failed drop
                    col.setErrorCode(10);
                    notDroppedCols.add(col);
                }
                finally {
                    if (null != stmt)
                        stmt.close();
                }
            }  // while (i.hasNext())
            return notDroppedCols;
        } // if ((null != drop) && !drop.isEmpty())
        return null;
    }


    /********************************************************************
     * convertTo25
     *		Checks the database for any of the 2.0 exposed columns
     *		to be removed and drops them.
     *	@param objOut Client output for reporting columns being removed.
     *	@param sSandbox Sandbox session of the conversion.
     *	@param db database of conversion.
     *	@param sessionData transient data for db connection.
     ********************************************************************/
    public static void convertTo25(final ObjectOutputStream objOut, final Sandbox sSandbox,
            final Database db, final SessionData sessionData) throws ExtException {
        // Derby does not support dropping columns.
        if (db.hasDbType(16)) {
            log.error("Bypass removing Old 2.0 Exposed Columns since Derby does not support DROP COLUMN.");
            if (null != objOut) {
                try {
                    objOut.writeObject(String.valueOf(0));
                    objOut.flush();
                }
                catch (final Throwable e) {
                    throw ExtException.wrap(e, "Failed during dropColumns conversion procession.");
                }
            }
            return;
        }

        final List dropCols = new ArrayList();
        final String[] dataTypes = new String[]{"INTEGER", "DECIMAL", "TEXT", "BOOLEAN", "TIMESTAMP"};

        try {
            final TableDef prjTbl = DBSchema.findTableDef(ProjectTableDef.tableName());
            Map prjTblCols = null;
            if (null != prjTbl)
                prjTblCols = prjTbl.getColumnsFromDb(db);
            final TableDef tskTbl = DBSchema.findTableDef(TaskTableDef.tableName());
            Map tskTblCols = null;
            if (null != tskTbl)
                tskTblCols = tskTbl.getColumnsFromDb(db);
            final TableDef tsTbl = DBSchema.findTableDef(TimesheetTableDef.tableName());
            Map tsTblCols = null;
            if (null != tsTbl)
                tsTblCols = tsTbl.getColumnsFromDb(db);
            for (int t = 0; t < dataTypes.length; t++)
                for (int f = 0; f < 4; f++) // there are 4 fields
                {
                    final String fn = dataTypes[t] + java.lang.Integer.toString(f + 1);
                    if ((null != prjTblCols) && !sSandbox.getFieldListProvider(1).hasFieldNamed(fn))
                        if (prjTblCols.containsKey(fn.toLowerCase())) {
                            dropCols.add(new ColDef(ProjectTableDef.tableName(), fn, fn));
                        }
                    if ((null != tskTblCols) && !sSandbox.getFieldListProvider(2).hasFieldNamed(fn))
                        if (tskTblCols.containsKey(fn.toLowerCase())) {
                            dropCols.add(new ColDef(TaskTableDef.tableName(), fn, fn));
                        }
                    if ((null != tsTblCols) && !sSandbox.getFieldListProvider(2).hasFieldNamed(fn))
                        if (tsTblCols.containsKey(fn.toLowerCase())) {
                            dropCols.add(new ColDef(TimesheetTableDef.tableName(), fn, fn));
                        }
                }
            String err = "";
            dropColumns(db, dropCols, err, objOut);
            if (err.length() > 0)
                log.error("Problem removing Old 2.0 Exposed Columns. " + err);
        }
        catch (final Throwable e) {
            throw ExtException.wrap(e, "Failed during TableDef.convertTo25.");
        }
    }


    /************************************************************************************
     * addMissingColumnsForIterator
     *		Adds the missing columns of every field list provider of the iterator.
     * @param db database to check.
     * @param config domain config
     * @param iter iterator containing the field list providers to process.
     * @param errList Container for any error messages resulting from operation.
     * @return List containing ColDef of any exposed column that has mismatching properties.
     ***********************************************************************************/
    public static List addMissingColumnsForIterator(final Database db,
            DomainConfig config,
            final ExtIterator iter,
            final String errList) throws SQLException {
        List unmapped = new ArrayList();
        iter.reset();
        while (iter.hasNext()) {
            final DefaultFieldListProvider dflp = (DefaultFieldListProvider) iter.next();
            final List temp = addMissingColumnsForProvider(db, config, dflp, errList);
            unmapped.addAll(temp);
        }
        return unmapped;
    } // addMissingColumnsForIterator


    /***************************************************************************************
     * addMissingColumnsForProvider
     *		Adds the mappable fields of the provider that are missing from the database.
     * @param db database to search.
     * @param config domain config
     * @param dflp Field provider with the exposed fields.
     * @param errList Container containing any error text from operation.
     * @return List containing ColDef objects of fields that have errors.
     ***************************************************************************************/
    public static List addMissingColumnsForProvider(final Database db,
            DomainConfig config,
            final DefaultFieldListProvider dflp,
            final String errList) throws SQLException {
        FieldSandbox fSandbox = null;
        Statement stmt = null;
        String tableName = "";
        ColDef col = null;
        List unmapped = new ArrayList();
        try {
            final TableDef tbl = dflp.getTableDef();
            if ((null != tbl) && (null != dflp.getMappableFields())) {
                final Map actual = tbl.getColumnsFromDb(db);

                tableName = db.makeQualifiedName(tbl.getQuotedName(db.getMetaData()), db.getConnection().getMetaData().supportsCatalogsInTableDefinitions());
                String alterTableStr = "";

                for (final Iterator i = dflp.getMappableFields().iterator(); i.hasNext();) {
                    final DefaultField df = (DefaultField) i.next();
                    col = df.getColDef();
                    df.setFieldSandbox(fSandbox);
                    final DbColumn dbCol = (DbColumn) actual.get(col.getUnquotedName().toLowerCase());
                    if (null == dbCol) {
                        // the column does not exist at all in the table so add it.
                        alterTableStr = "ALTER TABLE " + tableName + " ADD ";
                        alterTableStr += col.schemaString(
                                db.getMetaData(),
                                db.getMetaData().getTypeInfoMap(),
                                db.getConnParam(),
                                config.getUseNCharDataTypes(),
                                null);
                        log.debug("alterTableStr = " + alterTableStr);
                        stmt = db.getConnection().createStatement();
                        stmt.executeUpdate(alterTableStr);
                        stmt.close();
                    } else if (dbCol.dataType != col.getDataType()) {
                        // Error 2: exists but wrong data type
                        col.setErrorCode(2);
                        unmapped.add(col);
                    } else {
                        // Error 1: exists with the same data type
                        col.setErrorCode(1);
                        unmapped.add(col);
                    }
                }
            }
        }
        catch (final Throwable e) {
            final ExtException extEx = ExtException.wrap(e, "There is a problem altering table " + tableName + " when adding column " + col.getFullName(db.getMetaData()) + ".  This column will not be added.");
            log.error(extEx.buildReport());
            final String errorMsg = errList + extEx.buildReport() + "\n";
            // Error 3: the column could not be added
            col.setErrorCode(3);
            unmapped.add(col);
            return unmapped;
        }
        finally {
            if (null != stmt)
                stmt.close();
        }
        return unmapped;
    }


    /***************************************************************************************
     * createIndexesForIterator
     *		Checks the iterator for any exposed fields that have required indexes.
     * @param db database in process
     * @param iter iterator that contains the fields to index if not already indexed.
     * @param errList error text; an exception is thrown if it is not empty
     * @throws ExtException when problems with database occur.
     ***************************************************************************************/
    public static void createIndexesForIterator(final Database db, final ExtIterator iter,
            final String errList) throws ExtException {
        Map actual = null;
        try {
            iter.reset();
            while (iter.hasNext()) {
                final DefaultFieldListProvider dflp = (DefaultFieldListProvider) iter.next();
                final TableDef tbl = dflp.getTableDef();
                if ((null != tbl) && (null != dflp.getIndexedFields())) {
                    actual = tbl.getColumnsFromDb(db);
                    final List indexes = new ArrayList();
                    for (final Iterator i = dflp.getIndexedFields().iterator(); i.hasNext();) {
                        final DefaultField df = (DefaultField) i.next();
                        ColDef col = df.getColDef();
                        col.setUnquotedTableName(tbl.getTableName());
                        final DbColumn dbCol = (DbColumn) actual.get(col.getUnquotedName().toLowerCase());
                        if (null != dbCol) {
                            final TableIndex newIdx = new TableIndex(col.getRawIndexName(), false);
                            newIdx.addCol(col);
                            indexes.add(newIdx);
                        }
                    }
                    tbl.createIndexes(db, indexes, errList);
                }
            }
            db.close2();
            if ((null != errList) && (0 < errList.length())) {
                throw new ExtException(errList);
            }
        }
        catch (final Throwable e) {
            throw ExtException.wrap(e, "There was a problem creating an index.");
        }
        finally {
            try {
                if (null != db) {
                    db.getConnection().close();
                }
            }
            catch (final SQLException sqlEx) {
            }
        }
    } // createIndexesForIterator

    /***************************************************************************************
     * validateExposedFields
     *		Sends the request header to the "validateExposedFields" servlet request
     *		and returns its response.
     * @param sSession the session data
     * @param reqHeader the request header
     **************************************************************************************/
    public static String validateExposedFields(final SessionData sSession, final DBReqHeader reqHeader) throws ExtException {
        ServletConnection servConn = null;
        String servletResponse = null;
        try {
            servConn = new ServletConnection(sSession, "validateExposedFields");
            servConn.getRequestStream().writeObject(reqHeader);
            servConn.closeRequest();
            servConn.getResponseReader();
            servletResponse = (String) servConn.getResponseStream().readObject();
            servConn.closeResponse();
        }
        catch (final Throwable t) {
            throw ExtException.wrap(t, "Failed while requesting new table columns (TableDef.validateExposedFields()).");
        }
        return servletResponse;
    }

    /********************************************************************
     * createTableColumn
     *		Processes the exposed fields of the domain named in the request.
     *	@param objIn Input stream with data from client.
     *	@param objOut Server output to client with issue result from operation.
     *	@param sessionData session data from request.
     ********************************************************************/
    public static void createTableColumn(final ObjectInputStream objIn, final ObjectOutputStream objOut, final SessionData sessionData)
            throws ExtException {
        Database db = null;
        String errList = null;

        try {
            final DBReqHeader reqHeader = (DBReqHeader) objIn.readObject();
            objIn.close();
            final DomainConfig config = PSServlet.getConfigData(reqHeader.getConnParam().getDomainPath());

            db = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());

            processExposedFields(db, config, errList);
            db.close2();
        }
        catch (final Throwable t) {
            throw ExtException.wrap(t, "Failed while creating table column.");
        }
        finally {
            try {
                if (null != db) {
                    db.getConnection().close();
                }
            }
            catch (final SQLException sqlEx) {
            }
        }

        try {
            objOut.writeObject("basicSuccess");
            objOut.writeObject(errList);
            objOut.flush();
        }
        catch (final Throwable e) {
            final ExtException extEx = ExtException.wrap(e,
                    "Failed while writing response.");
            log.error(extEx.buildReport());
        }
    }

    /***************************************************************************************
     * processExposedFields
     *		Adds the missing columns and indexes of the exposed fields.
     * @param db database to process
     * @param config of the client.
     * @param errList error text
     ***************************************************************************************/
    public static void processExposedFields(final Database db, DomainConfig config, final String errList)
            throws SQLException, ExtException {
        ExtIterator exposedIter = null;
        if (Util.isClient() && Util.getClient() != null && Util.getClient().hasOnlineSession()) {
            exposedIter = ((OnlineClientSession) Util.getClient().getOnlineSession()).getSandbox().exposedFieldIterator();
        } else {
            // Load the exposed fields from the database.
            final Sandbox sSandbox = new Sandbox();
            sSandbox.load(db);
            exposedIter = sSandbox.exposedFieldIterator();
        }
        addMissingColumnsForIterator(db, config, exposedIter, errList);
        createIndexesForIterator(db, exposedIter, errList);
    } // processExposedFields

    /**
     * findProviderFor
     *
     *		Used mainly for exposed tables.  Does nothing if tableDef is not
     *		for an exposed table and/or if iter is null.
     *
     * @param iter the field iterator (if any) storing the definition of
     *    	fields for the table associated with this tableDef
     * @returns null if there's no FieldListProvider for this def
     *    	or iter == null, otherwise the provider will be returned.
     *
     */
    public DefaultFieldListProvider findProviderFor(final ExtIterator iter) {
        if (isLegacyTable())
            if (null != iter) {
                iter.reset();
                while (iter.hasNext()) {
                    final DefaultFieldListProvider dflp = (DefaultFieldListProvider) iter.next();
                    if (dflp.getTableDef() == this) // tableDefs compare by reference
                        return dflp;
                }
            }
        return null;
    }

    /**
     * copyDataBetweenTables() Copies all of the information for this table from one
     * database to another.
     *
     * @param sourceDb         source database.
     * @param dest         destination database.
     * @param oraObj Output stream for progress messages.
     * @throws SQLException on a SQL exception accessing the database.
     * @throws ExtException on an unknown error.
     */
    public void copyDataBetweenTables(Database sourceDb,
            Database dest,
            ObjectOutput oraObj) throws SQLException, ExtException {
        boolean bFailed = false;
        Statement stmt = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        ArrayList oracleBlobs = new ArrayList();
        long numRecs = 0; //for reporting status
        TableDef tDef = this;

        int numColumns = -1;
        String[] colNames = null;
        int[] colTypeCodes = null;

        try {
            long startTime = System.currentTimeMillis(); // used to determine if we should
            // ping the server

            String queryStr = null;
            boolean tblExists = tableExists(sourceDb, tDef.getTableName());

            if (tblExists || DBSchema.isBuiltInTableName(tDef.getTableName())) {
                // Deleting entries that exist in the database.
                stmt = dest.getConnection().createStatement();
                queryStr = "DELETE FROM " + TableDef.getQualifiedTableName(dest.getMetaData(), tDef.getTableName());
                stmt.execute(queryStr);
                stmt.close();
            }
            if (!tblExists) {
                bFailed = true;
                log.warn("copyDataBetweenTables: Source table doesn't exist: " +
                        TableDef.getQualifiedTableName(sourceDb.getMetaData(), tDef.getTableName()));
                return;
            }

            ArrayList cols = new ArrayList();
            Iterator iter = tDef.getColumnsFromDb(dest).values().iterator();

            while (iter.hasNext()) {
                TableDef.DbColumn cdef = (TableDef.DbColumn) iter.next();
                cols.add(cdef.name.toLowerCase());
            }

            if (cols.isEmpty()) {
                queryStr = MessageFormat.format("copyDataBetweenTables: Destination table '{0}' has no columns. Data not copied.", TableDef.getQualifiedTableName(sourceDb.getMetaData(), tDef.getTableName()));
                log.error(queryStr);
                bFailed = true;
                return;
            }
            dest.getConnection().setAutoCommit(false);

            // Set a buffering option as appropriate for the driver.
            int dbTypes = Database.dbTypeFromUrl(sourceDb.getConnParam().getJdbcUrl());
            if (Database.hasBits(dbTypes, 164)) {
                stmt = sourceDb.getConnection().createStatement();
                stmt.setFetchSize(10);
            } else if (Database.hasBits(dbTypes, 8)) {
                sourceDb.getConnection().setAutoCommit(false);
                stmt = sourceDb.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                stmt.setFetchSize(10);
            } else if (Database.hasBits(dbTypes, 64)) {
                stmt = sourceDb.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                stmt.setFetchSize(Integer.MIN_VALUE);
            } else {
                stmt = sourceDb.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setFetchSize(10);
            }

            configureOracleCache(stmt);
            stmt.setQueryTimeout(0); // Ensure that large data sets will not cause a timeout exception

            rs = stmt.executeQuery("SELECT * FROM " +
                    TableDef.getQualifiedTableName(sourceDb.getMetaData(),
                            tDef.getTableName()));
            numColumns = rs.getMetaData().getColumnCount();

            queryStr = "INSERT INTO " + TableDef.getQualifiedTableName(dest.getMetaData(), tDef.getTableName());
            queryStr = queryStr + " (";
            String valueStr = "";
            colNames = new String[numColumns + 1];
            colTypeCodes = new int[numColumns + 1];
            for (int i = 1; i <= numColumns; ++i) {
                String colName = rs.getMetaData().getColumnName(i);
                if (cols.contains(colName.toLowerCase())) {
                    if (valueStr.length() > 0) {
                        valueStr = valueStr + ",";
                        queryStr = queryStr + ",";
                    }
                    valueStr = valueStr + "?";
                    queryStr = queryStr + dest.getMetaData().enquote(colName);
                    colNames[i] = colName;
                    colTypeCodes[i] = rs.getMetaData().getColumnType(i);
                } else {
                    colNames[i] = null;
                    colTypeCodes[i] = -99999;
                }
            }
            queryStr = queryStr + ") VALUES (" + valueStr + ")";

            pStmt = dest.getConnection().prepareStatement(queryStr);

            String colName;
            boolean thinBlob = false;
            OracleThinData odata = null;
            while (rs.next()) {
                if (dest.getMetaData().isOracleThin()) {
                    odata = new OracleThinData();
                }

                ++numRecs;

                int blobSize = 0;
                int parmIdx = 0;

                for (int i = 1; i <= numColumns; ++i) {
                    if (colNames[i] != null) {
                        colName = colNames[i];
                        ++parmIdx;

                        switch (colTypeCodes[i]) {
                            case Types.LONGNVARCHAR:
                            case Types.NCHAR:
                            case Types.NVARCHAR:
                            case Types.LONGVARCHAR:
                            case Types.CHAR:
                            case Types.VARCHAR:
                                String theString = rs.getString(i);
                                // A single \0 character is stored as an empty string,
                                // any other \0 character is replaced by a space.
                                if ((theString != null) && (theString.length() == 1) && (0 == theString.charAt(0)))
                                {
                                    theString = "";
                                }
                                if ((theString != null) && (theString.contains("\0"))) {
                                    theString = theString.replace('\0', ' ');
                                    System.out.println(describeRecord(rs, numRecs, numColumns, colNames, colTypeCodes));
                                }
                                pStmt.setString(parmIdx, theString);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, ("'" + (theString == null ? null : theString.replace("'", "''")) + "'"));
                                }
                                break;

                            case Types.LONGVARBINARY:
                            case Types.BLOB:
                                boolean okForCustomBlob;
                                byte[] byteArray = null;

                                // Pay careful attention to blob/non blob supported access methods
                                if (sourceDb.getMetaData().isBlobDataTypeSupported()) {
                                    Blob blb = rs.getBlob(i);
                                    if (blb != null) {
                                        byteArray = blb.getBytes(1, (int) blb.length());
                                    }
                                } else {
                                    byteArray = rs.getBytes(i);
                                }

                                okForCustomBlob = false;
                                // Pay careful attention to blob/non blob supported access methods
                                if (dest.getMetaData().isBlobDataTypeSupported()) {
                                    // With the Oracle thin driver large values are inserted as empty
                                    // blobs and written later by flushOracleThinBlobs.
                                    if ((byteArray != null) && dest.getMetaData().isOracleThin()) {
                                        if ((byteArray.length + blobSize) >= 4000) // buffer any large fields
                                        {
                                            pStmt.setBlob(parmIdx, OracleSupport.emptyBlob()); // insert a blob stub record
                                            odata.addBlob(colName, byteArray); // remember details for later flush
                                            thinBlob = true;
                                            okForCustomBlob = true;
                                        }
                                    }
                                    if (!okForCustomBlob) {
                                        if (byteArray != null) {
                                            blobSize += byteArray.length;
                                            pStmt.setBinaryStream(parmIdx,
                                                    new ByteArrayInputStream(byteArray),
                                                    byteArray.length);
                                        } else {
                                            pStmt.setNull(parmIdx, Types.BLOB);
                                        }
                                    }
                                } else {
                                    //  Non Blob Data type support, standard JDBC methods
                                    pStmt.setBytes(parmIdx, byteArray);
                                }
                                break;

                            case Types.VARBINARY:
                            case Types.BINARY:
                                pStmt.setBytes(parmIdx, rs.getBytes(i));
                                break;

                            case Types.NUMERIC:
                            case Types.FLOAT:
                            case Types.DOUBLE:
                                double dbl = rs.getDouble(i);
                                pStmt.setDouble(parmIdx, dbl);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new Double(dbl).toString());
                                }
                                break;

                            case Types.DECIMAL:
                                BigDecimal val = rs.getBigDecimal(i);
                                long value = 0;
                                if (val != null) {
                                    value = val.longValue();
                                }
                                pStmt.setLong(parmIdx, value);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new Long(value).toString());
                                }
                                break;

                            case Types.INTEGER:
                                int intValue = rs.getInt(i);

                                pStmt.setInt(parmIdx, intValue);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new Integer(intValue).toString());
                                }
                                break;

                            case Types.DATE:
                            case Types.TIMESTAMP:
                                Timestamp now_ts = rs.getTimestamp(i);
                                if (now_ts != null) {
                                    if (now_ts.getTime() < -1L) {
                                        now_ts.setTime(-2L); // values before -1 are stored as -2
                                    }
                                }
                                pStmt.setTimestamp(parmIdx, now_ts);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new PlainDate(StaticContainer.getCurrentContainer().getDefaultTimeZone(), now_ts.getTime()).formatTimestampNoMillis());
                                }
                                break;

                            default:
                                log.debug("Column type not supported: " + colTypeCodes[i]);
                                break;
                        }
                    }
                }

                try {
                    pStmt.execute();
                }
                catch (SQLException sqle) {
                    sqle.getErrorCode();
                    String ss = sqle.getSQLState();

                    // A unique key violation (SQL state 23505) on a table that is not built in
                    // is logged and the record is skipped.
                    if (!DBSchema.isBuiltInTableName(this.getTableName())
                            && (ss.equals("23505")))
                    {
                        log.error(sqle.getMessage());
                        log.error("   Record = " + describeRecord(rs, numRecs, numColumns, colNames, colTypeCodes));
                        --numRecs;
                        continue;
                    }
                    throw sqle;
                }
                if (thinBlob) {
                    // Batch up batches of blob data and flush periodically for performance
                    oracleBlobs.add(odata);
                    thinBlob = false;
                }


                if (System.currentTimeMillis() - startTime > 5000) {
                    // Be sure to ping the server every so often (long running copies)
                    if (sourceDb.getConnection() instanceof PoolManConnectionHandle) {
                        PoolManConnectionHandle poolManConn = (PoolManConnectionHandle) sourceDb.getConnection();
                        poolManConn.getJdbcConnection().ping();
                    }

                    if (dest.getConnection() instanceof PoolManConnectionHandle) {
                        PoolManConnectionHandle poolManConn = (PoolManConnectionHandle) dest.getConnection();

                        poolManConn.getJdbcConnection().ping();
                    }

                    dest.getConnection().commit();
                    flushOracleThinBlobs(oracleBlobs, tDef, dest, oraObj);
                    oracleBlobs.clear();
                    startTime = System.currentTimeMillis();

                    oraObj.writeObject(
                            MessageFormat.format(
                                    resourceBundle.getString("_0_records_processed"),
                                    new Long(numRecs)));
                    oraObj.flush();
                }
            }
        }
        catch (final Throwable e) {
            bFailed = true;
            throw ExtException.wrap(e, "Exception thrown in ConfigureServerProcessor.copyDataBetweenTables: Table = " + tDef.getTableName() + ";\n Record = " + describeRecord(rs, numRecs, numColumns, colNames, colTypeCodes));
        }
        finally {
            if (null != stmt) {
                stmt.close();
            }
            if (null != pStmt) {
                pStmt.close();
            }
            try {
                if (!bFailed) {
                    dest.getConnection().commit();
                    flushOracleThinBlobs(oracleBlobs, tDef, dest, oraObj);
                }
                try {
                    PersistentObject.close(rs);
                }
                catch (Throwable t) {
                }
            }
            catch (final Throwable t) {
                throw ExtException.wrap(t, "Exception thrown in ConfigureServerProcessor.copyDataBetweenTables");
            }
        }
    }

    /**
     * Construct a "where clause" if the table data has an applicable column override.
     * <p>
     * Creates: " WHERE column1 = ? AND column2 = ?"
     * <p>
     * Returns "" (empty string) if there are no Overrides with non-null values
     **/
    public static String getWhereClause(DBMetaData dbMeta, int phase, ReplaceTableData[] overrides) {
        StringBuffer text = new StringBuffer(50);
        for (int i = 0; i < overrides.length; ++i) {
            if (overrides[i].getValue(phase) != null) {
                text.append((text.length() == 0) ? " WHERE " : " AND ");
                text.append(dbMeta.enquote(overrides[i].columnName));
                text.append(" = ?");
            }
        }

        return text.toString();
    }

    /**
     * Bind any non-null overrides to the statement in the order specified in the original overrides array.
     **/
    public static void bindOverrideParams(int phase, int colOffset, PreparedStatement stmt, ReplaceTableData[] overrides) throws SQLException {
        int idx = colOffset;
        for (int i = 0; i < overrides.length; ++i) {
            if (overrides[i].bindValue(phase, stmt, idx)) {
                ++idx;
            }
        }
    }

    public void copyDataBetweenTablesWithOverrides(Database sourceDb,
            Database dest,
            ReplaceTableData[] overrides
    ) throws SQLException, ExtException {
        boolean bFailed = false;
        PreparedStatement pStmt = null;
        PreparedStatement writeStmt = null;
        ResultSet rs = null;
        ArrayList oracleBlobs = new ArrayList();
        long numRecs = 0; //for reporting status
        int numColumns = -1;
        String[] colNames = null;
        int[] colTypeCodes = null;
        ObjectOutput oraObj = null; // never assigned
        boolean sameDb = false;
        TableDef tDef = this;

        try {
            if (sourceDb == dest) {
                dest = new Database(dest.getConnParam(), dest.getMetaData(), dest.getFlags());
                sameDb = true;
            }
            long startTime = System.currentTimeMillis(); // used to determine if we should
            // ping the server

            String queryStr = null;
            boolean tblExists = tableExists(sourceDb, tDef.getTableName());

            if (!tblExists) {
                bFailed = true;
                log.warn("copyDataBetweenTables: Source table doesn't exist: " +
                        TableDef.getQualifiedTableName(sourceDb.getMetaData(), tDef.getTableName()));
                return;
            }

            // Deleting entries that exist in the database.
            queryStr = "DELETE FROM " + TableDef.getQualifiedTableName(dest.getMetaData(), tDef.getTableName());
            queryStr += TableDef.getWhereClause(dest.getMetaData(), 1, overrides);
            writeStmt = dest.getConnection().prepareStatement(queryStr);
            TableDef.bindOverrideParams(1, 1, writeStmt, overrides); // the override parameters come first
            writeStmt.execute();
            writeStmt.close();

            ArrayList cols = new ArrayList();
            Iterator iter = tDef.getColumnsFromDb(dest).values().iterator();

            while (iter.hasNext()) {
                TableDef.DbColumn cdef = (TableDef.DbColumn) iter.next();
                cols.add(cdef.name.toLowerCase());
            }

            if (cols.isEmpty()) {
                queryStr = MessageFormat.format("copyDataBetweenTables: Destination table '{0}' has no columns. Data not copied.", TableDef.getQualifiedTableName(sourceDb.getMetaData(), tDef.getTableName()));
                log.error(queryStr);
                bFailed = true;
                return;
            }
            dest.getConnection().setAutoCommit(false);

            queryStr = "SELECT * FROM " + TableDef.getQualifiedTableName(sourceDb.getMetaData(), tDef.getTableName());
            queryStr += TableDef.getWhereClause(sourceDb.getMetaData(), 2, overrides);
            final int dbTypes = Database.dbTypeFromUrl(sourceDb.getConnParam().getJdbcUrl());
            if (Database.hasBits(dbTypes, 164)) {
                pStmt = sourceDb.getConnection().prepareStatement(queryStr);
            } else {
                pStmt = sourceDb.getConnection().prepareStatement(queryStr, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            }

            TableDef.bindOverrideParams(2, 1, pStmt, overrides); // the override parameters come first

            configureOracleCache(pStmt);

            pStmt.setFetchSize(1000);
            pStmt.setQueryTimeout(0); // Ensure that large data sets will not cause a timeout exception

            rs = pStmt.executeQuery();

            final Map pendingOverrides = new HashMap();
            for (int i = 0; i < overrides.length; ++i) {
                if (overrides[i].isSet()) {
                    pendingOverrides.put(overrides[i].columnName, overrides[i]);
                }
                overrides[i].resultColumnIndex = -1;
            } // without overrides the wrapper reads the result set directly
            final boolean noOverrides = pendingOverrides.isEmpty();

            numColumns = rs.getMetaData().getColumnCount();

            queryStr = "INSERT INTO " + TableDef.getQualifiedTableName(dest.getMetaData(), tDef.getTableName());
            queryStr = queryStr + " (";
            String valueStr = "";
            colNames = new String[numColumns + 1];
            colTypeCodes = new int[numColumns + 1];
            for (int i = 1; i <= numColumns; ++i) {
                String colName = rs.getMetaData().getColumnName(i);
                if (cols.contains(colName.toLowerCase())) {
                    if (valueStr.length() > 0) {
                        valueStr = valueStr + ",";
                        queryStr = queryStr + ",";
                    }
                    valueStr = valueStr + "?";
                    queryStr = queryStr + dest.getMetaData().enquote(colName);
                    colNames[i] = colName;
                    colTypeCodes[i] = rs.getMetaData().getColumnType(i);
                    final ReplaceTableData override = (ReplaceTableData) pendingOverrides.remove(colName);
                    if (null != override) override.resultColumnIndex = i;
                } else {
                    colNames[i] = null;
                    colTypeCodes[i] = -99999;
                }
            }
            if (!pendingOverrides.isEmpty()) {
                System.out.println("LEFTOVER OVERRIDES");
            }
            queryStr = queryStr + ") VALUES (" + valueStr + ")";

            writeStmt = dest.getConnection().prepareStatement(queryStr);

            String colName;
            boolean thinBlob = false;
            OracleThinData odata = null;
            final RSWrapper wrapper = new RSWrapper(rs, (noOverrides ? null : overrides));
            while (wrapper.next()) {
                if (dest.getMetaData().isOracleThin()) {
                    odata = new OracleThinData();
                }

                ++numRecs;

                int blobSize = 0;
                int parmIdx = 0;

                for (int i = 1; i <= numColumns; ++i) {
                    if (colNames[i] != null) {
                        colName = colNames[i];
                        ++parmIdx;

                        switch (colTypeCodes[i]) {
                            case Types.LONGNVARCHAR:
                            case Types.NCHAR:
                            case Types.NVARCHAR:
                            case Types.LONGVARCHAR:
                            case Types.CHAR:
                            case Types.VARCHAR:
                                String theString = wrapper.getString(i);
                                writeStmt.setString(parmIdx, theString);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, ("'" + (theString == null ? null : theString.replace("'", "''")) + "'"));
                                }
                                break;

                            case Types.LONGVARBINARY:
                            case Types.BLOB:
                                boolean okForCustomBlob;
                                byte[] byteArray = null;

                                // Pay careful attention to blob/non blob supported access methods
                                if (sourceDb.getMetaData().isBlobDataTypeSupported()) {
                                    Blob blb = wrapper.getBlob(i);
                                    if (blb != null) {
                                        byteArray = blb.getBytes(1, (int) blb.length());
                                    }
                                } else {
                                    byteArray = wrapper.getBytes(i);
                                }

                                okForCustomBlob = false;
                                // Pay careful attention to blob/non blob supported access methods
                                if (dest.getMetaData().isBlobDataTypeSupported()) {
                                    // With the Oracle thin driver large values are inserted as empty
                                    // blobs and written later by flushOracleThinBlobs.
                                    if ((byteArray != null) && dest.getMetaData().isOracleThin()) {
                                        if ((byteArray.length + blobSize) >= 4000) // buffer any large fields
                                        {
                                            writeStmt.setBlob(parmIdx, OracleSupport.emptyBlob()); // insert a blob stub record
                                            odata.addBlob(colName, byteArray); // remember details for later flush
                                            thinBlob = true;
                                            okForCustomBlob = true;
                                        }
                                    }
                                    if (!okForCustomBlob) {
                                        if (byteArray != null) {
                                            blobSize += byteArray.length;
                                            writeStmt.setBinaryStream(parmIdx,
                                                    new ByteArrayInputStream(byteArray),
                                                    byteArray.length);
                                        } else {
                                            writeStmt.setNull(parmIdx, Types.BLOB);
                                        }
                                    }
                                } else {
                                    //  Non Blob Data type support, standard JDBC methods
                                    writeStmt.setBytes(parmIdx, byteArray);
                                }
                                break;

                            case Types.VARBINARY:
                            case Types.BINARY:
                                writeStmt.setBytes(parmIdx, wrapper.getBytes(i));
                                break;

                            case Types.NUMERIC:
                            case Types.FLOAT:
                            case Types.DOUBLE:
                                double dbl = wrapper.getDouble(i);
                                writeStmt.setDouble(parmIdx, dbl);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new Double(dbl).toString());
                                }
                                break;

                            case Types.DECIMAL:
                                long value = wrapper.getLong(i);
                                writeStmt.setLong(parmIdx, value);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new Long(value).toString());
                                }
                                break;

                            case Types.INTEGER:
                                int intValue = wrapper.getInt(i);

                                writeStmt.setInt(parmIdx, intValue);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new Integer(intValue).toString());
                                }
                                break;

                            case Types.DATE:
                            case Types.TIMESTAMP:
                                Timestamp now_ts = wrapper.getTimestamp(i);
                                if (now_ts != null) {
                                    if (now_ts.getTime() < -1L) {
                                        now_ts.setTime(-2L); // values before -1 are stored as -2
                                    }
                                }
                                writeStmt.setTimestamp(parmIdx, now_ts);
                                if ((odata != null) && isPrimaryKeyColumn(colName)) {
                                    odata.addWhereValue(colName, new PlainDate(StaticContainer.getCurrentContainer().getDefaultTimeZone(), now_ts.getTime()).formatTimestampNoMillis());
                                }
                                break;

                            default:
                                log.debug("Column type not supported: " + colTypeCodes[i]);
                                break;
                        }
                    }
                }

                writeStmt.execute();

                if (thinBlob) {
                    // Batch up batches of blob data and flush periodically for performance
                    oracleBlobs.add(odata);
                    thinBlob = false;
                }


                if (System.currentTimeMillis() - startTime > 5000) {
                    // Be sure to ping the server every so often (long running copies)
                    if (sourceDb.getConnection() instanceof PoolManConnectionHandle) {
                        PoolManConnectionHandle poolManConn = (PoolManConnectionHandle) sourceDb.getConnection();
                        poolManConn.getJdbcConnection().ping();
                    }

                    if (dest.getConnection() instanceof PoolManConnectionHandle) {
                        PoolManConnectionHandle poolManConn = (PoolManConnectionHandle) dest.getConnection();

                        poolManConn.getJdbcConnection().ping();
                    }

                    dest.getConnection().commit();
                    flushOracleThinBlobs(oracleBlobs, tDef, dest, null);
                    oracleBlobs.clear();
                    startTime = System.currentTimeMillis();

                    if (oraObj != null) {
                        oraObj.writeObject(
                                MessageFormat.format(
                                        resourceBundle.getString("_0_records_processed"),
                                        new Long(numRecs)));
                        oraObj.flush();
                    }
                }
            }
        }
        catch (final Throwable e) {
            bFailed = true;
            throw ExtException.wrap(e, "Exception thrown in ConfigureServerProcessor.copyDataBetweenTables: Table = " + tDef.getTableName() + ";\n Record = " + describeRecord(rs, numRecs, numColumns, colNames, colTypeCodes));
        }
        finally {
            try {
                if (null != pStmt) {
                    pStmt.close();
                }
                if (null != writeStmt) {
                    writeStmt.close();
                }
                if (!bFailed) {
                    dest.getConnection().commit();
                    flushOracleThinBlobs(oracleBlobs, tDef, dest, oraObj);
                }
                try {
                    PersistentObject.close(rs);
                } catch (final Throwable t) {
                    // Ignore
                }
            } catch (final Throwable t) {
                throw ExtException.wrap(t, "Exception thrown in ConfigureServerProcessor.copyDataBetweenTables");
            } finally {
                if (sameDb) {
                    dest.close2();
                }
            }
        }
    }

    public static String describeRecord(final ResultSet rs, final long numRec, final int numColumn,
            final String[] colName, final int[] colTypeCode) {
        final StringBuffer buf = new StringBuffer();

        try {
            buf.append(numRec);
            if ((null == rs) || (null == colName) || (null == colTypeCode)) {
                return buf.toString();
            }

            buf.append(":: ");
            int numCol = 0;
            for (int col = 1; col <= numColumn; col++) {
                if (null != colName[col]) {
                    final String colInfo = colName[col];
                    buf.append(col + "," + numCol + "/" + colInfo + "(" + Integer.toString(colTypeCode[col]) + "):");
                    numCol++;
                    byte[] byteArray;
                    switch (colTypeCode[col]) {
                        case Types.LONGVARBINARY:
                        case Types.BLOB:
                            byteArray = rs.getBytes(col);
                            if (null == byteArray) {
                                buf.append("NULL BLOB");
                            } else {
                                buf.append("BLOB SIZE = " + Integer.toString(byteArray.length));
                            }
                            break;

                        case Types.VARBINARY:
                        case Types.BINARY:
                            byteArray = rs.getBytes(col);
                            buf.append("VBIN SIZE = " + ((null != byteArray) ? byteArray.length : -99));
                            break;

                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:
                            buf.append(rs.getString(col));
                            break;

                        case Types.NUMERIC:
                        case Types.FLOAT:
                        case Types.DOUBLE:
                            buf.append(rs.getDouble(col));
                            break;

                        case Types.DECIMAL:
                            final BigDecimal val = rs.getBigDecimal(col);
                            long value = 0L;
                            if (null != val) {
                                value = val.longValue();
                            }
                            buf.append(value);
                            break;

                        case Types.INTEGER:
                            buf.append(rs.getInt(col));
                            break;

                        case Types.DATE:
                        case Types.TIMESTAMP:
                            buf.append(rs.getTimestamp(col));
                            break;

                        default:
                            log.debug("Column type not supported: " + colTypeCode[col]);
                            break;
                    }
                    buf.append("; ");
                }
            }
        }
        catch (final SQLException sqlEx) {
            // ignore
        }

        return buf.toString();
    }

    /**
     * flushOracleThinBlobs() copy the blob data for a series of records.
     * The intent is to flush this data so that transactions do not get large and unwieldly.
     */
    private static void flushOracleThinBlobs(ArrayList odata,
                                             TableDef tDef,
                                             Database db,
                                             ObjectOutput oraObj) throws SQLException, IOException, ExtException {
        if (odata.isEmpty()) {
            return;
        }
        long startTime = System.currentTimeMillis(); // used to determine if we should
        long numRecs = 0; //for reporting status

        String queryStr = null;

        queryStr = TableDef.getQualifiedTableName(db.getMetaData(), tDef.getTableName());

        Iterator iter = odata.iterator();

        while (iter.hasNext()) {
            OracleThinData oData = (OracleThinData) iter.next();
            String str = " WHERE ";
            Iterator w = oData.whereValues.iterator();
            while (w.hasNext()) {
                str += queryStr + "." + db.getMetaData().enquote((String) w.next());
                str += " = " + (String) w.next();
                if (w.hasNext()) {
                    str += " AND ";
                }
            }
            Statement stmt = db.getConnection().createStatement();

            String qry = "SELECT ";

            w = oData.selectColumns.iterator();
            while (w.hasNext()) {
                qry += queryStr + "." + db.getMetaData().enquote((String) w.next());

                if (w.hasNext()) {
                    qry += ",";
                }
            }

            qry += " FROM " + queryStr;
            qry += str + " FOR UPDATE";
            log.debug("About to execute query: " + qry);

            ResultSet rs = stmt.executeQuery(qry);

            if (rs.next()) {
                Iterator i = oData.blobData.iterator();

                while (i.hasNext()) {
                    String col = (String) i.next();
                    byte[] data = (byte[]) i.next();

                    BLOB t = (BLOB) rs.getObject(col);

                    OutputStream blbOut = t.getBinaryOutputStream();

                    int blbChunkSize = t.getChunkSize();
                    int writePos = 0;

                    while (writePos < data.length) {
                        blbChunkSize = Math.min(blbChunkSize, (data.length - writePos));
                        blbOut.write(data, writePos, blbChunkSize);
                        writePos += blbChunkSize;
                    }

                    blbOut.close();
                }
            }

            if (rs.next()) {
                throw new DBInterfaceException(null, "Non Unique record in Oracle Thin blob processing.");
            }
            if (null != rs) {
                PersistentObject.close(rs);
            }
            stmt.close();

            numRecs++;

            if (System.currentTimeMillis() - startTime > 5000) {
                // Be sure to ping the server every so often (long running copies)
                if (db.getConnection() instanceof PoolManConnectionHandle) {
                    PoolManConnectionHandle poolManConn = (PoolManConnectionHandle) db.getConnection();
                    poolManConn.getJdbcConnection().ping();
                }
                startTime = System.currentTimeMillis();

                if (oraObj != null) {
                    oraObj.writeObject(MessageFormat.format(resourceBundle.getString("Subsequent_processing_0_"), new Long(numRecs)));
                    oraObj.flush();
                }
            }
        }
        db.getConnection().commit();
    }

    private boolean isPrimaryKeyColumn(String colName) {
        Iterator iter = columnIterator();
        while (iter.hasNext()) {
            ColDef col = (ColDef) iter.next();
            if (col.getUnquotedName().equalsIgnoreCase(colName)) {
                return col.isPrimaryKey();
            }
        }
        return false;
    }

    public class DbColumn {
        public String name;
        public int dataType;
        public int columnSize;
        public int nullable;
    } // DbColumn

    private class IndexInfo {
        public String name = new String();
        public List columnNames = new ArrayList();

        IndexInfo() {
        }
    }

    private static class OracleThinData {
        public ArrayList whereValues = new ArrayList();
        public ArrayList blobData = new ArrayList();
        public ArrayList selectColumns = new ArrayList();

        public OracleThinData() {

        }

        public void addWhereValue(String columnName, String value) {
            this.whereValues.add(columnName);
            this.whereValues.add(value);
        }

        public void addBlob(String columnName, byte[] data) {
            this.blobData.add(columnName);
            this.selectColumns.add(columnName);
            this.blobData.add(data);
        }
    }

    /**
     * RSWrapper wraps a ResultSet and an array of ReplaceTableData.  It
     * implements public methods to access the ResultSet.  The methods
     * are ultimately implemented in the corresponding ResultSet method,
     * but are mediated by the ReplaceTableData if one is present.
     **/
    private static class RSWrapper {
        public ResultSet resultSet;
        public ReplaceTableData[] overrides;

        public ReplaceTableData findOverride(int resultColumnIndex) {
            if (null != overrides) {
                for (int i = 0; i < overrides.length; ++i) {
                    if (overrides[i].resultColumnIndex == resultColumnIndex) {
                        return overrides[i];
                    }
                }
            }
            return null;
        }

        public RSWrapper(ResultSet resultSet,
                         ReplaceTableData[] overrides
        ) {
            this.resultSet = resultSet;
            this.overrides = overrides;
        }

        public boolean next() throws SQLException {
            return resultSet.next();
        }

        public String getString(int resultColumnIndex)
                throws SQLException {
            ReplaceTableData override = findOverride(resultColumnIndex);
            if (null != override) {
                return override.getString(resultSet);
            } else {
                return resultSet.getString(resultColumnIndex);
            }
        }

        public long getLong(int resultColumnIndex)
                throws SQLException {
            ReplaceTableData override = findOverride(resultColumnIndex);
            if (null != override) {
                return override.getLong(resultSet);
            } else {
                BigDecimal val = resultSet.getBigDecimal(resultColumnIndex);
                long value = 0;
                if (val != null) {
                    value = val.longValue();
                }
                return value;
            }
        }

        public Blob getBlob(int resultColumnIndex)
                throws SQLException {
            return resultSet.getBlob(resultColumnIndex);
        }

        public byte[] getBytes(int resultColumnIndex)
                throws SQLException {
            return resultSet.getBytes(resultColumnIndex);
        }

        public double getDouble(int resultColumnIndex)
                throws SQLException {
            final ReplaceTableData override = findOverride(resultColumnIndex);
            if (null != override) {
                return override.getDouble(resultSet);
            } else {
                return resultSet.getDouble(resultColumnIndex);
            }
        }

        public int getInt(int resultColumnIndex)
                throws SQLException {
            final ReplaceTableData override = findOverride(resultColumnIndex);
            if (null != override) {
                return override.getInt(resultSet);
            } else {
                return resultSet.getInt(resultColumnIndex);
            }
        }

        public Timestamp getTimestamp(int resultColumnIndex)
                throws SQLException {
            final ReplaceTableData override = findOverride(resultColumnIndex);
            if (null != override) {
                return override.getTimestamp(resultSet);
            } else {
                return resultSet.getTimestamp(resultColumnIndex);
            }
        }

    } // private class RSWrapper

    /**
     * ReplaceManyValuedTableData is used to map "translate" a
     * field (currently only Double is supported) using a Map
     * that contains a one-to-one relationship of simple values.
     **/
    public static class ReplaceManyValuedTableData extends ReplaceTableData {
        public Map valueMap;

        public ReplaceManyValuedTableData(String columnName, Object valueMap) {
            super(columnName, null, null, false);
            this.valueMap = (Map) valueMap;
        }

        /**
         * isSet determines if the ReplaceTableData class is to be used
         * to do any translation.
         **/
        @Override
        public boolean isSet() {
            return null != valueMap;
        }

        @Override
        public double getDouble(ResultSet resultSet)
                throws SQLException {
            return translateValue(resultSet.getDouble(resultColumnIndex));
        }

        /**
         * translateValue looks up a Long key in valueMap and returns the
         * corresponding value or the input value if none is found.
         **/
        private double translateValue(double value) {
            Object result = valueMap.get(new Long((long) value));
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            } else {
                TableDef.getLog().warn("Could not find value to translate. Value = " + value + "\nMap =" + valueMap);
                return value;
            }
        }
    } // class ReplaceManyValuedTableData

    /**
     * ReplaceTableData DB is used to map the values from a previous data
     * set to values in a new data set.
     **/
    public static class ReplaceTableData {
        public String columnName;
        public Object fallbackValue;
        public Object overrideValue;
        public boolean enabled;
        public transient int resultColumnIndex;

        public ReplaceTableData(String columnName,
                                Object fallbackValue,
                                Object overrideValue,
                                boolean enabled) {
            this.columnName = columnName;
            this.fallbackValue = fallbackValue;
            this.overrideValue = overrideValue;
            this.enabled = enabled;
        }

        /**
         * isSet determines if the ReplaceTableData class is to be used
         * to do any translation.
         **/
        public boolean isSet() {
            return null != overrideValue;
        }

        public Object getValue(int phase) {
            if (1 == phase) {
                if (enabled) {
                    if (null != overrideValue) {
                        return overrideValue;
                    }
                    if (null != fallbackValue) {
                        return fallbackValue;
                    }
                }
                return null;
            } else if (2 == phase) {
                if (enabled) {
                    return fallbackValue;
                }
                return null;
            } else if (3 == phase) {
                return overrideValue;
            } else {
                return null;
            }
        }

        /**
         * bindValue binds the value of the given phase to the parameter.
         * It uses the most specific method.
         **/
        public boolean bindValue(int phase,
                                 PreparedStatement stmt,
                                 int paramIdx // index of the parameter
        ) throws SQLException {
            final Object value = getValue(phase);
            if (null == value) {
                return false;
            } else if (value instanceof Long) {
                stmt.setLong(paramIdx, ((Long) value).longValue());
            } else if (value instanceof Integer) {
                stmt.setInt(paramIdx, ((Integer) value).intValue());
            } else if (value instanceof String) {
                stmt.setString(paramIdx, ((String) value));
            } else if (value instanceof Double) {
                stmt.setDouble(paramIdx, ((Double) value).doubleValue());
            } else {
                return false;
            }
            return true;
        }

        public String getString(ResultSet resultSet) {
            if (null != overrideValue) return overrideValue.toString();
            else throw new RuntimeException("getString: Incompatible data types. Value is NULL"); // otherwise its an error
        }

        public long getLong(ResultSet resultSet) {
            if (overrideValue instanceof Number) {
                return ((Number) overrideValue).longValue();
            }
            throw new RuntimeException("getBigLong: Incompatible data types. Value is " + ((null == overrideValue) ? "NULL" : overrideValue)); // otherwise its an error
        }

        public double getDouble(ResultSet resultSet)
                throws SQLException {
            if (overrideValue instanceof Number) {
                return ((Number) overrideValue).doubleValue();
            }
            throw new RuntimeException("getDouble: Incompatible data types. Value is " + ((null == overrideValue) ? "NULL" : overrideValue)); // otherwise its an error
        }

        public int getInt(ResultSet resultSet)
                throws SQLException {
            if (overrideValue instanceof Number) {
                return ((Number) overrideValue).intValue();
            }
            throw new RuntimeException("getInt: Incompatible data types. Value is " + ((null == overrideValue) ? "NULL" : overrideValue)); // otherwise its an error
        }

        public Timestamp getTimestamp(ResultSet resultSet)
                throws SQLException {
            if (overrideValue instanceof Date) {
                return new Timestamp(((Date) overrideValue).getTime());
            }
            throw new RuntimeException("getTimestamp: Incompatible data types. Value is " + ((null == overrideValue) ? "NULL" : overrideValue)); // otherwise its an error
        }
    } // class ReplaceTableData

    public static Log getLog() {
        return log;
    }
}
