package com.selsaza.psnext.dbinterface;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Verify;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Priority;

/**
 * Base class for objects stored in the database.  It provides the database
 * handling: loading from blob result sets, serving remote blob select and
 * save requests, and serializing the version and session data.
 */
public abstract class PersistentObject implements Serializable {
	private static Log log = Log.getLoggerFor(PersistentObject.class);

    /**
     * Resource bundles for this package.
     */
    public static ResourceBundle res = ExtResourceBundle.forBaseName("dbinterface.PersistentObject");


    /**
     * State of this instance relative to its database record.
     */
    private int dbState;

    /**
     * Version number used for concurrency control.
     */
    private int internalVersion = 1;

    /**
     * Session ID stored with the record.
     */
    private long sessionID = 0;

    /**
     * This method is used to obtain an instance of a PersistentObject via
     * a result set.
     * @param rs the result set.
     * @param blobCol the blob column's ColDef.
     * @param metaData meta data used to read the blob column.
     * @return A PersistentObject instance or null if no result was obtained.
     */
    public static PersistentObject loadFromBlobResultSet(ResultSet rs, ColDef blobCol, DBMetaData metaData) throws Exception {
        byte[] blob = getBytesFromBlobResultSet(rs, metaData);
        if (blob != null) {
            PersistentObject po = (PersistentObject) fromByteArray(blob, blobCol);
			if (po != null) {
                po.internalVersion = rs.getInt(2);
                po.sessionID = getLongFromResultSet(rs, 3);
			}
            return po;
        }
        return null;
    }

    /**
     * This is a callback method called when the PersistentObject has been
     * loaded from a remote server.
     */
    public void onRemoteLoad() {
    }

    /**
     * This method executes a request which selects blobs from the database
     * and writes them into the output stream for transmission to the client.
     * @param in
     * @param out
     * @param sessionData
     */
    public static void remoteBlobSelectProcessor(ObjectInputStream in,
                                           ObjectOutputStream out,
                                           SessionData sessionData) throws DBInterfaceException
    {
        Database db = null;
        ResultSet rs = null;
        StringBuffer exceptionLoc = new StringBuffer(50);
        boolean isDataReq = false;
        ColDef blobColumn;
        DBReqHeader hdr;
        boolean tableHasConcurCols = false;
        try {
            // Access the parameters.
            hdr = sessionData.getDBReqHeader();
            blobColumn = (ColDef) in.readObject();
            String whereClause = Enigma.decryptString((String) in.readObject());
            isDataReq = in.readBoolean();
            exceptionLoc.append(", column ");
            exceptionLoc.append(blobColumn.getFullName(hdr.getMetaData()));
            exceptionLoc.append(", criteria: ");
            exceptionLoc.append(whereClause);
            db = new Database(hdr.getConnParam(), hdr.getMetaData(), hdr.getFlags());
            if (isDataReq)
                rs = blobSelect(db, whereClause, blobColumn, sessionData);
            else {
                tableHasConcurCols = blobColumn.myTableContainsInternalLockColumn();
                rs = blobSelect(db, whereClause, blobColumn, tableHasConcurCols);
            }
        } catch (Throwable exc) {
            DBInterfaceException dbExc;
            try {
                close(rs);
                if (db != null) db.close2();
            } catch (Throwable ignore) { // successive failures will be ignored
            }
            String extraInfo =
                "Exception occurred while calling PersistentObject.remoteBlobSelectProcessor,\n" +
                exceptionLoc;
            dbExc = DBInterfaceException.wrap(exc, null, extraInfo);
            throw dbExc;
        }
        try
        {
            try
            {
                in.close();

                // Report that the request was accepted.
                out.writeObject("basicSuccess");

                while (rs.next())
                {
                    db.addWarning(rs.getWarnings());
                    byte[] blob = getBytesFromBlobResultSet(rs, hdr.getMetaData());
                    int internalVersion = rs.getInt(2);
                    long dbSessionID = getLongFromResultSet(rs, 3);
                    out.writeObject("Data");
                    if (log.isDebugEnabled())
                    {
                        log.debug(blobColumn.getUnquotedName() + " : " +
                                 (blob != null ? Integer.toString(blob.length) : "NULL") +
                                 " bytes in blob (remoteBlobSelectProcessor to Client)");
                    }
                    out.writeBoolean(blobColumn.isCompressed());
                    out.writeObject(blob);
                    out.writeInt(internalVersion);
                    out.writeLong(dbSessionID);
                    // The fourth column is only read for data requests or tables with concurrency columns.
                    long vmpmDataKey = 0;
                    if (isDataReq || tableHasConcurCols)
                        vmpmDataKey = getLongFromResultSet(rs, 4);
                    out.writeLong(vmpmDataKey);
                    out.reset();
                }
                // Close the cursor as soon as it has been read.
                close(rs);
                rs = null;
            } catch (Throwable exc) {
                String extraInfo = "Exception occurred in PersistentObject.remoteBlobSelectProcessor(),\n" +
                                   exceptionLoc;
                DBInterfaceException dbExc = new DBInterfaceException(exc, extraInfo);
                out.writeObject("Failure");
                out.writeObject(new DBError(dbExc));
            } finally {
                out.writeObject("EndOfPOData");

                // Send any SQL warnings.
                Iterator itr = db.getWarnings().iterator();
                while (itr.hasNext())
                {
                    out.writeObject("Warning");
                    Exception sqlWarn = (Exception) itr.next();
                    out.writeObject(new DBError(new DBInterfaceException(sqlWarn, null, "SQLWarning in PersistentObject.remoteBlobSelectProcessor", true)));
                }
                out.writeObject("EndOfResponse");
                out.flush();
            }
        } catch (IOException exc) {
            ExtException locExc = ExtException.wrap(exc, "Exception occurred while writing response to a  blob select request. (PersistentObject.remoteBlobSelectProcessor)");
            log.error(locExc.buildReport());
        }
        // The cursor and the database are closed whether or not an exception occurs.
        finally {
            try {
                close(rs);
                if (db != null) db.close2();
            } catch (Throwable ignore) { // successive failures will be ignored
            }
        }
    }

