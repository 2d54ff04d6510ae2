package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public abstract class PersistentObject implements Serializable
{
    /** Logger */
    private static Log        log              = Log.getLoggerFor(PersistentObject.class);

    /** The Resource Bundle for this class */
    public static ResourceBundle res = ExtResourceBundle.forBaseName("dbinterface.PersistentObject");


    // Holds the servlet connection used by one remote save.
    public class RemoteSaveSession
    {
    	public RemoteSaveSession(SessionData sessionData) throws HttpIOException, ExtException
    	{
    		// The link name is derived from this object's toString()
    		String toString = PersistentObject.this.toString();
        	String linkName = toString + "-Save";
        	connection = new ServletConnection(sessionData, "remoteSave", linkName, "");
    	}

    	private ServletConnection connection;

    	public static ServletConnection getConnection(RemoteSaveSession session)
    	{
    		return session.connection;
    	}
    }

    /**
     * Closes the statement of the result set and then the result set itself.
     */
    public static void close(ResultSet rs) throws DBInterfaceException
    {
        if (rs != null)
        {
            try
            {
                Statement stmt = rs.getStatement();
                if (stmt != null)
                    stmt.close();
            }
            catch (SQLException e) {}

            try
            {
                rs.close();
            }
            catch (Throwable t)
            {
                throw new DBInterfaceException(t, "Failed during PersistentObject Close");
            }
        }
    }

    /**
     * Writes the pending Oracle thin blobs of the control by selecting their
     * columns for update and handing the result set to OracleSupport.
     */
    private void processPossibleOracleThinBlobs(Database db, ProcessColControl ctrl)
    		throws DBInterfaceException
    {
        ctrl.thinBlobIndex = 0;
        if (ctrl.thinBlobValues != null && !ctrl.thinBlobValues.isEmpty())
        {
            List blobCols = ctrl.thinBlobColumns;
            StringBuffer selectBuf = new StringBuffer(200);
            selectBuf.append("select ");
            StringBuffer fromBuf = new StringBuffer(100);
            fromBuf.append(" from ");
            ArrayList tables = new ArrayList<>();

            Iterator i = blobCols.iterator();
            while (i.hasNext())
            {
                ColDef col = (ColDef) i.next();
                selectBuf.append(col.getFullName(db.getMetaData()));

                String tableName = db.getTableNameFor(db.getMetaData(), col);
                if (!tables.contains(tableName))
                {
                    if (!tables.isEmpty())
                        fromBuf.append(", ");
                    fromBuf.append(tableName);
                    tables.add(tableName);
                }
                if (i.hasNext())
                    selectBuf.append(", ");
            }

            if (tables.size() != 1)
                throw new DBInterfaceException(null, "Trying to process more than one table in Oracle Thin blobs.");

            selectBuf.append(fromBuf.toString());
            selectBuf.append(buildPrimaryKeyWhereClause(db.getMetaData(), makeFullColDefList(null)));
            selectBuf.append(" FOR UPDATE");

            if (log.isDebugEnabled()) log.debug("Thin SELECT prepared statement: " + selectBuf);

            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                if (db.getConnection().getAutoCommit())
                    throw new DBInterfaceException(null,
                            "Auto commit must be turned off for an entire thin transaction.");

                ps = db.getConnection().prepareStatement(selectBuf.toString());
                try
                {
                    ps.setQueryTimeout(db.getQueryTimeout());
                }
                catch (SQLException e) {}

                processColumns(new ProcessColControl(6, ps, null, null));
                rs = ps.executeQuery();
                OracleSupport.writeThinBlobs(rs, ctrl);
                db.addWarning(ps.getWarnings());
                db.addWarning(rs.getWarnings());
            }
            catch (Throwable t)
            {
                throw new DBInterfaceException(t, "Failed during Oracle Thin blob write.");
            }
            finally
            {
                try
                {
                    if (rs != null) rs.close();
                    if (ps != null) ps.close();
                    ctrl.thinBlobValues.clear();
                    ctrl.thinBlobColumns.clear();
                }
                catch (Throwable t2) {}
            }
        }
    }

    /**
     * Runs the query and collects the first column of every row as a long.
     *
     * @return the values, or <code>null</code> if no row was returned
     */
    public static ScalarArrayList executeQuery(Database db, String query) throws SQLException
    {
        PreparedStatement ps = null;
        boolean failed = false;
        ScalarArrayList values = new ScalarArrayList();
        try
        {
            ps = db.getConnection().prepareStatement(query);
            try
            {
                ps.setQueryTimeout(db.getQueryTimeout());
            }
            catch (SQLException e) {}

            ResultSet rs = ps.executeQuery();
            db.addWarning(ps.getWarnings());
            db.addWarning(rs.getWarnings());
            while (rs.next())
                values.addLong(getLongFromResultSet(rs, 1));
        }
        catch (SQLException e)
        {
            failed = true;
            throw e;
        }
        finally
        {
            try
            {
                if (ps != null)
                    ps.close();
            }
            catch (SQLException e)
            {
                // A close failure is only reported when nothing failed before
                if (!failed)
                    throw e;
            }
        }
        if (!values.isEmpty())
            return values;
        return null;
    }

    /**
     * Runs the update statement.
     *
     * @return the number of rows affected
     */
    public static int executeStatement(Database db, String statement) throws DBInterfaceException
    {
        if (log.isDebugEnabled()) log.debug("Performing: " + statement);

        PreparedStatement ps = null;
        boolean failed = false;
        try
        {
            ps = db.getConnection().prepareStatement(statement);
            try
            {
                ps.setQueryTimeout(db.getQueryTimeout());
            }
            catch (SQLException e) {}

            db.addWarning(ps.getWarnings());
            int count = ps.executeUpdate();
            db.addWarning(ps.getWarnings());

            if (log.isDebugEnabled()) log.debug("Count = " + Integer.toString(count));
            return count;
        }
        catch (Throwable t)
        {
            failed = true;
            throw DBInterfaceException.wrap(t, null, "Exception occurred while calling executeStatement method for: " + statement);
        }
        finally
        {
            try
            {
                if (ps != null)
                    ps.close();
            }
            catch (Throwable t)
            {
                // A close failure is only reported when nothing failed before
                if (!failed)
                    throw DBInterfaceException.wrap(t, null,
                            "Exception occurred in executeStatement() while closing following prepared statement: " + statement);
            }
        }
    }

    /**
     * @return the column's value as a long, or 0 if it is null
     */
    public static long getLongFromResultSet(ResultSet rs, int column) throws SQLException
    {
        BigDecimal value = rs.getBigDecimal(column);
        if (value != null)
            return value.longValue();
        return 0L;
    }

    /**
     * Locks or unlocks this persistent object through a remote save session and
     * mirrors the new lock state locally.
     *
     * @param lock if <code>true</code> we're locking, if <code>false</code> we're unlocking.
     */
    public void setMyLock(boolean lock) throws ExtException
    {
    	// Lock or unlock through a remote save session.
        RemoteSaveSession mySession = beginRemoteSave(Client.getSessionData(),
                Client.getRequestContext(), false, true, null);

        if (lock)
        	remoteLock(mySession);
        else
        	remoteUnlock(mySession);

        ArrayList errList = endRemoteSave(mySession);

		if (!errList.isEmpty())
			throw new ExtException(ServletError.errListToString(errList, true, true));

		// The server accepted the change, so mirror it locally.
		if (lock)
        {
            // Locking: If we get here it's OK
            setInternalLock(Client.getCurrentUser().getInternalId());

            // Record the session that holds the lock
            setSessionID(Client.getSessionData().getSessionID());
        }
        else
        {
            // UnLocking
            setInternalLock(0);
        }
    }

    /**
     * Remotely updates this persistent object without taking the lock first.
     */
    public void simpleRemoteUpdate() throws ExtException
    {
    	simpleRemoteUpdate(null);
    }

    public void simpleRemoteUpdate(List clientFields) throws ExtException
    {
    	// Special marker version used for a simple remote update
		setInternalVersion(-99);

    	RemoteSaveSession mySession = beginRemoteSave(Client.getSessionData(),
                Client.getRequestContext(), false, true, clientFields);

		remoteUpdate(mySession, clientFields);

        ArrayList errList = endRemoteSave(mySession);

		if (!errList.isEmpty())
			throw new ExtException(ServletError.errListToString(errList, true, true));
    }

    public static List makeExtraFieldsIfApplicable(FieldSandbox sandbox, Field attachField)
    {
    	List clientFields = null;

    	if (sandbox instanceof Sandbox && attachField != null)
    	{
    		clientFields = ((Sandbox)sandbox).getApi(attachField.getProviderId()).getExtraFields(attachField);
    	}
    	return clientFields;
    }

    /**
     * Takes the lock on this record if it isn't held yet and updates the record
     * remotely at once.  Fails if another user holds the lock.
     */
    public void lockAndUpdateImmediate(FieldSandbox sandbox, Field attachField)
    		throws FieldPutDataException
    {
    	// Nothing is done in DB state 2, on the server side, or once the container is initialized.
    	if (getDBstate() == 2 || Util.isServerSide() || StaticContainer.getCurrentContainer().initialized)
    		return;

    	// If we don't have the lock we try to get it
    	if (!isLockedByCurrentUser())
    	{
    		// Get the name of the user that holds the lock on this record
            String lockingUser = getLockHoldingUserName();

            if (lockingUser != null)
	        {
	        	String errMsg = MessageFormat.format(res.getString("This_record_is_currently_locked"),
					new Object[] { lockingUser });

		        throw new FieldPutDataException(errMsg);
	        }

            try
            {
            	setMyLock(true);
            }
            catch (ExtException e)
            {
                String errMsg = res.getString("This_record_is_locked_by_another");//$NON-NLS-1$
                throw new FieldPutDataException(errMsg);
            }
    	}

    	// At this point the lock is held, so the update can be done.
    	try
    	{
    		List clientFields = makeExtraFieldsIfApplicable(sandbox, attachField);

    		if (this instanceof ImmediateUnlocker &&
    			((ImmediateUnlocker) this).shouldUnlock((Sandbox) sandbox))
    				setInternalLock(0);

    		simpleRemoteUpdate(clientFields);
    	}
    	catch (ExtException ex)
    	{
    		ErrorProcessing.reportWithContext(ex, "Remote Update Failed.");

    		String errMsg = Field.bundle.getString("DatabaseWriteFailed");

			throw new FieldPutDataException(errMsg);
    	}
    }

    // Reports the given DBErrors, if any, after the given message.
    public static void reportWarningsIfNecessary(List errs, String optMessage)
    {
    	if (errs != null && !errs.isEmpty())
    	{
    		StringBuffer msgBuf = new StringBuffer(optMessage);

    		Iterator i = errs.iterator();
			while (i.hasNext())
			{
				DBError dbError = (DBError)i.next();
				msgBuf.append("\n");
				msgBuf.append(dbError.formatMessage());
			}
			ErrorProcessing.reportMessage(msgBuf.toString());
    	}
    }

    // Iterates over the records returned by a select, either on the server or remotely.
    public static interface POSelect
    {
    	// Return the next record or null if there are no more records.
    	PersistentObject nextRecord() throws ExtException;

    	// Perform cleanup for the select.  Any warnings returned from the select will
    	// be returned from this call.
    	List endSelect() throws ExtException;
    }

    // Starts a select on the server when a database is given, otherwise remotely.
    public static POSelect beginSelect(Database db, String className, Object whereClauseOrRecord, List clientFields)
		throws ExtException
	{
    	if (db == null)
    	{
    		if (Util.isClientSide())
    		{
	    		ServletConnection selectSC = beginRemoteSelect(Util.getSessionData(),
	    			Util.getRequestContext(), className, whereClauseOrRecord, clientFields);

	    		return new RemotePOSelect(selectSC);
    		}
    		else
    		 	throw new ExtException("Inconsistent options provided for beginSelect." +
    		 						   "  Trying to execute on Server, but no Database provided.");
    	}
    	else
    	{
          	Class objClass;
           	PersistentObject selRec = null;
           	Object result = null;
           	String whereClause;

           	try
           	{
	          	objClass = Class.forName(className);

	          	// A given record selects itself without a where clause; otherwise a new
	          	// instance of the class runs the where clause.
	          	if (whereClauseOrRecord instanceof PersistentObject)
	          	{
	          		selRec = (PersistentObject)whereClauseOrRecord;
	          		whereClause = null;
	          	}
	          	else
	          	{
	          		whereClause = (String)whereClauseOrRecord;
	           		selRec = (PersistentObject)objClass.newInstance();
	          	}

            	result = selRec.select(db, whereClause, clientFields);
          	}
          	catch(Exception e)
          	{
    			throw DBInterfaceException.wrap(e, selRec, "Exception occurred in beginSelect.");
          	}
          	return new ServerPOSelect(db, className, (ResultSet)result, clientFields);
    	}
	}

    public static POSelect beginBlobSelect(Database db, ColDef blobCol, String whereClause, boolean selectSensitive)
		throws ExtException
	{
    	if (db == null)
    	{
    		if (Util.isClientSide())
    		{
	    		ServletConnection selectSC = beginRemoteBlobSelect(Util.getSessionData(),
	    			Util.getRequestContext(), blobCol, whereClause, selectSensitive);

	    		return new RemotePOBlobSelect(selectSC);
    		}
    		else
    		 	throw new ExtException("Inconsistent options provided for beginRemoteBlobSelect." +
    		 						   "  Trying to execute on Server, but no Database provided.");
    	}
    	else
    	{
    		ResultSet rs = blobSelect(db, whereClause, blobCol);

    		return new ServerPOBlobSelect(db, blobCol, rs);
    	}
	}

    static class RemotePOSelect implements POSelect
	{
    	public ServletConnection connection;

    	public RemotePOSelect(ServletConnection connection)
		{
			this.connection = connection;
		}

    	public PersistentObject nextRecord() throws ExtException
		{
			return getNextRemoteRecord(connection);
		}

		public List endSelect() throws ExtException
		{
			return endRemoteSelect(connection);
		}
	}

    static class RemotePOBlobSelect implements POSelect
	{
    	public ServletConnection connection;

    	public RemotePOBlobSelect(ServletConnection connection)
		{
			this.connection = connection;
		}

    	public PersistentObject nextRecord() throws ExtException
		{
			return getNextRemoteBlobRecord(connection);
		}

		public List endSelect() throws ExtException
		{
			return endRemoteBlobSelect(connection);
		}
	}

    static class ServerPOSelect implements POSelect
	{
    	public ResultSet resultSet;
    	public String className;
    	public Database db;
    	public List clientFields;

    	public ServerPOSelect(Database db, String className, ResultSet rs, List clientFields)
		{
			this.resultSet = rs;
			this.db = db;
			this.className = className;
			this.clientFields = clientFields;
		}

    	public PersistentObject nextRecord() throws ExtException
		{
			try
			{
				if (resultSet.next())
				{
           			PersistentObject selRec = null;
	           		selRec = (PersistentObject)Class.forName(className).newInstance();
            		selRec.loadFromResultSet(resultSet, db.getMetaData(), clientFields);
            		return selRec;
				}
				else return null;
			}
			catch (Throwable e)
			{
				throw DBInterfaceException.wrap(e, null, "Exception occurred while calling " +
					"getNextRecord processing:\n" + className);
			}
		}

		public List endSelect() throws ExtException
		{
			return closeServerPOSelect("SQLWarning in PersistentObject.ServerPOSelect", db, resultSet);
		}
	}

    // Closes the result set and returns the database's warnings as DBErrors.
    public static List closeServerPOSelect(String msgPrefix, Database db, ResultSet rs) throws ExtException
    {
		close(rs);
		List warnings = db.getWarnings();
		if (!warnings.isEmpty())
		{
			// Wrap each warning in a DBError.
			ArrayList servErrs = new ArrayList(warnings.size());
			Iterator i = warnings.iterator();
			while (i.hasNext())
			{
				Exception sqlEx = (Exception) i.next();
				DBInterfaceException pe = new DBInterfaceException(sqlEx, null, msgPrefix, true);
				DBError servErr = new DBError(pe);
				servErrs.add(servErr);
			}
			warnings = servErrs;
		}
		return warnings;
    }

    static class ServerPOBlobSelect implements POSelect
	{
    	public ResultSet resultSet;
    	public Database db;
    	public ColDef column;

    	public ServerPOBlobSelect(Database db, ColDef column, ResultSet rs)
		{
			this.resultSet = rs;
			this.db = db;
			this.column = column;
		}

    	public PersistentObject nextRecord() throws ExtException
		{
			try
			{
				if (resultSet.next())
				{
					return loadFromBlobResultSet(resultSet, column, db.getMetaData());
				}
				else return null;
			}
			catch (Throwable e)
			{
				throw DBInterfaceException.wrap(e, null, "Exception occurred while calling " +
					"getNextRecord blob processing for column:\n" + column.getUnquotedName());
			}
		}

		public List endSelect() throws ExtException
		{
			return closeServerPOSelect("SQLWarning in PersistentObject.ServerPOBlobSelect", db, resultSet);
		}
	}

    /**
     * @param sandbox
     *            the sandbox to use for the select
     * @param results
     *            a list (empty) to populate with the SQL select results as PersistentObjects
     * @param whereClause
     *            the SQL where clause
     * @param className
     *            the class name to use for the persistent objects in the results
     * @return <code>true</code> if neither exceptions nor warnings occurred
     */
    public static boolean selectFromDB(Sandbox sandbox, List results,
        String whereClause, String className)
    {
        return selectFromDB(sandbox.getDatabase(), results, whereClause, className);
    }

    /**
     * @param db
     *            the database to use for the select
     * @param results
     *            a list (empty) to populate with the SQL select results as PersistentObjects
     * @param whereClause
     *            the SQL where clause
     * @param className
     *            the class name to use for the persistent objects in the results
     * @return <code>true</code> if neither exceptions nor warnings occurred
     */
    public static boolean selectFromDB(Database db, List results,
        String whereClause, String className)
    {
        return selectFromDB(db, results, whereClause, className, null);
    }

    public static boolean selectFromDB(Database db, List results,
        String whereClause, String className, List clientFields)
    {
        POSelect select = null;
        Exception exception = null;
        StringBuffer warningBuffer = null;
        try
        {
        	select = beginSelect(db, className, whereClause, clientFields);

            PersistentObject rec = select.nextRecord();
			while (rec != null)
			{
				results.add(rec);
            	rec = select.nextRecord();
			}
        }
        catch (Exception t)
        {
            exception = t;
        }
        finally
        {
            if (select != null)
            {
            	List warnings = null;
            	try
            	{
            		warnings = select.endSelect();
            	}
            	catch (Throwable t) {}

                // Report any SQL warning encountered
                if (null != warnings && !warnings.isEmpty())
                {
                    warningBuffer = new StringBuffer("SELECT warning(s) reported:");

                    if (null != warnings)
                    {
			            Iterator i = warnings.iterator();
						while (i.hasNext())
						{
							DBError dbErr = (DBError)i.next();
						    warningBuffer.append("\n");
						    warningBuffer.append(dbErr.formatMessage());
                    	}
                    }
                }
            }

            // Report any Exception encountered
            if (null != exception)
            {
                if (null == warningBuffer)
                {
                    warningBuffer = new StringBuffer(
                        "Exception occurred during select processing.");
                }
                ErrorProcessing.reportWithContext(exception,
                    warningBuffer.toString());
            }
            else if (null != warningBuffer)
            {
                ErrorProcessing.reportMessage(warningBuffer.toString());
            }
        }
        return (exception == null) && (warningBuffer == null);
    }

    /**
     * @param sandbox
     *            the sandbox to use for the select
     * @param results
     *            a list (empty) to populate with the SQL select results as PersistentObjects
     * @param whereClause
     *            the SQL where clause
     * @param blobCol
     *            the blob column to select
     * @return <code>true</code> if neither exceptions nor warnings occurred
     */
    public static boolean selectBlobFromDB(Sandbox sandbox, List results,
        String whereClause, ColDef blobCol, boolean selectSensitive)
    {
        return selectBlobFromDB(sandbox.getDatabase(), results, whereClause, blobCol, selectSensitive);
    }

    /**
     * @param db
     *            the database to use for the select
     * @param results
     *            a list (empty) to populate with the SQL select results as
     *            PersistentObjects
     * @param whereClause
     *            the SQL where clause
     * @param blobCol
     *            the blob column to select
     * @return <code>true</code> if neither exceptions nor warnings occurred
     */
    public static boolean selectBlobFromDB(Database db, List results,
        String whereClause, ColDef blobCol, boolean selectSensitive)
    {
    	POSelect select = null;
        Exception exception = null;
        StringBuffer warningBuffer = null;
        try
        {
          	select = beginBlobSelect(db, blobCol, whereClause, selectSensitive);

            PersistentObject rec = select.nextRecord();
			while (rec != null)
			{
				results.add(rec);
				rec = select.nextRecord();
			}
        }
        catch (Exception t)
        {
            exception = t;
        }
        finally
        {
            if (select != null)
            {
            	List warnings = null;

            	try
            	{
            		warnings = select.endSelect();
            	}
            	catch (ExtException t) {}

            	// Report any SQL warning encountered.
                if (null != exception || (null != warnings && !warnings.isEmpty()))
                {
                    warningBuffer = new StringBuffer();

                    if (null != warnings)
                    {
						warningBuffer.append("Blob SELECT warning(s) reported:");
			            Iterator i = warnings.iterator();
						while (i.hasNext())
						{
							DBError dbErr = (DBError)i.next();
						    warningBuffer.append("\n");
						    warningBuffer.append(dbErr.formatMessage());
						}
                    }

                    // Report any Exception encountered.
                    if (null != exception)
                    {
                        ErrorProcessing.reportWithContext(exception,
                            warningBuffer.toString());
                    }
                    else ErrorProcessing.reportMessage(warningBuffer.toString());
                }
            }
        }

        return (exception == null) && (warningBuffer == null);
    }

    // Mode 8 writes the object to the control's output stream, mode 7 reads it
    // back from the input stream; other modes pass the object through.
    public final Object processRawData(ProcessColControl ctrl, Object dataRecord) throws DBInterfaceException
    {
    	try
    	{
    		if (ctrl.mode == 8)
    		{
        		ctrl.output.writeObject( dataRecord);
        		return dataRecord;
    		}
    		else if (ctrl.mode == 7)
    		{
    			dataRecord = ctrl.input.readObject();
    			return dataRecord;
    		}
    		else return dataRecord;
   		}
    	catch (Throwable t)
    	{
    		throw DBInterfaceException.wrap(t, this, "Exception occurred in PersistentObject.processRawData()");
    	}
    }


	/**
	 * A persistent object holding the raw data of a single blob column.
	 */
	public static class BlobPassthru extends PersistentObject
	{
		private static final long serialVersionUID = 1L;

		public ColDef column;
		public byte[] data;
		public boolean compressed;

		public BlobPassthru(ColDef blobCol)
		{
			column = new ColDef(blobCol.getUnquotedName(), Types.BLOB, blobCol.getUnquotedTableName(), 0);
			compressed = blobCol.isCompressed();
		}

		public boolean hasConcurColumns() { return true; }

		public void processColumns(ProcessColControl ctrl) throws DBInterfaceException
		{
			this.data = processColumn (ctrl, column,  this.data, false);
		}

		public Object[] selectRecords(Database db, String whereClause) throws ExtException
		{
			ResultSet rs = null;
			LinkedNodeList records = new LinkedNodeList();

			try
			{
				rs = select(db, whereClause, null);

				while (rs.next())
				{
					loadFromResultSet(rs, db.getMetaData(), null);

					records.add (new BlobPassThruRec(data, getInternalVersion(), getSessionID(), compressed));
				}
			}
			catch (Throwable t)
			{
				throw ExtException.wrap(t, "Failed during serverGetFormsForPassthru");
			}
			finally
			{
				close(rs);
			}
			return records.toArray();
		}
	}

	public static class BlobPassThruRec implements Externalizable
	{
		private static final long serialVersionUID = 9200339309483144843L;

		public BlobPassThruRec() {}

		public BlobPassThruRec(byte[] data, int iv, long sessionID, boolean compressed)
		{
			this.data = data;
			this.version = iv;
			this.sessionID = sessionID;
			this.compressed = compressed;
		}

		private byte data[] = null;
		private long sessionID = 0L;
		private int version = 1;
		public boolean compressed;

		public void writeExternal(ObjectOutput output) throws IOException
		{
			output.writeObject(data);
			output.writeInt(version);
			output.writeLong(sessionID);
			output.writeBoolean(compressed);
		}

		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
		{
			data = (byte[]) input.readObject();
			version = input.readInt();
			sessionID = input.readLong();
			compressed = input.readBoolean();
		}

		public Object toPersistentObject()
		{
			PersistentObject result;
			try
			{
				result = (PersistentObject)fromByteArray(data, compressed);
				result.setInternalVersion(version);
				result.setSessionID(sessionID);
			}
			catch(Throwable t)
			{
				result = null;
			}
			return result;
		}
	}

	public static interface ImmediateUnlocker
	{
		boolean shouldUnlock(Sandbox sandbox);
	}
}
