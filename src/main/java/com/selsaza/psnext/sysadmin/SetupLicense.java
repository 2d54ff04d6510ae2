/*
 * Stores a license allocation record (a LicenseObject) as a persistent row tagged with the type
 * value "UserLicAlloc", and reads it back either through the client's remote select session or
 * straight from a Database. processColumns maps the three columns. The same type literal is used
 * in both load queries, so a record written by save is the one they find. getSetupLicenseDefault
 * builds an instance whose license has every listed object id set to one shared state string.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;

import java.sql.ResultSet;
import java.util.ArrayList;

public class SetupLicense extends PersistentObject
{
	public static final long serialVersionUID = 6540496148543626685L;

	private LicenseObject setupLicObj;

	private long internalLock;

	public SetupLicense()
	{
		this(null);
	}

	public SetupLicense(LicenseObject setupLicenseObject)
	{
		setupLicObj = setupLicenseObject;
		internalLock = 0;
	}

	public static SetupLicense getSetupLicenseDefault()
	{
		LicenseObject setupLicenseObj = new LicenseObject();
		// Every listed object id gets this same value, one entry each.
		String sState = "1";
		// Set default values
		for (int i = 0; i < LicenseObject.objects.length; i++)
			setupLicenseObj.put(LicenseObject.objects[i].getObjectId(), sState);

		SetupLicense setuplicense = new SetupLicense(setupLicenseObj);

		return setuplicense;
	}

	// Return the object fields
	public LicenseObject getSetupLicenseObject()
	{
		return setupLicObj;
	}


	@Override
	public void processColumns(ProcessColControl pc)
		throws DBInterfaceException
	{
		// The type column always gets this fixed literal, and both load methods filter on it, so
		// changing it here alone would make saved rows unreachable.
		processColumn(pc, SetUpTableDef.typeColumn, "UserLicAlloc", true);
		setupLicObj = (LicenseObject) processColumn(pc, SetUpTableDef.setupObjColumn, setupLicObj, false);
		internalLock = processColumn(pc, SetUpTableDef.internalLockColumn, internalLock, false);
	}


	public void save()
	{
		try
		{
			// Errors returned by endRemoteSave are reported, and anything thrown is reported with
			// context instead of propagated.
			RemoteSaveSession session = beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, false, null);
			remoteUpdate(session, null);
			ArrayList list = endRemoteSave(session);
			for (int i = 0; i < list.size(); i++)
			{
				String msg = ServletError.errListToString(list, true, true);
				ErrorProcessing.reportMessage(msg);
			}
		}
		catch (Throwable th)
		{
			ErrorProcessing.reportWithContext(th, "SetupLicense.save()");
		}
	}


	public LicenseObject load ()
	{
		DBMetaData dbm = Client.getDatabase().getMetaData();
    	String where = "WHERE "
    			+ SetUpTableDef.typeColumn.getFullName(dbm)
    			+ " = " + jdbcQuote("UserLicAlloc");

    	try
    	{
    		ServletConnection w = beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), this.getClass().getName(), where, false, null);
    		// Only the first matching record is read, and it is a separate instance, so this
    		// object's own fields are left unchanged.
    		SetupLicense cd = (SetupLicense) getNextRemoteRecord(w);
    		ArrayList list = endRemoteSelect(w);
    		for (int i = 0; i < list.size(); i++) {
    	        String msg = ServletError.errListToString(list, true, true);
    	        ErrorProcessing.reportMessage(msg);
    	    }
    		return (LicenseObject)cd.getSetupLicenseObject();
    	}catch (Throwable e)
    	{
    		ErrorProcessing.reportWithContext(e, "SetupLicense.load()");
    	}

    	return null;
    }

	public LicenseObject load (Database dbase)
	throws ExtException
	{
		DBMetaData dbm = dbase.getMetaData();
    	String where = "WHERE "
    			+ SetUpTableDef.typeColumn.getFullName(dbm)
    			+ " = " + jdbcQuote("UserLicAlloc");
    	ResultSet rs = null;
    	try {
    		rs = select(dbase, where, null);
    		// No matching row yields null rather than an exception. Other failures are rethrown
    		// wrapped, and the result set is closed in every case.
    		if (!rs.next())
    			return null;
    		// Fills this instance's own fields, so the license returned below is the one just
    		// read.
    		loadFromResultSet(rs, dbase.getMetaData(), null);
    	} catch (Throwable ex) {
    		throw ExtException.wrap(ex, "Failed during FieldLists.load");
    	} finally {
    		close(rs);
    	}
    	return (LicenseObject)getSetupLicenseObject();
	}
}
