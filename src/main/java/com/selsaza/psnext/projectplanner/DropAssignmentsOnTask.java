/*
 * Drops a list of dragged items onto a task and turns each item into an assignment on it. The drop
 * method asks the TaskProvider for the task under the drop point. It reads an ArrayList of
 * FieldDataProvider objects under the subclass's data flavor and passes each one to the subclass's
 * createAssignment, adding every non-null result. It then refreshes the project totals, fires
 * event 101 and updates the task costs. If any item was rejected, it shows one error message. Each
 * nested subclass fixes the flavor by field type and builds a LaborAssignment or a
 * NonLaborAssignment.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public abstract class DropAssignmentsOnTask
{
	/**
	 * One static bundle shared by all subclasses, loaded once with the class; getErrorMessage
	 * implementations look their message keys up here.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.AssignDialog");

   public Sandbox sandbox;
   /**
    * The only flavor drop asks the Transferable for; each subclass constructor fixes it to one
    * field type.
    */
   public DataFlavor dataFlavor;
   public TaskProvider taskProvider;

   /**
    * Maps a drop point to the task under it; a null result makes drop return false without reading
    * the data.
    */
   public interface TaskProvider
   {
      public Task getTaskAt(Point point);
   }

   public DropAssignmentsOnTask(Sandbox sandbox, TaskProvider pro, DataFlavor df)
   {
      this.sandbox = sandbox;
      this.taskProvider = pro;
      dataFlavor = df;
   }

   /**
    * Returning null rejects the item: drop does not add it, and only marks that an error message
    * is due.
    */
   public abstract Assignment createAssignment(Task task, FieldDataProvider fdp);

   /**
    * A null return suppresses the dialog even when items were rejected.
    */
   public abstract String getErrorMessage();

   /**
    * Returns true once the data was read, even if every item was rejected; returns false if there
    * is no editable task, the flavor is unsupported or reading fails.
    */
   public boolean drop(Transferable source, Point where)
   {
      Task task = taskProvider.getTaskAt(where);

      if (task == null || !task.isEditable())
         return false;

      boolean b = false;
      try
      {
         Assignment assignment;
         Object transferData = source.getTransferData(dataFlavor);
         // The transfer data is cast without a check to an ArrayList of providers.
         Iterator<FieldDataProvider> it = ((ArrayList<FieldDataProvider>) transferData).iterator();
         while (it.hasNext())
         {
            FieldDataProvider fdp = it.next();
            if ((assignment = createAssignment(task, fdp)) != null)
            {
               task.addAssignment(assignment);
            }
            else
            {
               // Only marks that something failed; the loop goes on, so the remaining items are
               // still added.
               b = true;
            }
         }
         // Totals, the event and the cost update each run once after the whole list, and they run
         // even when nothing was added.
         task.getProject().updateTotals();
         sandbox.getEventDispatcher().fireEvent(this, 101);

         task.updateCosts();
         // At most one message per drop: if three resources are dropped and one is rejected, two
         // are added and one dialog appears.
         if (b)
         {
            String errMsg = getErrorMessage();
            if (errMsg != null)
               MessageDialog.showMessage(errMsg);
         }
         return true;
      }
      catch (UnsupportedFlavorException e)
      {
         return false;
      }
      catch (IOException e)
      {
         return false;
      }
   }


   public static class FromResIds extends DropAssignmentsOnTask
   {
      public FromResIds(Sandbox sx, DropAssignmentsOnTask.TaskProvider pro)
      {
         // Each subclass pairs one field type (6, 7, 8, 11) with the provider class it casts to in
         // createAssignment.
         super(sx, pro, FDPArrayListDataFlavor.forFieldType(6));
      }

      @Override
      public Assignment createAssignment(Task task, FieldDataProvider fdp)
      {
         LaborResource lr = (LaborResource) fdp;
         // Rejects a null item, a resource of type 2, or one already on the task, before the
         // assignment filter is consulted.
         if (lr == null || lr.getType() == 2 || task.containsResource(lr))
            return null;
         if (!task.getAssignmentFilter().accepts((Resource) lr))  return null;
         return new LaborAssignment(sandbox, task, lr);
      }

      @Override
      public String getErrorMessage()
      {
         return bundle.getString("ResNotActiveOrNonOrgMsg");
      }
   }

   public static class FromOrgIds extends DropAssignmentsOnTask
   {
      public FromOrgIds(Sandbox sx, DropAssignmentsOnTask.TaskProvider pro)
      {
         super(sx, pro, FDPArrayListDataFlavor.forFieldType(7));
      }

      @Override
      public Assignment createAssignment(Task task, FieldDataProvider fdp)
      {
         Organization org = (Organization) fdp;
         if (org == null)
            return null;
         // The filter is checked only when the project is org-restricted; otherwise any non-null
         // organization is accepted.
         if (task.getProject().isOrgRestricted() && !task.getAssignmentFilter().accepts((Object) org))  return null;
         // The assignment starts with a null resource and carries only the organization.
         LaborAssignment assignment = new LaborAssignment(sandbox, task, null);
         assignment.setOrganization(org);
         return assignment;
      }

      @Override
      public String getErrorMessage()
      {
         return bundle.getString("OrgNotInPerfOrgErr");
      }
   }

   public static class FromJClassIds extends DropAssignmentsOnTask
   {
      public FromJClassIds(Sandbox sx, DropAssignmentsOnTask.TaskProvider pro)
      {
         super(sx, pro, FDPArrayListDataFlavor.forFieldType(8));
      }

      @Override
      public Assignment createAssignment(Task task, FieldDataProvider fdp)
      {
         JobClassification jc = (JobClassification) fdp;
         // No filter check here, so only a null item is rejected, which is why getErrorMessage
         // returns null.
         if (jc == null)  return null;
         LaborAssignment assignment = new LaborAssignment(sandbox, task, null);
         assignment.setJobClassification(jc);
         return assignment;
      }

      @Override
      public String getErrorMessage()
      {
         return null;
      }
   }

   public static class FromCostIds extends DropAssignmentsOnTask
   {
      public FromCostIds(Sandbox sx, DropAssignmentsOnTask.TaskProvider pro)
      {
         super(sx, pro, FDPArrayListDataFlavor.forFieldType(11));
      }

      @Override
      public Assignment createAssignment(Task task, FieldDataProvider fdp)
      {
         Cost cr = (Cost) fdp;
         // The same checks as for labor resources, but the result is a NonLaborAssignment.
         if (cr == null || cr.getType() == 2 || task.containsResource(cr))
            return null;
         if (!task.getAssignmentFilter().accepts((Resource) cr))  return null;
         return new NonLaborAssignment(sandbox, task, cr);
      }

      @Override
      public String getErrorMessage()
      {
         return bundle.getString("CostNotActiveOrNonOrgMsg");
      }
   }

}
