/*
 * A persistent record that maps a MasterReport's id, generation, serialized report and lock holder
 * to ReportTable columns. getFromDB selects one report by id, can load its context and take a
 * write lock, and sets the report state from the lock outcome. save writes the record through
 * POSaver and either clears the lock or sets it to the current user's person id, and unlock
 * releases the lock through a remote save session.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.util.ResourceBundle;

/*
 *------------------------------------------------------------
 * MasterReportObject - Direct DB access.
 * 
 *------------------------------------------------------------
 */
public class MasterReportObject extends PersistentObject
{
	/**
	 * Thrown by getFromDB when the select fails before any report has been read.
	 */
	public static class EmptyBlobException extends DBInterfaceException { public EmptyBlobException(Throwable e) { super(e, null); } }
	
	public static final ResourceBundle res = ExtResourceBundle.forBaseName("reports.MasterReportObject"); //$NON-NLS-1$
	
	public static final long serialVersionUID = 7095433132495824160L;
	/**
	 * save writes 0 here when releasing and the current user's person id otherwise, and getFromDB
	 * treats any non-zero value as a held lock.
	 */
	private long internalLock = 0;
	// DB data fields

	public long internalID;
	public MasterReport victim;
	public long generation;
	
	public long getInternalLock() { return internalLock; }
	public void setInternalLock(long newLock) { internalLock = newLock; }
	

	public MasterReportObject() { }
	public MasterReportObject(MasterReport victim, long generation)
	{
		this.victim = victim;
		internalID = victim.getId();
		this.generation = generation;
	}
		
	public void processColumns(ProcessColControl control) throws DBInterfaceException
	{
		// The same method serves reads and writes, so each return value is assigned back to fill
		// the fields on a read.
		internalID = processColumn(control, ReportTable.internalIdColumn, internalID, true);
		generation = processColumn(control, ReportTable.generationColumn, generation, false);

		// The report is copied for editing only for write operations
		processBlobColumn(control, ReportTable.reportObjColumn, false);
		processColumn(control, ReportTable.reportHeaderObjColumn, control.isWriteOperation() && victim != null ? victim.copyForEdit() : null, false);
		
		setInternalLock(processColumn(control, ReportTable.internalLockColumn, getInternalLock(), false));
	}

	/**
	 * The session is always ended in the finally block, even if the unlock throws, and any failure
	 * is reported instead of propagated.
	 */
	public void unlock()
	{
  	try
  	{
	      RemoteSaveSession sq = beginRemoteSave(Client.getServerInfo(), Client.getDbInfo(), false, null);
	      try
	      {
	        remoteUnlock(sq);
	      }
	      finally
	      {
	        endRemoteSave(sq);
	      }
    }
  	catch(Throwable t)
  	{
    		ErrorProcessing.reportWithContext(t, "ReportObject.unlock()");
  	}
	}
	
	/**
	 * State 3 marks a lock held by this user and 1 a lock held by someone else, as set in
	 * getFromDB. After a release, the report takes the stored state. When the lock is kept and the
	 * stored state is 1, the report is moved to 3. This state handling runs whether or not the
	 * save succeeded, and the result is returned separately.
	 */
	public boolean save(boolean release)
	{
		// Update persistent representation with user changes
		// and save in DB, unlocking the report if "release" is true
		
		setDBstate(victim.getState());
		
		if (release)
			setInternalLock(0);
		else
			setInternalLock(Client.getCurrentUser().getPersonID());

		POSaver saver = new POSaver(this);
		saver.save();

		// do state management
		
		if (release)
		{
			victim.setState(getDBstate());
		}
		else if (getDBstate() == 1)
		{
			victim.setState(3);
		}

		return saver.isSucceeded();
	}

	/**
	 * Returns null when no row matches the id. A context provider is created only when none is
	 * given and loadContext is true, and only that self-created provider has its errors flushed at
	 * the end.
	 */
	public static MasterReport getFromDB(Sandbox sandbox, boolean wlock, long id, boolean loadContext, MasterReport.ContextProvider provider) throws EmptyBlobException
	{
    MasterReport result = null;
    boolean createdProvider = false;
   
    if (provider == null && loadContext)
    {
      provider = new MasterReport.ContextProvider();
      createdProvider = true;
    }

	  try
    {
  	  // The id is a long rendered with Long.toString, so it is placed in the clause without
  	  // quoting.
  	  String clause = "WHERE " + ReportTable.internalIdColumn.getFullName(sandbox.getDbMetaData()) // table column for report db id
          		+ " = " + Long.toString(id); // our parameter, the report db id

      POSelect sq = beginBlobSelect(sandbox.getDatabase(), ReportTable.reportObjColumn, clause, wlock);
      MasterReportObject reportData = (MasterReportObject)sq.nextRecord();
      if (reportData != null)
    	{
    	  result = reportData.victim;
    	  if (loadContext)
    	  {
    	      result.loadContext(sandbox, provider);
    	      result.loadedVersion = reportData.generation;
    	      result.duplicate(sandbox.getUserContext());
    	  }
  	  
    		// When the lock belongs to another user, the report is marked state 1, the user is
    		// shown a message, and the method returns early, skipping the warnings report and the
    		// provider error flush.
    		if (wlock && reportData.getInternalLock() != 0 && !reportData.isLockedByCurrentUser())
    		{
    			String username = reportData.getLockHoldingUserName();
    			if (username == null)
    					username = "";
    			
    			// someone else holds the lock on this report
    			result.setState(1);
    					
    			MessageDialog.showMessage(res, "Report_is_currently_locked", new Object[] { username }, 2);
    			sq.endSelect();
    			return result;
    		}
    		else
          result.setState(3); // lock acquired
    	}
  	  reportWarningsIfNecessary(sq.endSelect(), "SELECT warning(s) reported in load Report:"); //$NON-NLS-1$
    }
    catch (DBInterfaceException e)
    {
      // A failure before any report was read becomes EmptyBlobException so the caller cannot
      // continue. A later failure is only reported, and the partly loaded report is still
      // returned.
      if (result == null) // it was an empty blob, must prevent continuing
        throw new EmptyBlobException(e);
      else
        ErrorProcessing.report(e);
    }
    catch(Throwable t)
    {
      ErrorProcessing.report(t);
    }
    
    if (createdProvider)
      provider.flushErrors(res.getString("Report_validation_Errors")); //$NON-NLS-1$
    
    return result;
	}

}
