package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.framework.DomainConfig;

import java.io.ByteArrayInputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A ProcessColControl is constructed and passed into PersistentObject.processColumns() in order to
 * control processing of columns for the purpose of database and stream i/o.
 * <p>
 */
public class ProcessColControl {
    /** [READ_FROM_STREAM] Mode used to read data from an input stream. */
    public final static int READ_FROM_STREAM = 7;
    /** [WRITE_TO_STREAM] Mode used to write data to an output stream. */
    public final static int WRITE_TO_STREAM = 8;
    /** [DO_SELECT] Mode used to retrieve values from a persistent database. */
    public final static int DO_SELECT = 1;
    /** [DO_INSERT] Mode used to insert a record. */
    public final static int DO_INSERT = 2;
    /** [DO_UPDATE] Mode used to update a record. */
    public final static int DO_UPDATE = 3;
    /** [MAKE_FULL_COLDEF_LIST] Mode used to make the full list of column definitions. */
    public final static int MAKE_FULL_COLDEF_LIST = 4;
    /** [MAKE_UPDATE_COLDEF_LIST] Mode used to make the list of column definitions to update. */
    public final static int MAKE_UPDATE_COLDEF_LIST = 5;
    /**
     * [BIND_PRIMARY_KEY_TO_PREP_STMT] Mode used to bind primary key portion of a SQL prepared
     * statement.
     */
    public final static int BIND_PRIMARY_KEY_TO_PREP_STMT = 6;
    /** [BUILD_COMPOSITE_PRIMARY_KEY] Mode used to build a composite primary key. */
    public final static int BUILD_COMPOSITE_PRIMARY_KEY = 9; 
    
    /**
     * [state] indicates the status of processColumns. Depending on the mode, this will take on
     * different meanings. It is also used as the parameter index when binding to the statement.
     */
    public int state;

    /**
     * [mode] indicates the process mode of processColumns.
     */
    public int mode;

    /**
     * [resultSet] is the ResultSet used to read data from a database.
     */
    public ResultSet resultSet;

    /**
     * [statement] used to build the prepared statement for database insertion/updates.
     */
    public PreparedStatement statement;

    /**
     * [input] is an input stream used to read data.
     */
    public ObjectInput input;

    /**
     * [output] is an output stream used to write data.
     */
    public ObjectOutput output;

    /**
     * [sqlText] holds query text.
     */
    public String sqlText;

    /**
     * [valueMap] when set, blob columns keep their raw bytes here, by ColDef, instead of being
     * deserialized (on read) or serialized again (on write).
     */
    public Map valueMap;

    /**
     * [metaData] contains a reference to the DBMetaData for the database.
     */
    public DBMetaData metaData;

    /**
     * [streamBytes] is used to hold a serialized byte array.
     */
    public byte[] streamBytes = null;

    /**
     * [forceFlag] specifies whether to force an object to update.
     */
    public boolean forceFlag = false;

    /**
     * This Member Variable is to specify the domain configuration to construct the Object instance.
     */
    public DomainConfig domainConfig = null;
    
    private boolean readMode = false;
    private boolean writeMode = false;
    private boolean batchMode = false;

    // Begin oracle blob support members
    /**
     * [blobDefs] contains the list of ColDef for blobs to be written.
     */
    public List blobDefs;

    /**
     * [blobValues] contains the list of values for blobs to be written.
     */
    public List blobValues;
    // End oracle blob support

    public List rawValues;
    
    public String label;

    
    // Constructors

    private ProcessColControl(int m, ResultSet rs, PreparedStatement stmt, ObjectInput i, ObjectOutput o, DBMetaData dbm)
    {
        // state starts at 1 because it doubles as the JDBC parameter index, which is 1-based.
        state = 1;
        mode = m;
        resultSet = rs;
        statement = stmt;
        input = i;
        output = o;
        metaData = dbm;
    }

    public ProcessColControl(int m, ResultSet rs, DBMetaData dbm)
    {
        this(m, rs, null, null, null, dbm);
    }

    public ProcessColControl(int m, PreparedStatement stmt, ObjectInput i, DBMetaData dbm)
    {
        this(m, null, stmt, i, null, dbm);
    }

    public ProcessColControl(int m)
    {
        this(m, null, null, null, null, null);
    }

    public ProcessColControl(int m, ObjectInput i)
    {
        this(m, null, null, i, null, null);
    }

    public ProcessColControl(int m, ObjectOutput o)
    {
        this(m, null, null, null, o, null);
    }

    public ProcessColControl(int m, boolean f, DBMetaData dbm)
    {
        this(m, null, null, null, null, dbm);
        forceFlag = f;
    }

