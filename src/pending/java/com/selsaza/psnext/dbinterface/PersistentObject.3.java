package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.Verify;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This is the abstract superclass for all persistant objects.
 * Does remote queries.
 * 
 */
public abstract class PersistentObject implements Serializable {

    ///////////////////////////////////////////
    //             Static Fields
    ///////////////////////////////////////////

    private static Log log = Log.getLoggerFor(PersistentObject.class);

    /** Messages for this class. */
    public static ResourceBundle res = ExtResourceBundle.forBaseName("dbinterface.PersistentObject");

    ///////////////////////////////////////////
    //              Fields
    ///////////////////////////////////////////

    /** 1: persisted; 2: inserted; 3: updated; 4: deleted; 5: create-updated; 6: multi-updated */
    private int dbState;

    /** the internal version of this data */
    private int internalVersion = 1;

    /** the id of the session of this data */
    private long sessionID = 0;

    ///////////////////////////////////////////
    //          RemoteSaveSession
    ///////////////////////////////////////////

    public class RemoteSaveSession {
        private ServletConnection connection;

        public RemoteSaveSession(SessionData sessionData) throws HttpIOException, ExtException {
            connection = new ServletConnection(sessionData, "remoteSave", PersistentObject.this.toString() + "-Save", "");
        }

        public static ServletConnection getConnection(RemoteSaveSession rss) {
            return rss.connection;
        }
    }

    private static class ByteArrayWrapperObject implements Externalizable {
        // Constants
        public final static long serialVersionUID = -7778982407288294746L;

        public byte[] bytes;

        public ByteArrayWrapperObject() {
        }

        public ByteArrayWrapperObject(byte[] bytesArray) {
            bytes = bytesArray;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(0);
            out.writeObject(bytes);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();
            bytes = (byte[]) in.readObject();
        }
    }

