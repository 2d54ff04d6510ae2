/*
 * Holds the report category setup (categories, datasets, report ids, schema and generation) as one
 * persistent row whose type column is the constant below and whose body is a blob. Loading selects
 * that row by type and copies the stored object's fields into this one, while state records
 * whether a row was found. Saving passes that state to the persistence layer and writes through a
 * saver. An internal lock column, processed last, marks a holder: remoteGet warns when another
 * user holds it, remoteGetForUpdate reports whether this user may edit, and unlock, or save with
 * unlocking, clears it.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.ResourceBundle;

public class ReportCategoryObject extends PersistentObject
{
	public static final ResourceBundle res =
		ExtResourceBundle.forBaseName("reports.ReportCategoryObject");
	
	public static final long serialVersionUID = -2346524559039183819L;
	
	public static final String REPORTS_TYPE = "ReportsCategories";

	/**
	 * Set to 3 once a row has been loaded or saved, and to 2 when the select finds no row; save
	 * passes it to setDBstate.
	 */
	public int state = 2;  

	/**
	 * Zero means unlocked; both loads treat any other value as held unless the current user holds
	 * it.
	 */
	private long internalLock = 0;
	public LinkedNodeList reportIDList = null;
	public LinkedNodeList categoryList = null;
	public LinkedNodeList	datasetList = null;
	public int	schema;			// Schema version of this REPORT data
	public long	generation;
	
	/**
	 * Empty categories and datasets with generation -1, built through the main constructor.
	 */
	public static ReportCategoryObject getDefaultReportCategoryObject()
	{
		return new ReportCategoryObject(
				new LinkedNodeList(),
				new Object[0],
				new ReportDataset[0],
				-1);
	}
	
	public LinkedNodeList getDatasetList()
	{
		return datasetList;
	}
	public ReportCategoryObject(LinkedNodeList reportIDList,
							Object [] categories,
							ReportDataset [] datasetArray,
							long generation)
	{

		this.reportIDList = new LinkedNodeList();
		this.generation = generation;
		
		categoryList = new LinkedNodeList();
		// categories must not be null; its entries are appended in order.
		for (int index = 0; index < categories.length; index++)
		{
			categoryList.addLast2(categories[index]);
		}

		datasetList = new LinkedNodeList();
		
		// A null dataset array yields an empty list, and datasets whose id is not positive are
		// left out.
		if (datasetArray != null)
		{
			for (int index = 0; index < datasetArray.length; index++)
			{
				if (datasetArray[index].getId() > 0)
					datasetList.addLast2(datasetArray[index]);
			}
		}
	}
/**
 * Leaves all lists null until a load fills them.
 */
public ReportCategoryObject()
{
}

@Override
public void processColumns(ProcessColControl pcc) throws DBInterfaceException
{
	// The type column takes the fixed REPORTS_TYPE value, which both selects below filter on.
	processColumn(pcc, SetUpTableDef.typeColumn, REPORTS_TYPE, true);
	processBlobColumn(pcc, SetUpTableDef.setupObjColumn, false);

	// the internal lock is processed last
	setInternalLock(processColumn(pcc, SetUpTableDef.internalLockColumn, getInternalLock(), false));
}

@Override
public long getInternalLock()
{
    return internalLock;
}

@Override
public void setInternalLock (long lock)
{
   internalLock = lock;
}

public void unlock()
{
	// Any failure, including in session setup, is reported rather than thrown, and the session is
	// ended even when the unlock fails.
	try
	{
		RemoteSaveSession session = beginRemoteSave(Client.getServerInfo(), Client.getDbInfo(), false, null);
		try
		{
			remoteUnlock(session);
		}
		finally
		{
			endRemoteSave(session);
		}
	}
	catch (Throwable exc)
	{
		ErrorProcessing.reportWithContext(exc, "ReportObject.unlock()");
	}
}

public boolean save(boolean unlockAfterSave)
{
	// Needs a non-null categoryList, since its size is printed before anything is saved.
	System.out.println("***Save ReportCategoryObject: " + categoryList.size());
	// Every save stamps schema version 2.
	schema = 2;
	setDBstate(state);
	
	// Clearing the lock before the save means the written row carries no lock.
	if (unlockAfterSave)
		setInternalLock(0L);

 	POSaver saver = new POSaver(this);
    saver.save();

	// Only a successful save moves state to 3.
	if (saver.isSucceeded())
		state = 3;
    return saver.isSucceeded();
}

