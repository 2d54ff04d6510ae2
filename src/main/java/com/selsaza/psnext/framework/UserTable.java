/*
 * Defines the "User" table: the constructor registers each column and stores it in static ColDef
 * fields, plus alias fields for some of them. Those statics stay null until a UserTable is
 * constructed, and each new instance overwrites them. LoginID uses LoginIDColDef, whose uniqueness
 * is switched off by a global setting or by a flag that updateSchemaWithProperties sets before
 * delegating. createRecords inserts a default administrator user. widenPasswordColumn reads the
 * live Password column size and issues a dialect-specific ALTER when it is below 128.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;

public class UserTable extends TableDef
{
	public static final long serialVersionUID = 9191731198333286467L;

	public static ResourceBundle res = ExtResourceBundle.forBaseName("framework.UserTable");
	/**
	 * The logger is obtained for TableDef, so these messages appear under that class's logger.
	 */
	private static Log log = Log.getLoggerFor(TableDef.class);
    /**
     * @return Returns the table name.
     */
    public static String getTableName24()
    {
        return tableName();
    }

    public static String tableName()
    {
        return "User";
    }

    /**
     * The enquoted name is what widenPasswordColumn qualifies with catalog support before building
     * the ALTER statement.
     */
    public static String getPrimaryKeyClause(DBMetaData metaData){    	
    	return metaData.enquote( UserTable.tableName());
    }
	
	/**
	* User ID  
	*/
	public static ColDef personIdColumn;

	public static ColDef internalLockColumn;

	/**
	* Login ID  
	*/
	public static ColDef loginIdColumn;

	public static ColDef passwordColumn;

	public static ColDef loginDataColumn;
	
	/**
	 * Blob of the user's options
	 */
	public static ColDef optionsColumn;

	public static ColDef generationNumColumn;

	/**
	 * Whether the user is currently logged in
	 */
	public static ColDef loggedInColumn;
	
	/**
	 * if logged in, what host they are logged into
	 */
	public static ColDef hostColumn;
	
	/**
	 * if logged in, what port on that host
	 */
	public static ColDef portColumn;
	
	/**
	 * if logged in, what primary session
	 */
	public static ColDef primarySessionIdColumn;

	/**
	 * Blob of all the data in the field data block for this user
	 */
	public static ColDef fieldDataBlockColumn;

	// * columns */

	//* Number of failed login attempts */	
	public static ColDef invalidLoginsColumn;
	//* Locked out due excessive login failures */	
	public static ColDef loginLockoutColumn;

	// The names other classes use for the columns above (set with them in the constructor).
	public static ColDef ID;
	public static ColDef ID_COLUMN;
	public static ColDef PERSON_ID;
	public static ColDef LOGIN_ID;
	public static ColDef PRIMARY_ID;
	public static ColDef HOST;
	public static ColDef PORT;
	public static ColDef INVALID_LOGINS;
	public static ColDef GENERATION;
	/** Display name of the user (UserDataPO). */
	public static ColDef DISPLAY_NAME_COLUMN;
	/** Administrator flag of the user (UserDataPO). */
	public static ColDef ADMIN_COLUMN;

	
	/**
	 * Sets the container flag before delegating, so LoginIDColDef.isUnique, if called during the
	 * super call, already sees it. The flag is left set after return.
	 */
	@Override
	public String updateSchemaWithProperties(Database database, DomainConfig config, String strColumn, 
			String strTable, String oldtype, String currvalue, StringBuffer sb, Properties props) throws ExtException
	{
		// login id uniqueness is not enforced while working on a database backup domain
		if (config.getDomainPath().indexOf("PSNextDatabaseBackup") > -1)
			StaticContainer.getCurrentContainer().modified = true;  
		else
			StaticContainer.getCurrentContainer().modified = false; 
		
		return super.updateSchemaWithProperties(database, config, strColumn, strTable, oldtype, currvalue, sb, props);
	}
	
	/** 
	 * Creates the table definition and its columns.
	 */
	public UserTable()
	{
		super( tableName() );
		
		// PersonID is the key column; the integer arguments are passed through to TableDef
		// unchanged.
		personIdColumn			=			addKeyColumn("PersonID",  3, 19   				);
		// Built through addColumnInternal so this column is a LoginIDColDef and gets the
		// conditional uniqueness rule.
		loginIdColumn			=			addColumnInternal("LoginID",  12, 100, 3);
		passwordColumn			=			addColumnWithLength("Password", 12, 128, 0 				);
		invalidLoginsColumn		=			addColumn("InvalidLogins",	4, 0								);
		loginLockoutColumn		=			addColumnWithLength("LoginLockout", 1, 1, 0				 );
		loginDataColumn			=			addColumnWithLength("LoginData",  2004, 524000, 8			);
		optionsColumn			=			addColumnWithLength("Options",  2004,  4000000, 8  			);
		loggedInColumn			=			addColumnWithLength("LoggedIn", 1, 1, 0 				 );
		hostColumn				=			addColumnWithLength("Host", 12, 100, 0 					 );
		portColumn				=			addColumn("Port", 4, 0  								);
		primarySessionIdColumn	=			addColumn("PrimarySessionID", 3, 0			);
		fieldDataBlockColumn	=			addColumnWithLength("FieldDataBlock", 2004, 524000, 8	 );
		generationNumColumn		=			addColumnWithLength("GenerationNum", 3, 19, 0			);
		internalLockColumn		=			addColumnWithLength("InternalLock", 3, 19, 0 			);
		DISPLAY_NAME_COLUMN		=			addColumnWithLength("DisplayName", 12, 255, 0			);
		ADMIN_COLUMN			=			addColumnWithLength("Admin", 1, 1, 0					);

		// The other names of the columns.
		ID = personIdColumn;
		ID_COLUMN = personIdColumn;
		PERSON_ID = personIdColumn;
		LOGIN_ID = loginIdColumn;
		PRIMARY_ID = primarySessionIdColumn;
		HOST = hostColumn;
		PORT = portColumn;
		INVALID_LOGINS = invalidLoginsColumn;
		GENERATION = generationNumColumn;
	}

	   /**
	    * Rejects a zero length through Verify, then builds a LoginIDColDef and registers it so the
	    * table treats it like any other column.
	    */
	   public LoginIDColDef addColumnInternal(String sColumnName, int itype, int iLength, int iKeyType)
	    {
	        Verify.check( iLength != 0, "The call to TableDef.makeColDef for table " + getTableName() +
	        		" and column " + sColumnName + " must have a length specified.  Zero is not a valid length." );
	        LoginIDColDef col = new LoginIDColDef( sColumnName, itype, iLength, getTableName(), iKeyType );
	        registerColumn( col );
	        return col;
	    }
	   public static class LoginIDColDef extends ColDef
	   {
		    private static final long serialVersionUID = 1L;

		    public LoginIDColDef( 
					String start, 
					int  type, 
					int length,
					String table,
					int keyType
			)
			    {
				super(start, type, length, table, keyType);

			    }
		    @Override
		    public boolean isUnique(){
		    	// Checks in order: the global disable setting, then the container flag, and only
		    	// then the base rule.
		    	if (Util.isLoginIdUniquenessDisabled())
		    		return false;
		    	if (StaticContainer.getCurrentContainer().modified)
		    		return false;
		    	return super.isUnique();
		    }
	   }

	    @Override
	    public void makeTableIndexes()
	    {
	    }


    @Override
    public void createRecords( Database db, SessionData sessionData )
        throws DBInterfaceException
    {
        BaseUser admin;
        
            // The default administrator is created with id 2 and inserted only if not already
            // present.
            admin = new BaseUser( "psnextadmin",  2L);

        
        try {
            admin.insertIfNew( db, sessionData,  false);
            
        } catch (Throwable t)
        {
            // Any failure, including unchecked ones, is rethrown as a DBInterfaceException that
            // names this table.
            throw DBInterfaceException.wrap(t, admin, "Exception occurred while calling createRecords method for the " + tableName() + " table.");
        }
    }

	// widens the Password column to varchar(128) when it is shorter
	public static void widenPasswordColumn(ObjectOutputStream out, Database db,
			SessionData sessionData) throws ExtException {
		Object v = null;
		Statement stmt = null;

		try {
			DBMetaData metaData = db.getMetaData();

			// The database type comes from the connection URL and is tested with hasBits below to
			// pick the ALTER syntax.
			int dbtype = Database.dbTypeFromUrl(db.getConnection().getMetaData().getURL());


			String tablename = db.makeQualifiedName(UserTable
					.getPrimaryKeyClause(metaData), db.getConnection().getMetaData()
					.supportsCatalogsInTableDefinitions());
			String columntoaltername = UserTable.passwordColumn
					.getName(db.getMetaData());
			// Columns read from the live database are keyed by lower-cased unquoted name, hence
			// the toLowerCase on the lookup key.
			TableDef.DbColumn col = (TableDef.DbColumn) DBSchema.findTableDef(UserTable.tableName())
					.getColumnsFromDb(db).get(UserTable.passwordColumn
						.getUnquotedName().toLowerCase());
			// Only a column narrower than 128 is altered, so a second run finds size 128 and does
			// nothing; a 64-wide column is altered once.
			if (col.columnSize < 128)	{
				String alterTableStr = "";
				// DB2-style syntax
				if (Database.hasBits(dbtype, 28))
					alterTableStr = "ALTER TABLE "
						+ tablename
						+ " ALTER COLUMN "
						+ columntoaltername
						+ " SET DATA TYPE varchar(128)";
				// MySQL-style syntax
				else if (Database.hasBits(dbtype, 98))
					alterTableStr = "ALTER TABLE "
						+ tablename
						+ " MODIFY "
						+ columntoaltername
						+ " varchar(128)";
				else
					alterTableStr = "ALTER TABLE "
							+ tablename
							+ " ALTER COLUMN "
							+ columntoaltername
							+ " varchar(128)";
				log.debug("alterTableStr = "+ alterTableStr );
				stmt = db.getConnection().createStatement();
				stmt.executeUpdate(alterTableStr);
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e, "Failed during UserTable.convertFor50b");
		} finally {
			// The statement is closed even after a failure, and a failure while closing is wrapped
			// the same way.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				throw ExtException.wrap(e, "Failed during UserTable.convertFor50b");
			}
		}
	}
}