    // Compressed columns are wrapped in a ByteArrayWrapperObject and processed as objects
    public byte[] processColumn(ProcessColControl pc, ColDef colDef, byte[] data, boolean readOnly, boolean offCheckParameters) throws DBInterfaceException {
        Verify.isTrue(!colDef.isPrimaryKey() || readOnly, "Primary key must be read only.");

        if (colDef.isCompressed()) {
            ByteArrayWrapperObject dataObj = null;
            if (pc.isWriting()) {
                dataObj = new ByteArrayWrapperObject(data);
            }
            ByteArrayWrapperObject result = (ByteArrayWrapperObject) processColumn(pc, colDef, dataObj, readOnly, offCheckParameters);
            if (pc.isReading() && result != null && result.bytes != null) {
                return result.bytes;
            } else {
                return data;
            }
        }

        try {
            switch (pc.operation) {
                case 1: // read from the result set
                    if (colDef.getDataType() == Types.BLOB && pc.getDatabase().isBlobDataTypeSupported()) {
                        Blob blob = pc.resultSet.getBlob(pc.columnIndex);
                        if (blob != null) {
                            data = blob.getBytes(1, (int) blob.length());
                        }
                    } else {
                        data = pc.resultSet.getBytes(pc.columnIndex);
                    }
                    pc.columnIndex++;
                    break;

                case 2: // insert
                    if (pc.tableName == null) {
                        pc.tableName = colDef.getUnquotedTableName();
                    }
                    if (pc.tableName.equalsIgnoreCase(colDef.getUnquotedTableName())) {
                        pc.setParameter(colDef, data);
                        pc.columnIndex++;
                    }
                    break;

                case 3: // update
                    if (!readOnly) {
                        pc.setParameter(colDef, data);
                        pc.columnIndex++;
                    }
                    break;

                case 4: // collect all columns
                    pc.columnDefs.add(colDef);
                    break;

                case 5: // collect the updatable columns
                    if (readOnly) {
                        break;
                    }
                    pc.columnDefs.add(colDef);
                    break;

                case 7: // read from the stream
                    data = (byte[]) (byte[]) pc.input.readObject();
                    break;

                case 8: // write to the stream
                    pc.output.writeObject(data);
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            throw DBInterfaceException.wrap(e, this,
                    "Exception occurred in PersistentObject.processColumn() on table " +
                            colDef.getUnquotedTableName() + ", column " + colDef.getUnquotedName());
        }
        return data;
    }

    public byte[] processColumn(ProcessColControl pc, ColDef colDef, byte[] data, boolean readOnly) throws DBInterfaceException {
        return processColumn(pc, colDef, data, readOnly, /* offCheckParameters */false);
    }

    public Object processColumn(ProcessColControl pc, ColDef colDef, Object obj, boolean readOnly, boolean offCheckParameters) throws DBInterfaceException {
        Verify.isTrue(!colDef.isPrimaryKey() || readOnly, "Primary key must be read only.");
        try {
            switch (pc.operation) {
                case 1: // read from the result set
                    byte[] data = null;
                    // First retrieve blob as byte array
                    if (colDef.getDataType() == Types.BLOB && pc.getDatabase().isBlobDataTypeSupported()) {
                        Blob blob = pc.resultSet.getBlob(pc.columnIndex);
                        if (blob != null) {
                            data = blob.getBytes(1, (int) blob.length());
                        }
                    } else {
                        data = pc.resultSet.getBytes(pc.columnIndex);
                    }
                    if (pc.blobCache != null && !offCheckParameters) {
                        // store the raw bytes instead of deserializing them
                        pc.blobCache.put(colDef, data);
                    } else {
                        // deserialize the object
                        obj = (data != null ? fromByteArray(data, colDef) : null);
                    }
                    pc.columnIndex++;

                    break;

                case 2: // insert
                    if (pc.tableName == null) {
                        pc.tableName = colDef.getUnquotedTableName();
                    }
                    if (pc.tableName.equalsIgnoreCase(colDef.getUnquotedTableName())) {
                        data = getBlobBytes(obj, pc, colDef, offCheckParameters);
                        if (log.isDebugEnabled()) {
                            log.debug(colDef.getUnquotedName() + " : " + (data != null ? Integer.toString(data.length) : "NULL") + " bytes in blob (processColumn DO_INSERT)");
                        }
                        pc.setParameter(colDef, data);
                        pc.columnIndex++;
                    }
                    break;

                case 3: // update
                    if (!readOnly) {
                        data = getBlobBytes(obj, pc, colDef, offCheckParameters);
                        if (log.isDebugEnabled()) {
                            log.debug(colDef.getUnquotedName() + " : " + (data != null ? Integer.toString(data.length) : "NULL") + " bytes in blob (processColumn DO_UPDATE)");
                        }
                        pc.setParameter(colDef, data);
                        pc.columnIndex++;
                    }
                    break;

                case 4: // collect all columns
                    //always accumulate the column defs
                    pc.columnDefs.add(colDef);
                    break;

                case 5: // collect the updatable columns
                    //add update ids only to not read only
                    if (readOnly) {
                        break;
                    } else {
                        pc.columnDefs.add(colDef);
                    }

                    break;

                case 7: // read from the stream
                    Object blob = pc.input.readObject();
                    if (blob instanceof byte[]) {
                        data = (byte[]) blob;
                    } else { //probably null
                        data = null;
                    }
                    if (pc.blobCache != null && !offCheckParameters) {
                        // store the raw bytes instead of deserializing them
                        pc.blobCache.put(colDef, data);
                    } else {
                        // deserialize the object
                        if (data != null) {
                            try {
                                obj = fromByteArray(data, colDef);
                            } catch (ObjectStreamException e) {
                                throw e;
                            } catch (IOException e) {
                                throw e;
                            }
                        } else {
                            obj = null;
                        }
                    }
                    break;

                case 8: // write to the stream
                    data = getBlobBytes(obj, pc, colDef, offCheckParameters);
                    if (log.isDebugEnabled()) {
                        log.debug(colDef.getUnquotedName() + " : " + (data != null ? Integer.toString(data.length) : "null column ") + " bytes in blob (processColumn WRITE_TO_STREAM)");
                    }
                    pc.output.writeObject(data);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            throw DBInterfaceException.wrap(e, this,
                    "Exception occurred in PersistentObject.processColumn() on table " +
                            colDef.getUnquotedTableName() + ", column " + colDef.getUnquotedName());
        }
        return obj;
    }

    public Object processColumn(ProcessColControl pc, ColDef colDef, Object obj, boolean readOnly) throws DBInterfaceException {
        return processColumn(pc, colDef, obj, readOnly, /* offCheckParameters */false);
    }

    /**
     * Convert the object to an array of bytes that is ready to be written in the database, by serializing it. The
     * blob is compressed if the column is compressed. A null object gives null.
     * Unless offCheckParameters is set, the bytes already stored for the column in the control are returned instead.
     * @param obj objet that we are converting
     * @param pc ProcessColControl
     * @param colDef the column definition to be processed.
     * @param offCheckParameters if true, always serialize the object.
     * @return A byte array containing the object in serialized form
     * @throws ExtException if a java exception occurs
     */
    public byte[] getBlobBytes(Object obj, ProcessColControl pc, ColDef colDef, boolean offCheckParameters) throws ExtException {
        byte[] data = null;
        try {
            if (pc.blobCache != null && !offCheckParameters) {
                // Get data from bytes and not from object
                data = (byte[]) (byte[]) pc.blobCache.get(colDef);
            } else {
                if (obj == null) {
                    data = null;
                } else {
                    BlobOutputStream blobOut = BlobOutputStream.create(colDef.isCompressed());
                    blobOut.writeObject(obj);
                    data = blobOut.getBytes();
                }
            }
        } catch (Throwable e) {
            throw ExtException.wrap(e, "Problems in getBlobBytes");
        }

        return data;
    }

    /**
     * Storage-processes a date value. Just calls processColumn() with a date value and converts the date value to a long on
     * return.
     * @param pc ProcessColControl
     * @param colDef a ColDef
     * @param value a long date value.
     * @param readOnly a boolean.
     * @return the processed date value
     * @throws DBInterfaceException if something goes wrong.
     */
    public long processDateColumn(ProcessColControl pc, ColDef colDef, long value, boolean readOnly) throws DBInterfaceException {
        try {
            Date date = processColumn(pc, colDef, new Date(value), readOnly);
            return date.getTime();
        } catch (DBInterfaceException e) {
            e.setObject("Exception occurred in PersistentObject.processDateColumn()) on table " +
                    colDef.getUnquotedTableName() + ", column " + colDef.getUnquotedName());
            throw e;
        }
    }

    /**
     * Storage-processes a date value. Just calls processColumn() with a date value and converts the date value back to a
     * PlainDate on return.
     * @param pc ProcessColControl
     * @param colDef a ColDef
     * @param value a PlainDate value.
     * @param readOnly a boolean.
     * @return the processed date value
     * @throws DBInterfaceException if something goes wrong.
     */
    public PlainDate processPlainDateColumn(ProcessColControl pc, ColDef colDef, PlainDate value, boolean readOnly) throws DBInterfaceException {
        try {
            Date arg = null;
            if (value != null) {
                arg = new Date(value.getMillis());
            }
            //processColumn return a Date without calendar (java.util.Date)
            Date date = processColumn(pc, colDef, arg, readOnly);
            PlainDate result = null;
            if (date != null) {
                result = new PlainDate(new PlainTimeZone());
                result.clear();
                result.setMillis(date.getTime());
            }
            return result;
        } catch (DBInterfaceException e) {
            e.setObject("Exception occurred in PersistentObject.processDateColumn()) on table " +
                    colDef.getUnquotedTableName() + ", column " + colDef.getUnquotedName());
            throw e;
        }
    }

    public int processSystemColumn(ProcessColControl pc, ColDef colDef, String pke, int value,
            boolean readOnly) throws DBInterfaceException {
        ColDef systemColDef;
        systemColDef = new ColDef(colDef.getUnquotedName(), colDef.getDataType(), pke, 0);

        return processColumn(pc, systemColDef, value, readOnly);
    }

    public RemoteSaveSession beginRemoteSave(SessionData sessionData, DBReqHeader dummyHeader,
            boolean offDuplicatePKEChecking, List extParams) throws HttpIOException, ExtException {
        return beginRemoteSave(sessionData, dummyHeader, offDuplicatePKEChecking, true, extParams);
    }

    public RemoteSaveSession beginRemoteSave(SessionData sessionData, Object dummyHeader,
            boolean offDuplicatePKEChecking, boolean skipCheck, List extParams) throws HttpIOException, ExtException {
        try {
            RemoteSaveSession rss = new RemoteSaveSession(sessionData);
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(dummyHeader);
            RemoteSaveSession.getConnection(rss).getRequestStream().writeBoolean(offDuplicatePKEChecking);
            RemoteSaveSession.getConnection(rss).getRequestStream().writeBoolean(skipCheck);
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(getClass().getName());
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(extParams);
            return rss;
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_beginRemoteSave"),
                    new Object[] { getClass().getName() });
            throw new HttpIOException(e, msg);
        }
    }

    /**
     * Does the remote insert.
     * Writes the columns of the persistent object to the remote save session, followed by the serialized object
     * when needed, and tells the server to issue an insert.
     *
     * @param rss the remote save session.
     * @param extParams a list of extra parameters.
     * @throws DBInterfaceException if something goes wrong.
     * @throws HttpIOException if something goes wrong.
     */
    public void remoteInsert(RemoteSaveSession rss, List extParams) throws DBInterfaceException, HttpIOException {
        try {
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject("Insert");
            ProcessColControl pc = new ProcessColControl(8, RemoteSaveSession.getConnection(rss).getRequestStream());
            processColumns(pc);
            processExtraColumns(pc, extParams);
            if (pc.needsObjectBlob()) {
                BlobOutputStream blobOut = null;
                byte[] blob = toByteArray(pc.isBlobCompressed());
                RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(blob);
            }
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_insert"),
                    new Object[] { getClass().getName() });
            throw new HttpIOException(e, msg);
        } catch (DBInterfaceException e) {
            if (e.getWrapped() instanceof IOException) {
                String msg = MessageFormat.format(res.getString("communication_err_insert"),
                        new Object[] { getClass().getName() });
                throw new HttpIOException(e.getWrapped(), msg);
            } else {
                e.setObject("PersistentObject.remoteInsert()");
                throw e;
            }
        }
    }

