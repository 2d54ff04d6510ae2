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
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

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
    	return getInternalLock() == Client.getCurrentUser().getInternalID() && getSessionID()==Client.getSessionData().getSessionID();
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
        
        BasicUser u = Util.getClientSandbox().getUserDirectory().findUser(getInternalLock());
        if (u != null) {
        	result = MessageFormat.format(res.getString( "FullUserDisplay" ), u.toString(), u.getLoginID() );
        } else {
        	result = MessageFormat.format(res.getString( "MissingUser" ), Long.toString(getInternalLock()));        
        }
        
        if (getSessionID()<0) {
        	result += res.getString("OfflineSessionAppend");
        } else if (getSessionID()==Long.MAX_VALUE) {
        	result += res.getString("PendingSessionAppend");
        } else if (Client.getCurrentUser().getInternalID()==getInternalLock()) {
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

			db = new Database( reqHeader.getDriver(), reqHeader.getUrl(), reqHeader.getDbName() );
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
                        byte[] rawValue = this.processColumn( pc, colDef, (byte[]) null, pk);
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
                                                new Date( ((com.selsaza.psnext.fieldengine.FieldDateData)fd).getDateMillis() ),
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


}