    /**
     * This processor handles the save operation on the server-side.
     *
     * Sub-requests are read from the input stream until "Done" is received
     * or reading fails.  All exceptions and SQL warnings are sent back to the
     * client in a single response after the database connection is closed.
     *
     * @param in        stream; needed to get data from the request
     * @param out       stream; needed to report results back to the client
     * @param sessionData
     */
    @SuppressWarnings("unchecked")
    public static void remoteSaveProcessor(ObjectInputStream in,
                                           ObjectOutputStream out,
                                           SessionData sessionData) throws DBInterfaceException {
        Database db = null;
        boolean bundleSave = true;
        PersistentObject po = null;
        String className = "";
        String subRequestType = null;
        boolean mergeDuplicates;
        List concurCols;
        {
            try {
                // Read the domain or request header, the flags, the class name and the extra column list.
                Object dbReqHeaderOrCommState = in.readObject();
                bundleSave   = in.readBoolean();
                mergeDuplicates = in.readBoolean();
                className    = (String) in.readObject();
                concurCols = (List) in.readObject();

                DBReqHeader hdr = null;
                if (dbReqHeaderOrCommState instanceof String) {
                    DomainConfig config = PSServlet.getConfigData((String)dbReqHeaderOrCommState);
                    if (config != null)
                        hdr = config.getDBReqHeader();
                    if (hdr == null)
                        throw new RuntimeException(MessageFormat.format("Could not find domain {0} for remoteSave request.", dbReqHeaderOrCommState));
                } else {
                    hdr = (DBReqHeader)dbReqHeaderOrCommState;
                }

                db = new Database(hdr.getConnParam(), hdr.getMetaData(), hdr.getFlags()); //create a DB connection
                db.getConnection().setAutoCommit(false);

            } catch (Throwable exc) {
                if (db != null)
                    db.close2();
                throw DBInterfaceException.wrap(exc, null, "Exception occurred in PersistentObject.remoteSaveProcessor() for " + className);
            }

            List<DBInterfaceException> dbExceptions = new ArrayList<>();
            DBInterfaceException dbExc = null;
            boolean hadProblem = false;
            subRequestType = null;
            ColDef internalVersionCol = TableDef.internalVersionColumn;
            ColDef sessionIDCol = TableDef.sessionIdColumn;
            ProcessColControl control = new ProcessColControl(7, in);
            control.valueMap = new HashMap<>(10);
            StringBuffer exceptionLoc = new StringBuffer(200);
            while (true)//keep reading from the stream
            {
                try {
                    hadProblem = false;
                    subRequestType = "Unassigned";
                    subRequestType = (String) in.readObject();
                    if (subRequestType.equals("Done"))
                        break;
                    exceptionLoc.append("Exception occurred in PersistentObject.remoteSaveProcessor() ");
                    exceptionLoc.append("while calling ");
                    exceptionLoc.append(subRequestType);
                    exceptionLoc.append(" for ");
                    exceptionLoc.append(className);
                    exceptionLoc.append(".");
                    if (log.isInfoEnabled()) log.info("remoteSave " + subRequestType + " for " + className);


                    if (subRequestType.equals("JustLogging")) {
                        String category = (String) in.readObject();
                        int priority = in.readInt();
                        String msgKey = (String) in.readObject();
                        Object[] msgArgs = (Object[]) in.readObject();
                        Log loggerToUse = Log.getNamedLogger(category);

                        if (loggerToUse == null) {
                            log.warn("Could not log the following message for category: " + category);
                            loggerToUse = log;
                        }
                        try {
                            String msg = MessageFormat.format(res.getString(msgKey), msgArgs);
                            loggerToUse.log(Priority.toPriority(priority), msg);
                        } catch(Throwable exc) {
                            log.warn("log for category: " + category, exc);
                        }
                        continue;
                    }
                    else if (subRequestType.equals("ExecuteStatement")) {
                        executeStatement(db, Enigma.decryptString((String) in.readObject()));
                        continue;
                    }

                    // This only occurs when subRequestType is something else.
                    po = (PersistentObject) Class.forName(className).newInstance();
                    control.setMode(7);
                    po.processColumns(control);

                    if (subRequestType.equals("Insert")) {
                        po.processExtraColumns(control, concurCols);
                        int recsInserted = po.insert(db, sessionData, in, concurCols, control);
                        if (recsInserted != 1) {
                            String msg = exceptionLoc + "  " + recsInserted + " records were inserted.";
                            dbExc = new DBInterfaceException(null, po, msg);
                            dbExceptions.add(dbExc);
                            hadProblem = true;
                        }
                    } else if (subRequestType.equals("Update")) {
                        po.processExtraColumns(control, concurCols);
                        if (po.hasConcurColumns()) {
                            po.internalVersion = po.processColumn(control, internalVersionCol, po.internalVersion, true);
                            po.setSessionID(po.processColumn(control, sessionIDCol, po.sessionID, true));
						}
                        int recsUpdated = po.update(db, sessionData, in, null, concurCols, mergeDuplicates, control);
						if (recsUpdated != 1) {
                            String msg = exceptionLoc + "  " + recsUpdated + " records were updated.";
                            dbExc = new DBInterfaceException(null, po, msg);
                            dbExceptions.add(dbExc);
                            hadProblem = true;
                        }
                    } else if (subRequestType.equals("MultiUpdate")) {
                        po.processExtraColumns(control, concurCols);
                        if (po.hasConcurColumns()) {
                            po.internalVersion = po.processColumn(control, internalVersionCol, po.internalVersion, true);
                            po.setSessionID(po.processColumn(control, sessionIDCol, po.sessionID, true));
                        }
                        po.update(db, sessionData, in, null, concurCols, mergeDuplicates, control);
                    } else if (subRequestType.equals("CreateUpdate")) {
                        po.processExtraColumns(control, concurCols);
                        if (po.hasConcurColumns()) {
                            po.internalVersion = po.processColumn(control, internalVersionCol, po.internalVersion, true);
                            po.setSessionID(po.processColumn(control, sessionIDCol, po.sessionID, true));
                        }
						int recsUpdated = po.update(db, sessionData, in, null, concurCols, mergeDuplicates, control);
                        if (recsUpdated != 1) {
							if (db.getWarnings() != null)
								db.getWarnings().clear();
							control.state = 1;
							int recsInserted = po.insert(db, sessionData, in, concurCols, control);
							if (recsInserted != 1) {
								String msg = MessageFormat.format("{0}: {1} records were created in create/update call.", exceptionLoc, new Integer(recsInserted));
								dbExc = new DBInterfaceException(null, po, msg);
								dbExceptions.add(dbExc);
								hadProblem = true;
							}
						}
                    } else if (subRequestType.equals("Delete")) {
                        if (po.hasConcurColumns()) {
                            po.internalVersion = po.processColumn(control, internalVersionCol, po.internalVersion, true);
                            po.setSessionID(po.processColumn(control, sessionIDCol, po.sessionID, true));
                        }
						int recsDeleted = po.delete(db, sessionData, mergeDuplicates);
						if (recsDeleted != 1) {
                            String msg = exceptionLoc + "  " + recsDeleted + " records were deleted.";
                            dbExc = new DBInterfaceException(null, po, msg);
                            dbExceptions.add(dbExc);
                            hadProblem = true;
                        }
                    } else if (subRequestType.equals("DeleteNotExact"))
                    {
                        if (po.hasConcurColumns()) {
                            po.internalVersion = po.processColumn(control, internalVersionCol, po.internalVersion, true);
                            po.setSessionID(po.processColumn(control, sessionIDCol, po.sessionID, true));
                        }
                        po.delete(db, sessionData, mergeDuplicates);
                    }
                    else if (subRequestType.equals("Lock")) {
                    	int recsLocked = po.lock(db, sessionData);
						if (recsLocked != 1) {
                            String msg = exceptionLoc + "  " + recsLocked + " records were locked.";
                            dbExc = new DBInterfaceException(null, po, msg);
                            dbExceptions.add(dbExc);
                            hadProblem = true;
                        }
                    } else if (subRequestType.equals("Unlock")) {
                        int recsUnlocked = po.unlock(db, sessionData);
                        if (recsUnlocked != 1) {
                            String msg = exceptionLoc + "  " + recsUnlocked + " records were unlocked.";
                            dbExc = new DBInterfaceException(null, po, msg);
                            dbExceptions.add(dbExc);
                            hadProblem = true;
                        }
                    } else //in case we ever get an subRequestType that doesn't match one of the ones being sent
                    {
                        log.error("Unexpected sub-request type in Save request..." +
                                          "\n" +
                                          exceptionLoc);
                        dbExc = new DBInterfaceException(null, po,
                                "Unexpected sub-request type in Save request...\n" +
                                        exceptionLoc);
                        dbExceptions.add(dbExc);
                    }
                } //***** catch any error that came up during the operation and add it to the dbExceptions list going out to the client *****
                catch (DBInterfaceException exc) {
                    exc.appendLocation(exceptionLoc.toString());
                    dbExceptions.add(exc);
                    hadProblem = true;
                } catch (Throwable genericExc) {
                    dbExc = new DBInterfaceException(genericExc, po, exceptionLoc.toString());
                    dbExceptions.add(dbExc);
                    hadProblem = true;
                } finally {
                    try {
                        // stop reading when the stream could not be read
                        if (subRequestType.equals("Unassigned"))
                            break;
                        if (bundleSave && !subRequestType.equals("Done")) {
                            // each sub-request is committed or rolled back on its own
                            if (hadProblem)
                                db.getConnection().rollback();
                            else
                                db.getConnection().commit();
                        } else {
                            if (!bundleSave && hadProblem) {
                                db.getConnection().rollback();
                                break;
                            }
                            if (!bundleSave && subRequestType.equals("Done"))
                                db.getConnection().commit();
                        }
                    } catch (Throwable exc) { // catch any Exceptions from commit/rollback
                        String msg = "Exception occurred in PersistentObject.remoteSaveProcessor() for " + className +
                                " while performing a commit or rollback.";
                        dbExc = new DBInterfaceException(exc, msg);
                        dbExceptions.add(dbExc);
                    }
                }
            }//while
            try//making sure that we close the database connection
            {
                db.getConnection().close();
            } catch (Throwable exc) {
                String msg = "Exception occurred in PersistentObject.remoteSaveProcessor() for " + className +
                       " while closing database connection.";
                dbExc = new DBInterfaceException(exc, msg);
                dbExceptions.add(dbExc);
            }

            try {
                in.close();
                out.writeObject("basicSuccess");
                // Transmit the exceptions back to the client.
                for (DBInterfaceException exc : dbExceptions) {
                    out.writeObject("Failure");
                    out.writeObject(new DBError(exc));
                }
                // Send any SQL warnings.
                for (SQLWarning sqlWarn : (List<SQLWarning>) db.getWarnings()) {
                    out.writeObject("Warning");
                    out.writeObject(new DBError(new DBInterfaceException(sqlWarn, po, "SQLWarning in PersistentObject.remoteSaveProcessor", true)));
                }
                out.writeObject("EndOfResponse");
                out.flush();
            } catch (IOException exc) { // a problem while writing the response is only logged
                ExtException locExc = ExtException.wrap(exc, "Exception occurred while writing response to a  save request. (PersistentObject.remoteSaveProcessor)");
                log.error(locExc.buildReport());
            }
        }
    }

