/*
 * DBSchema keeps a static, ordered registry of table definitions and uses it to drive schema work
 * against a configured domain's database. The main path is updateSchema: look up the DomainConfig,
 * open a dedicated Database, refuse a database newer than the application, create or update every
 * registered table, then run the version-gated data conversions, fix ids and regenerate exposed
 * columns. Progress is written as serialized strings on an ObjectOutputStream, so a reader must
 * consume them in exactly the order they are written. testConnect builds a scratch table from
 * TestConnectTable and round-trips TestConnectPO rows to check types and suggest a character
 * encoding. dropTestTables removes the registered tables and views.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.collaboration.ForumFileCleanup;
import com.selsaza.psnext.collaboration.ForumFileCleanupR3;
import com.selsaza.psnext.collaboration.ForumThreadCleanup;
import com.selsaza.psnext.collaboration.ForumThreadCleanupR3;
import com.selsaza.psnext.collaboration.ForumThreadCleanupR4;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataSet;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.DbVersion;
import com.selsaza.psnext.framework.DbVersionTable;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.LoginUserDataPO;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.framework.OrganizationAccessAnnex;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SessionTableDef;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.TrainingDomain;
import com.selsaza.psnext.framework.TrainingDomainTable;
import com.selsaza.psnext.framework.UserDataPO;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.customize.CustomCommandPanel;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.mywork.TimesheetAssignment;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.poolmanutil.JDBCPool;
import com.selsaza.psnext.poolmanutil.JDBCPoolMetaData;
import com.selsaza.psnext.poolmanutil.SQLManager;
import com.selsaza.psnext.portfoliocontrol.RankingDataMap;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.projectplanner.OldUsedInTask;
import com.selsaza.psnext.projectplanner.ProjHistTableDef;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectAccessAnnex;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.projectplanner.RescueProject;
import com.selsaza.psnext.projectplanner.WorkPackage;
import com.selsaza.psnext.reports.MasterReportList;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.PermRolesSetupItem;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.NewIdProvider;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.framework.ExtDBSchema;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.ServletContext;

/**
 * def: PSN Schema definition helper class
 */
public abstract class DBSchema {

  /**
   * The registry that every schema pass iterates. Registration order is processing order:
   * updateSchema creates tables in this order and dropTestTables drops them in this order. The
   * list is a plain ArrayList shared by all callers through static methods.
   */
  private static final List tableDefs = new ArrayList(20); // initial capacity
  /**
   * Localized message texts looked up by key throughout this class; the conversion steps also read
   * it as DBSchema.resourceBundle.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("dbinterface.DBSchema");

  private static Log log = com.selsaza.psnext.util.Log.getLoggerFor(DBSchema.class);

  /**
   * Appends without checking for duplicates, so registering the same definition twice makes
   * updateSchema process it twice, and findTableDef returns the first copy.
   */
  public static void addTableDef(TableDef tableDef) {
    tableDefs.add(tableDef);
  }

  /**
   * Returns the live registry rather than a copy; anything a caller adds to it becomes part of
   * every later schema pass, which is why dropTestTables copies it before appending views.
   */
  public static List getTableDefs() {
    return tableDefs;
  }

  /**
   * Prepares the schema work for a domain before {@link #updateSchema} creates its tables (a newly
   * allocated training domain): the table definitions are registered if none are yet, and the
   * domain must be known to the server.
   *
   * @param domainString the domain path, e.g. "Main;2" for a training domain.
   * @throws DBInterfaceException if the server has no configuration for the domain.
   */
  public static void initialize(String domainString) throws DBInterfaceException {
    // Registration is done before the domain check, so the definitions are in place even when the
    // domain turns out to be unknown and the exception below is thrown.
    ExtDBSchema.registerTables();
    if (PSServlet.getConfigData(domainString) == null) {
      // The message arguments are the requested domain, this server instance's name and the
      // configuration path it read, so the reader can see where the domain was looked for.
      String msg = MessageFormat.format(resourceBundle.getString("domain_unknown"), domainString, PSServlet.getInstanceName(), PSServlet.getConfigPath());
      throw new DBInterfaceException(null, msg);
    }
  }

