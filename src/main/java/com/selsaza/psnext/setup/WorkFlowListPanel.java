/*
 * List panel for workflow items of one list type; it wires the panel's new, edit, inspect, copy
 * and delete actions to listeners that change the shared named-item list. New and Edit open a
 * WorkFlowDialog and change the list only if the dialog reports the item saved; Copy and Delete
 * act on the selected item directly. Each change goes through the list's sorted insert or remove,
 * then refreshes listModel and sets loaded. Edits record the workflow in cache with FALSE and
 * deletions with TRUE.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SolutionListCellRenderer;
import com.selsaza.psnext.workflow.WorkFlowDialog;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

public class WorkFlowListPanel extends ItemListPanelUISetupAdapter implements ActionListener
{
	public static final long serialVersionUID = 8780318865384469694L;
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.WorkFlowListPanel");

	private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Work_Flows");
	public static final String title = helpInfo.text;

	public Sandbox sandbox;
	/**
	 * Mode given to new workflows and to every dialog; setNodeList replaces it with the new list's
	 * mode.
	 */
	private int listType;
	private boolean listenersAdded;

	public WorkFlowListPanel(Sandbox p_sandbox, SetupComponent p_owner, int listType, NamedItemList p_list, String selectExtProp)
	{
		super(p_owner, p_list, selectExtProp);
		setName("listWorkFlows");
		newAction.setPrimaryText("tbactionSystemNewWorkFlow"); //$NON-NLS-1$
		this.listType = listType;
		sandbox = p_sandbox;
		selectItem("fldWorkFlows.Items");
		getList().setCellRenderer(new SolutionListCellRenderer());
		reloadModel();
	}

	/**
	 * Casts the inherited node list, so that list must be a NamedItemList.
	 */
	public NamedItemList getWorkFlowList()
	{
		return (NamedItemList) nodeList;
	}

	public void addNotify()
	{
		super.addNotify();
		// Listeners are added the first time the panel is attached only.
		if (listenersAdded) return;
		// Swing calls addNotify each time the panel is attached to a displayable parent; without
		// this flag each re-attach would register another set of listeners and each action would
		// run its handler several times.
		listenersAdded = true;
		this.getNewAction().addListener(new NewListener());
		// Edit and Inspect share one listener class; the flag makes Inspect open the dialog
		// view-only and never store the result.
		this.getEditAction().addListener(new EditListener(false));
		this.getInspectAction().addListener(new EditListener(true));
		this.getCopyAction().addListener(new CopyListener());
		this.getDeleteAction().addListener(new DeleteListener());
	}

	public HelpEditInfo getHelpInfo()
	{
		return helpInfo;
	}

	public String toString()
	{
		return helpInfo.text;
	}

	public void refresh()
	{
		reloadModel();
	}

	public void setNodeList(LinkedNodeList p_workFlowList)
	{
		// The cast requires a WorkFlowItemList; its mode becomes listType, so workflows created or
		// opened afterwards use that mode.
		listType = ((WorkFlowItemList) p_workFlowList).getMode();
		super.setNodeList(p_workFlowList);
	}

	public String getTitle()
	{
		return resourceBundle.getString("Work_Flow_list");
	}

	class NewListener extends ItemListPanel.ItemListActionListner
	{
	    public void actionPerformed(ActionEvent e)
	    {
	        // The name is built from the view name for this list type plus a localized word and
	        // made unique in the list, so repeated New actions don't collide.
	        String newWorkFlowName = getWorkFlowList().makeUniqueName(Global.getViewName(sandbox,WorkFlowListPanel.this.listType) + " " + resourceBundle.getString("WorkFlow"));
	        WorkFlowItem workFlow = new WorkFlowItem(newWorkFlowName,WorkFlowListPanel.this.listType);
	        
	        WorkFlowDialog d = new WorkFlowDialog(sandbox,WorkFlowListPanel.this.listType,workFlow,isReadOnly());
	        d.show();
	        
	        // If the dialog was not saved, the new item is dropped and the list is unchanged.
	        if (d.isSaved())
	        {
	            getWorkFlowList().insertSorted(workFlow);
	            listModel.update();
	            loaded = true;
	        }
	    }
	}

	class EditListener extends ItemListPanel.ItemListActionListner
	{
	    private boolean viewOnly;
	    
        public EditListener(boolean viewOnly)
        {
            super();
            this.viewOnly = viewOnly;
        }

        public void actionPerformed(ActionEvent e)
	    {
		    WorkFlowItem workFlow = (WorkFlowItem) getList().getSelectedValue();
			if (workFlow != null)
			{
				WorkFlowDialog d = new WorkFlowDialog(sandbox,listType,workFlow,viewOnly);
				d.show();
				
				if (!viewOnly && d.isSaved())
				{
	                // Removing and re-inserting keeps the list sorted if the dialog changed the
	                // name.
	                getWorkFlowList().remove(workFlow);
	                getWorkFlowList().insertSorted(workFlow);
					listModel.update();
					loaded = true;
					
	                // cache is created on first use; edited workflows are stored with FALSE,
	                // deleted ones with TRUE.
	                if (cache == null) cache = new HashMap();
	                cache.put(workFlow,Boolean.FALSE);
				}
			}
	    }
		
		public void applyEnabled(ExtAction action)
		{
			// A selection is required; in a read-only panel Inspect stays enabled while Edit is
			// disabled.
			action.setEnabled(getList().getSelectedValue() != null && (this.viewOnly || !isReadOnly()));
		}
	}

	class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner
	{
	    public void actionPerformed(ActionEvent e)
	    {
	        WorkFlowItem original = (WorkFlowItem) getList().getSelectedValue();
	        if (original != null)
			{			   
				// Cloned with a fresh map; before insertion the copy gets internal id -1, a unique
				// name with the localized copy suffix, no history and cleared uids.
				WorkFlowItem copy = (WorkFlowItem) original.cloneWithMap(new HashMap());
				copy.setInternalId(-1);
				copy.setName(getWorkFlowList().makeUniqueName(original.getName()+resourceBundle.getString("Copy")));
                copy.clearHistory();
                LocalizableProvider.Helper.clearUids(copy);
                // add copy to list
                getWorkFlowList().insertSorted(copy);
				listModel.update();
				loaded = true;
			}
	    }
	}

	class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner
	{
	    public void actionPerformed(ActionEvent e)
	    {
	        NamedItem item = (NamedItem) getList().getSelectedValue();
			if (item != null)
			{
				// An item still referenced in the sandbox stays in the list and the user is told
				// why.
				if (!sandbox.isReferenced(item))
				{
					getWorkFlowList().remove(item);
					listModel.update();
					loaded = true;
					
	                if (cache == null) cache = new HashMap();
	                WorkFlowItem workFlow = (WorkFlowItem)item;
	                cache.put(workFlow,Boolean.TRUE);
				}
				else
				{
					MessageDialog.showMessage(SolutionSetup.resources
										  ,"Can_t_delete_ref_item"
										  ,"Ref_by_solution"
										  ,0);
				}
			}
	    }
	}
}
