/*
 * Drives the toggle on a project row of AddTaskDialog. Expanding fetches the project's tasks from
 * the service and splices them into the dialog's shared tasks list in place of the project's
 * current entries, then redraws the table. Collapsing only flips the flag and redraws. renderTable
 * calls hideLine when an expanded project yields no tasks.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.selsaza.psnext.light.shared.AddTaskData;
import com.selsaza.psnext.light.shared.AddTaskDialogData;

public class AddTaskProjectLine extends ProjectLine
{
   private static final long serialVersionUID = 1L;
   private AddTaskDialog dialog;
   private HandlerRegistration clickRegistration = null;

   public AddTaskProjectLine(AddTaskDialog d, AddTaskData data)
   {
      super.taskData = data;
      if( data.isCollapsed() )
      {
         toggleImage = new Image( timesheet.images.getPlusSignImage() );
      }
      else
      {
         toggleImage = new Image( timesheet.images.getMinusSignImage() );
      }
      // A project that is not expandable gets a hidden icon and no click handler, so
      // clickRegistration stays null.
      if(!data.isExpandable())
    	  toggleImage.setVisible(false);
      collapseHandler = new MyCollapseHandler();
      if(data.isExpandable())
    	  clickRegistration = toggleImage.addClickHandler( collapseHandler );
      dialog = d;
      collapsed = data.isCollapsed();
   }

   public void setTable( FlexTable t )
   {
	   this.table = t;
   }
   
   public AddTaskData getData() {
	   return super.taskData;
   }
   /**
    * Removes the click handler if one was registered and hides the icon, so the row can no longer
    * be toggled.
    */
   public void hideLine()
   {
	   if(clickRegistration != null)
		   clickRegistration.removeHandler();
	   toggleImage.setVisible(false);
   }

   public class MyCollapseHandler extends CollapseHandler
   {
      @Override
      public void onClick(ClickEvent event)
      {
         RootPanel.get().addStyleName("waitCursor"); 
         dialog.showBusy();
         // On expand the flag is set before the call. If the call fails, the flag is set back
         // to collapsed so the next click fetches again.
         if( AddTaskProjectLine.super.taskData.isCollapsed() )
         {
        	AddTaskProjectLine.super.taskData.setCollapsed(false);
            timesheet.service.getAddTaskTasks(timesheet.labelFour,
            AddTaskProjectLine.super.taskData, dialog.startDate, dialog.endDate, dialog.createFilterSet(dialog.projectFilterIndex(), dialog.taskFilterIndex()), new AsyncCallback<AddTaskDialogData>()
            {
               @Override
               public void onSuccess(AddTaskDialogData data)
               {
                  RootPanel.get().removeStyleName("waitCursor");
                  // find this project and replace its entries in the list
                  int pos = dialog.tasks.indexOf(AddTaskProjectLine.super.taskData);
                  if(pos >= 0 && data != null && data.getAddTaskDataList() != null && !data.getAddTaskDataList().isEmpty())
                  {
                     String parentID = dialog.tasks.get(pos).getProjectId();
                     
                     // delete this project and its children
                     while(pos < dialog.tasks.size() && (dialog.tasks.get(pos).getProjectId().isEmpty() || dialog.tasks.get(pos).getProjectId().equalsIgnoreCase(parentID)))
                     {
                        dialog.tasks.remove(pos);
                     }
                     
                     // add complete set of task data
                     dialog.tasks.addAll(pos, data == null ? null:data.getAddTaskDataList());
                     // The first inserted row is marked expanded so that renderTable draws the new
                     // tasks under it.
                     dialog.tasks.get(pos).setCollapsed(false);
                     dialog.renderTable();
                  }
                  else
                  {
                     // If the project is not found or the result is empty, the project is
                     // collapsed again.
                     AddTaskProjectLine.super.taskData.setCollapsed(true);
                     dialog.renderTable();
                  }
               }

               public void onFailure(Throwable caught)
               {
                  RootPanel.get().removeStyleName("waitCursor");
                  AddTaskProjectLine.super.taskData.setCollapsed(true);
                  dialog.renderTable();
                  ErrorDialog ed = new ErrorDialog(caught);
                  ed.show();
               }
            });
           
         }
         else
         {
        	// Collapsing needs no service call, so the cursor is reset here at once.
        	AddTaskProjectLine.super.taskData.setCollapsed(true);
            
            dialog.renderTable();
            RootPanel.get().removeStyleName("waitCursor");
         }

         // On expand the cursor is reset in the callbacks, once the call finishes.
      }
   }

}
