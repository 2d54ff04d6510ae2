package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.domainconfig.ConfigureServerProcessor;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.mywork.TimesheetObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains a Connection to the database and a DBMetaData.
 * Use to encapsulate dbType specific SQL code generation.
 *
 * <p>You should always be connected to the database, so basically
 * this is a open database connection, plus other info like the
 * type of db we are connected to.
 * 
 */
public class Database {
	private static Log log = Log.getLog(Database.class);

	private static final int DBTYPE_ORACLE = 0x2;
	private static final int DBTYPE_DB2    = 0x4;
	private static final int DBTYPE_PG     = 0x8;
	private static final int DBTYPE_DERBY  = 0x10;
	private static final int DBTYPE_INF    = 0x20;
	private static final int DBTYPE_MYSQL  = 0x40;
	private static final int DBTYPE_WEBLOGIC  = 0x80;
	private static final int DBTYPE_SQLSERV  = 0x100;

	/**
	 * Set of DBTYPE flags that is set if the connection has a known database
	 * type.
	 */
	private int dbType = 0;
	
	/**
	 * Everything we need to reconnect.
	 */
	private DBConnParam connParam;

	/**
	 * Current Connect to our database.
	 */
	private Connection connection;

	/**
	 * Meta data describing data base that we are connected.
	 */
	private DBMetaData metaData = null;
	
	/**
	 * Warnings that have been encountered by this database.
	 * They are kept until the list returned by getWarnings is cleared.
	 */
	private ArrayList warnings = new ArrayList();
	
	/**
	 * Flags of the connection: the query timeout (seconds) the request header gives
	 * (DBReqHeader.getTimeout()), which statements on this database use.
	 */
	private int flags;
	
	/**
	 * True if this database supports catalogs in DML.
	 * <ul>
	 * <li> true -> Catalogs in DML are supported, so you define column names as
	 * catalog.schema.table.column</li>
	 * <li> false -> If you do not support catalogs, you define column names as
	 * schema.table.column although the catalog exists, it can not be used in
	 * DML statements.</li>
	 * </ul>
	 */
	private boolean catalogsInDml = true;
	
	/**
	 * Create a new Database for the given connection parameters.
	 *
	 * @param cp the connection parameter
	 * @throws DBInterfaceException
	 */
	public Database(DBConnParam cp) throws DBInterfaceException {
		try {
			DomainConfig csd = PSServlet.getConfigData(cp.getDomainPath());
			if (csd != null) {
				// Make sure connection parameters match
				if (!csd.getDBReqHeader().getConnParam().equals(cp)) {
					throw new DBConnParam.ConnectionParameterException();
				}
			}
			this.connParam = cp;
			// Initialize the PoolMan connection manager.
			Class.forName("com.selsaza.psnext.poolmansql.PoolMan").newInstance();
			connect();
		} catch (Throwable t) {
			throw DBInterfaceException.wrap(t, null, "Exception occurred while connecting to the database.");
		}
	}

