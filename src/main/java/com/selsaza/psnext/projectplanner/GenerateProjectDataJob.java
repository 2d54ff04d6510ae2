package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDataSet;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.servlet.ServletJobDefTableDef;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResults;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Implements a Servlet job that creates the add-in datasets from a project.
 */
public class GenerateProjectDataJob
    implements ServletJobDefinition.RequestParameterProcessor
{
  /** Is the resource file for the Servlet job module. */
  static public ResourceBundle messages =
    ExtResourceBundle.forBaseName ("projectplanner.GenerateProjectDataJob");
  private static Log log = Log.getLoggerFor( GenerateProjectDataJob.class);
  
  /**
   * Places a dataset generation job in the queue.
   * @param sandbox The sandbox
   * @param param The job parameters
   * @param immediateExecute True if immediate execution needed.
   */
  static public void queueJob (Sandbox sandbox, Object param, boolean immediateExecute)
  {
    ServletJobDefinition.queueImmediateServletJob (sandbox, 1, param, immediateExecute);
  }
  
  /**
   * Asks whether to run the job immediately, queues it and confirms the start.
   */
  static public void activateWithConfirmation (Sandbox sandbox,
                                               int dstSet,
                                               String initialQueryMsg,
                                               String confirmedStartMsg)
  {
    boolean immediateExecute = true;
    if (Util.isGuiAvailable ())
    {
      int choice = MessageDialog.showAlertConfirm
          (initialQueryMsg, "dlgProjDataJobActivateQuery");
      immediateExecute = (choice == 0);
    }
    queueJob (sandbox, new Integer(dstSet), immediateExecute);
    if (Util.isGuiAvailable () && immediateExecute)
        MessageDialog.showNotice (confirmedStartMsg, "dlgProjDataJobActivateConfirmed");
  }
  
  /**
   * Gets the last run date from the database or null if it was never 
   * run.
   * @param sandbox The sandbox
   * @return The date or null if not found.
   */
  static public Date getLastExecute (Sandbox sandbox)
  {
    ArrayList jobStls = new ArrayList ();
    PersistentObject.selectFromDB
    (
      sandbox,
      jobStls,
      "WHERE " + ServletJobDefTableDef.internalId.getFullName (sandbox.getDbMetaData ()) + " = " + Long.toString (-1),
      "com.selsaza.psnext.servlet.ServletJobDefinition$FullStatus"
    );
    Date lastExecute = null;
    if (jobStls.size () == 1)
    {
      lastExecute = ((ServletJobDefinition) jobStls.get (0)).lastExecute;
    }
    return lastExecute;
  }
  
  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#getTypeName()
   */
  public String getTypeName ()
  {
    return ServletJobDefinition.PROJECTDATASET_JOB_NAME;
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#getTypeId()
   */
  public int getTypeId ()
  {
    return 1;
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#getRequestName()
   */
  public String getRequestName ()
  {
    return "generateDatasets";
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#trigger(com.selsaza.psnext.framework.Sandbox, int, java.lang.Object, java.lang.Object, com.selsaza.psnext.dbinterface.DBReqHeader, com.selsaza.psnext.framework.SessionData)
   */
  public void trigger (Sandbox s, int triggerType, Object parms, Object userData, DBReqHeader rq, SessionData sd)
  {
    // Nothing doing
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#hasTriggers(java.lang.Object)
   */
  public boolean hasTriggers (Object parms)
  {
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#hasTrigger(int, java.lang.Object)
   */
  public boolean hasTrigger (int triggerWhen, Object params)
  {
    return false;
  }

  /**
   * Checks that the parameters are an Integer.
   * @param s The sandbox
   * @param o The parameters
   * @return true if the parameters are valid
   */
  public boolean validate (Sandbox s, Object o)
  {
    return (o instanceof Integer);
  }
  
  /**
   * Test whether an integer has a certain flag bit set.
   */
  public static boolean hasFlag (int i, int flag)
  {
    return ((i & flag) != 0);
  }
  
  /**
   * Prompts the user for whether a job can be queued for later execution
   * (Which can, in turn, be modified here in the dialog.)
   */
  public Object editParams (Sandbox s, Object params, boolean deferred)
  {
    int p = 0;
    if (params instanceof Integer)
      p = ((Integer) params).intValue ();
    GenerateProjectDataDlg dlg =
      new GenerateProjectDataDlg (p, deferred);
    dlg.show ();
    return (dlg.accepted? new Integer (dlg.datasets): null);
  }

  public boolean appendParam (boolean prefix, String opt, StringBuffer val)
  {
    if (prefix)
      val.append (FieldListData.SEPARATOR + " ");
    val.append (opt);
    return true;
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#displayParams(java.lang.Object)
   */
  public String displayParams (Object params)
  {
    boolean hadOne = false;
    StringBuffer val = new StringBuffer ();
    if (params instanceof Integer) 
    {
      int i = ((Integer) params).intValue ();
      if (hasFlag (i, 1)) 
        hadOne = appendParam (hadOne, messages.getString ("DS"), val);
      if (hasFlag (i, 2)) 
        hadOne = appendParam (hadOne, messages.getString ("EF"), val);
      if (hasFlag (i, 4)) 
        hadOne = appendParam (hadOne, messages.getString ("TF"), val);
      if (hasFlag (i, 128)) 
        hadOne = appendParam (hadOne, messages.getString ("CDW"), val);
      if (hasFlag (i, 256)) 
        hadOne = appendParam (hadOne, messages.getString ("CDP"), val);
      if (hasFlag (i, 64)) 
        hadOne = appendParam (hadOne, messages.getString ("PP"), val);
      if (hasFlag (i, 512)) 
        hadOne = appendParam (hadOne, messages.getString ("PER"), val);
      return val.toString ();
    }
    else
      return "";
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#updateParams(java.lang.Object, java.lang.Object)
   */
  public Object updateParams (Object params, Object update)
  {
    if (update instanceof Integer)
    {
      int i = ((Integer) update).intValue ();
      if (params instanceof Integer)
        i = i | ((Integer) params).intValue ();
      return new Integer (i);
    }
    else
      return params;
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#copyParams(java.lang.Object)
   */
  public Object copyParams (Object p)
  {
    if (p instanceof Integer)
    {
      int i = ((Integer) p).intValue ();
      return new Integer (i);
    }
    else
      return null;
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#writeParams(java.io.ObjectOutputStream, java.lang.Object)
   */
  public void writeParams (ObjectOutputStream oos, Object params) throws IOException
  {
    if (params instanceof Integer)
    {
      oos.writeInt (((Integer) params).intValue ());
    }
    else
    {
      oos.writeInt (-1);
    }
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#interpretResults(
   * java.io.ObjectInputStream, java.lang.Object, com.selsaza.psnext.servlet.ServletJobResults)
   */
  public void interpretResults
  (
    ObjectInputStream ois,
    Object params,
    ServletJobResults results
  )
  {
    Object status = null;
    try
    {
      status = ois.readObject ();
      if (status != null)
      {
        if (status.equals ("basicSuccess"))
        {
          results.status = 1;
          results.plainTextResults = "";
        }
        else if (status.equals ("basicFailure"))
        {
          status = ois.readObject ();
          if (status instanceof Throwable)
          {
            status = ErrorProcessing.describeError
              ((Throwable) status);
          }
          else if (status instanceof ServletError)
          {
            if (((ServletError) status).getExceptionName ().indexOf
                ("LoadInterruptedException") != -1)
            {
              status = messages.getString ("Interrupted_when_restarted");
            }
            else
            {
              status = status.toString () + "\n" + ((ServletError) status).formatMessage ();
            }
          }
          
          results.plainTextResults = MessageFormat.format
            (messages.getString ("Job_failed_0_"),
            status);
          results.status = 2;
        }
        else
        {
          results.plainTextResults = MessageFormat.format
            (messages.getString ("Unknown_Status_regarded_as"),
            status);
          results.status = 2;
        }
      }
      ois.close ();
    }
    catch (Throwable e)
    {
      // The status code is unknown so handle it as failure.
      results.plainTextResults = MessageFormat.format
        (messages.getString ("Errors_processing_status_"),
        status);
      results.status = 2;
    }
  }

  /** 
   * Implements handling the dataset generation request.
   * 
   * @param ois Request stream contains job parameters.
   * @param oos Result stream gets status object.
   * @param sd A SessionData object for handling this request.
   * @param job The job controlling this request. May be null if called directly.
   */
  public static void processGenerateRequest
    (ObjectInputStream ois, ObjectOutputStream oos, SessionData sd, ServletJob job)
    throws Exception
  {
    Database userDb = null;
    try
    {
      DBReqHeader rq = (DBReqHeader) ois.readObject ();
      int datasets = ois.readInt ();
      ois.close ();
      userDb = new Database (rq.getConnParam (), rq.getMetaData (), rq.getTimeout ());
      generateDatasets (userDb, rq, sd, job, datasets);
    }
    finally
    {
      // Close the database connection completely
      if (userDb != null)
      {
        try
        {
          userDb.getConnection ().close ();
        }
        catch (SQLException ex)
        {
          // Nothing doing
        }
      }
    }
    try
    {
      oos.writeObject ("basicSuccess");
      oos.flush ();
    }
    catch (Throwable t)
    {
      ErrorProcessing.reportWithContext
        (t, "Error when writing response in doGenerateProjectDatasetsReq");
    }
  }
  
  /**
   * Removes the fields from l whose columns belong to po.
   */
  private static void removeColumnsInList (List l, PersistentObject po) throws DBInterfaceException
  {
    if (l != null)
    {
      List fields = po.makeFullColDefList (null);
      for (Iterator it = l.iterator (); it.hasNext (); )
      {
        Object col = ((DefaultField) it.next ()).getColumn ();
        if (fields.contains (col))
          it.remove ();
      }
    }
  }
  
  /**
   * Generates datasets according to which field engine data is out of date.
   * @param userDb The database
   * @param rq The request
   * @param sd The session
   * @param job The job object if used
   * @param datasets Flags indicating which datasets to be generated
   */
  public static void generateDatasets
  (
    Database userDb,
    DBReqHeader rq,
    SessionData sd,
    ServletJob job,
    int datasets
  ) throws Exception
  {
    boolean errorDetected = false;
    boolean savedAutoCommit = true;
    Sandbox serverSandbox = null;
    SimpleProject basicProject = null;
    ResultSet rs = null;
    int projectsUpdated = 0;
    try
    {
      serverSandbox = DomainConfig.getServerSandboxCopy (userDb, rq, sd);
      ValidateRequirements vreq = new ValidateRequirements ();
      if (hasFlag (datasets, 512))
      {
        serverSandbox.addAllRequirements (vreq);
        serverSandbox.validate (userDb, vreq, false);
      }
      serverSandbox.prepareForServer ();

      // Don't commit on errors
      savedAutoCommit = userDb.getConnection ().getAutoCommit ();
      userDb.getConnection ().setAutoCommit (false);
      
      // Leave out the fields whose columns are stored in the task, project and timesheet tables
      List taskFields = null;
      List taskMgmtFields = null;
      List timesheetFields = null;
      if (hasFlag (datasets, 2))
      {
        taskFields = serverSandbox.getTaskFields ().getSavedFields ();
        removeColumnsInList (taskFields, new SimpleTask (serverSandbox));
        taskMgmtFields = serverSandbox.getProjectFields ().getSavedFields ();
        removeColumnsInList (taskMgmtFields, new SimpleProject (serverSandbox));
        timesheetFields = serverSandbox.getTimesheetFields ().getFields (true);
        removeColumnsInList (timesheetFields, new SimpleTimesheet
            (serverSandbox, new TimesheetObject (serverSandbox)));
      }
      
      if (hasFlag (datasets, 64) && serverSandbox.getPortfolios ().isEmpty ())
      {
        // Without portfolios, clear ProjInPortfolio and skip its synchronization
        new ProjInPortfolio ().deleteRecordsFromMyTable (userDb, sd, null);
        datasets = datasets & ~0x40;
      }
      
      // Do something only if any flag is set.
      if (datasets != 0)
      {
        // Create the scratch tables
        serverSandbox.getScratchTables ().create ();
        
        // No filter: select all projects
        String refreshWhere = null;
        
        // Get all the project headers using the basic project class
        boolean activeOnly = false;
        LinkedNodeList basicProjList = new LinkedNodeList ();
        basicProject = new SimpleProject (serverSandbox);
        rs = basicProject.select (userDb, refreshWhere, null);
        while (rs.next ())
        {
          if (job != null && !job.isEnabled ())
          {
            String errStr = messages.getString ("Job_was_interrupted_");
            throw new LoadInterruptedException (errStr);
          }
          basicProject = new SimpleProject (serverSandbox);
          basicProject.loadFromResultSet (rs, userDb.getMetaData (), null);
          basicProjList.add (basicProject);
        }
        PersistentObject.close (rs);
        
        for (Iterator it = basicProjList.iterator (); it.hasNext (); )
        {
          if (job != null && !job.isEnabled ())
          {
            String errStr = messages.getString ("Job_was_interrupted_");
            throw new LoadInterruptedException (errStr);
          }
          basicProject = (SimpleProject) it.next ();

          // Load project and build default fields
          Project p1 = null;
          String where =
            Project.buildWhereByInternalId (userDb.getMetaData (),
                                            basicProject.internalId,
                                            basicProject.version,
                                            activeOnly);
          List projList = Project.loadList (new Project.ServerProjLoader (userDb, where),
                                            true, activeOnly);
          // Sanity check
          if (projList == null || projList.size () != 1)
          {
            Verify.check (false,
                          "Should be exactly one project returned from selection. " +
                          ((projList == null)? "Returned is null":
                           "Returned = " + Integer.toString (projList.size ())) +
                          ". PID = " + Long.toString (basicProject.internalId) + 
                          " Ver = " + Integer.toString (basicProject.version));
          }
          p1 = (projList == null || projList.size () == 0)? null: (Project) projList.get (0);
          if (p1 != null)
          {
            p1.addValidateRequirements (serverSandbox, vreq);
            serverSandbox.validate (userDb, vreq, true);
            p1.prepareForSandbox (serverSandbox);
            p1.buildDefaultFields ();
            p1.startFieldCache ();
            
            // Copy the active flag
            p1.active = basicProject.selected;
            
            boolean projectDone = false;
            // Active projects only
            if (basicProject.selected)
            {
              if (((p1.getVersion () == 0 && hasFlag (datasets, 256)) ||
                   (p1.getVersion () != 0 && hasFlag (datasets, 128))))
              {
                p1.renumberTasks2 ();
                
                // Just leaving a blank filter.
                p1.setFilter (0, (HashSet) null);
              }
              if (hasFlag (datasets, 64))
              {
                // Note: Synchronize ProjInPortfolio table
                ProjectProcessor.insertPortfolios (userDb, sd, p1);
              }
            }
            
            // Set the permissions only if instructed and the project is not locked.
            if (hasFlag (datasets, 512))
            {
              if (p1.getInternalLock () == 0)
              {
                ProjectProcessor.insertProjectAccess (userDb, sd, p1);
                ProjectProcessor.writeWorkPackagesSimple (userDb, sd, p1, false);
                ProjectProcessor.setFieldPermissions (userDb, sd, p1, serverSandbox.getProjectFieldSet ().getFieldList (), false);
                projectDone = true;
              }
              else
              {
                log.info ("Skipped updating permissions on locked project: " +
                          p1.getName () + "/Version " + Integer.toString (p1.getVersion ()));
              }
            }
            
            if (taskMgmtFields != null && !projectDone)
            {
              basicProject.project = p1;
              basicProject.update (userDb, sd, taskMgmtFields, false);
            }
    
            // Task dataset in scratch table
            if (basicProject.selected && taskFields != null)
            {
              ExtIterator tit = p1.getTaskListIterator ();
              SimpleTask basicTask = new SimpleTask (serverSandbox);
              basicTask.projectId = p1.getInternalId ();
              basicTask.projectVersion = p1.getVersion ();
              
              // Create every row even if task will have no dataset rows
              tit.reset ();
              while (tit.hasNext ())
              {
                Task t = (Task) tit.next ();
                basicTask.task = t;
                basicTask.taskId = t.getInternalId ();
                int rows = basicTask.update (userDb, sd, taskFields, false);
                if (rows != 1)
                {
                  Verify.check (false,
                                "Should be exactly one task updated" + Integer.toString (rows) +
                                 p1.getName () + t.getNotes () + Project.versionName (p1.getVersion ()));
                }
              }
            }
            
            // Timesheet dataset in scratch table
            if (p1.getVersion () != 15)
            {
              if (timesheetFields != null && p1.getVersion () == 0)
              {
                // Switch the sandbox mode while the project's assignments are written
                long sboxId = serverSandbox.accessMode;
                serverSandbox.accessMode = 4L;
                serverSandbox.getProjectCache ().addProject (p1);
                ExtIterator assns = serverSandbox.getTimesheetHash ().iteratorForProject (p1);
                LinkedNodeList deferredAssns = new LinkedNodeList ();
                while (assns.hasNext ())
                {
                  TimesheetObject assn = (TimesheetObject) assns.next ();
                  if (serverSandbox.getResourcePool ().find (assn.resourceId) == null)
                  {
                    // Defer while the resource is not in the pool
                    vreq.addIdTwo (assn.resourceId);
                    deferredAssns.add (assn);
                  }
                  else
                    new SimpleTimesheet (serverSandbox, assn).update
                      (userDb, sd, timesheetFields, false);
                }
                if (!deferredAssns.isEmpty ())
                {
                  // Load the missing resources, then write the deferred assignments
                  serverSandbox.validate (userDb, vreq, true);
                  ExtIterator dit = deferredAssns.extIterator ();
                  dit.reset ();
                  while (dit.hasNext ())
                  {
                    TimesheetObject assn = (TimesheetObject) dit.next ();
                    new SimpleTimesheet (serverSandbox, assn).update
                      (userDb, sd, timesheetFields, false);
                  }
                }
                // Restore the sandbox
                serverSandbox.getProjectCache ().remove (p1, false);
                serverSandbox.accessMode = sboxId;
              }
              
              if (hasFlag (datasets, 1))
                FieldDataSet.saveProjectDatasets (userDb, sd, p1);
            }
            
            p1.stopFieldCache ();
            serverSandbox.cleanUp ();
  
            // Reclaim memory above all.
            it.remove ();
            basicProject.project = null;
            
            // Commit one project at a time
            userDb.getConnection ().commit ();
            projectsUpdated++;
          }
        }
      }
    }
    catch (Throwable e)
    {
      errorDetected = true;
      throw ExtException.wrap (e,
                               "Failed during doGenerateProjectDatasetsReq. Processed: " + Integer.toString (projectsUpdated) +
                               ((basicProject == null)?
                                 "":
                                 ("\nWorking on: PID = " + Long.toString (basicProject.internalId) +
                                  " Ver = " + Integer.toString (basicProject.version))));
    }
    finally
    {
      // Do not leave any temporary tables around.
      if (serverSandbox != null)
        serverSandbox.getScratchTables ().drop ();
      
      PersistentObject.close (rs);
      
      if (userDb != null)
      {
        try
        {
          if (errorDetected)
            userDb.getConnection ().rollback ();
          else
            userDb.getConnection ().commit ();
          userDb.getConnection ().setAutoCommit (savedAutoCommit);
        }
        catch (Throwable e2)
        {
          // ignored only when an earlier error is already being reported
          if (!errorDetected)
            throw ExtException.wrap (e2, "Failed to commit in doGenerateProjectDatasetsReq");
        }
      }
    }
  }

  /**
   * A class wrapper for the project that isolates only
   * specific fields needs for data generation and does not lock.
   */
  static public class SimpleProject extends PersistentObject
      implements FieldDataProviderProvider
  {
    public long internalId;
    public int version;
    public boolean selected;
    public Project project;
    
    public SimpleProject (Sandbox sbox)
    {
      super.safeSandbox = sbox;
    }
    
    /* (non-Javadoc)
     * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProviderId()
     */
    public int getFieldDataProviderId ()
    {
      return 1;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.fieldengine.FieldDataProviderProvider#getFieldDataProvider()
     */
    public FieldDataProvider getFieldDataProvider ()
    {
      return project;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
     */
    public void processColumns (ProcessColControl pcc)
        throws DBInterfaceException
    {    
      internalId = processColumn (pcc, ProjectTableDef.internalIdCol, internalId, true);
      version = processColumn (pcc, ProjectTableDef.versionCol, version, true);
      selected = processColumn (pcc, ProjectTableDef.activeCol, selected, true);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#hasConcurColumns()
     */
    public boolean hasConcurColumns ()
    {
      return false;
    }
  }
  
  /**
   * A class wrapper for the task that isolates only
   * specific fields needs for data generation and does not lock.
   */
  static public class SimpleTask extends PersistentObject
      implements FieldDataProviderProvider
  {
    public long projectId;
    public int projectVersion;
    public long taskId;
    public Task task;
    
    public SimpleTask (Sandbox sbox)
    {
      super.safeSandbox = sbox;
    }
    
    /**
     * Implemented to identify task data providers.
     */
    public int getFieldDataProviderId ()
    {
      return 2;
    }

    /**
     * Implemented to identify task data providers.
     */
    public FieldDataProvider getFieldDataProvider ()
    {
      return task;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
     */
    public void processColumns (ProcessColControl pcc)
        throws DBInterfaceException
    {    
      projectId = processColumn (pcc, TaskTableDef.projectIdCol, projectId, true);
      projectVersion = processColumn (pcc, TaskTableDef.projectVersionCol, projectVersion, true);
      taskId = processColumn (pcc, TaskTableDef.internalIdCol, taskId, true);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#hasConcurColumns()
     */
    public boolean hasConcurColumns ()
    {
      return false;
    }
  }
  
  /**
   * A class wrapper for the timesheet object. It isolates only specific fields 
   * needed for data generation
   */
  static public class SimpleTimesheet extends PersistentObject
      implements FieldDataProviderProvider
  {
    public TimesheetObject timesheet;
    
    public SimpleTimesheet (Sandbox sbox, TimesheetObject t)
    {
      this.timesheet = t;
      super.safeSandbox = sbox;
    }
    
    /**
     * Implemented to identify timesheet data providers.
     */
    public int getFieldDataProviderId ()
    {
      return 14;
    }

    /**
     * Implemented to identify timesheet data providers.
     */
    public FieldDataProvider getFieldDataProvider ()
    {
      return timesheet;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
     */
    public void processColumns (ProcessColControl pcc)
        throws DBInterfaceException
    {    
      processColumn (pcc, TimesheetTableDef.projectIdCol, timesheet.projectId, true);
      processColumn (pcc, TimesheetTableDef.workPackageIdCol, timesheet.defaultTaskId, true);
      processColumn (pcc, TimesheetTableDef.taskIdCol, timesheet.taskId, true);
      processColumn (pcc, TimesheetTableDef.resourceIdCol, timesheet.resourceId, true);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.dbinterface.PersistentObject#hasConcurColumns()
     */
    public boolean hasConcurColumns ()
    {
      return false;
    }
  }
}
