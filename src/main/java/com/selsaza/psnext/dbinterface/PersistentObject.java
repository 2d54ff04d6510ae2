package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.User;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import org.apache.log4j.Priority;

/**
 * Base class of objects that are persisted in the database.
 */
public abstract class PersistentObject implements Serializable
{
    public static final long serialVersionUID = -6214385948310131462L;
    private static Log log = Log.getLoggerFor( PersistentObject.class );
    public static ResourceBundle res = ExtResourceBundle.forBaseName("dbinterface.PersistentObject");


    public static final int NO_MODE = 0;

    public static final int DO_SELECT = 1;

    public static final int DO_INSERT = 2;

    public static final int DO_UPDATE = 3;

    public static final int MAKE_FULL_COLDEF_LIST = 4;

    public static final int MAKE_UPDATE_COLDEF_LIST = 5;

    public static final int BIND_PRIMARY_KEY_TO_PREP_STMT = 6;

    public static final int READ_FROM_STREAM = 7;

    public static final int WRITE_TO_STREAM = 8;

    public static final int BUILD_COMPOSITE_PRIMARY_KEY = 9;

    // Possible values for internalVersion
    public static final int INTERNALVERSION_AUTO_INCREMENT = -99;    // Internal version should be automatically updated when inserting or updating
    public static final int INTERNALVERSION_SKIP_INCREMENT = -100;   // Do not modify internal version on insert or update
    public static final int INTERNALVERSION_MINIMUM        = -1 ;    // Actual values can't be lower than this number

    private static final String DONE = "Done";
    private static final String END_OF_PO_DATA = "EndOfPOData";
    private static final String DATA = "Data";
    private static final String FAILURE = "Failure";
    private static final String END_OF_RESP = "EndOfResponse";
    private static final String WARNING = "Warning";
    private static final String UNASSIGNED = "Unassigned";

    private static final String REMOTE_SELECT    = "remoteSelect";
    private static final String REMOTE_BLOB_SELECT = "remoteBlobSelect";
    private static final String REMOTE_SAVE      = "remoteSave";
    private static final String INSERT           = "Insert";
    private static final String UPDATE           = "Update";
    private static final String DELETE           = "Delete";
    private static final String LOCK             = "Lock";
    private static final String UNLOCK           = "Unlock";
    private static final String CREATEUPDATE     = "CreateUpdate";
    private static final String MULTIUPDATE      = "MultiUpdate";
    private static final String EXECUTESTATEMENT = "ExecuteStatement";
    private static final String JUSTLOGGING      = "JustLogging";
    private static final String DELETENOTEXACT   = "DeleteNotExact";

    public static final int DB_CURRENT = 1;
    public static final int DB_CREATE = 2;
    public static final int DB_UPDATE = 3;
    public static final int DB_DELETE = 4;
    public static final int DB_CREATEUPDATE = 5;
    public static final int DB_MULTIUPDATE  = 6;

    // db state
    private int dbState;

    // internal version of the object
    private int internalVersion = 1;

    // Session ID of the user who modified the object
    private long sessionID = 0;

    private boolean readFromStream = false;

    /**
     * Connection to the remote save servlet for this object.
     */
    public class RemoteSaveSession {
        private ServletConnection connection;

        public RemoteSaveSession(SessionData data) throws HttpIOException, ExtException {
            connection = new ServletConnection(data, REMOTE_SAVE, PersistentObject.this.toString() + "-Save", "");
        }

        public static ServletConnection getConnection(RemoteSaveSession rss) {
            return rss.connection;
        }
    }

    public void setDBstate(int dbState) { this.dbState = dbState; }
    public int getDBstate() { return dbState; }

    public String getDBstateString()
    {
        String result = "";
        switch (dbState)
        {
            case 0: result = "DB_UNINITIALIZED_STATE"; break;

            case DB_CURRENT:
                result = "DB_CURRENT";
                break;
            case DB_CREATE:
                result = "DB_CREATE";
                break;
            case DB_UPDATE:
                result = "DB_UPDATE";
                break;
            case DB_DELETE:
                result = "DB_DELETE";
                break;
            case DB_CREATEUPDATE:
                result = "DB_CREATEUPDATE";
                break;
            case DB_MULTIUPDATE:
                result = "DB_MULTIUPDATE";
                break;
            default:
                result = "DB_UNKNOWN_STATE:" + Integer.toString(dbState);
                break;
        }
        return result;
    }

    // internal version access methods
    /**
     * @return The internal version of the object.
     */
    public int getInternalVersion() { return internalVersion; }

    public void setInternalVersion(int version) { this.internalVersion = version; }

    /**
     * @return The session ID of the user who modified the object.
     */
    public long getSessionID() { return sessionID; }

    public void setSessionID(long newSessionID) { this.sessionID = newSessionID;}


    /**
     * @return 0
     */
    public long getInternalLock()              { return 0; }

    public void setInternalLock(long newId) {}

    /**
     * Is the object's content modified? True when it is locked by the current user,
     * newly created, or has pending delayed changes.
     */
    public boolean isModified()               { 
    	if (this.isLockedByCurrentUser() || this.getDBstate() == PersistentObject.DB_CREATE) {
    		return true;
    	}
    	
    	// Handling for delayed save
    	if (this instanceof DelayedSaveProvider){
    		DelayedSaveProvider delayedSaveProvider = (DelayedSaveProvider)this;
    		if (delayedSaveProvider.getDelayedSave()!=null && delayedSaveProvider.getDelayedSave().getPendingChanges()!=null){
    			return !delayedSaveProvider.getDelayedSave().getPendingChanges().isEmpty();
    		}
    	}
        return false; 
    }

    /**
     * Is this object currently locked by the current user (session)?
     */
    public boolean isLockedByCurrentUser() {
    	if (!Util.isClient()){
    		return false;
    	}        
    	return getInternalLock() == Client.getUser().getInternalID() && getSessionID()==Client.getSessionData().getSessionID();
    }

    public boolean isLockedByCurrentUser( SessionData sessionCtx ){
	return getInternalLock() == sessionCtx.getInternalPersonID() && getSessionID()==sessionCtx.getSessionID();
    }

    /**
     * Is this object currently locked, and by whom?
     * @return A display name of the lock holder, or null
     */
    public String getLockHoldingUserName()
    {
    	if (!Util.isClient() || getInternalLock()==0) {
    		return null;
    	}
        if (getInternalLock()==Long.MAX_VALUE) {
        	return res.getString("ReadonlyLockedByUser");
        }
        
        String result;
        
        BasicUser u = Util.getClientSandbox().getUserDirectory().getUserById(getInternalLock());
        if (u != null) {
        	result = MessageFormat.format(res.getString( "FullUserDisplay" ), u.toString(), u.getLoginID() );
        } else {
        	result = MessageFormat.format(res.getString( "MissingUser" ), Long.toString(getInternalLock()));        
        }
        
        if (getSessionID()<0) {
        	result += res.getString("OfflineSessionAppend");
        } else if (getSessionID()==Long.MAX_VALUE) {
        	result += res.getString("PendingSessionAppend");
        } else if (Client.getUser().getInternalID()==getInternalLock()) {
        	// Only when the lock is the current user's, then display the session id
        	result += MessageFormat.format(res.getString("SessionIDAppend"), Long.toString(getSessionID()));
        }

        return result;
    }


