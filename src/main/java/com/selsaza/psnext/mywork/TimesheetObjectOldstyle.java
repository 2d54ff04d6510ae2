/*
 * Holds one persisted timesheet row for a single project, task and resource, and links it to the
 * planning objects those ids name. processColumns moves each column between the row and the public
 * fields. The lookup methods use the sandbox given at construction. getTask and getResource are
 * the two roots: assignment and project come from the task, while organization, job classification
 * and skills come from the resource. Without a sandbox these return null, and skills returns an
 * empty list.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.SkillsProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class TimesheetObjectOldstyle extends PersistentObject
   implements FieldDataProvider, JobClassificationProvider, OrganizationProvider, TaskProvider, SkillsProvider, SampleTimesheet.TimesheetReferenceProvider
{
   public static final Log log = Log.getLog(TimesheetObjectOldstyle.class);

   public Sandbox sandbox;

   public long projectId;
   public long timesheetId;
   public long taskId;
   public long resourceId;

   public TimesheetSlotList primarySlots;
   public TimesheetSlotList secondarySlots;
   /**
    * Raw list of dated notes; processColumns replaces it with an empty list if reading the column
    * throws.
    */
   public ArrayList datedNotes;

   public double hours;
   public Date timestamp;
   public Date startDate;
   public Date endDate;

   // UDF data block
   public UserDataBlock userData;

   /**
    * The sandbox may be null, as the no-argument constructor passes; userData always starts as a
    * fresh block so it is never null.
    */
   public TimesheetObjectOldstyle(Sandbox sandbox)
   {
      this.sandbox = sandbox;
      this.userData = new UserDataBlock();
   }

   public TimesheetObjectOldstyle()
   {
      this(null);
   }

   @Override
   public int getFieldDataProviderId()  {  return 14;   }

   @Override
   public UserDataBlock getUserDataBlock()   {   return userData;   }

   @Override
   public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
   {
      return ((Sandbox)sandbox).getFieldListProvider();
   }

   @Override
   public ExtIterator getSummaryIterator()
   {
      // Timesheets do not have a summary iterator.
      return null;
   }

   /**
    * A constant -1 rather than a stored id; identity comes from the id fields compared in equals.
    */
   @Override
   public long getInternalId()   { return -1;}

   @Override
   public boolean isUndoable()   {  return false;   }

   /**
    * Each processColumn call gets the current field value and returns the value to keep, so the
    * order here sets the column order. Only the four id columns pass true as the last argument.
    */
   @Override
   public void processColumns(ProcessColControl cc) throws DBInterfaceException
   {
      projectId = processColumn(cc, TimesheetTableDef.projectIdCol, projectId, true);
      timesheetId = processColumn(cc, TimesheetTableDef.workPackageIdCol, timesheetId, true);
      taskId = processColumn(cc, TimesheetTableDef.taskIdCol, taskId, true);
      resourceId = processColumn(cc, TimesheetTableDef.resourceIdCol, resourceId, true);

      primarySlots = (TimesheetSlotList) processColumn(cc, TimesheetTableDef.actualsCol, primarySlots, false);
      secondarySlots = (TimesheetSlotList) processColumn(cc, TimesheetTableDef.origPlannedHoursCol, secondarySlots, false);

      // process the dated notes array list.
      // If this fails, discard the entire dated note list
      // for this task and resource.
      try
      {
         log.debug("Now processing dated note list for [Project " + projectId + "][Task " + taskId + "][Resource " + resourceId + "].");
         datedNotes = (ArrayList) processColumn(cc, TimesheetTableDef.datedNotesCol, datedNotes, false);
      }
      catch (Throwable t)
      {
         log.debug("[!!!] ENCOUNTERED ERRORS FOR [Project " + projectId + "][Task " + taskId + "][Resource " + resourceId + "].");
         log.debug("   Discarding dated notes for this assignment.");
         datedNotes = new ArrayList();
      }

      hours = processColumn(cc, TimesheetTableDef.remainingEstimateCol, hours, false);

      startDate = processColumn(cc, TimesheetTableDef.actualStartCol, startDate, false);
      endDate = processColumn(cc, TimesheetTableDef.completedDateCol, endDate, false);
      // Only the last-update timestamp goes through the DST-aware variant; the start and end dates
      // use plain processColumn.
      timestamp = processColumnWithDST(cc, TimesheetTableDef.lastUpdateDateCol, timestamp, false);

      userData = (UserDataBlock) processColumn(cc, TimesheetTableDef.userDefinedDataCol, userData, false);
      // Keeps getUserDataBlock from returning null when the stored column yields nothing.
      if (userData == null)
         userData = new UserDataBlock();
   }

   @Override
   public Task getTask()
   {
      Task task = null;
      if (sandbox != null)
      {
         // The task is searched for in stages: first among tasks the sandbox has already loaded,
         // then after loading the resource's project data, and last by a direct load.
         task = sandbox.getLoadedTask(projectId, taskId, 0);
         if (task == null)
         {
            // Attempt to load project and resource provider
            try
            {
               LaborResource resource = getResource();
               if (resource != null)
               {
                  Project project = null;
                  if (sandbox.projectView != null)
                     project = sandbox.getActiveProject(128L);

                  // Project data is reused from the active project only if it is this project, at
                  // version 0 and unmodified; otherwise the resource's provider is loaded through
                  // ProjectHash.
                  if (project != null && project.getInternalId() == projectId && project.getVersion() == 0 && !project.isModified())
                     resource.getHash(sandbox).getProjectData(project, resource);
                  else
                     ProjectHash.loadProvider(sandbox, resource, true, false);
               }
               task = sandbox.findTask(projectId, taskId, 0);
            }
            catch (LoadInterruptedException e) { }

            // Runs both when the staged load found nothing and when it was interrupted.
            if (task == null)    // load task directly, if not already in hash
               task = ProjectHash.findOrLoadTask(sandbox, projectId, taskId, 0);
         }
      }
      return task;
   }

   @Override
   public LaborResource getResource()
   {
      // Returns null if the resource list has no entry for resourceId.
      if (sandbox != null)
         return sandbox.getResources().findResource(resourceId);
      return null;
   }

   @Override
   public Assignment getAssignment()
   {
      Assignment result = null;
      Task t = getTask();
      if (t != null)
      {
         // The iterator is reset before the walk; the first assignment whose resource id matches
         // is returned, and the result is null if none matches or there is no task.
         ExtIterator iter = t.assignmentIterator();
         iter.reset();
         while (iter.hasNext())
         {
            Assignment a = (Assignment) iter.next();
            Resource r = a.getResource();
            if (r != null && r.getInternalID() == resourceId)
            {
               result = a;
               break;
            }
         }
      }
      return result;
   }

   @Override
   public Project getProject()
   {
      Project result = null;
      Task t = getTask();
      if (t != null)
         result = t.getProject();
      return result;
   }

   @Override
   public Organization getOrganization()
   {
      Organization result = null;
      LaborResource r = getResource();
      if (r != null)
         result = r.getOrganization();
      return result;
   }

   @Override
   public JobClassification getJobClassification()
   {
      JobClassification result = null;
      LaborResource r = getResource();
      if (r != null)
         result = r.getJobClassification();
      return result;
   }

   @Override
   public LinkedNodeList getSkills()
   {
      LaborResource r = getResource();
      if (r != null)
         return r.getSkills();

      // no resource, return an empty list
      return new LinkedNodeList();
   }

   @Override
   public int hashCode()
   {
      // Mixes only task and resource ids, a subset of the fields equals compares, so equal objects
      // share a hash. For example, taskId 5 and resourceId 3 give 196608 XOR 5 = 196613, and with
      // the high word zero the result is 196613.
      long l = taskId ^ (resourceId << 16);
      return (int)(l ^ (l >>> 32));
   }

   @Override
   public boolean equals(Object o)
   {
      if (o instanceof TimesheetObjectOldstyle)
      {
         // Rows are equal when all three ids match; slots, hours, dates and notes are not
         // compared.
         return taskId == ((TimesheetObjectOldstyle)o).taskId &&
                projectId == ((TimesheetObjectOldstyle)o).projectId &&
                resourceId == ((TimesheetObjectOldstyle)o).resourceId;
      }
      else
         return false;
   }
}
