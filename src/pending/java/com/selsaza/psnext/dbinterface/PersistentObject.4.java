package com.selsaza.psnext.dbinterface;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public abstract class PersistentObject implements Serializable {

    /**
     * Object class logger.
     */
    private static Log log = Log.getLoggerFor (PersistentObject.class);


    /**
     * Object class resource bundle.
     * @see ExtResourceBundle
     */
    public static ResourceBundle res = ExtResourceBundle.forBaseName ("dbinterface.PersistentObject");


    /**
     * The optimistic concurrency version number for this object.
     */
    private int internalVersion = 1;


    /**
     * End a remote select operation. Reads the remaining responses from the server
     * until the end-of-response marker is read.
     * @param servConn the ServletConnection of the remote select.
     * @return an ArrayList that contains zero or more DBError objects. The
     * DBError objects represent Warnings.
     * @throws HttpIOException if an I/O error occurs while communicating with the server.
     * @throws DBInterfaceException if the server reports an Exception or an unknown response
     * was detected.
     */
    public static ArrayList endRemoteSelect (ServletConnection servConn) throws HttpIOException, DBInterfaceException {

        ArrayList errors = new ArrayList();

        int dataCount = 0;
        String s = null;
        PersistentObject persObj = null;

        try {
            do {
                Object o = servConn.getResponseStream().readObject();

                if (o instanceof String) {
                    s = (String) o;

                    if (s.equals ("Data")) {
                        ++dataCount;

                        persObj = doDataRead (servConn);
                    }

                    // Add any warnings to the ArrayList
                    if (s.equals ("Warning")) {
                        errors.add ((DBError) servConn.getResponseStream().readObject());
                    }

                } else {
                    // Turn any other messages into DBInterfaceExceptions
                    if (o instanceof DBError) {
                        errors.add (o);

                    } else if (o instanceof Exception) {
                        throw new DBInterfaceException ((Exception) o, "Exception occurred in PersistentObject.endRemoteSelect().");

                    } else if (o != null) {
                        throw new DBInterfaceException ((Exception) null, "Unknown response returned from remoteselect:\n" + o.getClass().getName() + "\n" + o.toString());

                    } else {
                        throw new DBInterfaceException ((Exception) null, "Null response returned from remoteselect");
                    }
                }

            } while (!s.equals ("EndOfResponse"));

        } catch (EOFException e) {
            // This exception indicates we are at end of file
            log.warn ("***** EOF in PersistentObject.endRemoteSelect()");

        } catch (ClassNotFoundException ce) {
            throw new DBInterfaceException (ce, "Exception occurred in PersistentObject.endRemoteSelect().");

        } catch (IOException ioe) {
            throw new HttpIOException (ioe, res.getString ("communication_err_endRemoteSelect"));

        } finally {
            // Data records are not expected here; report them
            if (persObj != null) {
                Verify.check (false, "Unread objects in remoteSelect. Count = " + Integer.toString (dataCount) + " Object = " + persObj.getClass().toString());
            }
        }

        servConn.closeResponse();

        return errors;
    }


    /**
     * Begin a remoteBlobSelect operation. This call is made in such a way that data can be read from the
     * server one record at time using the {@link #getNextRemoteBlobRecord getNextRemoteBlobRecord} call.
     * Once the data transfer is complete a call to {@link #endRemoteBlobSelect endRemoteBlobSelect} must
     * be made.
     * @param sd The SessionData to authenticate this call.
     * @param dbh The database to be used for the call.
     * @param colDef The ColDef (Column Definition) that is to be retrieved.
     * @param whereClause A WHERE clause to filter the data.
     * @return a ServletConnection object - MUST be passed into to all other remoteBlobSelect methods until
     * {@link #endRemoteBlobSelect} has been called.
     * @throws ServletException if the server reports an Exception.
     * @throws HttpIOException if an I/O error occurs while communicating with the server.
     * @throws ExtException if any other error is detected.
     * @see #getNextRemoteBlobRecord
     * @see #endRemoteBlobSelect
     */
    public static ServletConnection beginRemoteBlobSelect (SessionData sd, DBReqHeader dbh, ColDef colDef, String whereClause) throws ServletException, HttpIOException, ExtException {
        return beginRemoteBlobSelect (sd, dbh, colDef, whereClause, false);
    }


    /**
     * Begin a remoteBlobSelect operation. This call is made in such a way that data can be read from the
     * server one record at time using the {@link #getNextRemoteBlobRecord getNextRemoteBlobRecord} call.
     * Once the data transfer is complete a call to {@link #endRemoteBlobSelect endRemoteBlobSelect} must
     * be made.
     * @param sd The SessionData to authenticate this call.
     * @param dbh The database to be used for the call.
     * @param colDef The ColDef (Column Definition) that is to be retrieved.
     * @param whereClause A WHERE clause to filter the data; it is sent encrypted.
     * @param clobFlag a flag sent to the server with the request.
     * @return a ServletConnection object - MUST be passed into to all other remoteBlobSelect methods until
     * {@link #endRemoteBlobSelect} has been called.
     * @throws ServletException if the server reports an Exception.
     * @throws HttpIOException if an I/O error occurs while communicating with the server.
     * @throws ExtException if any other error is detected.
     * @see #getNextRemoteBlobRecord
     * @see #endRemoteBlobSelect
     */
    public static ServletConnection beginRemoteBlobSelect (SessionData sd, DBReqHeader dbh, ColDef colDef, String whereClause, boolean clobFlag) throws ServletException, HttpIOException, ExtException {
        ServletConnection servConn = new ServletConnection (sd, "remoteBlobSelect", ' ' + colDef.getUnquotedName() + "-ReadBlob", whereClause);

        try {
            servConn.getRequestStream().writeObject (colDef);
            servConn.getRequestStream().writeObject (Enigma.encryptString (whereClause));
            servConn.getRequestStream().writeBoolean (clobFlag);
            servConn.closeRequest();
            servConn.getResponseReader();

        } catch (IOException ioe) {
            Object[] args = new Object[1];
            args[0] = colDef.getFullName (dbh.getMetaData());

            String s1 = MessageFormat.format (res.getString ("communication_err_beginRemoteBlobSelect"), args);
            throw new HttpIOException (ioe, s1);
        }

        return servConn;
    }


    /**
     * Return the next record object on a remoteBlobSelect using the ServletConnection object returned by
     * the call to {@link #beginRemoteBlobSelect beginRemoteBlobSelect}.
     * @param servConn the ServletConnection object that is returned from a call to
     * {@link #beginRemoteBlobSelect beginRemoteBlobSelect}.
     * @return a PersistentObject object that was read from the server or null when there is no more data waiting from the server.
     * @throws com.selsaza.psnext.dbinterface.DBInterfaceException when the object cannot be read or the
     * BLOB column is empty.
     * @throws HttpIOException when an I/O exception occurs while communicating with the server.
     * @throws ServletException when the server has an exception. The exception from the server
     * is included in this exception.
     */
    public static PersistentObject getNextRemoteBlobRecord (ServletConnection servConn) throws ServletException, DBInterfaceException, HttpIOException {
        String s = "";
        PersistentObject persObj = null;

        // Now read any objects that are returned
        try {
            s = (String) servConn.getResponseStream().readObject();

            if (s.equals ("Data")) {
                boolean compressed = servConn.getResponseStream().readBoolean();
                byte[] byteArray = (byte[]) servConn.getResponseStream().readObject();

                if (byteArray != null) {
                    servConn.endAudit();
                    servConn.appendContent (byteArray.length);
                }

                // Receive the object and return it
                try {
                    persObj = (PersistentObject) fromByteArray (byteArray, compressed);

                } catch (Exception e) {
                    throw new DBInterfaceException (e, "Exception occurred in PersistentObject.getNextRemoteBlobRecord while calling PersistentObject.fromByteArray().");
                }

                if (persObj != null) {
                    persObj.internalVersion = servConn.getResponseStream().readInt();
                    persObj.setSessionID (servConn.getResponseStream().readLong());
                    persObj.setInternalLock (servConn.getResponseStream().readLong());

                } else {
                    throw new DBInterfaceException (null, "Empty BLOB column encountered in PersistentObject.getNextRemoteBlobRecord.");
                }

            } else if (s.equals ("Failure")) {
                ServletError servError = (ServletError) servConn.getResponseStream().readObject();
                throw new ServletException (servError, "Exception occurred while calling PersistentObject.getNextRemoteBlobRecord");
            }

        } catch (StreamCorruptedException sce) {
            throw new DBInterfaceException (sce, "Exception occurred in PersistentObject.fromByteArray().");

        } catch (EOFException e) {
            // This exception indicates we are at end of file
            log.warn ("***** EOF in PersistentObject.getNextRemoteBlobRecord.");

        } catch (IOException ioe) {
            throw new HttpIOException (ioe, res.getString ("communication_err_getNextRemoteBlobRecord"));

        } catch (ClassNotFoundException ce) {
            throw new DBInterfaceException (ce, "Exception occurred while calling getNextRemoteBlobRecord");
        }

        return (persObj);
    }


    /** Builds an object from a byte array.
     * @param byteArray The byte array that contains the object in a serialized form.
     * @param colDef the ColDef (Column Definition) telling whether the data is compressed.
     * @return the object, or null if the byte array is null or empty.
     * @throws IOException if an I/O error occurs while trying to create the object.
     * @throws ClassNotFoundException if the object cannot be found in the classpath.
     */
    public static Object fromByteArray (byte[] byteArray, ColDef colDef) throws IOException, ClassNotFoundException {
        return (fromByteArray (byteArray, colDef.isCompressed()));
    }


    /**
     * Builds an object from a byte array.
     * @param byteArray The byte array that contains the object in a serialized form.
     * @param compressed true if the data is compressed; if it cannot be opened as compressed
     * data, it is read again as uncompressed data.
     * @return the object, or null if the byte array is null or empty.
     * @throws IOException if an I/O error occurs while trying to create the object.
     * @throws ClassNotFoundException if the object cannot be found in the classpath.
     */
    public static Object fromByteArray (byte[] byteArray, boolean compressed) throws IOException, ClassNotFoundException {
        Object o = null;

        if ((byteArray != null) && (byteArray.length != 0)) {
            ObjectInput inputStream = null;

            try {
                inputStream = BlobInputStream.open (byteArray, compressed);

            } catch (ObjectStreamException se) {
                throw se;

            } catch (IOException ioe) {
                if (!compressed) {
                    throw ioe;
                }

                try {
                    inputStream = BlobInputStream.open (byteArray, false);

                } catch (Throwable t) {
                    throw ioe;
                }
            }

            o = inputStream.readObject();

            try {
                inputStream.close();

            } catch (Throwable t1) {
            }
        }

        return (o);
    }


    /**
     * Return a List of PersistentObject objects on a remoteBlobSelect. To use this
     * method, call {@link #beginRemoteBlobSelect}, then call this method with the returned
     * ServletConnection, then call {@link #endRemoteBlobSelect}.
     * @param servConn the ServletConnection object that is returned from a call to
     * {@link #beginRemoteBlobSelect beginRemoteBlobSelect}.
     * @return a List of PersistentObject objects that were read from the server.
     * @throws ServletException when the server has an exception. The exception from the server
     * is included in this exception.
     * @throws DBInterfaceException when a record cannot be read.
     * @throws HttpIOException when an I/O exception occurs while communicating with the server.
     * @see #beginRemoteBlobSelect
     * @see #endRemoteBlobSelect
     */
    public static List getRemoteBlobSelectList (ServletConnection servConn) throws ServletException, HttpIOException, DBInterfaceException {
        try {
            PersistentObject persObj = null;
            ArrayList al = new ArrayList();

            // Continue reading objects and adding them to an array list until there is no more data from the server
            while ((persObj = getNextRemoteBlobRecord (servConn)) != null) {
                al.add (persObj);
            }

            return (al);

        } catch (ServletException e) {
            e.prependContext ("PersistentObject.getRemoteBlobSelectList()");
            throw e;
        }
    }


    /**
     * End the remoteBlobSelect operation on the server that was setup by a call to
     * {@link #beginRemoteBlobSelect}.
     * @param servConn the ServletConnection object that is returned from a call to
     * {@link #beginRemoteBlobSelect beginRemoteBlobSelect}.
     * @return an ArrayList that contains zero or more DBError objects. The
     * DBError objects represent Warnings.
     * @throws HttpIOException if an I/O error occurs while communicating with the server.
     * @throws DBInterfaceException if the server reports an Exception or an unknown response
     * was detected.
     * @see #beginRemoteBlobSelect
     */
    public static ArrayList endRemoteBlobSelect (ServletConnection servConn) throws HttpIOException, DBInterfaceException {
        return (endRemoteSelect (servConn));
    }


    /** Insert a record into the database.
     * @param database The database for the insert.
     * @param sd The SessionData object that authenticates the caller.
     * @param input If non-null, a stream from which object data is to be read.
     * @param colDefs a list of ColDef objects for each column which should be inserted
     * into the Database.
     * @return the number of records inserted
     * @throws DBInterfaceException If an error occurs while inserting the object.
     */
    public int insert (Database database, SessionData sd, ObjectInputStream input, List colDefs) throws DBInterfaceException {
        return insert (database, sd, input, colDefs, new ProcessColControl (0, null, input, database.getMetaData()));
    }


    /** Insert a record into the database.
     * @param database The database for the insert.
     * @param sd The SessionData object that authenticates the caller.
     * @param colDefs a list of ColDef objects for each column which should be inserted
     * into the Database.
     * @return the number of records inserted
     * @throws DBInterfaceException If an error occurs while inserting the object.
     */
    public int insert (Database database, SessionData sd, List colDefs) throws DBInterfaceException {
        try {
            return (insert (database, sd, null, colDefs, new ProcessColControl (0, true, database.getMetaData())));

        } catch (Throwable t) {
            throw DBInterfaceException.wrap(t, this, "Exception occurred while calling insert method.");
        }
    }


    /** Insert or update a record into the database, depending upon whether it already exists there.
     * The update is performed without concurrency checking.
     * @param database The database for the insert or update.
     * @param sd The SessionData object that authenticates the caller.
     * @param forceFlag passed to the ProcessColControl of the operation.
     * @return the number of records affected
     * @throws DBInterfaceException If an error occurs while inserting or updating the object.
     */
    public int insertOrUpdate (Database database, SessionData sd, boolean forceFlag) throws DBInterfaceException {
        int rc = 0;

        try {
            ProcessColControl control = new ProcessColControl (0, forceFlag, database.getMetaData());

            if (okToInsert (database)) {
                rc = insert (database, sd, null, null, control);

            } else {
                rc = update (database, sd, null, null, null, false, control);
            }

        } catch (Throwable t) {
            throw DBInterfaceException.wrap(t, this, "Exception occurred while calling insertOrUpdate method.");
        }

        return (rc);
    }


    /**
     * Insert a record into the database IF one does not already exist in the database.
     * @param database The database for the insert.
     * @param sd The SessionData object that authenticates the caller.
     * @param forceFlag passed to the ProcessColControl of the operation.
     * @return the number of records inserted.
     * @throws DBInterfaceException If an error occurs while inserting the object.
     */
    public int insertIfNew (Database database, SessionData sd, boolean forceFlag) throws DBInterfaceException {
        int rc = 0;

        try {
            ProcessColControl control = new ProcessColControl (0, forceFlag, database.getMetaData());

            if (okToInsert (database)) {
                rc = insert (database, sd, null, null, control);
            }

        } catch (Throwable t) {
            throw DBInterfaceException.wrap(t, this, "Exception occurred while calling insertIfNew method.");
        }

        return (rc);
    }


    /**
     * Checks whether the primary key for this object already exists in the table
     * for this PersistentObject.
     * @param database the database used to make a connection to the database.
     * @return true if no row exists with this primary key, false otherwise.
     * @throws DBInterfaceException If an error occurs while checking.
     * @see #insert
     */
    public boolean okToInsert (Database database) throws DBInterfaceException {
        PreparedStatement prepStmt = null;
        ResultSet rset = null;
        boolean exceptionOccurred = false;

        try {
            prepStmt = prepSelect (buildPrimaryKeyWhereClause (database.getMetaData(), makeFullColDefList (null)), database, null);

            primaryKeyToPrepStmt (prepStmt);

            rset = prepStmt.executeQuery();

            return (!rset.next());

        } catch (Throwable t) {
            exceptionOccurred = true;
            throw DBInterfaceException.wrap(t, this, "Exception occurred while checking existence of record.");

        } finally {
            try {
                if (prepStmt != null) {
                    prepStmt.close();
                }

                close (rset);

            } catch (Throwable t1) {
                if (!exceptionOccurred) {
                    throw DBInterfaceException.wrap(t1, this, "Exception occurred while closing database resources.");
                }
            }
        }
    }


    /**
     * Insert a row in the table for this PersistentObject instance.
     * @param database The database used to make a connection to the database.
     * @param sd The SessionData object which identifies the connection to the database.
     * @param input If non-null, a stream from which object data is to be read.
     * @param forceColDefList A List of ColDef objects passed to processExtraColumns() and insertToPrepStmt().
     * @param control A ProcessColControl object which receives the statement, the stream, the meta data
     * and the domain configuration.
     * @return the number of records inserted.
     * @throws DBInterfaceException When the insert fails.
     */
    private int insert (Database database, SessionData sd, ObjectInput input, List forceColDefList, ProcessColControl control) throws DBInterfaceException {
        StringBuffer query = new StringBuffer (200);
        PreparedStatement prepStmt = null;
        boolean insertToPrepStmtInvoked = false;
        boolean exceptionOccurred = false;
        boolean oracleThin = false;
        DomainConfig domainConfigData = null;

        domainConfigData = PSServlet.getConfigData (database.getConnParam().getDomainName());

        if (domainConfigData.getBackupPreventUpdates()) {
            throw new DomainConfig.BackupUpdateException();
        }

        try {
            List colDefList = null;
            ProcessColControl containerControl = new ProcessColControl (4);

            containerControl.rawValues = new ArrayList();

            processColumns (containerControl);

            processExtraColumns (containerControl, forceColDefList);

            if (control.forceFlag) {
                if (containerControl.isReadMode()) {
                    control.streamBytes = toByteArray (containerControl.isBatchMode());
                }
            }

            colDefList = containerControl.rawValues;

            if (internalVersion < -1) {
                internalVersion = 0;
            }

            addConcurDataToColDefList (colDefList);

            Iterator it = colDefList.iterator();
            ColDef cd = (ColDef) it.next();

            query.append ("insert into ").append (database.getTableNameFor (database.getMetaData(), cd)).append (" (").append (cd.getName (database.getMetaData()));

            StringBuffer values = new StringBuffer (200);
            values.append ("values (?");

            String tableName = cd.getUnquotedTableName();

            while (it.hasNext()) {
                cd = (ColDef) it.next();

                // Only columns of the first column's table are inserted
                if (cd.getUnquotedTableName().equalsIgnoreCase (tableName)) {
                    query.append (", ").append (cd.getName (database.getMetaData()));
                    values.append (", ?");
                }
            }

            query.append (") ").append (values.toString());

            prepStmt = database.getConnection().prepareStatement (query.toString());

            try {
                prepStmt.setQueryTimeout (database.getFlags());

            } catch (SQLException se5) {
            }

            try {
                control.statement = prepStmt;
                control.input = input;
                control.metaData = database.getMetaData();
                control.domainConfig = domainConfigData;

                insertToPrepStmt (sd, forceColDefList, control);

                insertToPrepStmtInvoked = true;

            } catch (Throwable t) {
                insertToPrepStmtInvoked = true;
                throw t;
            }

            database.addWarning (prepStmt.getWarnings());

            // Oracle Thin: switch to a manual commit
            if (database.getMetaData().isOracleThin() && database.getConnection().getAutoCommit()) {
                oracleThin = true;

                database.getConnection().setAutoCommit (false);
            }

            int rows = 0;

            // A failed insert of an existing primary key is reported as a concurrency conflict
            try {
                rows = prepStmt.executeUpdate();

            } catch (SQLException se) {
                boolean result = true;

                try {
                    result = okToInsert (database);

                } catch (Throwable t1) {
                    result = true;
                }

                if (result) {
                    throw se;
                } else {
                    throw new DBConcurrencyException (this, se.getMessage());
                }
            }

            database.addWarning (prepStmt.getWarnings());

            if (log.isDebugEnabled()) {
                log.debug ("Performed: " + query);
            }

            if (log.isDebugEnabled()) {
                log.debug ("Inserted " + getClass().getName() + ": " + toString());
            }

            // Process the Oracle Thin BLOBs as long as at least one row was inserted
            if (rows != 0) {
                processPossibleOracleThinBlobs (database, control);
            }

            // Performed a manual commit earlier so this is needed to commit for Oracle Thin
            if (oracleThin) {
                database.getConnection().commit();
                database.getConnection().setAutoCommit (true);

                oracleThin = false;
            }

            return (rows);

        } catch (Throwable e) {
            exceptionOccurred = true;
            throw DBInterfaceException.wrap(e, this, "Exception occurred while calling PreparedStatement method for:\n" + query);

        } finally {
            try {
                if (oracleThin) {
                    try {
                        database.getConnection().rollback();
                        database.getConnection().setAutoCommit (true);

                    } catch (Throwable t) {
                    }
                }

                ProcessColControl containerControl = new ProcessColControl (4);

                containerControl.rawValues = new ArrayList();

                processColumns (containerControl);

                if (!insertToPrepStmtInvoked) {
                    if (containerControl.isReadMode()) {
                        if (input != null) {
                            // Extract object from inputStream and ignore the result
                            input.readObject();
                        }
                    }
                }

                if (prepStmt != null) {
                    prepStmt.close();
                }

            } catch (Throwable t1) {
                if (!exceptionOccurred) {
                    throw DBInterfaceException.wrap(t1, this, "Exception occurred in PersistentObject.insert() while closing following prepared statement:\n" + query);
                }
            }
        }
    }


    /** Update a record in the database.
     * @param database The database for the update.
     * @param sd The SessionData object that authenticates the caller.
     * @param input If non-null, a stream from which object data is to be read.
     * @param colDefs a list of ColDef objects for each column which should be updated.
     * @param checkConcur When set to <CODE>true</CODE>, optimistic-concurrency version checking is performed.
     * @return the number of records affected.
     * @throws DBInterfaceException If an error occurs.
     * @see DBConcurrencyException
     */
    public int update (Database database, SessionData sd, ObjectInput input, List colDefs, boolean checkConcur) throws DBInterfaceException {
        return update (database, sd, input, null, colDefs, checkConcur, new ProcessColControl (0, null, input, database.getMetaData()));
    }


    /** Update a record in the database.
     * @param database The database for the update.
     * @param sd The SessionData object that authenticates the caller.
     * @param colDefs a list of ColDef objects for each column which should be updated.
     * @param checkConcur When set to <CODE>true</CODE>, optimistic-concurrency version checking is performed.
     * @return the number of records affected.
     * @throws DBInterfaceException If an error occurs.
     * @see DBConcurrencyException
     */
    public int update (Database database, SessionData sd, List colDefs, boolean checkConcur) throws DBInterfaceException {
        try {
            return (update (database, sd, null, null, colDefs, checkConcur, new ProcessColControl (0, true, database.getMetaData())));

        } catch (Throwable t) {
            throw DBInterfaceException.wrap(t, this, "Exception occurred while calling update method.");
        }
    }


    /**
     * Update a record in the database without concurrency checking.
     * @param database The database for the update.
     * @param sd The SessionData object that authenticates the caller.
     * @param whereClause An optional additional WHERE clause to be used for qualification.
     * @return the number of records affected.
     * @throws DBInterfaceException if an error occurs.
     */
    public int update (Database database, SessionData sd, String whereClause) throws DBInterfaceException {
        try {
            return (update (database, sd, null, whereClause, null, false, new ProcessColControl (0, true, database.getMetaData())));

        } catch (Throwable t) {
            throw DBInterfaceException.wrap(t, this, "Exception occurred while calling update method.");
        }
    }


    /**
     * Update a row in the table for this PersistentObject instance.
     * @param database The database used to make a connection to the database.
     * @param sd The SessionData object which identifies the connection to the database.
     * @param input If non-null, a stream from which object data is to be read.
     * @param whereClause An optional additional WHERE clause to be used for qualification.
     * @param forceColDefList A List of ColDef objects passed to processExtraColumns() and updateToPrepStmt().
     * @param checkConcur When set to <CODE>true</CODE>, the row is only updated if its version matches
     * this object's internalVersion or it was last written by the caller's session; an update of
     * no row then throws a DBConcurrencyException.
     * @param control A ProcessColControl object which receives the statement, the stream, the meta data
     * and the domain configuration.
     * @return the number of rows that were updated.
     * @throws DBInterfaceException When the update fails.
     */
    private int update (Database database, SessionData sd, ObjectInput input, String whereClause, List forceColDefList, boolean checkConcur, ProcessColControl control) throws DBInterfaceException {
        StringBuffer query = new StringBuffer();
        PreparedStatement prepStmt = null;
        boolean insertToPrepStmtInvoked = false;
        boolean exceptionOccurred = false;
        boolean oracleThin = false;
        DomainConfig domainConfigData = null;

        domainConfigData = PSServlet.getConfigData (database.getConnParam().getDomainName());

        if (domainConfigData.getBackupPreventUpdates()) {
            throw new DomainConfig.BackupUpdateException();
        }

        try {
            List colDefList = null;
            ProcessColControl containerControl = new ProcessColControl (5);

            containerControl.rawValues = new ArrayList();

            processColumns (containerControl);

            processExtraColumns (containerControl, forceColDefList);

            if (control.forceFlag) {
                if (containerControl.isReadMode()) {
                    control.streamBytes = toByteArray (containerControl.isBatchMode());
                }
            }

            colDefList = containerControl.rawValues;

            if (colDefList.size() <= 0) {
                throw new DBInterfaceException (null, "Attempted an Update on a PersistentObject with only read-only columns.");
            }

            addConcurDataToColDefList (colDefList);

            Iterator it = colDefList.iterator();
            ColDef cd = (ColDef) it.next();

            query.append ("update ").append (database.getTableNameFor (database.getMetaData(), cd)).append (" set ").append (cd.getName (database.getMetaData())).append (" = ?");

            while (it.hasNext()) {
                cd = (ColDef) it.next();

                query.append (", ").append (cd.getName (database.getMetaData())).append (" = ?");
            }

            // With a version of -99 the database increments the version column itself
            if (internalVersion == -99) {
                query.append (", ");
                query.append (TableDef.internalVersionColumn.getName (database.getMetaData()));
                query.append (" = ");
                query.append (TableDef.internalVersionColumn.getName (database.getMetaData()));
                query.append (" + 1 ");
            }

            // Add where clause conditions
            colDefList.clear();

            List fCdl = makeFullColDefList (null);
            StringBuffer keys = new StringBuffer (buildPrimaryKeyWhereClause (database.getMetaData(), fCdl));
            String sql;

            if (!Util.isConcurrencyControlDisabled()) {
                if (checkConcur) {
                    if (internalVersion >= -1) {
                        if (hasConcurColumns()) {
                            if (keys.length() == 0) {
                                keys.append (" WHERE ");
                            } else {
                                keys.append (" AND ");
                            }

                            keys.append ("(").append (TableDef.internalVersionColumn.getName (database.getMetaData()));
                            keys.append (" = ").append (internalVersion);

                            // A row last written by this session may also be updated
                            if (sd.getSessionID() != 0) {
                                keys.append (" OR ").append (TableDef.sessionIdColumn.getName (database.getMetaData()));
                                keys.append (" = ").append (sd.getSessionID());
                            }

                            keys.append (")");
                        }
                    }
                }
            }

            // See if there is an additional where clause
            if (whereClause != null) {
                if (keys.length() == 0) {
                    keys.append (" WHERE (");
                } else {
                    keys.append (" AND (");
                }

                keys.append (whereClause).append (")");
            }

            sql = keys.toString();

            query.append (sql);

            if (internalVersion >= -1) {
                ++internalVersion;
            }

            // The version number must not wrap around
            if (internalVersion >= Integer.MAX_VALUE) {
                String message = new String (res.getString ("The_internalVersion_will_wrap"));
                throw new DBInterfaceException (null, this, message);
            }

            // Oracle Thin: switch to a manual commit
            if (database.getMetaData().isOracleThin() && database.getConnection().getAutoCommit()) {
                oracleThin = true;

                database.getConnection().setAutoCommit (false);
            }

            prepStmt = database.getConnection().prepareStatement (query.toString());

            try {
                prepStmt.setQueryTimeout (database.getFlags());

            } catch (SQLException se6) {
            }

            try {
                control.statement = prepStmt;
                control.input = input;
                control.metaData = database.getMetaData();
                control.domainConfig = domainConfigData;

                updateToPrepStmt (sd, forceColDefList, control);

                insertToPrepStmtInvoked = true;

            } catch (Throwable t) {
                insertToPrepStmtInvoked = true;
                throw t;
            }

            database.addWarning (prepStmt.getWarnings());

            int rows = prepStmt.executeUpdate();

            database.addWarning (prepStmt.getWarnings());

            if (log.isDebugEnabled()) {
                log.debug ("Performed: " + query);
            }

            if (log.isDebugEnabled()) {
                log.debug ("Updated " + getClass().getName() + ": " + toString());
            }

            if (!Util.isConcurrencyControlDisabled()) {
                if (checkConcur) {
                    if (rows == 0) {
                        // Optimistic Concurrency exception
                        throw new DBConcurrencyException (this, res.getString ("Optimistic_concurrency_conflict"));
                    }
                }
            }

            // Process the Oracle Thin BLOBs as long as at least one row was updated
            if (rows != 0) {
                processPossibleOracleThinBlobs (database, control);
            }

            // Performed a manual commit earlier so this is needed to commit for Oracle Thin
            if (oracleThin) {
                database.getConnection().commit();
                database.getConnection().setAutoCommit (true);

                oracleThin = false;
            }

            return (rows);

        } catch (Throwable e) {
            exceptionOccurred = true;
            throw DBInterfaceException.wrap(e, this, "Exception occurred while calling PreparedStatement method for:\n" + query);

        } finally {
            try {
                if (oracleThin) {
                    try {
                        database.getConnection().rollback();
                        database.getConnection().setAutoCommit (true);

                    } catch (Throwable t) {
                    }
                }

                ProcessColControl containerControl = new ProcessColControl (4);

                containerControl.rawValues = new ArrayList();

                processColumns (containerControl);

                if (!insertToPrepStmtInvoked) {
                    if (containerControl.isReadMode()) {
                        if (input != null) {
                            // Extract object from inputStream and ignore the result
                            input.readObject();
                        }
                    }
                }

                if (prepStmt != null) {
                    prepStmt.close();
                }

            } catch (Throwable t1) {
                if (!exceptionOccurred) {
                    throw DBInterfaceException.wrap(t1, this, "Exception occurred in PersistentObject.update() while closing following prepared statement:\n" + query);
                }
            }
        }
    }


    /** Delete this object's data from the database.
     * @param database The database for the delete.
     * @param sd The SessionData object that authenticates the caller.
     * @param ensureUniqueness When set to <CODE>true</CODE>, the row is only deleted if its version matches
     * this object's internalVersion or it was last written by the caller's session; a delete of
     * no row then throws a DBConcurrencyException.
     * @return the number of records affected
     * @throws DBInterfaceException if an error occurs.
     */
    public int delete (Database database, SessionData sd, boolean ensureUniqueness) throws DBInterfaceException {
        String query = "";
        PreparedStatement prepStmt = null;
        boolean exceptionOccurred = false;

        try {
            List fullColList = makeFullColDefList (null);
            ColDef cd = (ColDef) fullColList.iterator().next();

            query = "delete from " + database.getTableNameFor (database.getMetaData(), cd);

            String buf = buildPrimaryKeyWhereClause (database.getMetaData(), fullColList);
            String sql;

            // Now check the internalVersion
            if (!Util.isConcurrencyControlDisabled()) {
                if (ensureUniqueness) {
                    if (hasConcurColumns()) {
                        if (buf.length() == 0) {
                            sql = buf + " WHERE ";
                        } else {
                            sql = buf + " AND ";
                        }

                        sql = sql + "(" + TableDef.internalVersionColumn.getName (database.getMetaData()) + " = " + internalVersion + " OR " + TableDef.sessionIdColumn.getName (database.getMetaData()) + " = " + sd.getSessionID() + ")";
                        buf = sql;
                    }
                }
            }

            query += buf;

            prepStmt = database.getConnection().prepareStatement (query);

            try {
                prepStmt.setQueryTimeout (database.getFlags());

            } catch (SQLException se7) {
            }

            primaryKeyToPrepStmt (prepStmt);

            database.addWarning (prepStmt.getWarnings());

            int rows = prepStmt.executeUpdate();

            database.addWarning (prepStmt.getWarnings());

            if (log.isDebugEnabled()) {
                log.debug ("Performed: " + query);
            }

            if (log.isDebugEnabled()) {
                log.debug ("Deleted " + getClass().getName() + ": " + toString());
            }

            if (!Util.isConcurrencyControlDisabled()) {
                if (ensureUniqueness) {
                    if (rows == 0) {
                        // Optimistic Concurrency exception
                        throw new DBConcurrencyException (this, res.getString ("Optimistic_concurrency_conflict1"));
                    }
                }
            }

            return (rows);

        } catch (Throwable e) {
            exceptionOccurred = true;
            throw DBInterfaceException.wrap(e, this, "Exception occurred while calling PreparedStatement method for:\n" + query);

        } finally {
            try {
                if (prepStmt != null) {
                    prepStmt.close();
                }

            } catch (Throwable t) {
                if (!exceptionOccurred) {
                    throw DBInterfaceException.wrap(t, this, "Exception occurred in PersistentObject.delete() while closing following prepared statement:\n" + query);
                }
            }
        }
    }


    /**
     * Deletes records from the Database's table that supports this PersistentObject instance.
     * @param database the database being used to access the database.
     * @param sd the SessionData instance of the caller.
     * @param subWhereClause an optional SQL string appended to the DELETE statement, such as a WHERE clause.
     * @return the number of records that have been deleted.
     * @throws DBInterfaceException when the delete fails.
     */
    public int deleteRecordsFromMyTable (Database database, SessionData sd, String subWhereClause) throws DBInterfaceException {
        String query = "";
        PreparedStatement prepStmt = null;
        boolean exceptionOccurred = false;

        try {
            List fullColList = makeFullColDefList (null);
            ColDef cd = (ColDef) fullColList.iterator().next();

            query = "delete from " + database.getTableNameFor (database.getMetaData(), cd);

            if (subWhereClause != null) {
                query += " " + subWhereClause;
            }

            prepStmt = database.getConnection().prepareStatement (query);

            try {
                prepStmt.setQueryTimeout (database.getFlags());

            } catch (SQLException se8) {
            }

            database.addWarning (prepStmt.getWarnings());

            int rows = prepStmt.executeUpdate();

            database.addWarning (prepStmt.getWarnings());

            if (log.isDebugEnabled()) {
                log.debug ("Performed: " + query);
            }

            return (rows);

        } catch (Throwable e) {
            exceptionOccurred = true;
            throw DBInterfaceException.wrap(e, this, "Exception occurred while calling PreparedStatement method for: " + query);

        } finally {
            try {
                if (prepStmt != null) {
                    prepStmt.close();
                }

            } catch (Throwable t1) {
                if (!exceptionOccurred) {
                    throw DBInterfaceException.wrap(t1, this, "Exception occurred in PersistentObject.deleteRecordsFromMyTable() while closing following prepared statement:\n" + query);
                }
            }
        }
    }
}
