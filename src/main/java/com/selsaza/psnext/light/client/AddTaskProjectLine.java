package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.selsaza.psnext.light.shared.AddTaskData;
import com.selsaza.psnext.light.shared.AddTaskDialogData;

/**
 * A project row in the add-task table. Expanding it fetches that project's tasks from the server,
 * and collapsing it only redraws.
 */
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
      // A project that is not expandable shows no toggle and has no click handler.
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
    * Removes the click handler so this project can no longer be toggled.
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
         // On expand the flag is set before the call. If the call fails, the flag stays expanded
         // with no tasks loaded.
         if( AddTaskProjectLine.super.taskData.isCollapsed() )
         {
        	AddTaskProjectLine.super.taskData.setCollapsed(false);
            timesheet.service.getAddTaskTasks(timesheet.labelFour,
            AddTaskProjectLine.super.taskData, dialog.startDate, dialog.endDate, dialog.createFilterSet(dialog.projectFilterIndex(), dialog.taskFilterIndex()), new AsyncCallback<AddTaskDialogData>()
            {
               @Override
               public void onSuccess(AddTaskDialogData data)
               {
                  // find this project and replace its entries in the list
                  int pos = dialog.tasks.indexOf(AddTaskProjectLine.super.taskData);
                  if(pos >= 0)
                  {
                     String parentID = dialog.tasks.get(pos).getProjectId();
                     
                     // delete this project and its children
                     while(pos < dialog.tasks.size() && (dialog.tasks.get(pos).getProjectId().isEmpty() || dialog.tasks.get(pos).getProjectId().equalsIgnoreCase(parentID)))
                     {
                        dialog.tasks.remove(pos);
                     }
                     
                     // add complete set of task data
                     dialog.tasks.addAll(pos, data == null ? null:data.getAddTaskDataList());
                     dialog.tasks.get(pos).setCollapsed(false);
                     dialog.renderTable();
                  }
               }

               public void onFailure(Throwable caught)
               {
                  ErrorDialog ed = new ErrorDialog(caught);
                  ed.show();
               }
            });
           
         }
         else
         {
        	AddTaskProjectLine.super.taskData.setCollapsed(true);
            
            dialog.renderTable();
         }

         // This runs right after the async call is issued, not when it finishes, so the cursor
         // resets before the data arrives.
         RootPanel.get().removeStyleName("waitCursor");
      }
   }

}
