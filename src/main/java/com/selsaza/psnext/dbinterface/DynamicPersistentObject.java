package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;


public class DynamicPersistentObject extends PersistentObject implements FieldDataProvider {
	
	/**
	 * To keep inner classes from failing when the serialVersionUID is calculated
	 * automatically due to code changes.
	 */
	private static final long serialVersionUID = 1;

	// *** C L A S S    V A R I A B L E S ***
	private static Log log = Log.getLog(DynamicPersistentObject.class);
	
	// *** I N S T A N C E    V A R I A B L E S ***
	/** 
	 * The fields and their data. Type is Map<ColDef, FieldData>.
	 */
	public HashMap fieldData;
	
	/**
	 * The domain that stores this object.
	 */
	public String domain;
	
	/**
	 * Did we get keys for this object?
	 */
	public boolean hasKeys  = false;
	
	/**
	 * The field engine Object that represents this PersistentObject.
	 */
	private transient FieldDataProvider provider; 
	
	/**
	 * Normally true.
	 */
	public boolean writeNow = true;
	
	/**
	 * Provider id returned when there is no provider.
	 */
	private transient int providerId = -1;
	
	// *** C O N S T R U C T O R S    A N D    F A C T O R I E S ***
	public DynamicPersistentObject() {
		super();
	}

	public DynamicPersistentObject(Sandbox sbox) {
		super();
		fieldData = new HashMap();
	}
	
	public DynamicPersistentObject(Sandbox sbox, int providerId, int dbstate) { 
		this(sbox);
		this.providerId = providerId;
		setDBstate(dbstate);
	}

	/**
	 * @param provider becomes the field data provider for this data; when provider is set, 
	 * the field data is cleared.
	 */
	public void setProvider (FieldDataProvider provider) {
		fieldData.clear();
		this.provider = provider;
	}
	
	public FieldDataProvider getProvider () {
		return provider;
	}
	
	/**
	 * Provider equals null on server, in that case only return cached id for view
	 * @return the field data provider id
	 */
	public int getProviderId () {
		if (provider == null)
			return providerId;
		return provider.getFieldDataProviderId();
	}
	