    public String getModeName() {
        switch (mode) {
            case READ_FROM_STREAM:
                return "READ_FROM_STREAM";
            case WRITE_TO_STREAM:
                return "WRITE_TO_STREAM";
            case DO_SELECT:
                return "DO_SELECT";
            case DO_INSERT:
                return "DO_INSERT";
            case DO_UPDATE:
                return "DO_UPDATE";
            case MAKE_FULL_COLDEF_LIST:
                return "MAKE_FULL_COLDEF_LIST";
            case MAKE_UPDATE_COLDEF_LIST:
                return "MAKE_UPDATE_COLDEF_LIST";
            case BIND_PRIMARY_KEY_TO_PREP_STMT:
                return "BIND_PRIMARY_KEY_TO_PREP_STMT";
            case BUILD_COMPOSITE_PRIMARY_KEY:
                return "BUILD_COMPOSITE_PRIMARY_KEY";
            default:
                return "UNKNOWNMODE=" + Integer.toString(mode);
        }
    }

    public String toString() {
        return "ProcessColControl: " + getModeName();
    }

    /**
     * <code>setMode</code> resets all values necessary to start a new process mode operation
     * 
     */
    public void setMode(int newMode) {
        mode = newMode;
        state = 1;
        sqlText = null;
        if (valueMap != null)
            valueMap.clear();
        streamBytes = null;
    }
    
    public void setReadMode(boolean b) {
    	readMode = b;
    }    
    
    public boolean isReadMode() {
    	return readMode;
    }
    
    public void setBatchMode(boolean b) {
    	batchMode = b;
    }    
    
    public boolean isBatchMode() {
    	return batchMode;
    }    
    
    public void setWriteMode(boolean b) {
    	writeMode = b;
    }    
    
    public boolean isWriteMode() {
    	return writeMode;
    }

    /** @return true in a write operation (see {@link #isWriteOperation()}). */
    public boolean isWriting() {
        return isWriteOperation();
    }
    
    /**
     * Key binding and composite key building count as write operations along with insert, update
     * and stream output.
     */
    public boolean isWriteOperation() {   	
    	switch (mode) {
    	case ProcessColControl.DO_INSERT:
        case ProcessColControl.DO_UPDATE:
        case ProcessColControl.BIND_PRIMARY_KEY_TO_PREP_STMT:
        case ProcessColControl.BUILD_COMPOSITE_PRIMARY_KEY:
        case ProcessColControl.WRITE_TO_STREAM:
        	return true;
    	default:
    		return false;
    	}
    }

    /**
     * Only select and stream input count as reads; the list-building modes are neither reads nor
     * writes.
     */
    public boolean isReadOperation() {   	
    	switch (mode) {
    	case ProcessColControl.DO_SELECT:
        case ProcessColControl.READ_FROM_STREAM:        
        	return true;
    	default:
    		return false;
    	}
    }
     
    
    /**
     * <code>getMetaData</code> returns the DBMetaData for this database.
     * 
     */
    public DBMetaData getMetaData() {
        return metaData;
    }

    /**
     * <code>setDouble</code> calls setDouble on an internal PreparedStatement, guarding against
     * setting double to NaN.
     * 
     * @param index
     *            an <code>int</code> value specifying the index of this double parameter
     * @param val
     *            a <code>double</code> value specifying the double to store.
     * @exception SQLException
     *                thrown by the PreparedStatement.
     */
    public void setDouble(int index, double val) throws SQLException {
        // NaN is stored as 0.0.
        if (Double.isNaN(val))
            val = 0.0d;
        statement.setDouble(index, val);
    }

    // Begin Oracle blob support - binary only

    public int totalInlineBytes = 0;

    public void setBinary(ColDef col, byte[] value) throws SQLException {

        // Non-BLOB columns, or databases without BLOB support, take the bytes directly at the
        // current parameter index.
        if (col.getDataType() != Types.BLOB || (!getMetaData().isBlobDataTypeSupported()))
            statement.setBytes(state, value);
        else if (value == null)
            statement.setNull(state, Types.BLOB);
        else {
            // On Oracle Thin, once inline bytes so far plus this value reach 4000, an empty blob
            // is bound and the data is written later through OracleSupport.writeBlobs; e.g. 3000
            // inline plus 1500 is deferred.
            if (getMetaData().isOracleThin() &&
                value.length + totalInlineBytes >= 4000) {
                // bind an empty blob now and write the data later
                statement.setBlob(state,
                                  OracleSupport.emptyBlob());
                deferBlob(col, value);
            } else {
                // Counts bytes bound inline over this control's lifetime; setMode does not reset
                // it.
                totalInlineBytes += value.length;
                ByteArrayInputStream is = new ByteArrayInputStream(value);
                statement.setBinaryStream(state, is, value.length);
            }
        }
    }

    /**
     * Keeps definitions and values in two parallel lists, both created on first use, in the order
     * the blobs are bound.
     */
    public void deferBlob(ColDef col, byte[] value) {
        if (blobDefs == null) {
            blobDefs = new LinkedList();
            blobValues = new LinkedList();
        }
        blobDefs.add(col);
        blobValues.add(value);
    }

    // End Oracle blob support
}