	/**
	 * Connects to the database. Does nothing if we are already connected.
	 * @throws SQLException
	 * @throws ExtException
	 */
	public void connect() throws SQLException, ExtException {
		if (connection == null || connection.isClosed()) {
			String poolUrl = null;
			if (connParam.hasDataSource()) {
				connection = ConfigureServerProcessor.getDataSourceConnection(connParam.getDataSource(), connParam.getDbUser(), connParam.getDbPassword());
				if (connection != null) {
					//ask database do we require catalogs in dml
					catalogsInDml = connection.getMetaData().supportsCatalogsInDataManipulation();
					if (log.isDebugEnabled()) {
						log.debug("Database: Successfully connected to DB with DataSource " + connParam.getDataSource());
					}
				}
			} else {
				poolUrl = connParam.getPoolUrl();
				connection = DriverManager.getConnection(poolUrl);
				if (connection != null) {
					//ask database do we require catalogs in dml
					catalogsInDml = connection.getMetaData().supportsCatalogsInDataManipulation();
					if (log.isDebugEnabled()) {
						log.debug("Database: Successfully connected to DB with " + poolUrl);
					}
				}
			}

			if (connection != null) {
				dbType = detectDbType();
				if (hasDbType(Database.DBTYPE_INF)) {
					try {
						connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
						// if DBTYPE_INF, all non-selects should have
						// 5 second timeout to allow lock mode conflicts to wait and
						// retry, rather than give up.
						Statement stmt = null;
						try {
							stmt = connection.createStatement();
							stmt.executeUpdate("SET LOCK MODE TO WAIT 5");
							stmt.close();
						} catch (Throwable t) {
							log.debug("There was a problem setting lock mode... Ignoring", t);
						} finally {
							if (stmt != null) {
								stmt.close();
							}
						}
					} catch (Throwable t) {
						if (log.isDebugEnabled()) {
							String str = "";
							try {
								if (connParam != null) {
									str = connParam.getDomainPath();
								}
								if (connection != null) {
									str += " / " + connection.getMetaData().getURL();
								}
							} catch (SQLException sqlExc) {} // ignore retrieval errors
							log.debug("Could not set holdability for " + str, t);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true if the given feature is in the dbType set.
	 * @param f
	 * @return true if the give feature is in the dbType set.
	 */
	public boolean hasDbType(int f) {
		return (f & dbType) != 0;
	}
	
	public static boolean hasBits(int bits, int whichBits) {
		return (bits & whichBits) != 0;
	}

	public static int dbTypeFromUrl(String url) {
		if (url.startsWith("jdbc:oracle")) {
			return DBTYPE_ORACLE;
		} else if (url.startsWith("jdbc:microsoft:sqlserver")) {
			return DBTYPE_SQLSERV;
		} else if (url.startsWith("jdbc:sqlserver")) {
			return DBTYPE_SQLSERV;
		} else if (url.startsWith("jdbc:postgresql")) {
			return DBTYPE_PG;
		} else if (url.startsWith("jdbc:db2")) {
			return DBTYPE_DB2;
		} else if (url.startsWith("jdbc:informix")) {
			return DBTYPE_INF;
		} else if (url.startsWith("jdbc:derby")) {
			return DBTYPE_DERBY;
		} else if (url.startsWith("jdbc:mysql")) {
			return DBTYPE_MYSQL;
		} else if (url.startsWith("jdbc:weblogic:")) {
			return DBTYPE_WEBLOGIC;
		}
		return 0;
	}
	
    private int detectDbType() {
    	try {
			String url = connection.getMetaData().getURL();
			int x = dbTypeFromUrl(url);
			if (x != 0) return x;
    	} catch (Throwable t) {
    		log.debug("Could not getURL for database", t);
    	}
    	
    	try {
	    	String tmp = connection.getMetaData().getDatabaseProductName().toLowerCase();
	    	if (tmp.indexOf("oracle") != -1) {
	    		return DBTYPE_ORACLE;
	    	} else if (tmp.indexOf("db2") != -1) {
	    		return DBTYPE_DB2;
	    	} else if (tmp.indexOf("postgre") != -1) {
	    		return DBTYPE_PG;
	    	}
    	} catch (Throwable t) {
    		log.debug("Could not getDatabaseProductName for database", t);
    	}
    	return 0;
	}

    /**
     * Convenience constructor to create a Database with the meta data and flags.
     *
     * @param cp
     * @param dbmd
     * @param flags
     * @throws DBInterfaceException
     * @throws ExtException
     */
    public Database(DBConnParam cp, DBMetaData dbmd, int flags) throws DBInterfaceException, ExtException {
		this(cp);

		DomainConfig csd = PSServlet.getConfigData(cp.getDomainPath());
		if (csd != null) {
			// Make sure metadata matches
			if (!csd.getDBReqHeader().getMetaData().equals(dbmd)) {
				String message = MessageFormat.format("The database meta data that you are using to "
						+ "connect to the database does not match the current meta data for your "
	                    + "domain ({0}).  You can not connect to the database at this time.  "
	                    + "Please check with your administrator to see why they are different.",
	                    new Object[] { cp.getDomainPath() });
				try {
					close2();
				} catch (DBInterfaceException e) {
					log.debug("Could not close the connection to the database.", e);
				}
				throw new ExtException(message);
			}
		}
		this.metaData = dbmd;
		this.flags = flags;
	}

	/**
	 * @return Returns the connection parameters.
	 */
	public DBConnParam getConnParam() {
		return connParam;
	}
	
	/**
	 * @return Returns the meta data.
	 */
	public DBMetaData getMetaData() {
		return metaData;
	}
	
	/**
	 * @return Returns the Connection.
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * @return Returns the flags.
	 */
	public int getFlags() {
		return flags;
	}
	
	/**
	 * Returns the list of warnings for the database.
	 * You have the possibility of modifying the list, using clear.
	 * @return List of warnings, each element is a SQLWarning object
	 */
	public List getWarnings() {
		return warnings;
	}

	/**
	 * @return the extra fields that timesheet saves on this database write with each record: the
	 *         exposed timesheet fields of the current sandbox
	 */
	public List getId() throws DBInterfaceException {
		return TimesheetObject.getExposedFields(Util.getSandbox());
	}
	
	/**
	 * Add the sqlWarning to the database. A null warning is ignored,
	 * and a "no data" warning (SQLState 02000) is only logged in debug mode.
	 * @param sqlWarning
	 */
	public void addWarning(SQLWarning sqlWarning) {
		if (sqlWarning != null) {
			if (sqlWarning.getSQLState() != null
	                && sqlWarning.getSQLState().equals("02000")) {
				// No data warning
				// do not add it
				// do print it to the log in debug mode
				if (log.isDebugEnabled() && Util.isTraceEnabled()) {
					log.debug("Encountered No Data warning (SQLState 20000)", sqlWarning);
				}
			} else {
				warnings.add(sqlWarning);
			}				
		}
	}
	
	/**
	 * Closes the connection.
	 * @throws DBInterfaceException
	 */
	public void close2() throws DBInterfaceException {
		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
		} catch (Throwable t) {
			String message = new String("Exception occurred while closing the connection to the database.");
			throw new DBInterfaceException(t, message);
		}
	}
	
	/** Connects to the database unless already connected (see {@link #connect()}). */
	public void assureConnection() throws SQLException, ExtException {
		connect();
	}

	/** Closes the connection (see {@link #close2()}). */
	public void close() throws DBInterfaceException {
		close2();
	}

	/**
	 * Closes the connection now, once the caller has read all it needs, instead of leaving it
	 * open until the request ends (see {@link #close2()}).
	 */
	public void noDelayedClose() throws DBInterfaceException {
		close2();
	}

	/**
	 * Commits the work done so far on the connection, so that it is visible to other
	 * connections (e.g. triggers run after the save). Nothing to do in auto-commit mode.
	 */
	public void flushPending() throws DBInterfaceException {
		try {
			if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (Throwable t) {
			throw new DBInterfaceException(t, "Exception occurred while committing pending changes to the database.");
		}
	}

	/**
	 * Generate name for a table for this ColDef.
	 */
	public String getTableNameFor(DBMetaData metaData, ColDef cd) throws DBInterfaceException {
		return qualifyName(cd.getTableName(metaData));
	}
	
	/**
	 * Make full qualified name for dbName.
	 */
	public String qualifyName(String dbName) throws DBInterfaceException {
		return makeQualifiedName(dbName, catalogsInDml);
	}
	
	/** Makes the full qualified name of a table (see {@link #qualifyName(String)}). */
	public String qualifyTableName(String tableName) throws DBInterfaceException {
		return qualifyName(tableName);
	}

	/**
	 * Qualify the name with catalog if the flag is given.
	 */
	public String makeQualifiedName(String dbName, boolean catalogInDml) throws DBInterfaceException {
		return catalogInDml ? makeFullTableName(dbName) : makeSchemaTableName(dbName);
	}
	
	/**
	 * Returns the correct catalog.schema.name for this db.
	 */
	private String makeFullTableName(String dbname) throws DBInterfaceException {
		String tname = "";
		
		Verify.assertTrue(metaData != null, "Must get meta data from server and assign to Database before calling makeFullTableName.");
		
		if (metaData.getCatalog().length() != 0) {
			if (metaData.getSchema().length() == 0) {
				throw new DBInterfaceException(null, "If a catalog is specified you must also specify a schema.");
			}
		}

		if (metaData.isCatalogAtStart()) {
	        if (metaData.getCatalog().length() != 0) {
	            tname = metaData.enquote(metaData.getCatalog()) + metaData.getCatalogSeparator();
	        }
	        if (metaData.getSchema().length() != 0) {
	            tname = tname + metaData.enquote(metaData.getSchema()) + ".";
	        }
			tname = tname + dbname;
		} else {
	        if (metaData.getSchema().length() != 0) {
	            tname = metaData.enquote(metaData.getSchema()) + ".";
	        }
			tname = tname + dbname;
	        if (metaData.getCatalog().length() != 0) {
	            tname = tname + metaData.getCatalogSeparator() + metaData.enquote(metaData.getCatalog());
	        }
		}

		return tname;
	}
	
	/**
	 * Returns the correct schema.name for this db.
	 */
	private String makeSchemaTableName(String dbname) throws DBInterfaceException {
		String tname = "";
		
		Verify.assertTrue(metaData != null, "Must get meta data from server and assign to Database before calling makeSchemaTableName.");
		
        if (metaData.getSchema().length() != 0) {
            tname = tname + metaData.enquote(metaData.getSchema()) + ".";
        }
	
		
		tname = tname+ dbname;  
		
		return tname;
	}

	public boolean getCatalogsInDml() {
		return catalogsInDml;
	}
}