   /**
    * Construct and return a display string indicating the object type.
    * @return Always returns a non-null value.
    */
    @Override
    public String toString()
    {
        return this.getClass().getName();
    }
    
    
    
    /**
     * Adds the internal version and session ID columns to the given column
     * list when this object has concurrency columns.  The table name is taken
     * from the first column of the list.
     * @param egList the column list to extend.
     */

    private void addConcurDataToColDefList(List egList)
    {
        if (hasConcurColumns()) {
			ColDef first = (ColDef)egList.get(0);
			if (this.internalVersion >= -1) {
				egList.add(new ColDef(TableDef.internalVersionColumn.getUnquotedName(),
											4, first.getUnquotedTableName(), 0));
			}
			egList.add(new ColDef(TableDef.sessionIdColumn.getUnquotedName(),
										3, first.getUnquotedTableName(), 0));
		}
	}
    
    /**
     * Should return true if this PersistentObject has internalVersion and sessionID columns.
     */
    public boolean hasConcurColumns() { return true; }

	/**
	 * This method generates a composite primary key.
	 * @return Composite key
	 * @throws DBInterfaceException if access to the columns failed.
	 */
	public String getCompositePrimaryKey() throws DBInterfaceException {
		try {
			Verify.check(false, "See this method's JavaDoc comment if you want to use it.");
			ProcessColControl control = new ProcessColControl(9);
			control.label = new String();
			processColumns(control);
			return control.label;
		} catch (DBInterfaceException dbExc) {
			dbExc.appendLocation("PersistentObject.getCompositePrimaryKey()");
			throw dbExc;
		}
	}