public boolean remoteGetForUpdate(Sandbox sandbox) throws ExtException // does not do MessageDialog
{
	// The lists are cleared first, so they stay null when no row is found.
	reportIDList = null;
	categoryList = null;
	datasetList = null;
	String sql = "WHERE " + SetUpTableDef.typeColumn.getFullName(Client.getDbInfo().getDbType()) +
		" = " + PersistentObject.jdbcQuote(REPORTS_TYPE);
	ServletConnection conn =
		PersistentObject.beginRemoteBlobSelect(Client.getServerInfo(), Client.getDbInfo(), SetUpTableDef.setupObjColumn, sql, true);
	ReportCategoryObject fromTable;
	ArrayList warnings;
	try
	{
		fromTable = (ReportCategoryObject)getNextRemoteBlobRecord(conn);
	}
	finally
	{
		// The select is closed and its warnings collected even if reading the record throws;
		// exceptions still reach the caller, unlike in remoteGet.
		warnings = endRemoteBlobSelect(conn);
	}
	long lock = 0L;
	boolean lockedByCurrentUser = false;
	if (fromTable != null)
	{
		lock = fromTable.getInternalLock();
		lockedByCurrentUser = fromTable.isLockedByCurrentUser();
		state = 3;
		reportIDList = fromTable.reportIDList;
		categoryList = fromTable.categoryList;
		datasetList = fromTable.datasetList;
		schema = fromTable.schema;
		generation = fromTable.generation;
	}
	else
	{
		state = 2;
	}
	if(!warnings.isEmpty())
		ErrorProcessing.reportMessage("Warnings from select" + ServletError.errListToString(warnings, true, true));

	// True when the row is unlocked, missing, or locked by the current user.
	return (lock == 0L) || lockedByCurrentUser;
}

public boolean remoteGet(Sandbox sandbox, boolean syncWithDB)
{
	boolean lockedByOther = false;
	reportIDList = null;
	categoryList = null;
	datasetList = null;
	try
	{
		String sql = "WHERE " + SetUpTableDef.typeColumn.getFullName(Client.getDbInfo().getDbType()) +
			" = " + PersistentObject.jdbcQuote(REPORTS_TYPE);
	    ServletConnection conn =
		    PersistentObject.beginRemoteBlobSelect(Client.getServerInfo(), Client.getDbInfo(),
			    SetUpTableDef.setupObjColumn, sql, syncWithDB);

		ReportCategoryObject fromTable;
		ArrayList warnings;
		try
		{
			fromTable = (ReportCategoryObject)getNextRemoteBlobRecord(conn);
		}
		finally
		{
			warnings = endRemoteBlobSelect(conn);
		}
		if (fromTable != null)
		{
			state = 3;
			reportIDList = fromTable.reportIDList;
			categoryList = fromTable.categoryList;
			datasetList = fromTable.datasetList;
			schema = fromTable.schema;
			generation = fromTable.generation;

			long lock = fromTable.getInternalLock();
	 		// The lock is checked only when syncing with the database; a holder other than this
	 		// user is named in a warning dialog, and a missing name shows as empty.
	 		if (syncWithDB && (lock != 0L) && !fromTable.isLockedByCurrentUser())
			{
				String userName = fromTable.getLockHoldingUserName();
				if (userName == null) userName = "";
				MessageDialog.showMessage(res, "Report_Maintenance_is_currently", 
						new Object[] {userName}, 2);
				lockedByOther = true;
			}
		}
		else
			state = 2;
		if(!warnings.isEmpty())
			ErrorProcessing.reportMessage("Warnings from select" + ServletError.errListToString(warnings, true, true));
	}
	catch (Throwable exc)
	{
		// Any failure is reported and state is set to 3 with the lists left null, and the method
		// still returns true.
		state = 3;
		ErrorProcessing.report(exc);
	}
	// False only when another user holds the lock.
	return !lockedByOther;
}

public NamedItemList getLocalizableCategoryList()
{
    // Wraps the current categories in a named list, so categoryList must be non-null.
    NamedItemList newList = new NamedItemList();
    newList.setName4("Report Categories");
    newList.addAll(categoryList);
    return newList;
}
    
public boolean isLocalizedCategoryDupe(String alternateName, String localeCode)
{
    boolean hit = false;

    for (Object obj : categoryList)
    {
        // Each entry must be a ReportCategory, or the cast fails.
        MasterReport.ReportCategory category = (MasterReport.ReportCategory) obj;
        LocalizableString localizable = category.getLocalizableString();

        // Compares against the base name, or against the override for the locale when a non-empty
        // locale code is given, and returns on the first match.
        String value = localizable.getBase();
        
        if (localeCode !=null && localeCode.length() > 0)
        {
            value = localizable.getOverride(localeCode);
        }
        
        if (Util.textEquals(value, alternateName))
            return true;
    }
    
    return hit;
}

}
