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
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * This class handles a drop of a list of assignment objects on a
 * grid.
 *
 */
public class DropProjTaskAsgnIdList
{
	/**
	 * Shared with the other drop handlers so all of them use the same message keys.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.AssignDialog");

   public Sandbox sandbox;


   public DropProjTaskAsgnIdList(Sandbox s)
   {
      super();
      this.sandbox = s;
   }


   /**
    * Applies the provider fdp to an existing assignment and returns false when it is refused or
    * has an unhandled type. The casts assume labor providers arrive with LaborAssignment and costs
    * with NonLaborAssignment; a mismatch throws ClassCastException.
    */
   private boolean assignProvider(Assignment asgn, FieldDataProvider fdp)
   {
      Task t = asgn.getTask();
      if ( fdp instanceof LaborResource )
      {
         LaborResource lr = (LaborResource)fdp;
         // A type 2 resource or one already on the task falls through to the final false without
         // touching the assignment.
         if (lr.getType() != 2  && !t.containsResource(lr))
         {
            // To prevent assigning non-active and non-org resources
            if (!t.getAssignmentFilter().accepts((Resource) lr))  return false;
            ((LaborAssignment)asgn).setResource(lr);
            return true;      // Assignment succeeded
         }
      }
      else if(fdp instanceof Organization)
      {
         // To prevent assigning non-org objects
         Organization org = (Organization)fdp;
         // Organizations are checked against the filter only for organization-restricted projects.
         if (!t.getProject().isOrgRestricted() || t.getAssignmentFilter().accepts((Object) org))
         {
            ((LaborAssignment)asgn).setOrganization((Organization)fdp);
            return true;      // Assignment succeeded
         }
      }
      else if(fdp instanceof JobClassification){
         ((LaborAssignment)asgn).setJobClassification((JobClassification)fdp);
         return true;
      }
      else if ( fdp instanceof Cost )
		{
         Cost cost = (Cost)fdp;
         if (cost.getType() == 2  || t.containsResource(cost))
            return false;
         if (!t.getAssignmentFilter().accepts((Resource) cost))  return false;
         ((NonLaborAssignment)asgn).setCost(cost);
         return true;
		}
      return false;
   }


   /**
    * Chooses the message by the type of the row provider, not of the dropped items; job
    * classifications and unknown types give null, meaning no dialog.
    */
   public String getErrorMessage(FieldDataProvider fdp)
   {
      // Get appropriate error message to user telling it
      // could not assign this resource for this entity.
      String errMsg = null;
      if (fdp instanceof LaborResource )
         errMsg = bundle.getString("ResNotActiveOrNonOrgMsg");
      else if ( fdp instanceof Organization )
         errMsg = bundle.getString("OrgNotInPerfOrgErr");
      else if (fdp instanceof JobClassification)
         ;
      else if ( fdp instanceof Cost )
         errMsg = bundle.getString("CostNotActiveOrNonOrgMsg");
      return errMsg;
   }

   /**
    * Called when assignments are dropped on a grid. The provider of the row
    * dropped on is set on each dropped assignment.
    * @param sps The grid receiving the drop.
    * @param fathd The data being dropped.
    * @param where Point where the object was dropped, or null for the selected row.
    * @return True if this class handled the drop.
    */
   public boolean drop(Grid sps,Transferable fathd, Point where )
   {
      // With no drop point, the selected row is the target, which lets a paste use the same path
      // as a drag.
      int rowDropedOn = -1;
      if(where != null)
         rowDropedOn = sps.getRowAt(where);
      else
         rowDropedOn = sps.getSelectedRow();

      FieldDataProvider fdp = ((FieldGridDataModel)sps.getDataModel())
               .getProvider(rowDropedOn, -1, false);
      // A drop on a row with no provider is not handled.
      if (fdp == null) return false;
      try
      {
         boolean flag = false;
         // Collects the labor (type 5) and non-labor (type 12) lists; either flavor may be absent,
         // so each read is tried on its own and a missing one is skipped.
         ArrayList<Object> asgnList = new ArrayList<Object>();
         try
         {
            Object aslList = fathd.getTransferData(
               FDPArrayListDataFlavor.forFieldType(5));
            asgnList.add(aslList);
         }
         catch (UnsupportedFlavorException uf) {
           //do nothing
          }
         try
         {
            Object nonLabList = fathd.getTransferData(
               FDPArrayListDataFlavor.forFieldType(12));
            asgnList.add(nonLabList);
         }
         catch (UnsupportedFlavorException uf)
         {//do nothing
         }

         Iterator<Object> it = asgnList.iterator();
         while (it.hasNext())
         {
            // An entry can be null when getTransferData returns null for a supported flavor.
            ArrayList<FieldDataProvider> asgns = (ArrayList<FieldDataProvider>)it.next();
            if (asgns == null)
               continue;

            Iterator<FieldDataProvider> ait = asgns.iterator();
            while (ait.hasNext())
            {
               FieldDataProvider fdp2 = ait.next();
               if (fdp2 == null)
                  continue;

               // Every dropped assignment receives the same row provider; one refusal is enough to
               // show the message once at the end.
               if ( !assignProvider((Assignment)fdp2, fdp) )
                  flag = true;
            }
         }

         if (flag)
         {
            String errMsg = getErrorMessage(fdp);
            if (errMsg != null)
               MessageDialog.showMessage(errMsg);
         }
         // True even when no flavor was present and nothing changed; only an IOException reports
         // the drop as unhandled.
         return true;
      }
      catch (IOException qx)
      {
         return false;
      }
   }


   /**
    * Handles a copy operation on this class. This adds all the
    * selected assignments.
    * @param gtd The object to add the assignments to.
    * @param iter The iterator of selected assignments.
    * @return True if the process was successful.
    */
   public static boolean exportAssignments(GridTransferData gtd,
                   ExtIterator iter)
   {
      // Figure out which version of assignment we have.
      DataFlavor df = null;

      ArrayList<FieldDataProvider> asgns = new ArrayList<FieldDataProvider>();

      for ( iter.reset(); iter.hasNext(); )
      {
         FieldDataProvider fdp = (FieldDataProvider)iter.next();
         if ( fdp instanceof LaborAssignment )
         {
            if ( df == null )
            {
               df = FDPArrayListDataFlavor.forFieldType(5);
            }
            else if ( df != FDPArrayListDataFlavor.forFieldType(5))
            {
               // There is already a non-labor assignment in the list and now
               // we have come across a labor one. This is not allowed
               // to be transfered.
               return false;
            }
            asgns.add(fdp);
         }
         else if (fdp instanceof NonLaborAssignment)
         {
            if ( df == null )
            {
               df = FDPArrayListDataFlavor.forFieldType(12);
            }
            else if ( df != FDPArrayListDataFlavor.forFieldType(12))
            {
               // There is already a Labor Assignment in the list and now
               // we have come across a non-labor one. This is not allowed
               // to be transfered.
               return false;
            }
            asgns.add(fdp);
         }
         else
            return false;
      }

      if(!asgns.isEmpty())
      {
         try
         {
            // Any exception from addItem is reported as a failed copy.
            gtd.addItem(df, asgns);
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