	/**
	 * This method generates a where clause placed at the end of an SQL delete
	 * or update command string.  Only primary key columns of the table of the
	 * first primary key column are used.
	 *
	 * @param md meta data used to build the column names.
	 * @param columnList the columns to look through.
	 * @return Where criteria String, empty if there is no primary key column.
	 */
	public String buildPrimaryKeyWhereClause(DBMetaData md, List/*<ColDef>*/columnList) {
		StringBuffer whereCriteria = null;
		ColDef col;
		String tbl = "";
		Iterator itr = columnList.iterator();
		while (itr.hasNext()) {
			col = (ColDef) itr.next();
			if (col.isPrimaryKey()) {
				if (whereCriteria == null) {
					tbl = col.getUnquotedTableName();
					whereCriteria = new StringBuffer(50);
					whereCriteria.append(" where ");
					whereCriteria.append(col.getName(md));
					whereCriteria.append(" = ?"); // parameter
				} else {
					if (col.getUnquotedTableName().equalsIgnoreCase(tbl)) {
						whereCriteria.append(" AND ");
						whereCriteria.append(col.getName(md));
						whereCriteria.append(" = ?"); // parameter
					}
				}
			}
		}
		return (whereCriteria != null) ? whereCriteria.toString() : "";
	}


    /**
     * Serialize the data in this object onto the passed stream.
     * @param out the stream used to serialize this object on.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(1);
        out.writeInt(this.dbState);
        out.writeInt(this.internalVersion);
        out.writeLong(this.sessionID);
    }

    /**
     * Called to reconstruct the data within this object from the passed stream.
     * @param in the stream to read from.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        int localVersion = in.readInt();
        this.dbState = in.readInt();

        this.internalVersion = in.readInt();
        if (localVersion > 0)
            this.setSessionID(in.readLong());

    }

    /*
	 * Processes a string to quote it for storage in the database.
	 *
	 * @param s String to quote.
	 * @return Quoted string.
	 */
    public static String jdbcQuote(String s) {
		if (s == null)
			return "''";
		StringBuffer sb = new StringBuffer(s.length() + 10);
		sb.append("'");
		for (int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == '\'')
				sb.append("''");
			else
				sb.append(s.charAt(i));
		}
		sb.append("'");
		return sb.toString();
	}
}