    public void remoteStateUpdate(RemoteSaveSession rss, List extParams) throws DBInterfaceException, HttpIOException {
        if (dbState == 2) {
            remoteInsert(rss, extParams);
        } else if (dbState == 3) {
            remoteUpdate(rss, extParams);
        } else if (dbState == 4) {
            remoteDelete(rss);
        } else if (dbState == 5) {
            remoteCreateUpdate(rss, extParams);
        } else if (dbState == 6) {
            remoteMultiUpdate(rss, extParams);
        }
        dbState = 1;
    }

    // Serializes this object, compressed if requested
    public byte[] toByteArray(boolean dummy) throws IOException {
        BlobOutputStream blobOutputStream = BlobOutputStream.create(dummy);
        blobOutputStream.writeObject(this);
        byte[] bytes = blobOutputStream.getBytes();
        return bytes;
    }

    /**
     * Does the remote execute statement.
     *
     * @param rss the remote save session.
     * @param stmt a String.
     * @throws DBInterfaceException if something goes wrong.
     * @throws HttpIOException if something goes wrong.
     */
    public void remoteExecuteStatement(RemoteSaveSession rss, String stmt) throws DBInterfaceException, HttpIOException {
        try {
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject("ExecuteStatement");
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(Enigma.encryptString(stmt));
        } catch (IOException e) {
            String msg = MessageFormat.format("Communication error during remote execute statement.\nStatement: {0}\nPO: {1}",
                    new Object[] { stmt, getClass().getName() });
            throw new HttpIOException(e, msg);
        }
    }