  /**
   * Maps a java.sql.Types code to a generic type name. CHAR reports as BOOLEAN, matching
   * single-character flag columns such as boolTest in TestConnectTable. DECIMAL and DOUBLE share
   * one name, and any unlisted code (BLOB, VARBINARY, ...) gives "UNKNOWN".
   */
  public static String getSqlTypeName(int type) {
    switch (type) {
      case Types.CHAR:
        return "BOOLEAN";
      case Types.DECIMAL:
        return "DECIMAL";
      case Types.DOUBLE:
        return "DECIMAL";
      case Types.INTEGER:
        return "INTEGER";
      case Types.VARCHAR:
        return "TEXT";
      case Types.TIMESTAMP:
        return "TIMESTAMP";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Companion to getSqlTypeName, but the two switches differ: DOUBLE is named "DECIMAL" there yet
   * falls to the default here, so Types.DOUBLE gives precision 0 while Types.DECIMAL gives 19.
   */
  public static int getSqlTypePrecision(int type) {
    switch (type) {
      case Types.CHAR:
        return 1;
      case Types.DECIMAL:
        return 19;
      case Types.INTEGER:
        return 0;
      case Types.VARCHAR:
        return 255;
      case Types.TIMESTAMP:
        return 0;
      default:
        return 0;
    }
  }

  /**
   * Accumulate a map for this database.
   * 
   * @param database
   * @return a map that associates, with the name of each table that requires extra processing, a map.
   */
  public static Map loadTableData(Database database) {
    // The result is keyed by exact table name and holds only tables that exist in the database and
    // report length mismatches; a null from findLengthMismatches leaves the table out. The map is
    // meant to be handed back to restoreTableData.
    Map result = new HashMap();
    // For a database whose type check succeeds for code 4, nothing is examined and an empty map is
    // returned.
    if (!database.hasDbType(4)) {
      for (int i = 0; i < tableDefs.size(); i++) {
        TableDef tableDef = (TableDef) tableDefs.get(i);
        if (TableDef.tableExists(database, tableDef.getTableName())) {
          Map map = tableDef.findLengthMismatches(database);
          if (map != null) {
            result.put(tableDef.getTableName(), map);
          }
        }
      }
    }

    return result;
  }

  /**
   * Applies the column lengths gathered by loadTableData to the registered definitions. Keys are
   * matched with Map.get, so exactly and case-sensitively, unlike findTableDef. Entries naming no
   * registered table are ignored. A null or empty map does nothing.
   */
  public static void restoreTableData(Map tableData) {
    // count holds how many map entries are still unapplied; the loop stops once it reaches zero.
    // For example, with 2 entries and 30 definitions the loop ends right after the second match
    // instead of scanning the rest.
    int count = tableData != null ? tableData.size() : 0;
    if (count > 0) {
      for (int i = 0; i < tableDefs.size(); i++) {
        TableDef tableDef = (TableDef) tableDefs.get(i);
        Map map = (Map) tableData.get(tableDef.getTableName());
        if (map != null) {
          tableDef.applyColumnLengths(map);
          if (--count <= 0) {
            break;
          }
        }
      }
    }
  }

  /**
   * Linear, case-insensitive search of the registry that returns the first match. A null name
   * matches nothing, because equalsIgnoreCase(null) is false, so the method returns null.
   */
  public static TableDef findTableDef(String tableName) {
    for (Iterator i = getTableDefs().iterator(); i.hasNext();) {
      TableDef tableDef = (TableDef) i.next();
      if (tableDef.getTableName().equalsIgnoreCase(tableName)) {
        return tableDef;
      }
    }
    return null;
  }

  public static TableDef findTableDefByCode(int tableCode) {
    // The 0..34 bounds check guards the array index. A code outside that range, or a slot holding
    // null, gives null rather than an exception.
    if (tableCode >= 0 && tableCode <= 34) {
      String tableName = FieldListProvider.XML_MAX_UNITS[tableCode];
      if (tableName != null) {
        return findTableDef(tableName);
      }
    }
    return null;
  }

  /**
   * Matches on the column's unquoted name, ignoring case, so callers pass the bare column name. It
   * returns null when either the table or the column is not found, and also when the table
   * definition has no column iterator.
   */
  public static ColDef findColDef(String tableName, String prettyColName) {
    TableDef tableDef = findTableDef(tableName);
    if (tableDef != null) {
      Iterator i = tableDef.columnIterator();
      while (i != null && i.hasNext()) {
        ColDef colDef = (ColDef) i.next();
        if (colDef.getUnquotedName().equalsIgnoreCase(prettyColName)) {
          return colDef;
        }
      }
    }
    return null;
  }

  /**
   * Contains the result of testConnect, including whether it succeeded, any error messages, and the suggested encoding
   * value.
   */
  public static class TestConnectResponse {
    /**
     * Set to true only at the end of testConnect, and only when neither exception reports nor step
     * failures were recorded; any messages appended by then stay as informational text.
     */
    public boolean success = false;
    private String message;
    /**
     * Encoding advice from testConnect. null means no change is suggested. An empty string means
     * no working encoding was found. A leading "*" marks an encoding inferred from the database. A
     * plain name repeats the configured override.
     */
    public String encoding;

    public TestConnectResponse(String message) {
      this.message = message;
      this.encoding = null;
    }

    public TestConnectResponse() {
      this(null);
    }

    /**
     * The first message is preceded by a newline and every message is followed by one, so
     * appending "A" then "B" gives "\nA\nB\n".
     */
    public void appendMessage(String msg) {
      if (message == null)
        message = "\n" + msg + "\n";
      else
        message += msg + "\n";
    }

    public String getMessage() {
      return message;
    }

    /**
     * Replaces the whole text, so anything appended earlier is lost; testConnect calls it only
     * when reporting failures.
     */
    public void setMessage(String message) {
      this.message = message;
    }
  }

  /**
   * Opens a separate Database for the domain and creates the TestConnect table. For each of three
   * blob sizes it inserts, reads back, compares, updates, reads back, compares and deletes one
   * row. If all of that was clean it stores the multibyte test string to judge the character
   * encoding, and finally drops the table. Step failures are collected in statusBuf and exception
   * reports in stateMessage; the response takes stateMessage first, then statusBuf, and otherwise
   * reports success.
   */
  public static TestConnectResponse testConnect(String domainString, ServletContext servletContext) {
    TestConnectResponse response = new TestConnectResponse();
    log.debug("In DBSchema.testConnect() for domain " + domainString);

    // Holds exception reports, which take precedence over the step failures gathered in statusBuf
    // when the response is built.
    String stateMessage = "";

    Database database = null;
    StringBuffer statusBuf = new StringBuffer();
    try {
      DomainConfig config = PSServlet.getConfigData(domainString);
      // A mix of ASCII and non-ASCII characters. Its length in chars sizes the mbTest column
      // first; its length in bytes under an encoding can be larger, which the encoding probe below
      // relies on.
      String testString = "a/\u00E0/j/\u65E5\u672C/\u00DF/c/\u05D0/d/\u00D1";
      if (config == null) {
        statusBuf.append(MessageFormat.format(resourceBundle.getString("Test_connection_failed_because"),
            domainString, PSServlet.getInstanceName(), PSServlet.getConfigPath()));
      }
      else {
        JDBCPoolMetaData metaData = null;
        String savedConnect = "";
        // With a JDBC pool rather than a DataSource, the pool's connect string is saved and
        // cleared for the duration of the test and put back in the finally block further down.
        if (!config.usingDataSource()) {
          JDBCPool pool = PSServlet.getDomainPool(config.getDomainPath());
          metaData = pool.getPoolMetaData();
          savedConnect = metaData.getConnectString();
          metaData.setConnectString(null);
        }
        try {
        // Logging is shut down and reconfigured before the test: from the domain's own log
        // configuration file when one is set, otherwise from the servlet context.
        if (config.getLogConfigFilename() != null) {
          log.shutdownServlet();
          log.configure(config.getDomainConfigFilename(), config.getLogConfigFilename());
        }
        else {
          log.shutdownServlet();
          log.configureFromServlet(servletContext);
        }
        // A dedicated Database built from the domain's request header; it is closed explicitly
        // near the end of this block, or in the outer catch on failure.
        database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());

        // Read once and passed to every drop, so table names are qualified the same way
        // throughout. A configured catalog that the driver cannot use only produces a warning.
        boolean supportsCatalogs = database.getConnection().getMetaData().supportsCatalogsInTableDefinitions();
        if (supportsCatalogs == false) {
          if (database.getMetaData().getCatalog() != null && database.getMetaData().getCatalog().length() > 0) {
            log.warn("Catalogs are not supported in Table Definitions");
          }
        }
        // Tells the finally block whether there is a table to drop; it is set only after creation
        // finished with no messages.
        boolean tableCreated = false;

        // The mbTest column is sized at first to the test string's character count.
        TableDef tableDef = new DBSchema.TestConnectTable(testString.length());

        try {
          log.debug("About to call updateSchema for table name = " + tableDef.getTableName());
          // Creates the table. Failure text comes back either as the return value or in statusBuf,
          // and the round trips run only when both are empty.
          stateMessage = tableDef.getSchemaSqlTo(database, config, statusBuf);
          if (stateMessage.length() == 0 && statusBuf.length() == 0) {
            tableCreated = true;

            // writeConnect carries the values written; readConnect is refilled from each select
            // and compared against it.
            DBSchema.TestConnectPO writeConnect = new DBSchema.TestConnectPO();
            DBSchema.TestConnectPO readConnect = new DBSchema.TestConnectPO();

            // One session object is reused for every insert, update and delete below.
            SessionData session = new SessionData(0);

            ArrayList blobArray = null;
            // Each pass writes a list with this many strings to the blob column, so the serialized
            // blob grows from pass to pass; for 400 the list holds "b0" to "b399".
            int[] blobSizeTests = {400, 1500, 30000};

            for (int i = 0; i < blobSizeTests.length; i++) {
              int blobTestSize = blobSizeTests[i];
              try {

                // Every pass reuses the same key. Long.MAX_VALUE has 19 digits, which exercises
                // the full width of the 19-digit key column. The delete at the end of each pass
                // frees the key for the next insert.
                writeConnect.setRowId(Long.MAX_VALUE);
                writeConnect.setVarCharTest("xxx");
                // intTest records the blob size, and the update negates it, so each comparison can
                // tell which write it is checking.
                writeConnect.setIntTest(blobTestSize);
                blobArray = new ArrayList(blobTestSize);
                for (int j = 0; j < blobTestSize; j++)
                  blobArray.add("b" + Integer.toString(j));
                writeConnect.setBlobTest(blobArray);
                writeConnect.setVarBinaryTest(new byte[] {'a', 'b', 'c'});
                writeConnect.setCharTest('a');
                writeConnect.setTimestampTest(new java.util.Date(28800000));
                writeConnect.setDoubleTest(5.5);
                writeConnect.setBoolTest(true);
                writeConnect.setMbTest("abc");

                // A negative row count stops the size loop; the log text points at NOCOUNT as the
                // likely setting.
                int insertCount = writeConnect.insert(database, session, null);
                if (insertCount < 0) {
                  statusBuf.append(resourceBundle.getString("Negative_return_value"));
                  log.warn("executeUpdate returned: " + Integer.toString(insertCount) + ", NOCOUNT may be ON");
                  break;
                }

              }
              catch (DBInterfaceException ex) {
                // The failure is recorded and the loop carries on. If the error closed the
                // connection, a new Database replaces it so the following steps can still run.
                statusBuf.append(MessageFormat.format(resourceBundle.getString("Table_records"), resourceBundle.getString("inserted"), ex.getMessage(), ex.getWrappedMessage()));
                if (database.getConnection().isClosed()) {
                  database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
                }
              }

              ResultSet rs = null;

              try {
                // Reads the table and loads the first row only; at this point the table should
                // hold just the row keyed by Long.MAX_VALUE.
                rs = readConnect.select(database, null, null);
                rs.next();
                readConnect.loadFromResultSet(rs, database.getMetaData(), null);

                // compareWith returns null on a match, or a description of the first field that
                // differs.
                String miscompare = readConnect.compareWith(writeConnect, blobArray);
                if (miscompare != null) {
                  statusBuf.append(resourceBundle.getString("Miscompare_on_insert_read_") + miscompare + "\n");
                }
              }
              catch (DBInterfaceException ex) {
                statusBuf.append(MessageFormat.format(resourceBundle.getString("Table_records"), resourceBundle.getString("selected"), ex.getMessage(), ex.getWrappedMessage()));
                if (database.getConnection().isClosed()) {
                  database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
                }
              }
              finally {
                PersistentObject.close(rs);
              }

              try {
                writeConnect.setVarCharTest("yyy");
                // Every field except the key and mbTest gets a different value, so the second
                // comparison proves the update reached each column.
                writeConnect.setIntTest(-blobTestSize);
                blobArray = new ArrayList(blobTestSize);
                for (int j = 0; j < blobTestSize; j++)
                  blobArray.add("u" + Integer.toString(j));
                writeConnect.setBlobTest(blobArray);
                writeConnect.setVarBinaryTest(new byte[] {'x', 'y', 'z'});
                writeConnect.setCharTest('z');
                // A second fixed instant. compareWith tolerates up to 1000 ms of difference for
                // timestamps.
                writeConnect.setTimestampTest(new java.util.Date(4102387200000L));
                writeConnect.setDoubleTest(6.6);
                writeConnect.setBoolTest(false);

                writeConnect.update(database, session, null, false);
              }
              catch (DBInterfaceException ex) {
                statusBuf.append(MessageFormat.format(resourceBundle.getString("Table_records"), resourceBundle.getString("updated"), ex.getMessage(), ex.getWrappedMessage()));
                if (database.getConnection().isClosed()) {
                  database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
                }
              }

              ResultSet rs1 = null;
              try {
                rs1 = readConnect.select(database, null, null);
                rs1.next();
                readConnect.loadFromResultSet(rs1, database.getMetaData(), null);

                String miscompare = readConnect.compareWith(writeConnect, blobArray);
                if (miscompare != null) {
                  statusBuf.append(resourceBundle.getString("Miscompare_on_update_read_") + miscompare + "\n");
                }
              }
              catch (DBInterfaceException ex) {
                statusBuf.append(MessageFormat.format(resourceBundle.getString("Table_records"), resourceBundle.getString("selected"), ex.getMessage(), ex.getWrappedMessage()));
                if (database.getConnection().isClosed()) {
                  database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
                }
              }
              finally {
                PersistentObject.close(rs1);
              }

              try {
                // Removes the row so the next pass can insert the same key again. A failure here
                // is recorded, but the connection is not reopened.
                writeConnect.delete(database, session, false);
              }
              catch (DBInterfaceException ex) {
                statusBuf.append(MessageFormat.format(resourceBundle.getString("Table_records"), resourceBundle.getString("deleted"), ex.getMessage(), ex.getWrappedMessage()));
              }
            }
            // The encoding probe runs only when every earlier round trip and the table creation
            // were clean.
            if (statusBuf.length() + stateMessage.length() == 0) {
              try {
                // Only mbTest changes; the row is inserted again into a column sized by character
                // count. If this insert throws, the catch below rebuilds the table with a
                // byte-sized column and retries.
                writeConnect.setMbTest(testString);
                writeConnect.insert(database, session, null);

                String configEncoding = config.getRawDBEncoding();
                // A configured raw encoding that does not start with "*" counts as an explicit
                // override and is mentioned in the response. A null, empty or "*"-prefixed value
                // leaves the encoding advice at null.
                if (configEncoding != null && !configEncoding.isEmpty() && !configEncoding.startsWith("*")) {
                  response.appendMessage(resourceBundle.getString("An_override_encoding_has_been"));
                }
                else {
                  response.encoding = null;
                }

                ResultSet rs1 = null;
                try {
                  rs1 = readConnect.select(database, null, null);
                  rs1.next();
                  readConnect.loadFromResultSet(rs1, database.getMetaData(), null);

                  // A mismatch on reading back the multibyte string only adds an informational
                  // message; statusBuf is untouched, so success can still be reported.
                  String miscompare = readConnect.compareWith(writeConnect, blobArray);
                  if (miscompare != null) {
                    response.appendMessage(resourceBundle.getString("Full_UTF_character_support"));
                  }
                }
                catch (DBInterfaceException ex) {
                  statusBuf.append(MessageFormat.format(resourceBundle.getString("Table_records"), resourceBundle.getString("selected"), ex.getMessage(), ex.getWrappedMessage()));
                  if (database.getConnection().isClosed()) {
                    database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
                  }
                }
                finally {
                  PersistentObject.close(rs1);
                }
              }
              catch (DBInterfaceException ex) {
                String configEncoding = config.getRawDBEncoding();

                boolean inferredEncoding = false;
                // Null, empty or "*"-prefixed configuration means no fixed override, so detection
                // is tried and the result is flagged as inferred.
                if (configEncoding == null || configEncoding.isEmpty() || configEncoding.startsWith("*")) {
                  configEncoding = detectDbEncoding(database);
                  inferredEncoding = true;
                }
                // When detection finds nothing, configEncoding stays null and the code skips
                // straight to the "no encoding" outcome below.
                if (configEncoding != null) {
                  try {
                    // Dropped before being recreated wider. tableCreated is cleared so the finally
                    // block will not try to drop a table that failed to come back.
                    dropTableStatement(database, supportsCatalogs, tableDef.getQuotedName(database.getMetaData()));
                    tableCreated = false;
                    try {
                      // The new column length is the byte count rather than the char count; a
                      // string of n chars that needs more than n bytes in this encoding gets a
                      // wider mbTest column.
                      byte[] encodedBytes = testString.getBytes(configEncoding);
                      tableDef = new DBSchema.TestConnectTable(encodedBytes.length);
                      stateMessage = tableDef.getSchemaSqlTo(database, config, statusBuf);
                      if (stateMessage.length() == 0 && statusBuf.length() == 0) {
                        tableCreated = true;
                        try {
                          writeConnect.insert(database, session, null);
                        }
                        catch (Exception ignored) {
                          if (inferredEncoding)
                            configEncoding = null;
                          else {
                            response.appendMessage(resourceBundle.getString("The_encoding_specified_in"));
                            String enc2 = detectDbEncoding(database);
                            if (enc2 != null && !enc2.equals(configEncoding)) {
                              if (testString.getBytes(enc2).length > encodedBytes.length)
                                response.appendMessage(enc2 + resourceBundle.getString("is_the_encoding_that_is_suggested_nIf"));
                            }
                          }
                        }
                      }
                    }
                    catch (UnsupportedEncodingException uex) {
                      // The name is not an encoding Java supports. An inferred name is dropped,
                      // while a configured one is reported to the user.
                      if (inferredEncoding)
                        configEncoding = null;
                      else {
                        response.appendMessage(resourceBundle.getString("The_encoding_is_not_supported"));
                      }
                    }
                  }
                  catch (DBInterfaceException dex) {
                    // Passed on unchanged, so the outer Throwable handler turns it into an
                    // exception report.
                    throw dex;
                  }
                }
                // Final advice: an empty string when no encoding could be used, a "*" prefix for
                // an inferred one, the same form the checks above treat as not being an override,
                // and the plain name for a configured one.
                if (configEncoding == null) {
                  response.appendMessage(resourceBundle.getString("The_encoding_used_for_characters"));
                  response.encoding = "";
                }
                else if (inferredEncoding) {
                  response.encoding = "*" + configEncoding;
                }
                else {
                  response.encoding = configEncoding;
                }
              }
            }
          }
        }
        catch (Throwable e) {
          // Any failure while working with the test table becomes a report in stateMessage, with
          // earlier state text kept after it.
          ExtException tex = ExtException.wrap(e, MessageFormat.format(resourceBundle.getString("Cannot_update_schema"), tableDef.getTableName()));
          log.error(tex.buildReport());
          if (stateMessage.length() > 0)
            stateMessage = tex.buildReport() + "\nPreceding exception(s):\n" + stateMessage;
          else
            stateMessage = tex.buildReport();
        }
        finally {
          try {
            // The connection is reopened if needed so the drop can still run. Only an SQLException
            // from the drop is caught here; a DBInterfaceException from it reaches the outer
            // catch.
            if (database.getConnection().isClosed()) {
              database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
            }
            if (tableCreated) {
              dropTableStatement(database, supportsCatalogs, tableDef.getQuotedName(database.getMetaData()));
            }
          }
          catch (SQLException se) {
            statusBuf.append(resourceBundle.getString("Could_not_drop_table_n") + se.getMessage());
          }
        }

        try {
          // The field is cleared before closing so the outer catch will not close the same
          // Database a second time. A close failure is rethrown only when no step failure has been
          // recorded yet.
          Database opened = database;
          database = null;
          opened.close2();
        }
        catch (Throwable e) {
          if (statusBuf.length() == 0)
            throw e;
        }
        }
        finally {
          // Restores the connect string cleared above; metaData is set only in the pool case,
          // which is what this test checks.
          if (!config.usingDataSource()) {
            metaData.setConnectString(savedConnect);
          }
        }
      }
    }
    catch (Throwable e) {
      // Closes the Database if it is still open and records the failure as an exception report.
      if (database != null) {
        try {
          database.close2();
        }
        catch (Throwable e2) {
          log.debug("testConnect close error: " + e2.getMessage());
        }
      }
      String errorMessage2 = ExtException.wrap(e, "Exception caught in DBSchema.updateSchema").buildReport();
      if (stateMessage.length() > 0)
        stateMessage = errorMessage2 + "\nPreceding exception(s):\n" + stateMessage;
      else
        stateMessage = errorMessage2;
    }
    log.debug("Done with DBSchema.testConnect()");

    // An exception report outranks step failures, and only when both are empty is success set; the
    // encoding advice in response.encoding is kept in every case.
    if ((stateMessage.length()) > 0) {
      log.error(stateMessage);
      response.setMessage(stateMessage);
    }
    else if (statusBuf.length() > 0) {
      response.setMessage(statusBuf.toString());
    }
    else {
      response.success = true;
    }

    return response;
  }

  /**
   * Queries the data dictionary view NLS_DATABASE_PARAMETERS, which only Oracle provides; any
   * other database raises an SQLException and gets null. A character set name missing from the
   * mapping also gives null. Closing the statement in the finally block also closes its result
   * set, as JDBC specifies.
   */
  static public String detectDbEncoding(Database database) {
    PreparedStatement getCharSet = null;
    try {
      getCharSet = database.getConnection()
          .prepareStatement("select VALUE from NLS_DATABASE_PARAMETERS where PARAMETER = 'NLS_CHARACTERSET'");
      ResultSet oracleCharSetSet = getCharSet.executeQuery();
      if (oracleCharSetSet.next()) {
        final String oracleCharSetName = oracleCharSetSet.getString(1);
        String javaEncoding = null;
        // The Japanese names are matched by prefix so suffixed variants map too; the Unicode names
        // must match exactly.
        if (oracleCharSetName.startsWith("JA16SJIS")) {
          // Japanese Shift-JIS
          javaEncoding = "SJIS";
        }
        else if (oracleCharSetName.startsWith("JA16EUC")) {
          // Japanese EUC
          javaEncoding = "EUC_JP";
        }
        else if (oracleCharSetName.equals("UTF8") || oracleCharSetName.equals("AL32UTF8")) {
          javaEncoding = "UTF8";
        }
        else if (oracleCharSetName.equals("AL16UTF16")) {
          javaEncoding = "UTF16";
        }
        return javaEncoding;
      }
    }
    catch (SQLException e) {
      // If there is a problem then omit the step of detecting database encoding
    }
    finally {
      if (getCharSet != null) {
        try {
          getCharSet.close();
        }
        catch (SQLException e) {
          log.debug("detectDbEncoding close error: " + e.getMessage());
        }
      }
    }
    return null;
  }

  /**
   * Looks up catalog support on every call and uses the table name exactly as given, with no
   * quoting.
   */
  public static void dropTable(Database database, String tableName) throws SQLException, DBInterfaceException {
    boolean supportsCatalogs = database.getConnection().getMetaData().supportsCatalogsInTableDefinitions();

    dropTableStatement(database, supportsCatalogs, tableName);
  }

  /**
   * Builds DROP TABLE with the name qualified by the Database according to catalog support, and
   * always closes the statement. SQL errors are passed to the caller.
   */
  private static void dropTableStatement(Database database, boolean supportsCatalogs, String tableName) throws SQLException, DBInterfaceException {
    Statement stmt = null;
    try {
      String dropTableStr = "DROP TABLE "
          + database.makeQualifiedName(tableName, supportsCatalogs);
      log.debug("dropTableStr = " + dropTableStr);

      stmt = database.getConnection().createStatement();

      stmt.executeUpdate(dropTableStr);
    }
    finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Opens its own Database from the domain's request header and closes it in the finally block.
   * Any failure, including an empty name (charAt(0) throws), is only logged at debug level.
   */
  public static String dropTableForDomain(DomainConfig config, String tableName) {
    String errorMessage = "";
    Database database = null;
    try {
      database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
      boolean supportsCatalogs = database.getConnection().getMetaData().supportsCatalogsInTableDefinitions();

      String quotedName = tableName;
      // A name that already begins with a double quote is taken as quoted; any other name is
      // quoted by the metadata first.
      if (tableName.charAt(0) != '"') {
        quotedName = database.getMetaData().enquote(tableName);
      }
      dropTableStatement(database, supportsCatalogs, quotedName);
    }
    catch (Throwable e) {
      String msg = resourceBundle.getString("Cannot_drop_table_") + tableName + "\n"
          + e.getMessage();
      log.debug(msg);
    }
    finally {
      try {
        if (database != null) {
          database.close2();
        }
      }
      catch (Throwable e2) {
        log.debug("dropTable error: " + e2.getMessage());
      }
    }
    return errorMessage;
  }

  /**
   * Checks only the registry through Util.namesEqual; views that dropTestTables adds to its own
   * list are not considered built-in.
   */
  public static boolean isBuiltInTableName(String tableName) {
    for (int i = 0; i < tableDefs.size(); i++) {
      TableDef tableDef = (TableDef) tableDefs.get(i);
      if (Util.namesEqual(tableName, tableDef.getTableName())) {
        log.debug("isBuiltInTableName found built-in tablename: " + tableDef.getTableName());
        return true;
      }
    }
    return false;
  }

  /**
   * Drops every registered table, then the persistent views and the four built-in views. A table
   * that fails to drop is reported and the rest are still attempted. The result is "*SUCCESSFUL*"
   * or the collected error reports, newest first. The pool's connect string is cleared while this
   * runs and restored in the finally block.
   */
  public static String dropTestTables(String domainString) {
    log.debug("In DBSchema.dropTestTables() for domain " + domainString);

    String errorMessage = "";
    Database database = null;
    JDBCPoolMetaData metaData = null;
    String savedConnect = null;
    try {
      DomainConfig config = PSServlet.getConfigData(domainString);
      if (config == null) {
        String msg = MessageFormat.format(resourceBundle.getString("domain_unknown"), domainString, PSServlet.getInstanceName(), PSServlet.getConfigPath());
        throw new DBInterfaceException(null, msg);
      }

      if (!config.usingDataSource()) {
        JDBCPool pool = PSServlet.getDomainPool(domainString);
        // With a pool, the work is refused when the pool has no good connections; in offline mode
        // the message adds a hint about the offline database.
        if (!pool.hasGoodConnections()) {
          String msg = resourceBundle.getString("There_are_no_good_connection") + domainString + ".";
          if (Util.isOffline())
            msg += resourceBundle.getString("Perhaps_our_offline_database");
          throw new DBInterfaceException(null, msg);
        }
        metaData = PSServlet.getDomainPool(config.getDomainPath()).getPoolMetaData();
        savedConnect = metaData.getConnectString();
        metaData.setConnectString(null);
      }

      database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());
      boolean supportsCatalogs = database.getConnection().getMetaData().supportsCatalogsInTableDefinitions();
      if (supportsCatalogs == false) {
        if (database.getMetaData().getCatalog() != null && database.getMetaData().getCatalog().length() > 0) {
          log.warn("Catalogs are not supported in Table Definitions");
        }
      }

      // This local list hides the static registry, so appending views here leaves the registry
      // unchanged.
      List tableDefs = new ArrayList(20);
      tableDefs.addAll(getTableDefs());

      // Add views last
      if (TableDef.tableExists(database, SetUpTableDef.getTableName21())) {
        try {
          Sandbox.PersistentViewDefinitionList list = new Sandbox.PersistentViewDefinitionList();
          list.load(database);
          for (ViewDefinition view : (Iterable<ViewDefinition>) list.getItems()) {
            tableDefs.add(new ViewTableDef(view));
          }
        }
        catch (Throwable ex) {
          log.warn("Problems adding views. Dropping of views may be skipped.", ex);
        }
      }
      String[] builtInViewNames = new String[]
        {
          "CostInTask",
          "JobClassInTask",
          "ResInTask",
          "SkillInTask"
        };

      for (int i = 0; i < builtInViewNames.length; i++) {
        // Each built-in view is wrapped as a ViewTableDef, with its name passed as both
        // constructor arguments, so it can be checked and dropped like a table.
        ViewDefinition view = new ViewDefinition(builtInViewNames[i], builtInViewNames[i]);
        tableDefs.add(new ViewTableDef(view));
      }

      for (int i = 0; i < tableDefs.size(); i++) {
        try {

          TableDef td = (TableDef) tableDefs.get(i);

          // Objects that do not exist are skipped, so running this on a partly dropped database is
          // harmless.
          if (TableDef.tableExists(database, td.getTableName())) {
            // here's where we actually drop the table
            dropTableStatement(database, supportsCatalogs, td.getQuotedName(database.getMetaData()));
            log.debug("Dropping table: " + td.getTableName());
          }
          else {
            log.debug("Table does not exist, and was therefore not dropped: " + td.getTableName());
          }
        }
        catch (Throwable e) {
          // The report for each failure goes in front of the earlier ones, and the loop moves on
          // to the next table.
          ExtException tex = ExtException.wrap(e, "Cannot drop table: " + ((TableDef) tableDefs.get(i)).getTableName());
          log.error(tex.buildReport());
          if (errorMessage.length() > 0)
            errorMessage = tex.buildReport() + "\nPreceding exception(s):\n" + errorMessage;
          else
            errorMessage = tex.buildReport();
        }
      }
    }
    catch (Throwable e) {
      // Failures before the loop, such as an unknown domain or a pool without good connections,
      // end up here, followed by any per-table reports.
      String msg = ExtException.wrap(e, "Exception caught in DBSchema.updateSchema").buildReport();
      if (errorMessage.length() > 0)
        msg += "\nPreceding exception(s):\n" + errorMessage;
      errorMessage = msg;
    }
    finally {
      try {
        if (database != null) {
          database.close2();
        }
      }
      catch (Throwable e) {
        String msg = ExtException.wrap(e, "Exception caught in DBSchema.dropTables").buildReport();
        if (errorMessage.length() > 0)
          msg += "\nPreceding exception(s):\n" + errorMessage;
        errorMessage = msg;
      }
      // The saved connect string is put back whatever the outcome; metaData is non-null only in
      // the pool case.
      if (metaData != null) {
        metaData.setConnectString(savedConnect);
      }
    }
    log.debug("Done with DBSchema.dropTestTables()");

    // if there were no errors, change the message to be user readable
    if ((errorMessage.length()) > 0) {
      log.error(errorMessage);
    }
    else {
      errorMessage = "*SUCCESSFUL*";
    }

    return errorMessage;
  }

  /**
   * Removes every row but keeps the table; the name is qualified with qualifyName, not the
   * catalog-aware qualification used for drops.
   */
  public static void deleteTableRows(Database database, String tableName) throws SQLException, DBInterfaceException {
    Statement stmt = null;
    try {
      String deleteTableStr = "DELETE FROM " + database.qualifyName(tableName);
      log.debug("deleteTableStr = " + deleteTableStr);

      stmt = database.getConnection().createStatement();

      stmt.executeUpdate(deleteTableStr);
    }
    finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Convenience form with no caller stream (an internal buffer takes the progress output), the
   * configured properties path and no admin password change.
   */
  public static String updateSchema(String domainString, String contextUrl, String webapp, String clientLanguage, String clientVariant) throws DBInterfaceException {
    return updateSchema(null, domainString, contextUrl, webapp, null, clientLanguage, clientVariant, "");
  }

  /**
   * Stream order: "basicSuccess", a start message, the table count, one message per table, a
   * finish message, then the conversion data from runConversions and each conversion's messages,
   * and finally "ERROR" if anything failed, followed by "DONE". It returns "*SUCCESSFUL*" or the
   * collected errors. Only an unknown domain is thrown; every other failure becomes returned text.
   */
  public static String updateSchema(ObjectOutputStream out, String domainString, String contextUrl, String webapp, String schemaPropPath, String clientLanguage,
      String clientVariant, String newAdminPassword) throws DBInterfaceException {
    log.debug("In DBSchema.UpdateSchema() for domain " + domainString + ", clientLanguage: " + clientLanguage);

    String errorMessage = "";
    boolean outNeedsClose;
    outNeedsClose = false;
    DomainConfig config = PSServlet.getConfigData(domainString);
    if (config == null) {
      String msg = MessageFormat.format(resourceBundle.getString("domain_unknown"), domainString, PSServlet.getInstanceName(), PSServlet.getConfigPath());
      throw new DBInterfaceException(null, msg);
    }

    try {
      if (!config.usingDataSource()) {
        JDBCPool pool = PSServlet.getDomainPool(domainString);
        // With a pool, the update is refused when the pool has no good connections; the failure is
        // caught below and returned as text.
        if (!pool.hasGoodConnections()) {
          String msg = resourceBundle.getString("There_are_no_good_connection") + domainString + ".";
          if (Util.isOffline())
            msg += resourceBundle.getString("Perhaps_our_offline_database");
          throw new DBInterfaceException(null, msg);
        }
      }

      // Without a caller stream, a BlobOutputStream of initial size 50000 takes the progress
      // output and is closed in the finally block.
      if (out == null) {
        out = new BlobOutputStream(50000);
        outNeedsClose = true;
      }

      out.writeObject("basicSuccess");
      out.flush();

      if (config != null) {
        JDBCPoolMetaData poolMetaData = null;
        String saveConnectString = null;

        Database database = null;
        try {
          if (!config.usingDataSource()) {
            // The pool's connect string is cleared during the update and restored in the finally
            // block, but only when a non-null value was saved.
            JDBCPool pool = (JDBCPool) SQLManager.getInstance().getPool(config.getDomainPath());
            poolMetaData = pool.getPoolMetaData();
            saveConnectString = poolMetaData.getConnectString();
            poolMetaData.setConnectString(null);
          }

          database = new Database(config.getDBReqHeader().getConnParam(), config.getDBReqHeader().getMetaData(), config.getDBReqHeader().getTimeout());

          boolean supportsCatalogs = database.getConnection().getMetaData().supportsCatalogsInTableDefinitions();
          if (supportsCatalogs == false) {
            if (database.getMetaData().getCatalog() != null && database.getMetaData().getCatalog().length() > 0) {
              log.warn("Catalogs are not supported in Table Definitions");
            }
          }

          // determine schema properties path
          if (schemaPropPath == null) {
            // An explicit path from the caller wins over the domain configuration.
            schemaPropPath = config.getDBSchemaPropPath();
          }

          // loadProperties returns null on any read failure, so the table updates may receive null
          // properties.
          Properties props = loadProperties(schemaPropPath);

          // Set schema parameter, if any
          Statement stmt = null;
          try {
            // When the metadata names a schema, SET SCHEMA is issued with it quoted. Databases
            // that reject the statement only produce a debug log entry.
            String schema = database.getMetaData().getSchema();
            if (schema != null && schema.length() > 0) {
              stmt = database.getConnection().createStatement();
              stmt.execute("SET SCHEMA '" + schema + "'");
            }
          }
          catch (Throwable e) {
            log.debug("Exception while calling SET SCHEMA\n" + e.toString());
          }
          finally {
            if (stmt != null)
              stmt.close();
          }

          // Refuse a database that is newer than this application
          DbVersion dbVersion = new DbVersion();
          Version dbv = dbVersion.readVersion(database);
          // A database stamped with a later version than PSNextVersions.currentVersion is left
          // untouched. The return still passes through both finally blocks, so the database is
          // closed and the stream gets "ERROR" and "DONE", but the version message is returned as
          // it is.
          if (dbv != null && dbv.compareTo(PSNextVersions.currentVersion) > 0) {
            errorMessage = MessageFormat.format(resourceBundle.getString("The_database_version_0_"), dbv.getName(), PSNextVersions.currentVersion.getName());
            return errorMessage;
          }

          log.debug("About to create " + Integer.toString(tableDefs.size()) + " tables.");

          out.writeObject(MessageFormat.format(resourceBundle.getString("Starting_create_update_table"), Util.isOffline() ? resourceBundle.getString("offline") : ""));
          out.flush();
          // The count is sent as a string ahead of the per-table messages so the reader knows how
          // many to expect.
          out.writeObject(String.valueOf(tableDefs.size()));
          out.flush();

          for (int i = 0; i < tableDefs.size(); i++) {
            try {
              TableDef tableDef = (TableDef) tableDefs.get(i);

              log.debug("About to call updateSchema for table index " + Integer.toString(i) + ", name = " + tableDef.getTableName());

              out.writeObject(resourceBundle.getString("Creating_or_Updating_table") + tableDef.getTableName());
              out.flush();

              // Each table is updated on its own. A returned message is collected with a newline
              // and the loop continues, so one bad table does not block the rest.
              String msg = tableDef.updateSchemaWithProperties(database, config, contextUrl, webapp, clientLanguage, clientVariant, null, props);

              if (msg.length() > 0) {
                errorMessage += msg + "\n";
              }
              else if (TrainingDomainTable.tableName().equals(tableDef.getTableName())) {
                // the training domain table is ready, so its records can be created
                TrainingDomain td = new TrainingDomain();
                td.createRecordsIfNeeded(database, config);
              }
            }
            catch (Throwable e) {
              // An exception for one table becomes a report placed in front of the earlier
              // messages, and the loop continues.
              ExtException tex = ExtException.wrap(e, MessageFormat.format(resourceBundle.getString("Cannot_update_schema"), ((TableDef) tableDefs.get(i)).getTableName()));
              log.error(tex.buildReport());
              if (errorMessage.length() > 0) {
                errorMessage = tex.buildReport() + "\nPreceding exception(s):\n" + errorMessage;
              }
              else {
                errorMessage = tex.buildReport();
              }
            }
          }
          out.writeObject(resourceBundle.getString("Finished_with_the_create_update"));
          out.flush();

          // Conversions, id fixes and the password reset run only when every table updated
          // cleanly; otherwise the stored version is not advanced.
          if (errorMessage.length() == 0) {
            // Convert the data of databases from earlier versions
            runConversions(out, database, config.getDBReqHeader(), contextUrl);

            // make sure incoming IDs are in a normal range.
            HCProcessor.fixBadIds(database, new SessionData(0));

            // database conversions are complete; regenerate the exposed columns if needed
            TableDef.processExposedFields(database, config, errorMessage);

            // reset admin password if specified
            if (newAdminPassword != null && newAdminPassword.length() > 0) {
              // The connection is refreshed before the admin login record is loaded and changed.
              database.connect();
              UserDataPO us = UserDataPO.loadUserData(database);
              // use the login id from the user data, if there is one
              String loginId = "psnextadmin";
              if (us != null) {
                loginId = us.getLoginName();

              }
              LoginUserDataPO ld = LoginUserDataPO.loadByLoginId(database, loginId);
              ld.setPassword(newAdminPassword);
              ld.updateInDatabase(database, new SessionData(0), config.getDBReqHeader());
              log.debug("Updated password of user id: " + loginId);
            }
          }
        }
        finally {
          if (database != null) {
            try {
              database.close2();
            }
            catch (Exception e) {
              // A close failure is only printed and does not change the returned message.
              e.printStackTrace();
            }
          }
          if (!config.usingDataSource() && saveConnectString != null) {
            if (poolMetaData != null) {
              poolMetaData.setConnectString(saveConnectString);
            }
          }
          // Runs after the database is closed, whether the update succeeded or failed.
          config.captureColumnLengthOverrides();
        }
      }
    }
    catch (Throwable e) {
      String msg = ExtException.wrap(e, "Exception caught in DBSchema.updateSchema").buildReport();
      if (errorMessage.length() > 0)
        msg += "\nPreceding exception(s):\n" + errorMessage;
      errorMessage = msg;
    }
    finally {
      try {
        if (out != null) {
          // A reader sees "ERROR" then "DONE" on failure and only "DONE" on success. A failure
          // while writing them is logged as a warning and not added to the result.
          if (errorMessage.length() > 0) {
            out.writeObject("ERROR");
            out.flush();
          }
          out.writeObject("DONE");
          out.flush();
          if (outNeedsClose) {
            out.close();
          }
        }
      }
      catch (IOException ioe) {
        log.warn("Failed during updateSchema: " + ioe.getMessage());
      }
    }
    log.debug("Done with DBSchema.updateSchema()");

    // if there were no errors, change the message to be user readable
    if ((errorMessage.length()) > 0) {
      log.error(errorMessage);
    }
    else {

      errorMessage = "*SUCCESSFUL*";
    }
    return errorMessage;
  }

  /**
   * Reads the stored version. If none is stored, it writes version records and runs no conversion.
   * Otherwise each flag is true when the database is older than that flag's threshold version. The
   * conversions then run in ascending order, each framed by start and finish messages. The version
   * is rewritten at the end so the next run sees the upgraded level.
   */
  private static void runConversions(ObjectOutputStream out, Database database, DBReqHeader reqHeader, String contextUrl) throws ExtException, IOException,
      DBInterfaceException, SQLException {
    SessionData session = new SessionData(0);

    DbVersion dbVersion = new DbVersion();
    Version dbv = dbVersion.readVersion(database);
    boolean is19Conversion = false;
    boolean is19aConversion = false;
    boolean is20Conversion = false;
    boolean is20bConversion = false;
    boolean is20dConversion = false;
    boolean is25Conversion = false;
    boolean is25cConversion = false;
    boolean is25dConversion = false;
    boolean is25eConversion = false;
    boolean is30Conversion = false;
    boolean is30bConversion = false;
    boolean is30dConversion = false;
    boolean is30fConversion = false;
    boolean is30gConversion = false;
    boolean is35Conversion = false;
    boolean is40devConversion = false;
    boolean is50Conversion = false;
    boolean is50bConversion = false;
    boolean is50eConversion = false;
    // dbNano keeps the stored version's nano value, which conversionProcessFor50 uses to skip
    // sub-steps.
    int dbNano = 0;
    boolean writeVersion = true;
    try {
      if (dbv == null) {
        // no records in the version table:
        // write out the version and say there were no
        // conversions needed.
        writeVersionRecords(database);
        // The records were just written, so the final write is skipped to avoid writing them
        // twice.
        writeVersion = false;
      }
      else {
        dbNano = dbv.getNano();
        // Each comparison marks one conversion as needed. A database older than several thresholds
        // runs each of those conversions, one after another, below.
        is19Conversion = dbv.compareTo(new Version(1, 9, ' ', 0)) < 0;
        is19aConversion = dbv.compareTo(new Version(1, 9, 'a', 0)) < 0;
        is20Conversion = dbv.compareTo(new Version(1, 9, 'z', 538)) < 0;
        is20bConversion = dbv.compareTo(new Version(2, 0, 'b', 0)) < 0;
        is20dConversion = dbv.compareTo(new Version(2, 0, 'd', 0)) < 0;
        is25Conversion = dbv.compareTo(new Version(2, 5, ' ', 0)) < 0;
        is25cConversion = dbv.compareTo(new Version(2, 5, 'c', 0)) < 0;
        is25dConversion = dbv.compareTo(new Version(2, 5, 'd', 0)) < 0;
        is25eConversion = dbv.compareTo(new Version(2, 5, 'e', 0)) < 0;
        is30Conversion = dbv.compareTo(new Version(3, 0, ' ', 1005)) < 0;
        is30bConversion = dbv.compareTo(new Version(3, 0, 'b', 1150)) < 0;
        is30dConversion = dbv.compareTo(new Version(3, 0, 'd', 0)) < 0;
        is30fConversion = dbv.compareTo(new Version(3, 0, 'f', 0)) < 0;
        is30gConversion = dbv.compareTo(new Version(3, 0, 'g', 0)) < 0;
        is35Conversion = dbv.compareTo(new Version(3, 5, ' ', 0)) < 0;
        is40devConversion = dbv.compareTo(new Version(4, 0, '*', 1786)) < 0;
        is50Conversion = dbv.compareTo(new Version(5, 0, 'a', 0)) < 0;
        is50bConversion = dbv.compareTo(new Version(5, 0, 'b', 0)) < 0;
        is50eConversion = dbv.compareTo(new Version(5, 0, 'e', 0)) < 0;
      }
    }
    finally {
      // tell the client which conversions will run
      out.writeObject(String.valueOf((dbv == null) ? -1 : dbv.getNano()));
      out.writeObject(String.valueOf(is19Conversion));
      out.writeObject(String.valueOf(is19aConversion));
      out.writeObject(String.valueOf(is20Conversion));
      out.writeObject(String.valueOf(is20bConversion));
      out.writeObject(String.valueOf(is20dConversion));
      out.writeObject(String.valueOf(is25Conversion));
      out.writeObject(String.valueOf(is25cConversion));
      out.writeObject(String.valueOf(is25dConversion));
      out.writeObject(String.valueOf(is25eConversion));
      out.writeObject(String.valueOf(is30Conversion));
      out.writeObject(String.valueOf(is30bConversion));
      out.writeObject(String.valueOf(is30dConversion));
      out.writeObject(String.valueOf(is30fConversion));
      out.writeObject(String.valueOf(is30gConversion));
      out.writeObject(String.valueOf(is35Conversion));
      out.writeObject(String.valueOf(is40devConversion));
      out.writeObject(String.valueOf(is50Conversion));
      out.writeObject(String.valueOf(is50bConversion));
      out.writeObject(String.valueOf(is50eConversion));
      out.flush();
    }

    // The base conversion covers the 1.9 and 2.0 cases. The else-if means the 2.0d resource
    // conversion runs only when the base step did not, since the base step already calls
    // ResourceProcessor.convertFor20.
    if (is19aConversion || is20Conversion || is19Conversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversionbase") + "</HTML>");
      out.flush();
      conversionProcessBase(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Finished_database_conversionbase"));
      out.flush();
      // Each step ends by resetting the stream, which clears its record of objects already
      // written; later writes are then sent in full instead of as back-references.
      out.reset();
    }

    else if (is20dConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversionbase") + "</HTML>");
      out.flush();
      ResourceProcessor.convertFor20(out, database, session);
      out.writeObject(resourceBundle.getString("Finished_database_conversionbase"));
      out.flush();
      out.reset();
    }

    if (is19Conversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion1") + "<BR>"
          + resourceBundle.getString("Starting_database_conversion2") + "</HTML>");
      out.flush();
      conversionProcessFor19(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Database_conversion_to_1_9"));
      out.flush();
      out.reset();
    }

    if (is19aConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion19a") + "</HTML>");
      out.flush();
      conversionProcessFor19a(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Database_conversion_to_1_9a"));
      out.flush();
      out.reset();
    }

    if (is20Conversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion") + "</HTML>");
      out.flush();

      conversionProcessFor20(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Conversion_to_2_0_database"));
      out.flush();
      out.reset();
    }

    if (is20bConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion20b") + "</HTML>");
      out.flush();

      TimesheetObject.convertForSlotPack(out, database, session);
      out.writeObject(resourceBundle.getString("Conversion_to_20b_database"));
      out.flush();
      out.reset();
    }

    if (is25Conversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion25") + "</HTML>");
      out.flush();

      conversionProcessFor25(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Completed_database_conversion25"));
      out.flush();
      out.reset();

    }

    if (is25cConversion) {

      out.writeObject("<HTML>" + resourceBundle.getString("Performing_database_conversion25c") + "</HTML>");
      out.flush();

      // This message is flushed only after the cleanup, together with the completion message.
      out.writeObject(resourceBundle.getString("Cleaning_unused_Project_Access"));

      ProjectAccessAnnex.cleanupOrphanedRecords(database, session, log);

      out.writeObject(resourceBundle.getString("Conversion_to_2_5c_complete"));
      out.flush();
      out.reset();

    }

    if (is25dConversion) {

      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion25d") + "</HTML>");
      out.flush();

      conversionProcessFor25d(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Completed_database_conversion25d"));
      out.flush();
      out.reset();

    }

    if (is25eConversion) {

      out.writeObject("<HTML>" + resourceBundle.getString("StartConversion25e") + "</HTML>");
      out.flush();

      conversionProcessFor25e(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("CompleteConversion25e"));
      out.flush();
      out.reset();

    }

    if (is30Conversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion30") + "</HTML>");
      out.flush();

      conversionProcessFor30(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Completed_database_conversion30"));
      out.flush();
      out.reset();
    }

    if (is30bConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion30b") + "</HTML>");
      out.flush();

      conversionProcessFor30b(out, database, reqHeader, session);

      out.writeObject(resourceBundle.getString("Completed_database_conversion30b"));
      out.flush();
      out.reset();
    }

    if (is30dConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion30d") + "</HTML>");
      out.flush();

      conversionProcessFor30d(out, database, reqHeader, session);

      out.writeObject(resourceBundle.getString("Completed_database_conversion30d"));
      out.flush();
      out.reset();
    }

    if (is30fConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion30f") + "</HTML>");
      out.flush();

      conversionProcessFor30f(out, database, reqHeader, session);

      out.writeObject(resourceBundle.getString("Completed_database_conversion30f"));
      out.flush();
      out.reset();
    }

    if (is30gConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion30g") + "</HTML>");
      out.flush();

      conversionProcessFor30g(out, database, reqHeader, session);

      out.writeObject(resourceBundle.getString("Completed_database_conversion30g"));
      out.flush();
      out.reset();
    }

    if (is35Conversion) {

      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion35") + "</HTML>");
      out.flush();
      conversionProcessFor35(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Completed_database_conversion35"));
      out.flush();
      out.reset();

    }
    if (is40devConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion40dev") + "</HTML>");
      out.flush();
      conversionProcessFor40dev(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Completed_database_conversion40dev"));
      out.flush();
      out.reset();
    }

    if (is50Conversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion50") + "</HTML>");
      out.flush();
      // dbNano is passed so the 5.0 conversion can skip sub-steps the database has already been
      // through.
      conversionProcessFor50(out, database, reqHeader, session, dbNano);
      out.writeObject(resourceBundle.getString("Completed_database_conversion50"));
      out.flush();
      out.reset();
    }

    if (is50bConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion50b") + "</HTML>");
      out.flush();
      conversionProcessFor50b(out, database, reqHeader, session);
      out.writeObject(resourceBundle.getString("Completed_database_conversion50b"));
      out.flush();
      out.reset();
    }

    if (is50eConversion) {
      out.writeObject("<HTML>" + resourceBundle.getString("Starting_database_conversion50e") + "</HTML>");
      out.flush();
      conversionProcessFor50e(out, database, reqHeader, session, contextUrl);
      out.writeObject(resourceBundle.getString("Completed_database_conversion50e"));
      out.flush();
      out.reset();
    }

    // If any conversion throws, this line is never reached; the stored version stays old and the
    // conversions are attempted again on the next update.
    if (writeVersion) { // done last, after all conversions
      writeVersionRecords(database);
    }
  }

  /**
   * Create the missing version table entries to record the database version.
   */
  public static void writeVersionRecords(Database database) throws DBInterfaceException {
    // Finds the version table through the registry and expects it to be a DbVersionTable. When it
    // is not registered, an exception is thrown and no version records are written.
    DbVersionTable tableDef = (DbVersionTable) findTableDef(DbVersionTable.getVersionTableName());
    if (tableDef != null) {
      tableDef.createVersionRecords(database, new SessionData(0));
    }
    else {
      throw new DBInterfaceException(null, null, "Could not find the version table.  The version records were not updated.", false);
    }
  }

  public static void conversionProcessFor19(ObjectOutputStream out, Database db, DBReqHeader hdr, SessionData session) throws ExtException {
    Sandbox sb = new Sandbox();
    sb.loadSetup(db);

    // The project setup is saved only when loading it left it marked as modified; the published
    // projects are updated either way.
    if (sb.getProjectSetup().isModified()) {
      sb.getProjectSetup().update(db, session, null, false);
    }

    // convert all projects
    ProjectProcessor.updatePublishedProjects(out, db, hdr, session);
  }

  /**
   * Tells the "used in" tasks to calculate their used in projects.
   */
  public static void conversionProcessFor19a(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) {
    OldUsedInTask.migrateAll(database, session);

  }

  /**
   * Runs the organization, resource and user conversions in that order for databases older than
   * 2.0.
   */
  public static void conversionProcessBase(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    HCProcessor.convertTo20(out, database, session);
    ResourceProcessor.convertFor20(out, database, session);
    UserProcessor.convertFor20(out, database, session);

  }

  /**
   * Converts timesheets, writes the report list to the stream and converts combined projects, in
   * that order.
   */
  public static void conversionProcessFor20(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    TimesheetObject.convertForVersion20(out, database, session);
    MasterReportList.writeReportsToStream(out, database, session);
    CombinedBasicProject.convertTo20(out, database, session);

  }

  /**
   * Several independent clean-ups, with database.connect() called after each one, so every step
   * starts on a fresh connection state.
   */
  public static void conversionProcessFor25(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    Sandbox sb = new Sandbox();
    sb.loadSetup(database);
    TableDef.convertTo25(out, sb, database, session);

    database.connect();

    ViewDefinition.convertLegacyViewDefinitions(out, sb, database, session);

    database.connect();

    TimesheetObject.convertReviewedNonProjectActuals(out, database, session);

    database.connect();

    ProjHistTableDef.convertPublishHistory(out, database, session);

    database.connect();

    ForumThreadCleanup.repopulateProjectIds(out, database, session);

    database.connect();

    ForumFileCleanup.repopulateProjectIds(out, database, session);

    database.connect();

    // The message is flushed before the dataset clean-up so a reader sees it while that step runs.
    out.writeObject(resourceBundle.getString("CleanUnused"));
    out.flush();

    FieldDataSet.cleanupDatasets(database, session);

    database.connect();

  }

  public static void conversionProcessFor25d(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    Sandbox sb = new Sandbox();
    sb.loadSetup(database);
    // Recomputes actual start and completion dates for timesheet assignments, then refreshes the
    // connection.
    TimesheetAssignment.updateActualStartAndCompletedDates(out, database, session);

    database.connect();
  }

  public static void conversionProcessFor25e(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    // Converts rescue blobs for databases older than 2.5e and refreshes the connection.
    RescueProject.convertRescueBlobs(out, database, session);

    database.connect();
  }

  public static void conversionProcessFor30(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    Sandbox sb = new Sandbox();
    try {
      sb.loadSetup(database);

      UserProcessor.convertFor30(out, database, session);
      // A ClassCastException while loading or saving workflows is tolerated, whether it is thrown
      // directly or wrapped in a DBInterfaceException; any other wrapped cause is rethrown.
      try {
        sb.loadWorkflows(database);
        sb.saveWorkflows(database, session, null);
      }
      catch (ClassCastException ignore) {
        // ignored
      }
      catch (DBInterfaceException wrapper) {
        if (!(wrapper.getWrapped() instanceof ClassCastException))
          throw wrapper;
      }

      HCProcessor.convertTo30(out, database, session);
      database.connect();

      ForumThreadCleanupR3.repopulateProjectIds(out, database, session);
      database.connect();

      ForumFileCleanupR3.repopulateProjectIds(out, database, session);
      database.connect();

      // The email setup is converted in memory and written by the saveSetup call that follows.
      EmailSetupObject.convertFor30(out, sb, sb.getEmailSetup());

      sb.saveSetup(database, session, null);
    }
    catch (Throwable t) {
      // Every failure in this step is wrapped in an ExtException with a fixed message, so
      // runConversions stops at this step.
      throw ExtException.wrap(t, "Failed during Sandbox.conversionProcessFor30 for Workflows.");
    }
  }

  public static void conversionProcessFor30b(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    Sandbox sb = new Sandbox();
    try {
      sb.loadSetup(database);

      // The field lists are written only when the sandbox reports they need saving.
      if (sb.needsFieldListSave()) {
        sb.saveFieldLists(database, session);
      }
    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed during Sandbox.conversionProcessFor30b.");
    }
  }

  public static void conversionProcessFor30d(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {
    // Saves the portfolio ranking data for databases older than 3.0d.
    RankingDataMap.saveRankingData(out, database, session);
  }

  public static void conversionProcessFor30f(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {

    Sandbox sb = new Sandbox();
    try {
      // The access setup is loaded, converted in memory and written back, in that order.
      sb.loadAccessSetup(database);

      sb.getAccessSetup().convertFor30f();

      sb.getAccessSetup().update(database, session, null);
    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed during Sandbox.conversionProcessFor30f.");
    }
  }

  public static void conversionProcessFor30g(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {
    try {
      // Runs the 3.0g resource conversion; any failure is wrapped with a fixed message.
      ResourceProcessor.convertFor30g(out, database, session);
    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed during Sandbox.conversionProcessFor30g.");
    }
  }

  public static void conversionProcessFor35(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {
    Sandbox sb = new Sandbox();
    try {
      // Organizations are loaded into the sandbox before the rest of the setup.
      HCProcessor.loadOrganizations(database, sb);
      sb.loadSetup(database);

      out.writeObject(resourceBundle.getString("Convert_Workflows"));
      out.flush();
      // The workflow setup is saved only when the migration reports it changed something.
      if (WorkFlowSetupObject.migrateOldWorkFlows(sb, session, database)) {
        sb.saveWorkflowSetup(database, session, null);

        sb.getWorkflowSetup().update(database, session, null);
      }

      out.writeObject(resourceBundle.getString("Convert_Persons"));
      out.flush();
      Person.migrateOldWorkflows(sb, session, database);

      out.writeObject(resourceBundle.getString("Convert_Users"));
      out.flush();
      UserProcessor.convertFor40(out, database, session);

      out.writeObject(resourceBundle.getString("Convert_Email_Triggers"));
      out.flush();
      EmailSetupObject.convertFor35(sb, sb.getEmailSetup());
      sb.saveSetup(database, session, null);

      out.writeObject(resourceBundle.getString("Update_NPP_item"));
      out.flush();
      TimeTrackingObject.convertFor35(sb, session, database);

      out.writeObject(resourceBundle.getString("Convert_WPS"));
      out.flush();
      WorkPackage.convertFor35(sb, session, database);

      out.writeObject(resourceBundle.getString("Convert_Extended_Access_Fields"));
      out.flush();
      // Adds exposed columns for the field list providers numbered 1, 2 and 5; each call also
      // saves the field lists.
      addFieldColumns(database, reqHeader, session, sb, sb.getFieldListProvider(1));
      addFieldColumns(database, reqHeader, session, sb, sb.getFieldListProvider(2));
      addFieldColumns(database, reqHeader, session, sb, sb.getFieldListProvider(5));

      out.writeObject(resourceBundle.getString("Regenerate_Exposed_Project_Fields"));
      out.flush();
      GenerateProjectDataJob.generateDatasets(database, reqHeader, session, null, 2);

      out.writeObject(resourceBundle.getString("Update_Collaboration_Types"));
      out.flush();

      ForumThreadCleanupR4.convertTopicsToIssues(out, sb, database, session);

      TemplateSetup.upgradeTemplates(sb, database, session);

      database.connect();
    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed during Sandbox.conversionProcessFor35.");
    }
  }

  public static void conversionProcessFor40dev(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session) throws ExtException, SQLException, IOException {
    try {
      // Updates document versions in collaboration data, then refreshes the connection.
      ForumThreadCleanupR4.updateDocumentVersions(out, database, session);
      database.connect();
    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed during DBSchema.conversionProcessFor40dev.");
    }
  }

  /**
   * Uses a sandbox whose unresolvable mode is KEEP and installs it as the current sandbox until
   * the finally block clears it. The session table indexes are always rebuilt, and the
   * preferences, workspaces and auxiliary setup are always reloaded and saved. The other sub-steps
   * depend on dbNano: a database at nano 2300, for instance, skips the access conversion (below
   * 2244) but runs the id, preference, role (below 2381) and report/form steps. Commit or rollback
   * happens in the finally block.
   */
  public static void conversionProcessFor50(ObjectOutputStream out, Database database, DBReqHeader reqHeader, SessionData session, int dbNano) throws ExtException, SQLException, IOException {
    final Sandbox sb = new Sandbox() {
      @Override
      public UnresolvableMode getUnresolvableMode() {
        return UnresolvableMode.KEEP;
      }
    };
    sb.loadForConversion(database);
    Util.setCurrentSandbox(sb);
    boolean closeFlag = true;
    boolean success = false;

    try {
      TableDef tdef;

      // recreate the session table indexes
      tdef = DBSchema.findTableDef(SessionTableDef.getTableName20());
      // Drops and recreates the session table's indexes. If that table is not registered, tdef is
      // null and the resulting exception is wrapped as a conversion error.
      tdef.dropIndexes(database, tdef.getIndexes());
      String errorMessage = new String();
      tdef.createIndexes(database, tdef.getIndexes(), errorMessage);
      if (errorMessage.length() > 0) {
        throw new ExtException(errorMessage);
      }

      if (dbNano < 2244) {
        out.writeObject(resourceBundle.getString("Convert_Org_Proj_Access"));
        out.flush();

        OrganizationAccess.convertFor50(out, database, session);

        OrganizationAccessAnnex.convertAllowCollaborationColumns(out, database, session);
        ProjectAccess.convertAllowCollaborationColumns(out, database, session);
        ProjectAccessAnnex.convertCollaborationColumns(out, database, session);

        sb.loadAccessSetup(database);

        sb.getAccessSetup().convertFor50();

        sb.getAccessSetup().update(database, session, null);
      }
      if (dbNano < 2420) {
        sb.loadSetup(database);
        sb.getCostCategories().assignInternalIds(database, session);
        sb.getCalendars().setInternalIds(database, session);
        sb.getSkills().assignInternalIds(database, session);
        sb.getJobClasses().assignInternalIds(database, session);
        sb.saveFieldLists(database, session);
        sb.loadAuxiliarySetup(database);

        sb.getEmailSetup().convertFor50(database, session);
        sb.getEmailSetup().update(database, session, null);
        sb.loadIdSetup(database);
        // The generator draws ids one at a time from the database and returns -1 when a fetch
        // fails.
        sb.getIdGenerator().setIdProvider(new NewIdProvider() {
          @Override
          public long nextId() {
            try {
              return NewIDProcessor.getNewIdFromDb(database, session, 1, "generic");
            }
            catch (ExtException ex) {
              return -1;
            }
          }
        });
        sb.getIdSetup().update(database, session, null);

        // this assigns IDs for all persistent parts of perms & roles
        PermRolesSetupItem.load(database).assignInternalIds(database, session);
      }

      sb.loadPreferences(database);
      ViewPreferences vp = ViewPreferences.loadCorporateFromDb(database);
      sb.getPreferencesHolder().setViewPreferences(vp);
      if (dbNano < 2420) {
        vp.convertFor50(sb, database, session);
        vp.refreshAll(sb, false);
        vp.update(database, session, null, false);
      }
      out.writeObject(resourceBundle.getString("Convert_User_Roles"));
      out.flush();
      sb.getWorkspaceList().load(database);
      // The role conversion runs only when the database is below nano 2381 and the workspace list
      // has not reached internal version 2.
      if (dbNano < 2381 && sb.getWorkspaceList().getInternalVersion() < 2) {
        boolean orgSearchNeeded = true;

        // A user is converted when their rights share any of these bits or when they already have
        // a role id; other users are left as they are.
        BitSet testBits = new BitSet();
        testBits.set(0);
        testBits.set(1);
        testBits.set(2);
        testBits.set(3);
        testBits.set(4);
        testBits.set(5);
        testBits.set(6);
        testBits.set(7);
        testBits.set(8);
        testBits.set(9);
        testBits.set(15);
        testBits.set(17);

        // Users with identical normalized rights share one new unnamed role. The key is a copy of
        // the rights because the same lite object, and its rights, is reused for every row.
        HashMap rightsMap = new HashMap();
        // Maps a (role id, preference set id) pair to the role bound to that set. A TreeMap
        // requires LongPair keys to be comparable.
        TreeMap roleToOrgMap = new TreeMap();
        Sandbox.PersistentUserRoleList userRoles = UserRoleObject.convertFromPre50(database, session);
        // When no pre-5.0 roles exist, clones of the built-in roles form the starting list.
        if (userRoles.getItems().isEmpty()) {
          for (int i = 0; i < UserRoleObject.builtInRoles.length; ++i) {
            UserRoleObject role = (UserRoleObject) UserRoleObject.builtInRoles[i].clone();
            role.fillMissingText(database, session);
            userRoles.getItems().add(role);
          }
        }
        // Auto-commit is switched off so that all user updates below commit or roll back together
        // in the finally block.
        if (database.getConnection().getAutoCommit()) {
          database.getConnection().setAutoCommit(false);
        }
        UserProcessor.ConvertTo50Person lite = new UserProcessor.ConvertTo50Person();
        ResultSet rs = lite.select(database, null, null);
        try {
        while (rs.next()) {
          lite.loadFromResultSet(rs, database.getMetaData(), null);
          if (lite.rights.intersects(testBits) || lite.roleId != 0) {
            lite.rights.normalize();
            UserRoleObject role = null;
            if (lite.roleId != 0) {
              role = (UserRoleObject) userRoles.getItems().findByInternalId(lite.roleId);
            }
            if (role == null) {
              role = (UserRoleObject) rightsMap.get(lite.rights);
              if (role == null) {
                role = new UserRoleObject();
                role.setName("");
                role.setRights(lite.rights);
                role.initNewRole(database, session);
                userRoles.getItems().add(role);
                rightsMap.put(new Rights(lite.rights), role);
              }
              lite.roleId = role.getInternalId();
            }
            CorporatePreferenceSet cps = null;
            // -1 means the user has no preference set of their own; the organization's set is then
            // tried.
            if (lite.preferenceSetId != -1L) {
              cps = (CorporatePreferenceSet) vp.getCorporateSets().findById(lite.preferenceSetId);
            }
            if (cps == null) {
              // Organizations are loaded at most once, and only when a user needs the organization
              // fallback.
              if (orgSearchNeeded) {
                HCProcessor.loadOrganizations(database, sb);
                orgSearchNeeded = false;
              }
              Organization userOrg = sb.getOrganization(lite.organizationId);
              if (userOrg != null) {
                CorporatePreferenceSet orgCps = (CorporatePreferenceSet) userOrg.getPreferenceSet(false);
                // A resolver placeholder is replaced by the real set from the view preferences,
                // found by internal id.
                if (orgCps instanceof CorporatePreferenceSet.SerializableResolver) {
                  orgCps = (CorporatePreferenceSet) vp.getCorporateSets().findById(orgCps.getInternalId());
                }
                if (orgCps != null) {
                  cps = orgCps;
                }
              }
            }

            // A role's internal lock holds the id of the preference set it is bound to; 0 means
            // not yet bound. For example, role R with lock 0 and a user with set 7 binds R itself
            // to 7. A later user with R and set 9 misses (R,9) in the map, so R is copied under a
            // new id and the copy is bound to 9.
            if (role.getInternalLock() != (cps == null ? -1L : cps.getInternalId())) {
              Workspace.LongPair combo = new Workspace.LongPair(lite.roleId, (cps == null ? -1L : cps.getInternalId()));
              UserRoleObject localRole = null;
              // Role id -11 always maps to the shared no-rights role instead of a per-set copy.
              if (lite.roleId == -11L) {
                localRole = UserRoleObject.noRightsRole;

              }
              else {
                localRole = (UserRoleObject) roleToOrgMap.get(combo);
              }
              if (localRole != null) {
                role = localRole;
              }
              else {
                if (role.getInternalLock() != 0) {
                  role = new UserRoleObject(role);
                  role.initNewRole(database, session);
                  userRoles.getItems().add(role);
                }
                role.setInternalLock((cps == null ? -1L : cps.getInternalId()));

                roleToOrgMap.put(combo, role);
              }
            }

            // The user row is saved with the final role id, which is either the original role or
            // its per-set copy.
            lite.roleId = role.getInternalId();
            lite.update(database, session, null, false);
          }
        }
        }
        finally {
          PersistentObject.close(rs);
        }
        // roles without an owner get a preference set as well
        for (Iterator i = userRoles.getItems().iterator(); i.hasNext();) {
          UserRoleObject role = (UserRoleObject) i.next();
          if (role.getInternalLock() == 0L && role.getRights().intersects(testBits)) {
            CorporatePreferenceSet cps = null;
            if (vp.getCorporateSets().size() == 1) {
              // only one preference set, so use it
              cps = vp.getCorporateSets().getAt(0);
            }
            else {
              cps = (CorporatePreferenceSet) vp.getCorporateSets().getByName(role.getName());
              if (cps == null) {
                if (orgSearchNeeded) {
                  HCProcessor.loadOrganizations(database, sb);
                  orgSearchNeeded = false;
                }
                // if owner is not found, map to first organization
                Organization someOrg = sb.getFirstOrganization();
                if (someOrg != null) {
                  CorporatePreferenceSet orgCps = (CorporatePreferenceSet) someOrg.getPreferenceSet(false);
                  if (orgCps instanceof CorporatePreferenceSet.SerializableResolver) {
                    orgCps = (CorporatePreferenceSet) vp.getCorporateSets().findById(orgCps.getInternalId());
                  }
                  if (orgCps != null) {
                    cps = orgCps;
                  }
                }

              }

            }

            if (cps != null) {
              Workspace.LongPair combo = new Workspace.LongPair(role.getInternalId(), cps.getInternalId());
              role.setInternalLock(cps.getInternalId());
              roleToOrgMap.put(combo, role);
            }
          }
        }
        // The workspace list is emptied and rebuilt from the role-to-set bindings.
        NamedItemList glist = sb.getWorkspaceList().getItemList();
        glist.clear();
        Workspace.buildWorkspaces(sb, roleToOrgMap, vp, userRoles.getItems(), glist);

        // Each special layout item that no rebuilt workspace matches gets a new workspace with
        // fresh ids.
        for (Iterator i = CorporatePreferenceSet.createSpecialItems(false).iterator(); i.hasNext();) {
          CorporatePreferenceSet.SpecialLayoutItem item = (CorporatePreferenceSet.SpecialLayoutItem) i.next();
          boolean found = false;
          for (Iterator j = glist.iterator(); j.hasNext();) {
            Workspace w = (Workspace) j.next();
            if (w.matchesSpecialItem(item)) {
              found = true;
              break;
            }
          }
          if (!found) {
            Workspace w = vp.createWorkspace(sb, item, null, null);
            w.assignIds(database, session);
            glist.add(w);
          }
        }

        sb.getWorkspaceList().update(database, session, null);

        userRoles.insertOrUpdate(database, session, false); // saved last

      }

      if (dbNano < 2472) {
        // Reports, templates and forms are converted only for databases below nano 2472.
        out.writeObject(DBSchema.resourceBundle.getString("Convert_Reports"));
        out.flush();
        MasterReportList.updateCategoriesAndReports(sb, out, database, session);
        out.writeObject(DBSchema.resourceBundle.getString("Convert_Forms"));
        out.flush();
        TemplateSetup.reconnectAllTemplates(sb, database, session);
        sb.loadFormSetup(database);
        sb.getFormSetup().convertFor50(sb, database, session);
        sb.getFormSetup().update(database, session, null);
      }
      sb.loadAuxiliarySetup(database);
      sb.saveSetup(database, session, null);

      success = true;
    }
    catch (Throwable cause) {
      success = false;
      throw ExtException.wrap(cause, "Error in convert");
    }
    finally {
      try {
        // On the connection set to manual commit above, the work is committed on success and
        // rolled back on failure. Auto-commit is then restored and the connection refreshed, and
        // errors during this clean-up are ignored.
        if (!database.getConnection().getAutoCommit()) {
          if (success) {
            database.getConnection().commit();
          }
          else {
            database.getConnection().rollback();
          }
        }
        database.getConnection().setAutoCommit(true);
        database.connect();
      }
      catch (Throwable giveUp) {
      }
      // Clears the sandbox installed at the start even when the conversion failed.
      Util.setCurrentSandbox((Sandbox) null);
    }
  }

  public static void conversionProcessFor50b(ObjectOutputStream out, Database database, DBReqHeader hdr, SessionData session) throws ExtException, SQLException, IOException {
    try {
      // Widens the user table's password column, then refreshes the connection.
      UserTable.widenPasswordColumn(out, database, session);

      database.connect();

    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed during DBSchema.conversionProcessFor50b.");
    }
  }

  public static void conversionProcessFor50e(ObjectOutputStream out, Database database, DBReqHeader hdr, SessionData session, String contextUrl) throws ExtException, SQLException, IOException {
    try {
      // contextUrl must be a well-formed URL; a malformed one ends up wrapped in an ExtException.
      // The two flags are written as primitive booleans, not objects, so the reader must read them
      // with readBoolean.
      boolean[] testers = CustomCommandPanel.loadCommandFlags(database, session, (new URL(contextUrl)));
      out.writeBoolean(testers[0]);
      out.writeBoolean(testers[1]);

      database.connect();

    }
    catch (Throwable t) {
      throw ExtException.wrap(t, "Failed during DBSchema.conversionProcessFor50e.");
    }
  }

  /**
   * Collects a column definition for each field flagged 65536 that has no exposed column, a
   * non-zero category and a provider table, and clears that flag. The field lists are saved even
   * when nothing was collected. The collected columns are then added to the table. Returns true
   * only when at least one column was collected.
   */
  private static boolean addFieldColumns(final Database database, final DBReqHeader reqHeader, final SessionData session, Sandbox sb, DefaultFieldListProvider flp)
      throws Exception {
    final List toBeAdded = new ArrayList();
    for (Iterator it = flp.getFields(); it.hasNext();) {
      DefaultField df = (DefaultField) it.next();
      if (df.hasFlags(65536) && df instanceof DefaultField) {
        if (df.getExposedColumn() == null) {
          int cat = df.getFieldData().getCategory();
          if (cat != 0 && flp.getTableName() != null) {
            toBeAdded.add(df.createColDef(flp, "", cat, false));
            df.clearFlags(65536);
          }
        }
      }
    }
    sb.saveFieldLists(database, session);

    if (toBeAdded != null && toBeAdded.size() > 0) {
      DomainConfig config = PSServlet.getConfigData(reqHeader.getConnParam().getDomainPath());
      String msg = new String();
      TableDef.addMissingColumns(database, config, toBeAdded, msg);
      if (msg != null && msg.length() > 0) {
        throw new ExtException(msg);
      }
      return true;
    }
    else {
      return false;
    }

  }

  /**
   * This class is a test to build and run "select" and "insert" statements for all types.
   */
  static public class TestConnectTable extends TableDef {
    /**
     * The column fields are static and every construction overwrites them, so TestConnectPO always
     * works against the most recently built table. That is how testConnect's rebuild with a
     * byte-sized mbTest column affects the retried insert.
     */
    public final static long serialVersionUID = 3811151083993215205L;

    public static ColDef internalIdColumn;
    public static ColDef varCharColumn;
    public static ColDef intColumn;
    public static ColDef blobColumn;
    public static ColDef varBinaryColumn;
    public static ColDef charColumn;
    public static ColDef timestampColumn;
    public static ColDef doubleColumn;
    public static ColDef boolColumn;
    public static ColDef mbColumn;

    /**
     * length sets only the width of the mbTest column; all other columns have fixed definitions.
     */
    public TestConnectTable(int length) {
      super(TestConnectTable.getTableName6());

      internalIdColumn = addKeyColumn("InternalID", Types.DECIMAL, 19);
      varCharColumn = addColumnWithLength("varCharTest", Types.VARCHAR, 25, 0);
      intColumn = addColumn("intTest", Types.INTEGER, 0);
      blobColumn = addColumnWithLength("blobTest", Types.BLOB, 1024000, 8);
      varBinaryColumn = addColumnWithLength("varBinaryTest", Types.VARBINARY, 250, 0);
      charColumn = addColumnWithLength("charTest", Types.CHAR, 1, 0);
      timestampColumn = addColumn("timestampTest", Types.TIMESTAMP, 0);
      doubleColumn = addColumn("doubleTest", Types.DOUBLE, 0);
      boolColumn = addColumnWithLength("boolTest", Types.CHAR, 1, 0);
      mbColumn = addColumnWithLength("mbTest", Types.VARCHAR, length, 0);
    }

    /**
     * Left empty so the scratch table is created without indexes.
     */
    @Override
    public void makeTableIndexes() {
    }

    public static String getTableName6() {
      return "TestConnect";
    }
  }

  /**
   * This class is locally used to make a test to build and run "select" and "insert" statements for all types.
   * PersistentObjects are created and throw away for this.
   */
  static public class TestConnectPO extends PersistentObject {
    public final static long serialVersionUID = -5035838941757385961L;

    /**
     * Each field mirrors one TestConnectTable column; rowId is the key.
     */
    private long rowId;
    private String varCharTest;
    private int intTest;
    private Object blobTest;
    private byte[] varBinaryTest;
    private char charTest;
    private java.util.Date timestampTest;
    private double doubleTest;
    private boolean boolTest;
    private String mbTest;

    /**
     * One method serves both writing and loading, depending on control; the column order follows
     * the table definition. Only rowId is passed true for the final argument, as the key column
     * is, and the timestamp goes through the DST-aware variant.
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
      rowId = processColumn(control, TestConnectTable.internalIdColumn, rowId, true);
      varCharTest = processColumn(control, TestConnectTable.varCharColumn, varCharTest, false);
      intTest = processColumn(control, TestConnectTable.intColumn, intTest, false);
      blobTest = processColumn(control, TestConnectTable.blobColumn, blobTest, false);
      varBinaryTest = processColumn(control, TestConnectTable.varBinaryColumn, varBinaryTest, false);
      charTest = processColumn(control, TestConnectTable.charColumn, charTest, false);
      timestampTest = processColumnWithDST(control, TestConnectTable.timestampColumn, timestampTest, false);
      doubleTest = processColumn(control, TestConnectTable.doubleColumn, doubleTest, false);
      boolTest = processColumn(control, TestConnectTable.boolColumn, boolTest, false);
      mbTest = processColumn(control, TestConnectTable.mbColumn, mbTest, false);
    }

    /**
     * this is the row read back and other is the row written; each message lists the written value
     * first. The result names the first difference, checked in this order: key, int, char, double,
     * boolean, varchar, multibyte string, binary, blob, timestamp. bigEnoughObject is used only to
     * report the serialized size when the blob comes back null.
     */
    public String compareWith(DBSchema.TestConnectPO other, Object bigEnoughObject) {
      if (this.rowId != other.rowId) {
        return "id " + Long.toString(other.rowId) + " != " + Long.toString(this.rowId);
      }

      if (this.intTest != other.intTest) {
        return "intTest " + Integer.toString(other.intTest) + " != " + Integer.toString(this.intTest);
      }

      if (this.charTest != other.charTest) {
        return "charTest " + other.charTest + " != " + this.charTest;
      }

      if (this.doubleTest != other.doubleTest) {
        return "doubleTest " + Double.toString(other.doubleTest) + " != " + Double.toString(this.doubleTest);
      }

      if (this.boolTest != other.boolTest) {
        return "boolTest " + Boolean.toString(other.boolTest) + " != " + Boolean.toString(this.boolTest);
      }

      if (this.varCharTest == null) {
        return "varCharTest is null";
      }
      if (!this.varCharTest.equals(other.varCharTest)) {
        return "varCharTest";
      }

      if (this.mbTest == null) {
        return "mbTest is null";
      }
      if (!this.mbTest.equals(other.mbTest)) {
        return "mbTest";
      }

      if (this.varBinaryTest == null) {
        return "varBinaryTest is null";
      }
      else {
        // The loop runs over the bytes read back and compares each one with the byte at the same
        // index of the written array.
        for (int i = 0; i < this.varBinaryTest.length; ++i) {
          if (this.varBinaryTest[i] != other.varBinaryTest[i]) {
            return "varBinaryTest";
          }
        }
      }

      if (this.blobTest == null) {
        if (bigEnoughObject != null) {
          try {
            // The expected object is serialized the way the column stores it, compressed or not,
            // so the message can report the blob size that failed.
            BlobOutputStream fakeBlob = BlobOutputStream.create(TestConnectTable.blobColumn.isCompressed());
            fakeBlob.writeObject(bigEnoughObject);
            return "blob is null for blob size " + fakeBlob.getBytes().length;
          }
          catch (IOException ex) {
            return "blobTest is null";
          }
        }
        return "blobTest is null";
      }
      else if (!this.blobTest.equals(other.blobTest)) {
        return "blobTest";
      }

      if (this.timestampTest == null) {
        return "timestampTest is null";
      }

      // Up to one second of drift passes; for example, writing 28800000 and reading 28800500
      // counts as equal. Larger differences are shown in GMT with milliseconds.
      if (Math.abs(this.timestampTest.getTime() - other.timestampTest.getTime()) > 1000) {
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss.SSS 'GMT'");
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        sdf.setTimeZone(gmt);
        return "timestampTest " + sdf.format(other.timestampTest) + " != " + sdf.format(this.timestampTest);
      }

      return null;
    }

    public void setRowId(long rowId) {
      this.rowId = rowId;
    }

    public void setBlobTest(Object blobTest) {
      this.blobTest = blobTest;
    }

    public void setCharTest(char charTest) {
      this.charTest = charTest;
    }

    public void setDoubleTest(double doubleTest) {
      this.doubleTest = doubleTest;
    }

    public void setIntTest(int intTest) {
      this.intTest = intTest;
    }

    public void setTimestampTest(java.util.Date timestampTest) {
      this.timestampTest = timestampTest;
    }

    public void setVarBinaryTest(byte[] varBinaryTest) {
      this.varBinaryTest = varBinaryTest;
    }

    public void setVarCharTest(String varCharTest) {
      this.varCharTest = varCharTest;
    }

    public void setMbTest(String mbTest) {
      this.mbTest = mbTest;
    }

    public void setBoolTest(boolean boolTest) {
      this.boolTest = boolTest;
    }
  }

  /**
   * Returns null, not an empty Properties, on any failure; a missing file and a null path
   * (FileInputStream throws NullPointerException) both give null. The stream is closed in the
   * inner finally once it has been opened.
   */
  public static Properties loadProperties(String propPath) {
    Properties props = null;

    try {
      props = new Properties();
      FileInputStream in = new FileInputStream(propPath);
      try {
        props.load(in);
      }
      finally {
        in.close();
      }
    }
    catch (Exception e) {
      props = null;
    }

    return props;
  }
}