    public abstract void processColumns(ProcessColControl pc) throws DBInterfaceException;

    /**
     * The sandbox of this object. The default implementation returns null.
     * @return null
     */

    public Sandbox getSandbox() { return null; }
    public transient Sandbox safeSandbox;

    /**
     * @param sb A Sandbox instance
     * @return true if the sandbox can be used
     */
    private final boolean isSafe( Sandbox sb ){
        return ( sb != null  ) ? ( Util.isClient() || sb.getServerContext() != null ) : false;
    }

    /**
     * Get the cached sandbox, or else the supplied one, the object's own one,
     * the client sandbox or a server sandbox copy, and cache it.
     */
    public Sandbox getSafeSandbox( Sandbox dupsandbox, final DomainConfig dc )
    {
	try {
	    if ( safeSandbox == null ){
		if ( isSafe(dupsandbox) )
		    safeSandbox = dupsandbox;
		else if ( isSafe(getSandbox()) )
		    safeSandbox = getSandbox();
		else if ( Util.isClient() )
		    safeSandbox = Util.getClientSandbox();

		else if ( dc != null) {
		    final DBReqHeader reqHeader = dc.getDBReqHeader();
		    Database db = null;
		    try{

			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
			safeSandbox = DomainConfig.getServerSandboxCopy( db, reqHeader, new SessionData( 3L ));
		    }
		    catch ( Exception e ) {
		    }
		    finally {
			if (db != null) {
			    try {
				db.close2();
				if (safeSandbox != null) {
				    safeSandbox.setDatabase(null);
				}
			    } catch (Throwable t) {
				// Ignore
			    }
			}
		    }
		}
	    }
	} catch (Throwable t) {

	}

	return safeSandbox;
    }

    public static class NoDBUpdate implements FieldContext{
    }
    
    public static class NoPickListValidation extends NoDBUpdate {
    }

    /**
     * Process all of the columns of the persistent object's extension fields.
     * The Field's FieldData will actually contain the value of the column after processing.
     *
     * @param pc The ProcessColControl for state information and operation mode
     * @param interestingFields The extension fields of the persistent object
     */
    private void processExtraColumns(final ProcessColControl pc, final List interestingFields) throws DBInterfaceException {

    	if (interestingFields==null || interestingFields.isEmpty()) {
    		return;
    	}    	
    	for (int i=0; i<interestingFields.size(); i++) {
    		DefaultField field = (DefaultField) interestingFields.get(i);
            Slot fds=null;
            final FieldData data;
            FieldDataProvider fieldDataProvider = null;
        	if (this instanceof FieldDataProviderProvider) {
        		fieldDataProvider = ((FieldDataProviderProvider)this).getFieldDataProvider();
        	} else if (this instanceof FieldDataProvider) {
        		fieldDataProvider = (FieldDataProvider) this;        		
        	}
            
            switch (pc.mode) {
                case DO_INSERT:
                case DO_UPDATE:
                if ( readFromStream ) {
                    data = field.computeData( (FieldSandbox)null);                    
                } else {
                	data = field.getDataSafe( getSafeSandbox( (Sandbox) field.getDataCopy().getSandbox(), pc.domainConfig ), fieldDataProvider, fds, fieldDataProvider.getSummaryIterator(), field.getDefaultOperator() );
                }
                break;
                case WRITE_TO_STREAM:                	
                    data = field.getDataSafe( getSafeSandbox( (Sandbox) field.getDataCopy().getSandbox(), pc.domainConfig ), fieldDataProvider, fds, fieldDataProvider.getSummaryIterator(), field.getDefaultOperator() );
                    break;
                case READ_FROM_STREAM:
                default:
                	data = field.getFieldData();
                    break;
            }
            if (pc.mode==READ_FROM_STREAM) {
                readFromStream = true;
            }

            ColDef colDef = field.getColDef();

            if ( colDef.getUnquotedTableName() == null || colDef.getUnquotedTableName().length() == 0) {
                TableDef td = DBSchema.findTableDefByCode( field.getProviderId() );
                if (td != null) {
                    colDef.setUnquotedTableName(td.getTableName());
                } else {
                    Verify.check(false, "Could not find tableDef for " + field );
                }


                if ( ( td == null || Util.isDebugMode() ) && pc.rawValues != null && pc.rawValues.size()>0 )
                {
                	String msg = null;

                	ColDef firstColDef = (ColDef) pc.rawValues.get(0);
                	if ( firstColDef != null )
                	{
                		String tableName = firstColDef.getUnquotedTableName();
                		if ( td != null )
                		{
                			Verify.check( tableName.equals(td.getTableName()),
                					"MISMATCH in ColDefs. Mine " + td.getTableName() + " Other cols: " + tableName );
                		}
                		if ( tableName != null && tableName.length() > 0 )
                		{
                            ColDef found = DBSchema.findColDef(tableName, colDef.getUnquotedName());
                            if (found != null) {
                                colDef = found;
                                field.setColDef(found);  // keep the field's live ColDef up to date
                           } else {
                				msg = "Column " + colDef.getUnquotedName() + " not found in table " + tableName;
                            }
                		}
                		else
                		{
                			msg = "NULL or empty table name from colDefList";
                		}
                    } else {
                        msg = "NULL first column in colDefList";
			        }
                	Verify.check(msg == null, "Could not map definition for " + colDef.getUnquotedName() + " : " + msg);
                }
            }
            this.processColumn( pc, colDef, field, data, fieldDataProvider);
        }
    }