    public void remoteLog(RemoteSaveSession rss, String logger, int severity, String errorKey, Object[] args) throws DBInterfaceException, HttpIOException {
        try {
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject("JustLogging");
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(logger);
            RemoteSaveSession.getConnection(rss).getRequestStream().writeInt(severity);
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(errorKey);
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(args);
        } catch (IOException e) {
            String msg = MessageFormat.format("Communication error during remote log.\nCategory: {0}, msgKey: {1}",
                    new Object[] { logger, errorKey });
            throw new HttpIOException(e, msg);
        }
    }

    public void remoteUpdate(RemoteSaveSession rss, List extParams) throws DBInterfaceException, HttpIOException {
        remoteStateUpdate(rss, "Update", extParams);
    }

    public void remoteCreateUpdate(RemoteSaveSession rss, List extParams) throws DBInterfaceException, HttpIOException {
        remoteStateUpdate(rss, "CreateUpdate", extParams);
    }

    public void remoteMultiUpdate(RemoteSaveSession rss, List extParams) throws DBInterfaceException, HttpIOException {
        remoteStateUpdate(rss, "MultiUpdate", extParams);
    }

    public void remoteStateUpdate(RemoteSaveSession rss, String updateType, List extParams) throws DBInterfaceException, HttpIOException {
        try {
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(updateType);
            ProcessColControl pc = new ProcessColControl(8, RemoteSaveSession.getConnection(rss).getRequestStream());

            processColumns(pc);
            processExtraColumns(pc, extParams);
            if (hasConcurColumns()) {
                internalVersion = processColumn(pc, TableDef.internalVersionColumn, internalVersion, true);
                setSessionID(processColumn(pc, TableDef.sessionIdColumn, sessionID, true));

            }

            if (pc.needsObjectBlob()) {
                BlobOutputStream blobOut = null;
                byte[] blob = toByteArray(pc.isBlobCompressed());
                RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(blob);
            }
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_update"),
                    new Object[] { getClass().getName() });
            throw new HttpIOException(e, msg);
        } catch (DBInterfaceException e) {
            if (e.getWrapped() instanceof IOException) {
                String msg = MessageFormat.format(res.getString("communication_err_update"),
                        new Object[] { getClass().getName() });
                throw new HttpIOException(e.getWrapped(), msg);
            } else {
                e.setObject("PersistentObject." + updateType);
                throw e;
            }
        }
    }

    public void remoteDelete(RemoteSaveSession rss) throws DBInterfaceException, HttpIOException {
        remoteDelete(rss, true);
    }

    public void remoteDelete(RemoteSaveSession rss, boolean skipCheck) throws DBInterfaceException, HttpIOException {
        try {
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject(skipCheck ? "Delete" : "DeleteNotExact");
            ProcessColControl pc = new ProcessColControl(8, RemoteSaveSession.getConnection(rss).getRequestStream());
            processColumns(pc);
            if (hasConcurColumns()) {
                internalVersion = processColumn(pc, TableDef.internalVersionColumn, internalVersion, true);
                setSessionID(processColumn(pc, TableDef.sessionIdColumn, sessionID, true));
            }
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_delete"),
                    new Object[] { getClass().getName() });
            throw new HttpIOException(e, msg);
        } catch (DBInterfaceException e) {
            if (e.getWrapped() instanceof IOException) {
                String msg = MessageFormat.format(res.getString("communication_err_delete"),
                        new Object[] { getClass().getName() });
                throw new HttpIOException(e.getWrapped(), msg);
            } else {
                e.setObject("PersistentObject.remoteDelete()");
                throw e;
            }
        }
    }

    /**
     * Does a remote lock.
     *
     * @param rss the remote save session.
     * @throws DBInterfaceException if something goes wrong.
     * @throws HttpIOException if something goes wrong.
     */
    public void remoteLock(RemoteSaveSession rss) throws DBInterfaceException, HttpIOException {
        try {
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject("Lock");
            ProcessColControl pc = new ProcessColControl(8, RemoteSaveSession.getConnection(rss).getRequestStream());
            processColumns(pc);
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_lock"), new Object[] { getClass().getName() });
            throw new HttpIOException(e, msg);
        } catch (DBInterfaceException e) {
            if (e.getWrapped() instanceof IOException) {
                String msg = MessageFormat.format(res.getString("communication_err_lock"), new Object[] { getClass().getName() });
                throw new HttpIOException(e.getWrapped(), msg);
            } else {
                e.setObject("PersistentObject.remoteLock()");
                throw e;
            }
        }
    }

    /**
     * Does a remote unlock.
     *
     * @param rss a RemoteSaveSession.
     * @throws DBInterfaceException if something goes wrong.
     * @throws HttpIOException if something goes wrong.
     */
    public void remoteUnlock(RemoteSaveSession rss) throws DBInterfaceException, HttpIOException {
        try {
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject("Unlock");
            ProcessColControl pc = new ProcessColControl(8, RemoteSaveSession.getConnection(rss).getRequestStream());
            processColumns(pc);
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_unlock"),
                    new Object[] { getClass().getName() });
            throw new HttpIOException(e, msg);
        } catch (DBInterfaceException e) {
            if (e.getWrapped() instanceof IOException) {
                String msg = MessageFormat.format(res.getString("communication_err_unlock"),
                        new Object[] { getClass().getName() });
                throw new HttpIOException(e.getWrapped(), msg);
            } else {
                e.setObject("PersistentObject.remoteUnlock()");
                throw e;
            }
        }
    }

    public ArrayList endRemoteSave(RemoteSaveSession rss) throws ServletException, HttpIOException,
            DBInterfaceException, ExtException {
        ArrayList errorList = new ArrayList();
        try {
            // Tell the server we're done and get to "read" mode on the connection.
            RemoteSaveSession.getConnection(rss).getRequestStream().writeObject("Done");

            RemoteSaveSession.getConnection(rss).closeRequest();
            RemoteSaveSession.getConnection(rss).getResponseReader();

            while (true) {
                String status = (String) RemoteSaveSession.getConnection(rss).getResponseStream().readObject();

                if (status.equals("Warning") || status.equals("Failure")) {
                    // Add the servlet error to the list
                    errorList.add((ServletError) RemoteSaveSession.getConnection(rss).getResponseStream().readObject());
                } else if (status.equals("EndOfResponse")) {
                    break;
                }
            }
        } catch (java.io.EOFException e) {
            log.warn("***** EOF in PersistentObject.endRemoteSave() for " + getClass().getName());
        } catch (ClassNotFoundException e) {
            throw new DBInterfaceException(e,"Exception occurred in PersistentObject.endRemoteSave() for "+getClass().getName());
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_endRemoteSave"),
                    new Object[] { getClass().getName() });
            throw new HttpIOException(e, msg);
        }
        // Done with it
        RemoteSaveSession.getConnection(rss).closeResponse();
        return errorList;
    }

    /**
     * Sends a remote select query.
     *
     * @param sessionData a SessionData.
     * @param header a DBReqHeader.
     * @param query a String.
     * @param queryParams the parameters for the query.
     * @param extParams a list of extra parameters.
     * @return a ServletConnection.
     * @throws HttpIOException if something goes wrong.
     * @throws ExtException if something goes wrong.
     */
    public static ServletConnection beginRemoteSelect(SessionData sessionData, DBReqHeader header,
            String query, Object queryParams, List extParams) throws HttpIOException, ExtException {
        return beginRemoteSelect(sessionData, header, query, queryParams, false, extParams);
    }

    public static ServletConnection beginRemoteSelect(SessionData sessionData, DBReqHeader header,
            String query, Object queryParams, boolean readBlobs, List extParams) throws ServletException, HttpIOException, ExtException {
        return beginRemoteSelect(sessionData, header, query, queryParams, readBlobs, extParams, 0, Integer.MAX_VALUE, null);
    }

    public static ServletConnection beginRemoteSelect(String query, Object queryParams, int offset, int size) throws ServletException, HttpIOException, ExtException {
        return beginRemoteSelect(Client.getSessionData(), Client.getRequestHeader(), query, queryParams, false, null, offset, size, null);
    }

    /**
     * Sends the remote select query and opens the response.
     *
     * @param sessionData a SessionData.
     * @param header a DBReqHeader.
     * @param query a String.
     * @param queryParams the parameters for the query.
     * @param readBlobs a boolean sent to the server with the query.
     * @param extParams a list of extra parameters.
     * @param offset an int. offset of the first element.
     * @param size an int. number of desired elements (use Integer.MAX_VALUE to retrieve all the data).
     * @param dataDictionary provides the stream the response is read from (opt).
     * @return a ServletConnection.
     * @throws ServletException if something goes wrong.
     * @throws HttpIOException if something goes wrong.
     * @throws ExtException if something goes wrong.
     */
    public static ServletConnection beginRemoteSelect(SessionData sessionData, DBReqHeader header,
            String query, Object queryParams, boolean readBlobs, List extParams, int offset, int size, ServletConnection.ObjectInputStreamProvider dataDictionary) throws ServletException, HttpIOException, ExtException {
        ServletConnection conn = null;

        conn = new ServletConnection(sessionData, "remoteSelect", query, (String) queryParams);
        try {
            // Send the query and its parameters.
            conn.getRequestStream().writeObject(query);
            conn.getRequestStream().writeObject(queryParams instanceof String ? Enigma.encryptString((String) queryParams) : queryParams);
            conn.getRequestStream().writeBoolean(readBlobs);
            conn.getRequestStream().writeObject(extParams);
            conn.getRequestStream().writeInt(offset);
            conn.getRequestStream().writeInt(size);

            conn.closeRequest();
            if (dataDictionary != null) {
                // read the response through the given provider
                conn.openResponseStream(dataDictionary);
            } else {
                //normal behavior
                conn.getResponseReader();
            }
        }

        catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_beginRemoteSelect"),
                    new Object[] { query });
            throw new HttpIOException(e, msg);
        }

        // Return the server connection object.
        return conn;
    }

    public static PersistentObject getNextRemoteRecord(ServletConnection conn) throws ServletException, DBInterfaceException, HttpIOException {
        PersistentObject obj = null;

        try {
            // Handles Data or Failure

            String response = (String) conn.getResponseStream().readObject();
            if (response.equals("Data")) {
                conn.nextRecord();
                obj = doDataRead(conn);
            } else if (response.equals("Failure")) {
                ServletError error = (ServletError) conn.getResponseStream().readObject();
                throw new ServletException(error, "Exception occurred while calling getNextRemoteRecord");
            }
        }

        catch (java.io.EOFException e) {
            log.warn("***** EOF in PersistentObject.getNextRemoteRecord().");
        }

        catch (IOException e) {
            throw new HttpIOException(e, res.getString("communication_err_getNextRemoteRecord"));
        } catch (Exception e) {
            throw DBInterfaceException.wrap(e, obj, "Exception occurred in PersistentObject.getNextRemoteRecord().");
        }

        return obj;
    }

    private static PersistentObject doDataRead(ServletConnection conn) throws IOException, DBInterfaceException {
        //load the object
        PersistentObject user = null;
        try {
            // Read back class and create
            String className = (String) conn.getResponseStream().readObject();
            Class<? extends PersistentObject> recordClass = Class.forName(className, false, PersistentObject.class.getClassLoader())
                    .asSubclass(PersistentObject.class);
            user = recordClass.newInstance();

            // Read key fields and table columns
            ProcessColControl pc = new ProcessColControl(7, conn.getResponseStream());
            user.processColumns(pc);

            // Read the concurrency data
            user.internalVersion = conn.getResponseStream().readInt();
            user.setSessionID(conn.getResponseStream().readLong());

            if (conn.getResponseStream().readBoolean()) {
                user.setInternalLock(conn.getResponseStream().readLong());
            }

            user.onRemoteLoad();
        } catch (java.io.EOFException eofe) {
            log.warn("***** EOF in PersistentObject.doDataRead().");
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw DBInterfaceException.wrap(e, user, "Exception occurred in PersistentObject.doDataRead().");
        }

        return user;
    }

    /**
     * Returns the complete list of data retrieved as a list of persistent objects.
     *
     * @param conn a ServletConnection.
     * @return the list of persistent objects.
     * @throws ServletException if something goes wrong.
     * @throws HttpIOException if something goes wrong.
     * @throws DBInterfaceException if something goes wrong.
     */
    public static List getRemoteSelectList(ServletConnection conn) throws ServletException, HttpIOException, DBInterfaceException {
        // Read the data
        PersistentObject data = null;
        ArrayList result = new ArrayList();

        try {
            while ((data = PersistentObject.getNextRemoteRecord(conn)) != null) {
                result.add(data);
            }
        } catch (ServletException e) {
            e.addContext("PersistentObject.getSelectList()");
            throw e;
        }

        return result;
    }
}
