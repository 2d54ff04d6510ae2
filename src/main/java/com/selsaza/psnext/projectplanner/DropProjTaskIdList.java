package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This class handles a drop of a list of tasks on a
 * grid.
 *
 */
public class DropProjTaskIdList
{
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.AssignDialog");

   public Sandbox sandbox;

   /**
    * The receiving row's provider is assigned to each dropped task by creating a new assignment.
    */
   public DropProjTaskIdList(Sandbox s)
   {
      super();
      this.sandbox = s;
   }


   /**
    * Builds a new assignment of task with fdp, or returns null when it is refused or fdp has an
    * unhandled type.
    */
   private Assignment createAssignment(Task task, FieldDataProvider fdp)
   {
      if (fdp instanceof LaborResource)
      {
         LaborResource lr = (LaborResource) fdp;
         // Type 2 resources and resources already on the task give null, which the caller reports
         // as a failure.
         if (lr.getType() != 2 && !task.containsResource(lr))
         {
            // To prevent assigning non-active and non-org resources
            if (!task.getAssignmentFilter().accepts((Resource) lr))  return null;

            return new LaborAssignment(sandbox, task,
               (LaborResource) fdp);
         }
      }
      else if (fdp instanceof Organization)
      {
         // To prevent assigning non-org objects
         Organization org = (Organization) fdp;
         // Without organization restriction, any organization is accepted.
         if (!task.getProject().isOrgRestricted() || task.getAssignmentFilter().accepts((Object) org))
         {
            LaborAssignment asgn = new LaborAssignment(
               sandbox, task, null);

            asgn.setOrganization((Organization) fdp);
            return asgn;
         }
      }
      else if (fdp instanceof JobClassification){
         LaborAssignment asgn = new LaborAssignment(
               sandbox, task, null);

         asgn.setJobClassification((JobClassification) fdp);
         return asgn;
      }
      else if (fdp instanceof Cost)
      {
         Cost cost = (Cost) fdp;
         if (cost.getType() == 2 || task.containsResource(cost))
            return null;

         if (!task.getAssignmentFilter().accepts((Resource) cost))  return null;
         return new NonLaborAssignment(sandbox, task,
            (Cost) fdp);
      }
      return null;
   }


   public String getErrorMessage(FieldDataProvider fdp)
   {
      // Get appropriate error message to user telling it
      // could not assign this resource for this entity.
      String errMsg = null;
      if (fdp instanceof LaborResource)
         errMsg = bundle.getString("ResNotActiveOrNonOrgMsg");
      else if (fdp instanceof Organization)
         errMsg = bundle.getString("OrgNotInPerfOrgErr");
      else if (fdp instanceof JobClassification)
      	; // No error message
      else if (fdp instanceof Cost)
         errMsg = bundle.getString("CostNotActiveOrNonOrgMsg");
      return errMsg;
   }

   /**
    * Called when tasks are dropped on a grid. The provider of the row
    * dropped on is assigned to each dropped editable task.
    * @param sps The grid receiving the drop.
    * @param fathd The data being dropped.
    * @param where Point where the object was dropped, or null for the selected row.
    * @return True if this class handled the drop.
    */
   public boolean drop(Grid sps,
                       Transferable fathd,
                       Point where)
   {
      int rowDropedOn = -1;
      if (where != null)
         rowDropedOn = sps.getRowAt(where);
      else
         rowDropedOn = sps.getSelectedRow();

      FieldDataProvider fdp = 
         ((FieldGridDataModel)sps.getDataModel()).getProvider(
         rowDropedOn, -1, false);

      if (fdp == null)  return false;
      try
      {
         boolean flag = false;
         Object taskList = fathd.getTransferData(
            FDPArrayListDataFlavor.forFieldType(2));

         Iterator<Task> it = ((ArrayList<Task>)taskList).iterator();
         while(it.hasNext())
         {
            Task t = it.next();
            // Null and read-only tasks are skipped silently; they do not set the failure flag.
            if (t == null || !t.isEditable())
               continue;

            Assignment asgn = createAssignment(t, fdp);
            if (asgn != null)
            {
               t.addAssignment(asgn);
               // Unlike the single-task drop, costs, totals and the event are refreshed once per
               // added assignment, so a list of n tasks fires n events.
               t.updateCosts();
               t.getProject().updateTotals();
               sandbox.getEventDispatcher().fireEvent(this,
                  101);
            }
            else
               flag = true;
         }

         if (flag)
         {
            String errMsg = getErrorMessage(fdp);
            if (errMsg != null)
               MessageDialog.showMessage(errMsg);
         }
         return true;
      }
      catch (UnsupportedFlavorException qx)
      {
         return false;
      }
      catch (IOException x)
      {
         return false;
      }
   }


   /**
    * Handles a copy operation on this class. This adds all the
    * selected tasks.
    * @param gtd The object to add the tasks to.
    * @param iter The iterator of selected tasks.
    * @return True if the process was successful.
    */
   public static boolean exportTasks(GridTransferData gtd,
                                     ExtIterator iter)
   {

      ArrayList<FieldDataProvider> tasks = new ArrayList<FieldDataProvider>();

      // Any item that is not a Task cancels the whole copy, and an empty selection also returns
      // false.
      for ( iter.reset(); iter.hasNext(); )
      {
         FieldDataProvider fdp = (FieldDataProvider)iter.next();
         if ( fdp instanceof Task )
            tasks.add(fdp);
         else
            return false;
      }

      if(!tasks.isEmpty())
      {
         try
         {
            // Uses field type 2, the same flavor that drop reads.
            gtd.addItem(FDPArrayListDataFlavor.forFieldType(2), tasks);
            return true;
         }
         catch(Exception e)
         {
            return false;
         }
      }
      else
         return false;
   }
}
