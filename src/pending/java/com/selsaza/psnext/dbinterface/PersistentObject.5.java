package com.selsaza.psnext.dbinterface;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public abstract class PersistentObject implements Serializable {
	private static Log log = Log.getLoggerFor(PersistentObject.class);
	static public ResourceBundle res = ExtResourceBundle.forBaseName("dbinterface.PersistentObject");
	private int internalVersion = 1;
	private long sessionID = 0L;
	
	public static int executeStatement(Database db, SessionData sd, String sqlStatement) throws DBInterfaceException {
		Statement statement = null;
		boolean throwing = false;
		try {
			statement = db.getConnection().createStatement();
			try {
				statement.setQueryTimeout(db.getFlags());
			} catch(SQLException e) {
				// a query timeout is optional
			}
			db.addWarning(statement.getWarnings());
			int rowCount = statement.executeUpdate(sqlStatement);
			db.addWarning(statement.getWarnings());
			if(log.isDebugEnabled())
				log.debug("executeStatement count: " + rowCount + "; Performed: " + sqlStatement);
			return rowCount;
		} catch(Throwable e) {
			throwing = true;
			throw DBInterfaceException.wrap(e, null, "Exception occurred while calling executing: " + sqlStatement);
		} finally {
			try {
				if(statement != null)
					statement.close();
			} catch(Throwable t) {
				if(!throwing)
					throw DBInterfaceException.wrap(t, null, "Exception occurred in PersistentObject.deleteRecordsFromMyTable() while closing following prepared statement:\n" + sqlStatement);
			}
		}
	} // PO.executeStatement()
	
	/**
	 * Locks the record of this object for the person and session of
	 * sessionData, unless another person or session holds the lock already.
	 * 
	 * @param sessionData
	 *            used to get the InternalPersonID to lock the record with.
	 * @return the number of records locked
	 */
	public int lock(Database db, SessionData sessionData) throws DBInterfaceException {
		StringBuffer sqlStmt = new StringBuffer(200); // needed for error report
		if(PSServlet.getConfigData(db.getConnParam().getDomainName()).getBackupPreventUpdates())
			throw new DomainConfig.BackupUpdateException();
		PreparedStatement statement = null;
		boolean throwing = false;
		try {
			List pkList = makeFullColDefList(null);
			ColDef table = (ColDef) pkList.iterator().next(); // any column will do to find the table
			sqlStmt.append("update ");
			sqlStmt.append(db.getTableNameFor(db.getMetaData(), table));
			sqlStmt.append(" set ");
			sqlStmt.append(db.getMetaData().enquote("InternalLock"));
			sqlStmt.append(" = ");
			sqlStmt.append(sessionData.getInternalPersonID());
			sqlStmt.append(", ");
			sqlStmt.append(TableDef.sessionIdColumn.getName(db.getMetaData()));
			sqlStmt.append(" = ");
			sqlStmt.append(sessionData.getSessionID());
			sqlStmt.append(buildPrimaryKeyWhereClause(db.getMetaData(), pkList));
			sqlStmt.append(" AND (");
			sqlStmt.append(db.getMetaData().enquote("InternalLock"));
			sqlStmt.append(" = 0 OR (");
			sqlStmt.append(db.getMetaData().enquote("InternalLock"));
			sqlStmt.append(" = ");
			sqlStmt.append(sessionData.getInternalPersonID());
			sqlStmt.append(" AND ");
			sqlStmt.append(TableDef.sessionIdColumn.getName(db.getMetaData()));
			sqlStmt.append(" = ");
			sqlStmt.append(sessionData.getSessionID());
			sqlStmt.append("))");

			statement = db.getConnection().prepareStatement(sqlStmt.toString());
			try {
				statement.setQueryTimeout(db.getFlags());
			} catch(SQLException e) {
				// a query timeout is optional
			}
			primaryKeyToPrepStmt(statement);
			db.addWarning(statement.getWarnings());
			int rows = statement.executeUpdate();
			db.addWarning(statement.getWarnings());
			if(log.isDebugEnabled())
				log.debug("Performed: " + sqlStmt);
			if(log.isDebugEnabled())
				log.debug("Locked " + rows + " records: " + getClass().getName() + ": " + toString());
			return rows;
		} catch(Throwable e) {
			throwing = true;
			throw DBInterfaceException.wrap(e, this, "Exception occurred while calling PreparedStatement method for:\n" + sqlStmt);
		} finally {
			try {
				if(statement != null)
					statement.close();
			} catch(Throwable t) {
				if(!throwing)
					throw DBInterfaceException.wrap(t, this, "Exception occurred in PersistentObject.lock() while closing following prepared statement:\n" + sqlStmt);
			}
		}
	} // lock()
	
	/**
	 * Unlocks the record of this PersistentObject if it is locked by the
	 * person of sessionData in this session. If doAll is true, unlocks
	 * regardless of the session id.
	 */
	public int unlock(Database db, SessionData sessionData, boolean doAll) throws DBInterfaceException {
		StringBuffer sqlStmt = new StringBuffer(200); // needed for error report
		PreparedStatement statement = null;
		boolean throwing = false;
		if(PSServlet.getConfigData(db.getConnParam().getDomainName()).getBackupPreventUpdates())
			throw new DomainConfig.BackupUpdateException();
		try {
			List pkList = makeFullColDefList(null);
			ColDef table = (ColDef) pkList.iterator().next(); // any column will do to find the table
			sqlStmt.append("update ");
			sqlStmt.append(db.getTableNameFor(db.getMetaData(), table));
			sqlStmt.append(" set ");
			sqlStmt.append(db.getMetaData().enquote("InternalLock"));
			sqlStmt.append(" = 0");
			sqlStmt.append(buildPrimaryKeyWhereClause(db.getMetaData(), pkList));
			sqlStmt.append(" AND ");
			sqlStmt.append(db.getMetaData().enquote("InternalLock"));
			sqlStmt.append(" = ");
			sqlStmt.append(sessionData.getInternalPersonID());
			if(!doAll) {
				sqlStmt.append(" AND ");
				sqlStmt.append(TableDef.sessionIdColumn.getName(db.getMetaData()));
				sqlStmt.append(" = ");
				sqlStmt.append(sessionData.getSessionID());
			}
			
			statement = db.getConnection().prepareStatement(sqlStmt.toString());
			try {
				statement.setQueryTimeout(db.getFlags());
			} catch(SQLException e) {
				// a query timeout is optional
			}
			primaryKeyToPrepStmt(statement);
			db.addWarning(statement.getWarnings());
			int rows = statement.executeUpdate();
			db.addWarning(statement.getWarnings());
			if(log.isDebugEnabled())
				log.debug("Performed: " + sqlStmt);
			if(log.isDebugEnabled())
				log.debug("Unlocked " + rows + " records: " + getClass().getName() + ": " + toString());
			return rows;
		} catch(Throwable e) {
			throwing = true;
			throw DBInterfaceException.wrap(e, this, "Exception occurred while calling PreparedStatement method for:\n" + sqlStmt);
		} finally {
			try {
				if(statement != null)
					statement.close();
			} catch(Throwable t) {
				if(!throwing)
					throw DBInterfaceException.wrap(t, this, "Exception occurred in PersistentObject.unlock() while closing following prepared statement:\n" + sqlStmt);
			}
		}
	}
	
	/**
	 * Unlocks the record of this PersistentObject if it is locked by the
	 * person of sessionData in this session.
	 */
	public int unlock(Database db, SessionData sessionData) throws DBInterfaceException {
		return unlock(db, sessionData, false);
	}
	
	public PreparedStatement prepSelect(String whereAndOtherClause, Database db, List colNames) throws DBInterfaceException {
		return prepSelect(whereAndOtherClause, db, colNames, null);
	}
	
	/**
	 * Prepares a select of the given columns. A clause starting with "distinct"
	 * makes the select distinct; a clause starting with "FROM " or "from "
	 * supplies its own FROM part. Tables in knownTables are left out of the
	 * generated FROM part.
	 */
	public PreparedStatement prepSelect(String whereAndOtherClause, Database db, List colNames, Collection knownTables) throws DBInterfaceException {
		List colDefList = makeFullColDefList(colNames);
		addConcurDataToColDefList(colDefList);
		boolean distinct = false;
		boolean buildFrom = true;
		if(whereAndOtherClause != null) {
			if(!whereAndOtherClause.startsWith("distinct") && !whereAndOtherClause.startsWith("DISTINCT")) {
				if(whereAndOtherClause.startsWith("FROM ") || whereAndOtherClause.startsWith("from "))
					buildFrom = false;
			} else
				distinct = true;
		}
		StringBuffer sqlStmt = new StringBuffer(200);
		sqlStmt.append("select ");
		if(distinct) {
			whereAndOtherClause = whereAndOtherClause.substring(8);
			sqlStmt.append("distinct ");
		}
		StringBuffer fromPart = null;
		ArrayList fromTables = null;
		int knownTableCount = 0;
		if(buildFrom) {
			fromPart = new StringBuffer(100);
			fromPart.append(" from ");
			fromTables = new ArrayList();
			if(knownTables != null) {
				fromTables.addAll(knownTables);
				knownTableCount = fromTables.size();
			}
		}
		Iterator iter = colDefList.iterator();
		while(iter.hasNext()) {
			ColDef col = (ColDef) iter.next();
			sqlStmt.append(col.getFullName(db.getMetaData()));
			if(buildFrom && !fromTables.contains(col.getUnquotedTableName())) {
				String tableName = db.getTableNameFor(db.getMetaData(), col);
				if(fromTables.size() != knownTableCount)
					fromPart.append(", ");
				fromPart.append(tableName);
				fromTables.add(col.getUnquotedTableName());
			}
			if(iter.hasNext())
				sqlStmt.append(", ");
		}
		if(buildFrom)
			sqlStmt.append(fromPart.toString());
		if(whereAndOtherClause != null) {
			sqlStmt.append(" ");
			sqlStmt.append(whereAndOtherClause);
		}
		if(log.isDebugEnabled())
			log.debug("SELECT prepared statement: " + sqlStmt);
		try {
			PreparedStatement statement = db.getConnection().prepareStatement(sqlStmt.toString());
			db.addWarning(statement.getWarnings());
			return statement;
		} catch(Throwable e) {
			throw DBInterfaceException.wrap(e, this, "Exception occurred while calling preparedStatement on:\n" + sqlStmt);
		}
	}
	
	/**
	 * Locks the records matching the criteria for this session, then selects them.
	 */
	public ResultSet select(Database db, String whereAndOtherClause, SessionData sessionData, ColDef table, List colNames) throws DBInterfaceException {
		updateInternalLock(db, sessionData, whereAndOtherClause, table);
		return select(db, whereAndOtherClause, colNames);
	}
	
	public ResultSet select(Database db, String whereAndOtherClauses, List colNames) throws DBInterfaceException {
		return select(db, whereAndOtherClauses, colNames, null);
	}
	
	/**
	 * See select(Database, String, List); knownTables are passed on to
	 * prepSelect(String, Database, List, Collection).
	 */
	public ResultSet select(Database db, String whereAndOtherClause, List colNames, Collection knownTables) throws DBInterfaceException {
		try {
			PreparedStatement statement = prepSelect(whereAndOtherClause, db, colNames, knownTables);
			try {
				statement.setQueryTimeout(db.getFlags());
			} catch(SQLException e) {
				// a query timeout is optional
			}
			ResultSet resultSet = statement.executeQuery();
			db.addWarning(statement.getWarnings());
			db.addWarning(resultSet.getWarnings());
			return resultSet;
		} catch(Throwable e) {
			throw DBInterfaceException.wrap(e, this, "Exception occurred while calling PersistentObject.select()");
		}
	}
	
	public static PreparedStatement prepBlobSelect(String whereAndOtherClause, ColDef table, Database db, boolean lockRow) throws DBInterfaceException {
		StringBuffer sqlStmt = new StringBuffer(200);
		try {
			sqlStmt.append("select ");
			sqlStmt.append(table.getFullName(db.getMetaData()));
			sqlStmt.append(", ");
			sqlStmt.append(TableDef.internalVersionColumn.getFullName(db.getMetaData(), table.getUnquotedTableName()));
			sqlStmt.append(", ");
			sqlStmt.append(TableDef.sessionIdColumn.getFullName(db.getMetaData(), table.getUnquotedTableName()));

			if(lockRow) {
				String tableQualifier = TableDef.getQualifiedTableName(db.getMetaData(), table.getUnquotedTableName());
				sqlStmt.append(", ");
				sqlStmt.append(tableQualifier);
				sqlStmt.append(".");
				sqlStmt.append(db.getMetaData().enquote("InternalLock"));
			}

			sqlStmt.append(" from ");
			sqlStmt.append(db.getTableNameFor(db.getMetaData(), table));

			if(whereAndOtherClause != null) {
				sqlStmt.append(" ");
				sqlStmt.append(whereAndOtherClause);
			}
			if(log.isDebugEnabled())
				log.debug("BLOB-select prepared statement: " + sqlStmt);
			PreparedStatement ps = db.getConnection().prepareStatement(sqlStmt.toString());
			db.addWarning(ps.getWarnings());
			return ps;
		} catch(Throwable e) {
			throw DBInterfaceException.wrap(e, null, "Exception occurred while calling preparedStatement in method PersistentObject.prepBlobSelect() on statement:\n" + sqlStmt);
		}
	}
	
	/**
	 * Selects the BLOB column with its internal version and session columns,
	 * and the InternalLock column if lockRecord is true.
	 */
	static public ResultSet blobSelect(Database db, String criteria, ColDef column, boolean lockRecord) throws DBInterfaceException {
		try {
			PreparedStatement statement = prepBlobSelect(criteria, column, db, lockRecord);
			try {
				statement.setQueryTimeout(db.getFlags());
			} catch(SQLException e) {
				// a query timeout is optional
			}
			ResultSet blobResult = statement.executeQuery();
			db.addWarning(statement.getWarnings());
			db.addWarning(blobResult.getWarnings());
			return blobResult;
		} catch(Throwable e) {
			StringBuffer report = new StringBuffer(200);
			report.append(", column ");
			report.append(column.getFullName(db.getMetaData()));
			report.append(", criteria: ");
			report.append(criteria);
			throw DBInterfaceException.wrap(e, null, "Exception occurred while calling PersistentObject.blobSelect\n" + report);
		}
	}
	
	public static ResultSet blobSelect(Database db, String criteria, ColDef table, SessionData sessionData) throws DBInterfaceException {
		updateInternalLock(db, sessionData, criteria, table);
		return blobSelect(db, criteria, table, true);
	}
	
	/**
	 * Like blobSelect(Database, String, ColDef, SessionData); adds the number
	 * of records locked to internalLock.
	 */
	public static ResultSet blobSelect(Database db, String criteria, ColDef table, SessionData sessionData, ArrayList internalLock) throws DBInterfaceException {
		internalLock.add(new Integer(updateInternalLock(db, sessionData, criteria, table)));
		return blobSelect(db, criteria, table, true);
	}
	
	public static ResultSet blobSelect(Database db, String criteria, ColDef table) throws DBInterfaceException {
		return blobSelect(db, criteria, table, false);
	}
	
	/**
	 * Serves a remote select: reads the request from ois, selects the records
	 * and writes each selected object, the failure if any, and the SQL warnings
	 * to oos.
	 */
	public static void remoteSelectProcessor(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionDataSoFar) throws DBInterfaceException {
		Database db = null;
		ResultSet resultSet = null;
		StringBuffer poDescription = new StringBuffer(250);
		
		String poClassName;
		boolean pessimisticLocking;
		List selectedCols;
		int startCount;
		int stopCount;
		PersistentObject po;
		ProcessColControl pcc;
		try {
			DBReqHeader reqHeader = sessionDataSoFar.getDBReqHeader();
			poClassName = (String) ois.readObject();
			Object wacProxyOrString = ois.readObject();
			
			pessimisticLocking = ois.readBoolean();
			selectedCols = (List) ois.readObject();
			
			startCount = ois.readInt();
			stopCount = ois.readInt();
			
			String whereAndOtherClause = null;
			if(wacProxyOrString instanceof String) {
				whereAndOtherClause = Enigma.decryptString((String) wacProxyOrString);
				wacProxyOrString = null;
			}
			
			poDescription.append("class ");
			poDescription.append(poClassName);
			poDescription.append(", criteria: ");
			poDescription.append(whereAndOtherClause);
			if(log.isInfoEnabled())
				log.info("remoteSelect for " + poDescription);
			
			db = new Database(reqHeader.getConnParam(), reqHeader.getUserName(), reqHeader.getPassword());
			Verify.isTrue(db.getConnection().getAutoCommit());
			if(wacProxyOrString instanceof PersistentObject)
				po = (PersistentObject) wacProxyOrString;
			else
				po = (PersistentObject) Class.forName(poClassName).newInstance();
			if(pessimisticLocking)
				updateInternalLock(db, sessionDataSoFar, whereAndOtherClause, (ColDef) po.makeUpdateColDefList(null).get(0));
			resultSet = po.select(db, whereAndOtherClause, selectedCols);
			pcc = new ProcessColControl(1, oos);
			pcc.resultSet = resultSet;
			pcc.valueMap = new HashMap(10);
			pcc.metaData = db.getMetaData();
		} catch(Throwable e) {
			try {
				close(resultSet);
				if(db != null)
					db.close2();
			} catch(Throwable t) {
				// the original exception is reported below
			}
			throw DBInterfaceException.wrap(e, null, "Exception occurred while calling PersistentObject.remoteSelectProcessor,\n" + poDescription);
		}
		try {
			try {
				ois.close();
				oos.writeObject("basicSuccess");
				int count = 0;
				while(resultSet.next() && count < stopCount) {
					db.addWarning(resultSet.getWarnings());
					if(++count >= startCount) {
						po = (PersistentObject) Class.forName(poClassName).newInstance();
						pcc.setMode(1);
						po.loadFromResultSet(selectedCols, pcc);
						oos.writeObject("Data");
						oos.writeObject(poClassName);
						pcc.processType = 8;
						po.processColumns(pcc);
						oos.writeInt(po.internalVersion);
						oos.writeLong(po.sessionID);
						oos.writeBoolean(pessimisticLocking);
						if(pessimisticLocking)
							oos.writeLong(po.getInternalLock());
						oos.reset();
					}
				} // while ( resultSet.next() )
				close(resultSet);
				resultSet = null;
			} catch(DBInterfaceException dbie) {
				dbie.appendMessage("PersistentObject.remoteSelectProcessor(), " + poDescription);
				oos.writeObject("Failure");
				oos.writeObject(new DBError(dbie));
			} catch(Throwable e) {
				String msg = "Exception occurred in PersistentObject.remoteSelectProcessor(),\n" + poDescription;
				DBInterfaceException dbie = new DBInterfaceException(e, po, msg);
				oos.writeObject("Failure");
				oos.writeObject(new DBError(dbie));
			} finally {
				oos.writeObject("EndOfPOData");
				Iterator iter = db.getWarnings().iterator();
				while(iter.hasNext()) {
					oos.writeObject("Warning");
					Exception lastExcept = (Exception) iter.next();
					oos.writeObject(new DBError(new DBInterfaceException(lastExcept, po, "SQLWarning in PersistentObject.remoteSelectProcessor", true)));
				}
				oos.writeObject("EndOfResponse");
				oos.flush();
			}
		} catch(IOException e) {
			ExtException lastExcept = ExtException.wrap(e, "Exception occurred while writing response to a select request. (PersistentObject.remoteSelectProcessor)");
			log.error(lastExcept.buildReport());
		} finally {
			try {
				close(resultSet);
				if(db != null)
					db.close2();
			} catch(Throwable t) {
				// cleanup failures are ignored
			}
		}
	} // remoteSelectProcessor(...)
	
	/**
	 * Asks the server for the number of records of po's tables that satisfy
	 * the criteria.
	 */
	public static int getCount(SessionData sessionData, DBReqHeader reqHeader, PersistentObject po, String criteria) throws ExtException {
		try {
			ServletConnection db = new ServletConnection(sessionData, "getCount");
			db.getRequestStream().writeObject(Enigma.encryptString(criteria));
			db.getRequestStream().writeObject(po);
			db.closeRequest();
			db.getResponseReader();
			int res = db.getResponseStream().readInt();
			db.closeResponse();
			return res;
		} catch(Throwable e) {
			throw ExtException.wrap(e, "Failed in PersistentObject.getCount");
		}
	}
	
	/**
	 * Counts the records of po's tables that satisfy whereAndOtherClauses.
	 *
	 * @param whereAndOtherClauses text to append to the SQL statement following all FROM-clause items, and perhaps with a WHERE keyword.
	 * @see #getCount(SessionData, DBReqHeader, PersistentObject, String)
	 */
	public static int getCount(Database db, PersistentObject po, String whereAndOtherClauses) throws DBInterfaceException, SQLException {
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		try {
			List tableList = po.makeFullColDefList(null);
			if(whereAndOtherClauses != null && (whereAndOtherClauses.startsWith("distinct") || whereAndOtherClauses.startsWith("DISTINCT")))
				throw new DBInterfaceException(null, PersistentObject.res.getString("Can_t_call_getCount_on_a_DISTINCT"));

			StringBuffer sqlStmt = new StringBuffer(200);
			sqlStmt.append("select count(*)");

			StringBuffer fromPart = new StringBuffer(100);
			fromPart.append(" from ");
			ArrayList tableNames = new ArrayList();
			Iterator iter = tableList.iterator();
			while(iter.hasNext()) {
				ColDef col = (ColDef) iter.next();
				String tableName = db.getTableNameFor(db.getMetaData(), col);
				if(!tableNames.contains(tableName)) {
					if(!tableNames.isEmpty())
						fromPart.append(", ");
					fromPart.append(tableName);
					// prevent duplication
					tableNames.add(tableName);
				} // if ( ! tableNames.contains( tableName ))

			} // while( iter.hasNext() )
			sqlStmt.append(fromPart.toString());
			if(whereAndOtherClauses != null) {
				sqlStmt.append(" ");
				sqlStmt.append(whereAndOtherClauses);
			}

			try {
				stmt = db.getConnection().prepareStatement(sqlStmt.toString());
				db.addWarning(stmt.getWarnings());
			} catch(Throwable e) {
				throw DBInterfaceException.wrap(e, po, "Exception occurred while calling preparedStatement on:\n" + sqlStmt);
			}
			resultSet = stmt.executeQuery();

			if(resultSet.next())
				return resultSet.getInt(1);
			return 0;
		} finally {
			if(stmt != null)
				stmt.close();
			PersistentObject.close(resultSet);
		}
	} // getCount(...)
	
	/**
	 * Serves getCount(SessionData, DBReqHeader, PersistentObject, String).
	 *
	 * @see #getCount(SessionData, DBReqHeader, PersistentObject, String)
	 */
	public static void doGetCountReq(ObjectInputStream ois, ObjectOutputStream oos, SessionData sessionDataSoFar) throws DBInterfaceException {
		Database db = null;
		PersistentObject po = null;
		boolean throwing = false;
		try {
			DBReqHeader reqHeader = sessionDataSoFar.getDBReqHeader();
			String crit = Enigma.decryptString((String) ois.readObject());
			po = (PersistentObject) ois.readObject();

			db = new Database(reqHeader.getConnParam(), reqHeader.getUserName(), reqHeader.getPassword());
			
			ois.close();
			int resultCount = getCount(db, po, crit);

			oos.writeObject("basicSuccess");
			oos.writeInt(resultCount);
			oos.flush();
		} catch(Throwable e) {
			throwing = true;
			throw DBInterfaceException.wrap(e, po, "Exception occurred while checking number of records.");
		} finally {
			try {
				if(db != null)
					db.close2();
			} catch(Throwable t) {
				if(!throwing)
					throw DBInterfaceException.wrap(t, po, "Exception occurred while closing database resources.");
			}
		}
	} // doGetCountReq(.)
	
	/**
	 * Locks the unlocked records matching whereAndOtherClause for the person
	 * and session of sessionData.
	 *
	 * @return the number of records locked
	 */
	private static int updateInternalLock(Database db, SessionData sessionData, String whereAndOtherClause, ColDef table) throws DBInterfaceException {
		StringBuffer lockString = new StringBuffer(200);
		Statement statement = null;
		boolean throwing = false;
		if(PSServlet.getConfigData(db.getConnParam().getDomainName()).getBackupPreventUpdates())
			throw new DomainConfig.BackupUpdateException();
		try {
			lockString.append("update ");
			lockString.append(db.getTableNameFor(db.getMetaData(), table));
			lockString.append(" set ");
			lockString.append(db.getMetaData().enquote("InternalLock"));
			lockString.append(" = ");
			lockString.append(sessionData.getInternalPersonID());
			lockString.append(", ");
			lockString.append(TableDef.sessionIdColumn.getName(db.getMetaData()));
			lockString.append(" = ");
			lockString.append(sessionData.getSessionID());
			if(whereAndOtherClause == null) {
				lockString.append(" where ((");
				lockString.append(db.getMetaData().enquote("InternalLock"));
				lockString.append(" = 0)");
				lockString.append(" OR (");
				lockString.append(db.getMetaData().enquote("InternalLock"));
				lockString.append(" IS NULL))");
			} else {
				lockString.append(" ");
				lockString.append(whereAndOtherClause);
				lockString.append(" AND ((");
				lockString.append(db.getMetaData().enquote("InternalLock"));
				lockString.append(" = 0)");
				lockString.append(" OR (");
				lockString.append(db.getMetaData().enquote("InternalLock"));
				lockString.append(" IS NULL))");
			}
			statement = db.getConnection().createStatement();
			return statement.executeUpdate(lockString.toString());
		} catch(Throwable e) {
			throwing = true;
			throw DBInterfaceException.wrap(e, null, "Exception occurred while calling PersistentObject.updateInternalLock,\n" + lockString);
		} finally {
			try {
				statement.close();
			} catch(Throwable t) {
				if(!throwing)
					throw new DBInterfaceException(t, "Exception occurred while closing database statement.");
			}
		}
	} // updateInternalLock(.)
	
	/**
	 * Reads the first column of the current row as bytes, through a Blob where
	 * the database supports that type.
	 */
	public static byte[] getBytesFromBlobResultSet(ResultSet resultSet, DBMetaData metaData) throws Exception {
		byte[] bytes = null;
		if(metaData.isBlobDataTypeSupported()) {
			Blob blob = resultSet.getBlob(1);
			if(blob != null)
				bytes = blob.getBytes(1L, (int) blob.length());
		} else
			bytes = resultSet.getBytes(1);
		return bytes;
	}
	
}