	@Override
	public String toString() {
		String str = describe();
		if (provider instanceof ViewFieldDataProvider) 
			return str + "\nVFDP = " + ((ViewFieldDataProvider)provider).describe(false);
		else 
			return str + "\nVFDPid = " + Integer.toString(providerId);
	}
	
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append("DPO::");
		sb.append(getDBstateString());
		if (domain != null) {
			sb.append("/domain=");
			sb.append(domain);
		}
		if (!hasKeys) {
			sb.append("/NOKEYS");
		}
		sb.append("/writenow=");
		sb.append(writeNow);
		sb.append("\ndata=");
		sb.append(fieldData.toString());
		return sb.toString();
	}

	public DynamicPersistentObject(Sandbox sbox, FieldDataProvider provider, int dbstate) throws ExtException {
		this.provider = provider;
		fieldData = new HashMap();
		ViewDefinition viewDef = sbox.getViewDefinition(provider.getFieldDataProviderId());
		if (viewDef == null) {
			throw new ExtException(MessageFormat.format("A Data View definition could not be found for {0}(FDP ID {1})", provider, Integer.toString(provider.getFieldDataProviderId())));
		}
		
		domain = viewDef.getComment();

		// state 2 inserts, state 4 deletes
		boolean insert = dbstate == 2;
		if (!viewDef.hasPrimaryKey()) {
			if (dbstate == 4) {
				throw new ExtException(MessageFormat.format("Deletion of records from Views which have no keys is not supported. Object = {0}(FDP ID {1})", provider, Integer.toString(provider.getFieldDataProviderId())));
			}
			dbstate = 2;
			insert = true;
		}
		
		List fields = null;
		if (insert) {
			fields = viewDef.getDataFields();
		    provider.getUserDataBlock().mergeFieldList(fields);
		} else {
			fields = viewDef.getPrimaryKeyFields();
		}
			
		Iterator iter = fields.iterator();
		while(iter.hasNext()) {
			DefaultField field = (DefaultField)iter.next();
			loadField(sbox, provider, field);
		}
		setDBstate(dbstate);
	}
	
	public void loadField(Sandbox sbox, FieldDataProvider provider, DefaultField field) {
		ColDef colDef = field.getColDef();
		FieldData data = null;
		boolean includeCheckForIidColInView = false;
		if (colDef == null) {
			ViewFieldListProvider vflp = sbox.getViewFieldListProvider(provider.getFieldDataProviderId());
			if (vflp != null) {
				colDef = vflp.viewDefinition.getObjectDataColDef();	
				if (colDef != null) {
					if (!fieldData.containsKey(colDef)) {
						data = new ViewDefinition.FieldUDBData(sbox, provider.getUserDataBlock());		
					} else {
						includeCheckForIidColInView = true;
					}
				}
			}
		} else if (field instanceof ViewField && ((ViewField)field).hasPickList()) {
			// Can't fetch data from a PickList
			includeCheckForIidColInView = true;
		} else {
			data = field.fetchData((FieldSandbox) sbox, provider, (Slot) null);
		}
		if (data != null && colDef != null) {
			putData(colDef, data);
		} else if (!includeCheckForIidColInView) {
			// The view's list provider is looked up only to report it.
			ViewFieldListProvider vflp = sbox.getViewFieldListProvider(provider.getFieldDataProviderId());
			Verify.check(data != null && colDef != null,
					MessageFormat.format("Data cannot be saved.\n"+
							"Field {0} is not exposed and DV {1} is not enabled for UDFs", 
							new Object[] {field, vflp}));
		}
	}
	
	/**
	 * Sets the value of one column of this object: the data is stored under the field's column
	 * (see putData). A view without that column (a null field, e.g. no version id column) gets
	 * nothing.
	 */
	public void setValue(Field field, FieldData value) {
		if (field instanceof DefaultField && ((DefaultField) field).getColDef() != null) {
			putData(((DefaultField) field).getColDef(), value);
		}
	}

	public void putData(ColDef colDef, FieldData fieldData2) {
		if (colDef.isPrimaryKey()) {
			hasKeys = true;
		}
		fieldData.put(colDef, fieldData2);		
	}
	
	public void saveRemote() throws HttpIOException, ExtException {
		PersistentObject.RemoteSaveSession rss;
		if (domain != null) {
			 rss = beginRemoteSave(Util.getSessionData(), domain, false, false, null);
		} else {
			rss = beginRemoteSave(Util.getSessionData(), Util.getDBReqHeader(), false, false, null);
		}
		remoteStateUpdate(rss, null);
				
		ArrayList failList = endRemoteSave(rss);
		if (!failList.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			if (domain != null) {
				sb.append("Errors encountered processing a View Table update for domain:" + domain + "\n");
			} else {
				sb.append("Errors encountered processing a View table update for default domain:\n"); 
			}
			sb.append(ServletError.errListToString(failList, true, true));
			throw new ExtException(sb.toString());
		} else {
			if (provider instanceof ViewFieldDataProvider) {
				((ViewFieldDataProvider)provider).setDBstate(1);
				((ViewFieldDataProvider)provider).dynamicObject = null;
			}
		}		
	}
	
	public String getDomain() {
		return domain;
	}
	
	/**
	 * Marks the view providers of the given objects as unchanged and
	 * clears their dynamic objects.
	 * @param dpols
	 */
	public static void resetViewStates(List dpols) {
		if (dpols != null) {
			ListIterator iter = dpols.listIterator();
			while (iter.hasNext()) {
				DynamicPersistentObject dpo = (DynamicPersistentObject)iter.next();
				if (dpo.provider instanceof ViewFieldDataProvider) {
					((ViewFieldDataProvider)dpo.provider).setDBstate(1);
					((ViewFieldDataProvider)dpo.provider).dynamicObject = null;
				}
			}
		}
	}

	/**
	 * Puts the internal IDs for other connected tables, and also updates
	 * the corresponding fields in the UDBs and keys. 
	 * @param sbox
	 * @param provider
	 * @param dpos
	 * @param keysToIids
	 */
	public static void fillInternalIds(Sandbox sbox, FieldDataProvider provider, 
			List dpos, Map keysToIids) {
		ListIterator outerIter = dpos.listIterator();
		while (outerIter.hasNext()) {
			DynamicPersistentObject dpo = (DynamicPersistentObject)outerIter.next(); 
			ViewFieldDataProvider viewProvider = null;
			if (dpo.provider instanceof ViewFieldDataProvider) {
				viewProvider = (ViewFieldDataProvider)dpo.provider ;
			}
			ViewDefinition vd = sbox.getViewDefinition(dpo.getProviderId());
			List viewFields = vd.copyViewFields();
			Iterator iter = viewFields.iterator();
			while (iter.hasNext()) {
				ViewField vf = (ViewField)iter.next();
				Field f = vf.getField();
				//
				// Are we an internal IID? If so, put its data into the fieldData pool
				if (f instanceof ViewDefinition.InternalIDField) {
					FieldData fd = null;
					int id_type = ((ViewDefinition.InternalIDField)f).getIidType();
					FieldDataProvider expensiveProvider = provider;
					if (viewProvider != null) {
						DelayedSaveProvider.DelayedSave ds = viewProvider.resolveDelayedSave(null);
						if (ds instanceof FieldDataProvider) {
							expensiveProvider = (FieldDataProvider)ds;
						}
					}
					
					if (id_type == 2 && viewProvider != null) {
						Long val = (Long)keysToIids.get(viewProvider.getKey(id_type));
						if (val != null) fd = new FieldDoubleData(sbox, val.doubleValue());
					} else if (id_type == 0) {
						fd = vf.getField().fetchData((FieldSandbox) sbox, expensiveProvider, (Slot) null);
					}

					if (fd != null) {
						dpo.putData(vf.getColDef(), fd);
						if (viewProvider != null) {
							try {
								viewProvider.getUserDataBlock().putFieldData(sbox, vf, viewProvider, fd, null);
								viewProvider.updateKey(vf, fd);
							} catch (FieldPutDataException e) {
								// The key can't be updated; ignored
							}
						}
					}
				}
			} 
		}
	}
	
	
	public static void saveAll(DBReqHeader req, SessionData sessionData, List list) throws ExtException {
			GenerateView.DirtyableDBMap dbMap = new GenerateView.DirtyableDBMap();
			boolean commitSuccess = false;
			try {
				ListIterator iter = list.listIterator();
				while (iter.hasNext()) {
					DynamicPersistentObject dpo = (DynamicPersistentObject)iter.next();
					// state 1: unchanged
					if (dpo.getDBstate() != 1) {
						GenerateView.DirtyableDatabase dbase;
						String dom = dpo.getDomain(); 
						if (dom != null) {
							dbase = (GenerateView.DirtyableDatabase)dbMap.get(dom);
							if (dbase == null) {
								DomainConfig dc = PSServlet.getConfigData(dom);
								if (dc == null) {
									throw new ExtException(MessageFormat.format("Cannot find domain data for target domain {0}", dom));
								}
								dbase = new GenerateView.DirtyableDatabase(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(),
									dc.getDBReqHeader().getTimeout());
								dbase.dirty = true;
								dbase.getConnection().setAutoCommit(false);
								dbMap.put(dom, dbase);
							}
						} else {
							dbase = (GenerateView.DirtyableDatabase)dbMap.get("");
							if (dbase == null) {
								dbase = new GenerateView.DirtyableDatabase(req.getConnParam(), 
									req.getMetaData(), req.getTimeout());
								dbase.getConnection().setAutoCommit(false);
								dbMap.put("", dbase);
								dbase.dirty = true;
							}
						}
						try {
							dpo.saveToDatabase(dbase, sessionData);
						} catch (Throwable t) {
							// May have left transaction in undefined state. Roll back.
							try {
								dbase.getConnection().rollback();
							} catch (Throwable t1) {
								Verify.reportThrowable(t1, "Error during rollback.");
							}
							throw t;
						}
					}
				}
				dbMap.commitAll();
				commitSuccess = true;
			} catch (Throwable t) {
				throw ExtException.wrap(t, "Exception while processing view updates on server");
			} finally {
				dbMap.endAll(!commitSuccess); 
			}
	}
	
	/**
	 * Provides a delegate save scheme for saving DJPOs.
	 * @param provider either a DelayedSaveProvider or ViewFieldDataProvider
	 * @throws HttpIOException
	 * @throws ExtException
	 */
	public void saveUsing(Object provider, boolean dumpTestRequired) throws HttpIOException, ExtException {
		DelayedSaveProvider.DelayedSave ds = null;
		if (provider instanceof DelayedSaveProvider) {
			ds = ((DelayedSaveProvider) provider).getDelayedSave();
		} else if(provider instanceof ViewFieldDataProvider) {
			ds = ((ViewFieldDataProvider) provider).getDelayedSave2();
		}
		if (ds != null) {
			// we have a delayed save object, so queue for batch save
			ds.addObject(this);
		} else if (dumpTestRequired) {
			// save immediately
			saveRemote();
		}
	}
	
	public static void saveRemoteList(List list) throws ExtException {
		if (list.isEmpty()) {
			return;
		}
		RemoteSaveSession rss;
		Iterator iter = list.iterator();
		DynamicPersistentObject dpo = (DynamicPersistentObject)iter.next();
		if (dpo.getDomain() != null) {
			rss = dpo.beginRemoteSave(Util.getSessionData(), dpo.getDomain(),
					false, false, null);
		} else {
			rss = dpo.beginRemoteSave(Util.getSessionData(), Util.getDBReqHeader(),
					false, false, null);
		}
		while(iter.hasNext()) {
			dpo.remoteStateUpdate(rss, null);
			dpo = (DynamicPersistentObject)iter.next();
		}
		dpo.remoteStateUpdate(rss, null);
		ArrayList failList = dpo.endRemoteSave(rss);
		if (!failList.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			if (dpo.getDomain() != null) {
				sb.append("Errors encountered processing a View Table update for domain:" + dpo.getDomain() + "\n");
			} else {
				sb.append("Errors encountered processing a View table update for default domain:\n"); 
			}
			sb.append(ServletError.errListToString(failList, true, true));
			throw new ExtException(sb.toString());
		}
	}

	
	public boolean getHasKeys() {
		return hasKeys;
	}
	
	// **************************** SQL CODE GENERATING METHODS **************************
	
	/**
	 * Saves an individual DynamicPersistentObject to the database. Note
	 * that this only tries an update if keys exist.
	 */
	public int saveToDatabase(Database database, SessionData sessionData) throws ExtException {
		// states: 4 delete, 2 insert, 5 insert if not existing
		if (getDBstate() == 4) {
			return delete(database, sessionData, false);
		} else if ((getDBstate() == 2) || !getHasKeys()) {
			// Shortcut - don't try to update if we know nothing exists
		} else {
			int rows = update(database, sessionData, null);
			if (rows != 0) {
				return 1;
			} else {
				// If not, it is possible that the object wasn't in 
				// the database before, and if so, we can ignore all 
				// the warnings that the Database might have received.
				if (database.getWarnings() != null) {
					database.getWarnings().clear();
				}
			}
		}
		if (getDBstate() == 2 || getDBstate() == 5) {
			return insert(database, sessionData, null);
 		} else {
			throw new ExtException("Can not do an UPDATE since there is not an existing record for this View.");
		}
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
	 */
	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException {
		// Modes 7 and 8 process the raw data
		if (control.mode == 8 || 
				control.mode == 7) { 
			fieldData = (HashMap)processRawData(control, fieldData);
		} else {
			Iterator iter = fieldData.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				ColDef colDef = (ColDef)entry.getKey();
				FieldData fieldData = (FieldData)entry.getValue();
				processColumn(control, colDef, null, fieldData, this);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#hasConcurColumns()
	 */
	@Override
	public boolean hasConcurColumns() {
		return false;
	}

	@Override
	public int getFieldDataProviderId() {
		return 0;
	}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		return null;
	}

	@Override
	public long getInternalId() {
		return 0L;
	}

	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	@Override
	public UserDataBlock getUserDataBlock() {
		return null;
	}

	@Override
	public boolean isUndoable() {
		return false;
	}

	public static class ForSelectCriteria extends DynamicPersistentObject {

		/**
		 * To keep inner classes from failing when the serialVersionUID is calculated
		 * automatically due to code changes.
		 */
		private static final long serialVersionUID = 2L;

		public ForSelectCriteria() {
			super();
			fieldData = new HashMap();
		}
		
		@Override
		public PreparedStatement prepSelect(String whereClause, Database database, List list) throws DBInterfaceException {
			PreparedStatement ps = super.prepSelect(buildPrimaryKeyWhereClause(database.getMetaData(), makeUpdateColDefList(null)), database, list);
			primaryKeyToPrepStmt(ps);
			return ps;
		}
		@Override
		public void putData(ColDef colDef, FieldData fieldData2) {
			if (!colDef.isPrimaryKey()) {
				// use a copy marked as primary key so it becomes a select criterion
				colDef = new ColDef(colDef);
				colDef.setPrimaryKey(true);
			}
			super.putData(colDef, fieldData2);
		}


	}
	
	// ***** REMOTE CALLS *****
	
	public static void delayedSaveRequest(SessionData sessionData, DBReqHeader header, List savedata) 
		throws ExtException {
		ServletConnection sc = null;
		try {
			sc = new ServletConnection(sessionData, "delayedSaveReq");
			sc.getRequestStream().writeObject(header);
			sc.getRequestStream().writeObject(savedata);
			sc.closeRequest();

			sc.getResponseReader();
			
			sc.closeResponse();
		} catch (Throwable t) {
			if (sc != null) {
				try {
					sc.closeRequest();
				} catch (Throwable t1) {
					// ignored; the original failure is reported below
				}
			}
			throw ExtException.wrap(t, "Failed while requesting delayed save of DynamicPersistentObjects (DynamicPersistentObject.delayedSaveReq()).");
		}
	}
	
	public static void doDelayedSave(ObjectInputStream ois, ObjectOutputStream oos, SessionData sd) throws ExtException {
		try {
			DBReqHeader header = (DBReqHeader)ois.readObject();
			List savelist = (List)ois.readObject();
			ois.close();
			saveAll(header, sd, savelist);
        } catch (Throwable t) {
        	throw ExtException.wrap(t, "Failed while saving DynamicPersistentObjects (DynamicPersistentObject.doDelayedSaveReq()).");
        } 
        try {
        	oos.writeObject("basicSuccess");
        	oos.flush();
        } catch(Throwable t) {
    		ExtException ee = ExtException.wrap(t, "Failed while writing doDelayedSaveReq response.");
    		log.error(ee.buildReport());
        }
	}

}