    /**
     * Process the column of one extension field according to the control's mode.
     */
    public void processColumn( final ProcessColControl pc, final ColDef colDef, final Field field, final FieldData fd, FieldDataProvider fdp) throws DBInterfaceException {
        try {
            if ( pc.mode == MAKE_FULL_COLDEF_LIST ) {
                pc.rawValues.add(colDef);
            } else {
                final boolean pk = colDef.isPrimaryKey() || pc.mode == DO_SELECT || pc.mode == BIND_PRIMARY_KEY_TO_PREP_STMT || pc.mode == MAKE_FULL_COLDEF_LIST;

                if ( pc.mode == MAKE_UPDATE_COLDEF_LIST ) {
                    if ( ! pk )
                        pc.rawValues.add(colDef);
                } else if ( fd instanceof FieldStringData ) {
                    String temp = null;
                    if ( pc.mode == DO_INSERT || pc.mode == DO_UPDATE || pc.mode == WRITE_TO_STREAM || pc.mode == BIND_PRIMARY_KEY_TO_PREP_STMT) {
                        temp = ((FieldStringData)fd).format2((FieldFormat)null);
                        if ( temp != null && temp.length() > colDef.getColLength() )
                            temp = temp.substring(0, colDef.getColLength());
                    }
                    String value = null;
                    if ( colDef.getDataType() == Types.BLOB) {
                        byte[] rawValue = null;
                        if (temp != null) {
                            try {
                                rawValue = getBlobBytes(temp, pc, colDef, true);
                            } catch (ExtException e) {
                                throw DBInterfaceException.wrap( e, this, "Exception occurred in PersistentObject.processColumn() on table "+colDef.getUnquotedTableName() + ", column " +  colDef.getUnquotedName());
                            }
                        }
                        rawValue = this.processColumn( pc, colDef, rawValue, pk);
                        try {
                            value = (String)PersistentObject.fromByteArray(rawValue, colDef);
                        } catch (Throwable t) {

                            throw DBInterfaceException.wrap( t, this, "Exception occurred in PersistentObject.processColumn() on table "+colDef.getUnquotedTableName() + ", column " +  colDef.getUnquotedName());
                        }

                    } else {
                         value = this.processColumn( pc, colDef, temp, pk );
                    }

                    if ( pc.mode == DO_SELECT )
                        field.storeData( null, fdp, new FieldStringData(null, value), null, new NoPickListValidation() );
                    else if ( pc.mode == READ_FROM_STREAM )
                        field.setDefaultValue( new FieldStringData(null, value) );
                } else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldCostData ) {
					final double value = this.processColumn( pc, colDef,
							((com.selsaza.psnext.fieldengine.FieldCostData)fd).getValue(),
                            pk );
					if ( pc.mode == DO_SELECT )
						field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldCostData( null, value ), null, new NoPickListValidation() );
					else if ( pc.mode == READ_FROM_STREAM )
						field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldCostData( null, value ) );
				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldCostRateData ) {
					double value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldCostRateData)fd).getRate(), pk );

					if ( pc.mode == DO_SELECT )
						field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldCostRateData( null, value, TimeScale.day), null, new NoPickListValidation() );
					else if ( pc.mode == READ_FROM_STREAM )
						field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldCostRateData( null, value, TimeScale.day) );
				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldDateData ) {
				    Date d =
                            this.processColumn( pc, colDef,
                                                new Date( ((FieldDateData)fd).getLongValue() ),
                                                pk);
				    if ( pc.mode == DO_SELECT )
				        field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldDateData( null, d != null ? d.getTime() : -1L), null, new NoPickListValidation() );
				    else if ( pc.mode == READ_FROM_STREAM )
				        field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldDateData( null, d != null ? d.getTime() : -1L) );
				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldTimeData ) {
				    Date d =  this.processColumn( pc, colDef, new Date( ((com.selsaza.psnext.fieldengine.FieldTimeData)fd).getTime() ), pk);
				    if ( pc.mode == DO_SELECT )
				        field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldTimeData( null, d != null ? d.getTime() : Long.MIN_VALUE), null, new NoPickListValidation() );
				    else if ( pc.mode == READ_FROM_STREAM )
				        field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldTimeData( null, d != null ? d.getTime() : Long.MIN_VALUE) );
			        } else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldUnitData ) {
                   				    double value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldUnitData)fd).getDoubleValue(), pk );

                    				    if ( pc.mode == DO_SELECT )
                    				    field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldUnitData( null, value ), null, new NoPickListValidation() );
                    				    else if ( pc.mode == READ_FROM_STREAM )
                    				    field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldUnitData( null, value ) );
                    				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldUnitRateData ) {
                                                           				    double value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldUnitRateData)fd).getRate(), pk);

                   if ( pc.mode == DO_SELECT )
				    field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldUnitRateData( null, value ), null, new NoPickListValidation() );
				    else if ( pc.mode == READ_FROM_STREAM )
				    field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldUnitRateData( null, value ) );
				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldDoubleData ) {
				    double value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldDoubleData)fd).getDoubleValue(), pk);

				     if ( pc.mode == DO_SELECT )
					field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldDoubleData( null, value ), null, new NoPickListValidation());
				     else if ( pc.mode == READ_FROM_STREAM )
					field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldDoubleData( null, value ) );
          				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldBlankableDurationData) {
                     					    long lValue = ((com.selsaza.psnext.fieldengine.FieldDurationData)fd).getDuration();
                     
                     					    if (fd.isDirty()
                     					    && fd.acceptsFormat(field.getDefaultFormat())	// Let the field handle formatting
                     					    ) {
						    lValue=-1L;
					    }

					    long value = this.processColumn( pc, colDef, lValue, pk );

					    if ( pc.mode == DO_SELECT )
					    field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldDurationData( null, value, TimeScale.day), null, new NoPickListValidation()  );
					    else if ( pc.mode == READ_FROM_STREAM )
					    field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldDurationData( null, value, TimeScale.day) );

					} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldDurationData ) {
					    long value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldDurationData)fd).getDuration(), pk );

					    if ( pc.mode == DO_SELECT )
					    field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldDurationData( null, value, TimeScale.day), null, new NoPickListValidation() );
					    else if ( pc.mode == READ_FROM_STREAM )
					    field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldDurationData( null, value, TimeScale.day) );

				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldEffortData ) {
					double value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldEffortData)fd).getHours(), pk );

				       if ( pc.mode == DO_SELECT )
                    				 field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldEffortData( null, value, TimeScale.day), null, new NoPickListValidation() );
                    				 else if ( pc.mode == READ_FROM_STREAM )
        				         field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldEffortData( null, value, TimeScale.day) );

				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldBooleanData ) {
					boolean value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldBooleanData)fd).getValue(), pk );

					if ( pc.mode == DO_SELECT )
                   					field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldBooleanData( null, value ), null,  new NoPickListValidation() );
                   					else if ( pc.mode == READ_FROM_STREAM )
                      					field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldBooleanData( null, value ) );

				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldIntegerData ) {
					final int value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldIntegerData)fd).getIntValue(), pk );

					if ( pc.mode == DO_SELECT )
					field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldIntegerData( null, value ), null, new NoPickListValidation() );
					else if ( pc.mode == READ_FROM_STREAM )
					field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldIntegerData( null, value ) );
				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldRateData) {
                                    				 double value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldRateData)fd).getRate(), pk );

              if ( pc.mode == DO_SELECT )
              field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldRateData( null, value, TimeScale.day, TimeScale.day), null, new NoPickListValidation() );
             else if ( pc.mode == READ_FROM_STREAM )
                                field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldRateData( null, value, TimeScale.day, TimeScale.day) );
			} else if ( fd instanceof ViewDefinition.FieldUDBData ) {
						        ViewDefinition.FieldUDBData fieldUDBData = (ViewDefinition.FieldUDBData)fd;
										      Object value = this.processColumn( pc, colDef, fieldUDBData.getBlock(), pk, true);

			if ( pc.mode == DO_SELECT )
					 field.storeData( null, fdp, new ViewDefinition.FieldUDBData( null, (UserDataBlock) value ), null,  new NoPickListValidation() );
			else if ( pc.mode == READ_FROM_STREAM )
				    field.setDefaultValue( new ViewDefinition.FieldUDBData( null, (UserDataBlock) value ) );
		    } else if ( colDef.getDataType() == Types.VARCHAR || ( fd != null && fd.getSqlType() == Types.VARCHAR ) ) {
                    				String temp = null;

                    				if ( pc.mode == DO_INSERT || pc.mode == DO_UPDATE || pc.mode == WRITE_TO_STREAM || pc.mode == BIND_PRIMARY_KEY_TO_PREP_STMT ) {
                    				    if ( fd != null  ) {
                                    				        temp = fd.format2( (FieldFormat)null );
                                    				    }

                    				    if ( temp != null && temp.length() > colDef.getColLength() ) {
                                    				        temp = temp.substring(0, colDef.getColLength());
                                    				    }
                                    				}

                    				String value = this.processColumn( pc, colDef, temp, pk );

                    				if ( pc.mode == DO_SELECT )
                                    				    field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldStringData(null, value), null, new NoPickListValidation() );
                                    				    else if ( pc.mode == READ_FROM_STREAM )
                                    				    field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldStringData(null, value) );
                    				} else if ( fd instanceof com.selsaza.psnext.fieldengine.FieldCostPerUnitData) {
						double value = this.processColumn( pc, colDef, ((com.selsaza.psnext.fieldengine.FieldCostPerUnitData)fd).getCost(), pk );
                        	if ( pc.mode == DO_SELECT )
                     			field.storeData( null, fdp, new com.selsaza.psnext.fieldengine.FieldCostPerUnitData( null, value ), null, new NoPickListValidation() );
                    			else if ( pc.mode == READ_FROM_STREAM )
                    			field.setDefaultValue( new com.selsaza.psnext.fieldengine.FieldCostPerUnitData( null, value ) );

                    			} else {
                    			    switch (pc.mode) {
                    				        case DO_SELECT: pc.state++; break;
                    				        case DO_INSERT:
                    				        if (pc.sqlText == null)
                    				                        // first table to be inserted becomes default to store extra values
                    				                        pc.sqlText = colDef.getUnquotedTableName();
                    				        if (pc.sqlText.equalsIgnoreCase(colDef.getUnquotedTableName()))
                    				                        pc.state++;
                    				        break;
                    				        case DO_UPDATE: if ( !pk ) pc.state++; break;
                    				    }

                    				    log.error("processExtraColumns: extra field " + field.getName() + " not processed due to unsupported data type:" + fd.getText());
                    				}
                                            }
                                        } catch (FieldPutDataException fe ) {
                                            log.warn ("processExtraColumns: extra field " + field.getName() + " not processed due to input errors:\n", fe);
                                        }

    }

    /**
     * Populate the object from an ResultSet
     *
     * @param rs ResultSet which must have all the columns defined in the persistent object
     * @throws DBInterfaceException if the PersistentObject throws an exception.
     */
    public void loadFromResultSet(ResultSet rs, DBMetaData dbmeta, List extFields)  throws DBInterfaceException {
    	
        loadFromResultSet( extFields, new ProcessColControl(DO_SELECT, rs, dbmeta));
    }
    

    /**
     * Load the columns and extension fields from the result set. The internal version and
     * session id are read only if the result set has the internal version column.
     */
    private void loadFromResultSet(List extFields, ProcessColControl pc) throws DBInterfaceException {
        try {
            pc.mode=DO_SELECT;

            processColumns(pc);
            processExtraColumns(pc, extFields);

            ResultSetMetaData rsmd = pc.resultSet.getMetaData();
            boolean found = false;
            int numColumns = rsmd.getColumnCount();
            while (!found && (numColumns > 0)) {
                if (rsmd.getColumnName(numColumns).equalsIgnoreCase(TableDef.internalVersionColumn.getUnquotedName())){
                    found=true;
                } else {
                    --numColumns;
                }
            }
            if (found) {
                internalVersion = processColumn(pc, TableDef.internalVersionColumn, internalVersion, true);
                setSessionID( processColumn(pc, TableDef.sessionIdColumn, sessionID, true) );
            }
        } catch ( Throwable t ) {
            throw DBInterfaceException.wrap( t, this, "Exception occurred while calling PersistentObject.loadFromResultSet.");
        }

    }





  public void insertToPrepStmt(PreparedStatement prepStmt, SessionData sd, List vec, ObjectInputStream inputStream, DBMetaData domainConfig)
    throws DBInterfaceException {
    insertToPrepStmt(sd, vec, new ProcessColControl(0, prepStmt, inputStream, domainConfig));
  }

  /**
   * Parameter order is fixed: the regular columns, then the extra columns from vec, then the
   * version and session id. The insert SQL must list its placeholders in that same order.
   */
  private void insertToPrepStmt(SessionData sd, List vec, ProcessColControl pcc)
    throws DBInterfaceException {
    try {
      // Collect the column definitions first to learn the table name.
      pcc.mode = 4;
      pcc.rawValues = new ArrayList();
      processColumns(pcc);
      String tableName =
        ((ColDef) pcc.rawValues.get(0)).getUnquotedTableName();
      // Mode 2 reuses the same pcc, so the parameter index keeps counting from where it stands.
      pcc.mode = 2;
      processColumns(pcc);
      processExtraColumns(pcc, vec);

      // The concurrency columns come after the extra columns, so they take the last parameter
      // positions.
      if (hasConcurColumns()) {
        if (internalVersion >= -1) {
          processColumn(
            pcc,
            new ColDef(
              TableDef.internalVersionColumn.getUnquotedName(),
              4,
              tableName,
              0),
            internalVersion,
            false);
        }
        processColumn(
          pcc,
          new ColDef(
            TableDef.sessionIdColumn.getUnquotedName(),
            3,
            tableName,
            0),
          sd.getSessionID(),
          false);
      }
    } catch (Throwable e) {
      // If a blob column set read mode but had not yet set write mode, its object is still waiting
      // in the stream. Reading it keeps the stream aligned for the next object, even though this
      // row fails.
      try {
        // Make sure the blob is read out of the stream.
        if (!pcc.isWriteMode() && pcc.isReadMode() && pcc.input != null) {
          pcc.input.readObject();
        }
      } catch (Throwable e2) {
        ExtException ee =
          ExtException.wrap(
            e2,
            "Exception occurred in PersistentObject.insertToPrepStmt()"
              + " while reading the blob from the stream");
        log.error(ee.buildReport());
      }
      // The original failure is thrown. An error while draining the stream is only logged.
      throw DBInterfaceException.wrap(
        e,
        this,
        "PerisistentObject.insertToPrepStmt()");
    }
  }

  public void updateToPrepStmt(
    PreparedStatement prepStmt,
    SessionData sd,
    List vec,
    ObjectInput inputStream,
    DBMetaData domainConfig)
    throws DBInterfaceException {
    updateToPrepStmt(sd, vec, new ProcessColControl(0, prepStmt, inputStream, domainConfig));
  }

  /**
   * Same order as the insert, followed by the primary key values for the where clause.
   */
  private void updateToPrepStmt(SessionData sd, List vec, ProcessColControl pcc)
    throws DBInterfaceException {
    try {
      // Collect the column definitions first to learn the table name.
      pcc.mode = 4;
      pcc.rawValues = new ArrayList();
      processColumns(pcc);
      String tableName =
        ((ColDef) pcc.rawValues.get(0)).getUnquotedTableName();
      pcc.mode = 3;
      processColumns(pcc);
      processExtraColumns(pcc, vec);

      if (hasConcurColumns()) {
        if (internalVersion >= -1) {
          processColumn(
            pcc,
            new ColDef(
              TableDef.internalVersionColumn.getUnquotedName(),
              4,
              tableName,
              0),
            internalVersion,
            false);
        }
        processColumn(
          pcc,
          new ColDef(
            TableDef.sessionIdColumn.getUnquotedName(),
            3,
            tableName,
            0),
          sd.getSessionID(),
          false);
      }

      // Bind the primary key for the where clause.
      pcc.mode = 6;
      processColumns(pcc);
    } catch (Throwable e) {
      try {
        // Make sure the blob is read out of the stream.
        if (!pcc.isWriteMode() && pcc.isReadMode()) {
          pcc.input.readObject();
        }
      } catch (Throwable e2) {
        ExtException ee =
          ExtException.wrap(
            e2,
            "Exception occurred in PersistentObject.updateToPrepStmt()"
              + " while reading the blob from the stream");
        log.error(ee.buildReport());
      }

      throw DBInterfaceException.wrap(
        e,
        this,
        "PerisistentObject.updateToPrepStmt()");
    }
  }

  /**
   * Binds only the primary key columns, for statements whose sole parameters are the key.
   */
  public void primaryKeyToPrepStmt(PreparedStatement prepStmt)
    throws DBInterfaceException {
    try {
      processColumns(new ProcessColControl(6, prepStmt, null, null));
    } catch (DBInterfaceException e) {
      e.prependContext("PerisistentObject.deleteToPrepStmt()");
      throw e;
    }
  }

  /**
   * Returns every column definition, the extra columns included, in the order used by insert
   * binding.
   */
  public List makeFullColDefList(List vec) throws DBInterfaceException {
    try {
      ProcessColControl pcc = new ProcessColControl(4);
      pcc.rawValues = new ArrayList();

      processColumns(pcc);
      processExtraColumns(pcc, vec);
      return pcc.rawValues;
    } catch (DBInterfaceException e) {
      e.prependContext("PersistentObject.makeFullColDefList()");
      throw e;
    }
  }

  /**
   * Returns only the columns passed with notPrimaryKey false, which are the ones bound in an
   * update.
   */
  public List makeUpdateColDefList(List vec) throws DBInterfaceException {
    try {
      ProcessColControl pcc = new ProcessColControl(5);
      pcc.rawValues = new ArrayList();

      processColumns(pcc);
      processExtraColumns(pcc, vec);
      return pcc.rawValues;
    } catch (DBInterfaceException e) {
      e.prependContext("PersistentObject.makeUpdateColDefList()");
      throw e;
    }
  }

  /**
   * Returns the value read in modes 1 and 7. Every other mode returns ival unchanged.
   */
  public int processColumn(
    ProcessColControl pcc,
    ColDef cd,
    int ival,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          // The first column bound fixes sqlText as the target table. Columns of any other table
          // are skipped, and state advances only for columns that were bound.
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setInt(pcc.state, ival);
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setInt(pcc.state, ival);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setInt(pcc.state, ival);
            pcc.state++;
          }
          break;

        // Reading advances state for every column whatever its table, so the select list must
        // match the processColumns order exactly.
        case 1: // read from result set
          ival = pcc.resultSet.getInt(pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        // Blob stream modes never touch state. Reads must follow the same order and types as the
        // writes.
        case 7: // read from blob stream
          ival = pcc.input.readInt();
          break;

        case 8: // write to blob stream
          pcc.output.writeInt(ival);
          break;

        // Adds the key value and "_" to the label for primary key columns only.
        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label = pcc.label.concat(ival + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return ival;
  }

  public long processColumn(
    ProcessColControl pcc,
    ColDef cd,
    long lval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setLong(pcc.state, lval);
            pcc.state++;
          }
          break;

        case 6: // where clause
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setLong(pcc.state, lval);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update; otherwise ignore it.
          if (!notPrimaryKey) {
            pcc.statement.setLong(pcc.state, lval);
            pcc.state++;
          }
          break;

        case 1: // read from result set
          lval = getLongFromResultSet(pcc.resultSet, pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          if (!notPrimaryKey) {
            pcc.rawValues.add(cd);
          }
          break;

        case 7: // read from blob stream
          lval = pcc.input.readLong();
          break;

        case 8: // write to blob stream
          pcc.output.writeLong(lval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label = pcc.label.concat(lval + "_");
          }
          break;
        default:
          break;
      }
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return lval;
  }


  public void processBlobColumn(
    ProcessColControl pcc,
    ColDef cd,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    // Read mode is set before anything can fail. The insert and update handlers use it to tell
    // whether this blob may still be unread from the stream.
    pcc.setReadMode(true);
    // Compressed blob columns switch the control into batch mode.
    pcc.setBatchMode(cd.isCompressed());
    try {
      switch (pcc.mode) {
        case 2 : // insert
          // Bytes already supplied in streamBytes take priority. Only when they are absent is the
          // next object read from the stream, and that object must be a byte array.
          byte[] bytes = pcc.streamBytes;
          if (bytes == null) {
            bytes = (byte[]) pcc.input.readObject();
          }
          if (log.isDebugEnabled()) {
            log.debug(cd.getUnquotedName() + " : " + (bytes != null ? Integer.toString(bytes.length) : "NULL") + " bytes in blob (processBlobColumn DO_INSERT)");
          }
          pcc.setBinary(cd, bytes);
          pcc.state++;  
          // Write mode marks the blob as consumed, so the failure handler will not read it again.
          pcc.setWriteMode(true);
          break;

        case 3 : // update
          // If it's not a read-only column then set it in the update; otherwise ignore it.
          if (!notPrimaryKey) {
            // The column is skipped when it is read only, so the stream is not read and write mode
            // stays unset.
            bytes = pcc.streamBytes;
            if (bytes == null) {
              // Kept for the insert of a create/update that finds no row to update.
              bytes = pcc.streamBytes = (byte[]) pcc.input.readObject();
            }
            if (log.isDebugEnabled()) {
              log.debug(cd.getUnquotedName() + " : " + (bytes != null ? Integer.toString(bytes.length) : "NULL") + " bytes in blob (processBlobColumn DO_UPDATE)");
            }
            pcc.setBinary(cd, bytes);
            pcc.state++;
            pcc.setWriteMode(true);
          }
          break;

        case 1 : // read from result set
          // The blob bytes are not read here; the column is only skipped.
          pcc.state++;
          break;

        case 4 : // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5 : // collect updatable column definitions
          if (!notPrimaryKey) {
            pcc.rawValues.add(cd);
          }
          break;

        default :
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(e,
                                      this,
                                      "Exception occurred in PersistentObject.processBlobColumn() on table "
                                      +
                                      cd.getUnquotedTableName() + ", column " +
                                      cd.getUnquotedName());
    }
  }


  public double processColumn(
    ProcessColControl pcc,
    ColDef cd,
    double dval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.setDouble(pcc.state, dval);
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.setDouble(pcc.state, dval);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.setDouble(pcc.state, dval);
            pcc.state++;
          }
          break;

        case 1: // read from result set
          dval = pcc.resultSet.getDouble(pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          dval = pcc.input.readDouble();
          break;

        case 8: // write to blob stream
          pcc.output.writeDouble(dval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label = pcc.label.concat(dval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return dval;
  }

  public String processColumn(
    ProcessColControl pcc,
    ColDef cd,
    String sval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            // On insert, an empty string becomes null, except in a primary key column, which keeps
            // the empty value.
            if (sval != null) {
              if (sval.length() == 0 && !cd.isPrimaryKey()) {
                sval = null;
              } else {
                // Truncate to the column length measured in the database encoding.
                String encoding = pcc.domainConfig.getDBEncoding();
                int realLength = Util.getEncodedLength(encoding, sval);
                if (realLength > cd.getColLength()) {
                  sval = Util.truncateToEncodedLength(encoding, sval, cd.getColLength());
                }
              }
            }
            pcc.statement.setString(pcc.state, sval);
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setString(pcc.state, sval);
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            if (sval != null) {
              // On update, an empty string always becomes null, primary key or not.
              if (sval.length() == 0) {
                sval = null;
              } else {
                String encoding = pcc.domainConfig.getDBEncoding();
                int realLength = Util.getEncodedLength(encoding, sval);
                if (realLength > cd.getColLength()) {
                  sval = Util.truncateToEncodedLength(encoding, sval, cd.getColLength());
                }
              }
            }
            pcc.statement.setString(pcc.state, sval);
            pcc.state++;
          }
          break;

        case 1: // read from result set
          sval = pcc.resultSet.getString(pcc.state);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.rawValues.add(cd);
          }
          break;

        case 7: // read from blob stream
          // Blob stream strings are written as objects, so a null survives the round trip until
          // the conversion below.
          sval = (String) pcc.input.readObject();
          break;

        case 8: // write to blob stream
          // Convert empty strings to null.
          if (sval != null && sval.length() == 0) {
            sval = null;
          }
          pcc.output.writeObject(sval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label = pcc.label.concat(sval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
      // Convert null strings to empty strings.
      if (sval == null) {
        sval = "";
      }
    } catch (Throwable e) {
      // This value is not returned, because the exception is always thrown.
      if (sval == null) {
        sval = "";
      }
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());

    }

    return sval;
  }

  /**
   * Converts a java.util.Date to a java.sql.Timestamp. Negative times map to -1000 ms;
   * otherwise the daylight saving time setting is removed from the date first.
   * @param bWithDST: allows to keep DST setting(case of 'create timestamp')
   *
   */
  public Timestamp getTimestamp(Date dt, boolean bWithDST){
    Timestamp returnDate = null;
    if (dt!= null){
      if (dt.getTime() < 0)
        returnDate = new Timestamp(-1000);
      else{
        if (!bWithDST)
          dt=Util.removeDST(dt);
         returnDate = new Timestamp(dt.getTime());

      }
    }
    return returnDate ;
  }

  public Date getDate(Timestamp ts) {
    Date date=null;
    if (ts!=null)
      date = new Date(ts.getTime());
    return date;
  }

  /**
   * Negative times give null. Zero gives the epoch itself.
   */
  public static Date getDate(long ts) {
    Date date=null;
    if (ts>=0)
      date = new Date(ts);
    return date;
  }

  // Shared date handling; bWithDST keeps the daylight saving time setting when converting.
  private Date internalDateProcessColumn(
    ProcessColControl pcc,
    ColDef cd,
    Date dateval,
    boolean notPrimaryKey,
    boolean bWithDST)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setTimestamp(pcc.state, getTimestamp(dateval, bWithDST));
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise
          // ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setTimestamp(pcc.state, getTimestamp(dateval, bWithDST));
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setTimestamp(pcc.state, getTimestamp(dateval, bWithDST));
            pcc.state++;
          }
          break;

        case 1: // read from result set
          // A stored negative time comes back as Date(-1) rather than its stored value, so it
          // still reads as negative.
          dateval = getDate(pcc.resultSet.getTimestamp(pcc.state));
           if (dateval !=null && dateval.getTime() < 0)
                 dateval = new Date(-1);
           else{
                 if (!bWithDST){
                     dateval = Util.restoreDST(dateval);
                 }
           }
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          // The stream holds the Date object as it is, with no DST adjustment.
          dateval = (Date) pcc.input.readObject();
          break;

        case 8: // write to blob stream
          pcc.output.writeObject(dateval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label = pcc.label.concat(dateval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return dateval;
  }

  public Date processColumn(
    ProcessColControl pcc,
    ColDef cd,
    Date dateval,
    boolean notPrimaryKey)
    throws DBInterfaceException {
    return internalDateProcessColumn(pcc, cd, dateval, notPrimaryKey, false);
  }

  public Date processColumnWithDST(
    ProcessColControl pcc,
    ColDef cd,
    Date dateval,
    boolean notPrimaryKey)
    throws DBInterfaceException {
    return internalDateProcessColumn(pcc, cd, dateval, notPrimaryKey, true);
  }

  /**
   * Booleans are stored as the strings "1" and "0".
   */
  public boolean processColumn(
    ProcessColControl pcc,
    ColDef cd,
    boolean bval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setString(pcc.state, bval ? "1" : "0");
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setString(pcc.state, bval ? "1" : "0");
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setString(pcc.state, bval ? "1" : "0");
            pcc.state++;
          }
          break;

        case 1: // read from result set
          String s = pcc.resultSet.getString(pcc.state);
          // Anything other than "1", SQL NULL included, reads as false.
          bval = "1".equals(s);
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          bval = pcc.input.readBoolean();
          break;

        case 8: // write to blob stream
          pcc.output.writeBoolean(bval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label = pcc.label.concat(bval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return bval;
  }

  public char processColumn(
    ProcessColControl pcc,
    ColDef cd,
    char cval,
    boolean notPrimaryKey)
    throws DBInterfaceException {

    Verify.isTrue(!cd.isPrimaryKey() || notPrimaryKey, "Primary key must be read only.");

    // Boxed once so that each binding mode can use toString.
    Character charVal = new Character(cval);

    try {
      switch (pcc.mode) {
        case 2: // insert
          if (pcc.sqlText == null)
            pcc.sqlText = cd.getUnquotedTableName();
          if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
            pcc.statement.setString(pcc.state, charVal.toString());
            pcc.state++;
          }
          break;

        case 6: // where clause
          // If it's a primary key then add it to the where clause; otherwise ignore.
          if (cd.isPrimaryKey()) {
            if (pcc.sqlText == null)
              pcc.sqlText = cd.getUnquotedTableName();
            if (pcc.sqlText.equalsIgnoreCase(cd.getUnquotedTableName())) {
              pcc.statement.setString(pcc.state, charVal.toString());
              pcc.state++;
            }
          }
          break;

        case 3: // update
          // If it's not a read-only column then
          // set it in the update list; otherwise ignore.
          if (!notPrimaryKey) {
            pcc.statement.setString(pcc.state, charVal.toString());
            pcc.state++;
          }
          break;

        case 1: // read from result set
          String ps = pcc.resultSet.getString(pcc.state);
          // A null or empty column reads as character 0.
          if (ps != null && ps.length() > 0)
            cval = ps.charAt(0);
          else
            cval = 0;
          pcc.state++;
          break;

        case 4: // collect all column definitions
          pcc.rawValues.add(cd);
          break;

        case 5: // collect updatable column definitions
          // If it's not a read-only column then
          // add it to the list; otherwise ignore.
          if (!notPrimaryKey)
            pcc.rawValues.add(cd);
          break;

        case 7: // read from blob stream
          cval = pcc.input.readChar();
          break;

        case 8: // write to blob stream
          pcc.output.writeChar(cval);
          break;

        case 9: // instance key
          if (cd.isPrimaryKey()) {
            pcc.label = pcc.label.concat(cval + "_");
          }
          break;
        default:
          break;
      } // switch on mode
    } catch (Throwable e) {
      throw DBInterfaceException.wrap(
        e,
        this,
        "Exception occurred in PersistentObject.processColumn() on table "
          + cd.getUnquotedTableName()
          + ", column "
          + cd.getUnquotedName());
    }

    return cval;
  }

  /**
   * Wraps a byte array for Externalizable streams. The serialVersionUID and the field layout must
   * stay fixed, or streams written earlier will not read back.
   */
  private static class ByteArrayWrapperObject implements Externalizable {
    public static final long serialVersionUID = -7778982407288294746L;

    public ByteArrayWrapperObject() {
    }

    public ByteArrayWrapperObject(byte[] bytes) {
      this.bytes = bytes;
    }
    public byte[] bytes;

    public void writeExternal(ObjectOutput oos) throws IOException {
      // A leading int 0 comes before the bytes. readExternal reads and discards it, so the two
      // methods must change together.
      oos.writeInt(0);
      oos.writeObject(bytes);
    }

    public void readExternal(ObjectInput ois)
      throws IOException, ClassNotFoundException {

      ois.readInt();
      bytes = (byte[]) ois.readObject();
    }

  }


    // Compressed columns are wrapped in a ByteArrayWrapperObject and processed as objects
    public byte[] processColumn(ProcessColControl pc, ColDef colDef, byte[] data, boolean readOnly, boolean offCheckParameters) throws DBInterfaceException {
        Verify.isTrue(!colDef.isPrimaryKey() || readOnly, "Primary key must be read only.");

        if (colDef.isCompressed()) {
            ByteArrayWrapperObject dataObj = null;
            if (pc.isWriteOperation()) {
                dataObj = new ByteArrayWrapperObject(data);
            }
            ByteArrayWrapperObject result = (ByteArrayWrapperObject) processColumn(pc, colDef, dataObj, readOnly, offCheckParameters);
            if (pc.isReadOperation() && result != null && result.bytes != null) {
                return result.bytes;
            } else {
                return data;
            }
        }

        try {
            switch (pc.mode) {
                case 1: // read from the result set
                    if (colDef.getDataType() == Types.BLOB && pc.getMetaData().isBlobDataTypeSupported()) {
                        Blob blob = pc.resultSet.getBlob(pc.state);
                        if (blob != null) {
                            data = blob.getBytes(1, (int) blob.length());
                        }
                    } else {
                        data = pc.resultSet.getBytes(pc.state);
                    }
                    pc.state++;
                    break;

                case 2: // insert
                    if (pc.sqlText == null) {
                        pc.sqlText = colDef.getUnquotedTableName();
                    }
                    if (pc.sqlText.equalsIgnoreCase(colDef.getUnquotedTableName())) {
                        pc.setBinary(colDef, data);
                        pc.state++;
                    }
                    break;

                case 3: // update
                    if (!readOnly) {
                        pc.setBinary(colDef, data);
                        pc.state++;
                    }
                    break;

                case 4: // collect all columns
                    pc.rawValues.add(colDef);
                    break;

                case 5: // collect the updatable columns
                    if (readOnly) {
                        break;
                    }
                    pc.rawValues.add(colDef);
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
            switch (pc.mode) {
                case 1: // read from the result set
                    byte[] data = null;
                    // First retrieve blob as byte array
                    if (colDef.getDataType() == Types.BLOB && pc.getMetaData().isBlobDataTypeSupported()) {
                        Blob blob = pc.resultSet.getBlob(pc.state);
                        if (blob != null) {
                            data = blob.getBytes(1, (int) blob.length());
                        }
                    } else {
                        data = pc.resultSet.getBytes(pc.state);
                    }
                    if (pc.valueMap != null && !offCheckParameters) {
                        // store the raw bytes instead of deserializing them
                        pc.valueMap.put(colDef, data);
                    } else {
                        // deserialize the object
                        obj = (data != null ? fromByteArray(data, colDef) : null);
                    }
                    pc.state++;

                    break;

                case 2: // insert
                    if (pc.sqlText == null) {
                        pc.sqlText = colDef.getUnquotedTableName();
                    }
                    if (pc.sqlText.equalsIgnoreCase(colDef.getUnquotedTableName())) {
                        data = getBlobBytes(obj, pc, colDef, offCheckParameters);
                        if (log.isDebugEnabled()) {
                            log.debug(colDef.getUnquotedName() + " : " + (data != null ? Integer.toString(data.length) : "NULL") + " bytes in blob (processColumn DO_INSERT)");
                        }
                        pc.setBinary(colDef, data);
                        pc.state++;
                    }
                    break;

                case 3: // update
                    if (!readOnly) {
                        data = getBlobBytes(obj, pc, colDef, offCheckParameters);
                        if (log.isDebugEnabled()) {
                            log.debug(colDef.getUnquotedName() + " : " + (data != null ? Integer.toString(data.length) : "NULL") + " bytes in blob (processColumn DO_UPDATE)");
                        }
                        pc.setBinary(colDef, data);
                        pc.state++;
                    }
                    break;

                case 4: // collect all columns
                    //always accumulate the column defs
                    pc.rawValues.add(colDef);
                    break;

                case 5: // collect the updatable columns
                    //add update ids only to not read only
                    if (readOnly) {
                        break;
                    } else {
                        pc.rawValues.add(colDef);
                    }

                    break;

                case 7: // read from the stream
                    Object blob = pc.input.readObject();
                    if (blob instanceof byte[]) {
                        data = (byte[]) blob;
                    } else { //probably null
                        data = null;
                    }
                    if (pc.valueMap != null && !offCheckParameters) {
                        // store the raw bytes instead of deserializing them
                        pc.valueMap.put(colDef, data);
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
            if (pc.valueMap != null && !offCheckParameters) {
                // Get data from bytes and not from object
                data = (byte[]) (byte[]) pc.valueMap.get(colDef);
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
            e.prependContext("Exception occurred in PersistentObject.processDateColumn()) on table " +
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
            e.prependContext("Exception occurred in PersistentObject.processDateColumn()) on table " +
                    colDef.getUnquotedTableName() + ", column " + colDef.getUnquotedName());
            throw e;
        }
    }

    public RemoteSaveSession beginRemoteSave(SessionData sessionData, DBReqHeader dummyHeader,
            boolean offDuplicatePKEChecking, List extParams) throws HttpIOException, ExtException {
        return beginRemoteSave(sessionData, dummyHeader, offDuplicatePKEChecking, true, extParams);
    }

    /**
     * Begins a remote save given the request header and the client user it is made for: the
     * session data of the current client session, which that user is logged in with, addresses
     * the server.
     */
    public RemoteSaveSession beginRemoteSave(DBReqHeader dbReqHeader, User user,
            boolean offDuplicatePKEChecking, boolean skipCheck, List extParams) throws HttpIOException, ExtException {
        return beginRemoteSave(Util.getSessionData(), dbReqHeader, offDuplicatePKEChecking, skipCheck, extParams);
    }

    /**
     * Begins a remote save for the client session of the given id (TimesheetPlugin, ProcessSquares):
     * the server is told the domain by that session's request header.
     */
    public RemoteSaveSession beginRemoteSave(SessionData sessionData, long sessionId,
            boolean offDuplicatePKEChecking, boolean skipCheck, List extParams) throws HttpIOException, ExtException {
        return beginRemoteSave(sessionData, (Object) Client.getDBReqHeader(), offDuplicatePKEChecking, skipCheck, extParams);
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
            if (pc.isReadMode()) {
                BlobOutputStream blobOut = null;
                byte[] blob = toByteArray(pc.isBatchMode());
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
                e.prependContext("PersistentObject.remoteInsert()");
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

            if (pc.isReadMode()) {
                BlobOutputStream blobOut = null;
                byte[] blob = toByteArray(pc.isBatchMode());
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
                e.prependContext("PersistentObject." + updateType);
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
                e.prependContext("PersistentObject.remoteDelete()");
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
                e.prependContext("PersistentObject.remoteLock()");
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
                e.prependContext("PersistentObject.remoteUnlock()");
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
        } catch (EOFException e) {
            log.warn("***** EOF in PersistentObject.endRemoteSave() for " + getClass().getName());
        } catch (ClassNotFoundException e) {
            RemoteSaveSession.getConnection(rss).closeResponse();
            throw new DBInterfaceException(e,"Exception occurred in PersistentObject.endRemoteSave() for "+getClass().getName());
        } catch (IOException e) {
            String msg = MessageFormat.format(res.getString("communication_err_endRemoteSave"),
                    new Object[] { getClass().getName() });
            RemoteSaveSession.getConnection(rss).closeResponse();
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
        return beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), query, queryParams, false, null, offset, size, null);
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

        conn = new ServletConnection(sessionData, "remoteSelect", query, queryParams instanceof String ? (String) queryParams : null);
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
                conn.processResponseHeader(dataDictionary);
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
                obj = doDataRead(conn);
            } else if (response.equals("Failure")) {
                ServletError error = (ServletError) conn.getResponseStream().readObject();
                throw new ServletException(error, "Exception occurred while calling getNextRemoteRecord");
            }
        }

        catch (EOFException e) {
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
        } catch (EOFException eofe) {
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
                    servConn.markAudit (byteArray.length);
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

        domainConfigData = PSServlet.getConfigData (database.getConnParam().getDomainPath());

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

            query.append (") ").append (values.toString()).append (")");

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

        domainConfigData = PSServlet.getConfigData (database.getConnParam().getDomainPath());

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
		if(PSServlet.getConfigData(db.getConnParam().getDomainPath()).getBackupPreventUpdates())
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
		if(PSServlet.getConfigData(db.getConnParam().getDomainPath()).getBackupPreventUpdates())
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
			
			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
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
						pcc.mode = 8;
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
				dbie.prependContext("PersistentObject.remoteSelectProcessor(), " + poDescription);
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

			db = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
			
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
		if(PSServlet.getConfigData(db.getConnParam().getDomainPath()).getBackupPreventUpdates())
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
            db = new Database(hdr.getConnParam(), hdr.getMetaData(), hdr.getTimeout());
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

                db = new Database(hdr.getConnParam(), hdr.getMetaData(), hdr.getTimeout()); //create a DB connection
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
                    exceptionLoc.setLength(0);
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
                        // a record no longer locked (an immediate update already unlocked it) is left as it is
                        if (recsUnlocked > 1) {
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
                    exc.prependContext(exceptionLoc.toString());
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
			dbExc.prependContext("PersistentObject.getCompositePrimaryKey()");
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
        ctrl.totalInlineBytes = 0;
        if (ctrl.blobValues != null && !ctrl.blobValues.isEmpty())
        {
            List blobCols = ctrl.blobDefs;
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
                    ps.setQueryTimeout(db.getFlags());
                }
                catch (SQLException e) {}

                processColumns(new ProcessColControl(6, ps, null, null));
                rs = ps.executeQuery();
                OracleSupport.writeBlobs(rs, ctrl);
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
                    ctrl.blobValues.clear();
                    ctrl.blobDefs.clear();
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
                ps.setQueryTimeout(db.getFlags());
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
                ps.setQueryTimeout(db.getFlags());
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
                Client.getDBReqHeader(), false, true, null);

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
            setInternalLock(Client.getUser().getInternalId());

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
                Client.getDBReqHeader(), false, true, clientFields);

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
    		clientFields = ((Sandbox)sandbox).getFieldListProvider(attachField.getProviderId()).getFieldsReferencing(attachField);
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
	    			Util.getDBReqHeader(), className, whereClauseOrRecord, clientFields);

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
	    			Util.getDBReqHeader(), blobCol, whereClause, selectSensitive);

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
