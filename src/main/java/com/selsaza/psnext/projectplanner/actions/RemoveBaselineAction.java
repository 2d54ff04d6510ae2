/*
 * Removes baselines from tasks, either through a dialog or as a client command. actionPerformed
 * opens a BaselineDialog for the project, passing the active view when it is a TaskGridProvider,
 * together with this action. execute does the removal from a parameter list. For each selected
 * task and each flagged slot out of 14, it clears the task's baseline, sets that project baseline
 * date to -1, updates the project's baselines and marks the task modified.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.BaselineDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGridProvider;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class RemoveBaselineAction extends ExtAction implements ClientCommandProvider   
{
	public Sandbox sandbox;
	public ActiveViewProvider activeView;
	public long projectId;

	public RemoveBaselineAction(Sandbox sandbox, ActiveViewProvider activeView, long projectId)
	{
		super(bundle, "Remove", "Remove_baseline", 
			ImageUtil.loadMenuIcon("removebaseline.png"), null);
		this.sandbox = sandbox;
		this.activeView = activeView;
		this.projectId = projectId;
		setPrimaryText("tbactionBaselineRemove");
	}

    public  String getPlainName() {
	return bundle.getString("BaseRemoveToolName");       
    }
      
	public void applyEnabled(ExtAction extAction)
	{
		Project project = sandbox.getProject(projectId);
		extAction.setEnabled(project != null && Client.isEditingAllowed());
	}

	public void actionPerformed(ActionEvent e)
	{
		TaskGridProvider tgp = null;
		// Only a task grid view is passed to the dialog; any other active view leaves tgp null.
		Component widget = activeView.getActiveView();
		if (widget instanceof TaskGridProvider) {
			tgp = (TaskGridProvider) widget;
		}
		BaselineDialog dlg = new BaselineDialog (sandbox, 
			sandbox.getProject(projectId),
			tgp, false, this);
		dlg.show();
	}

    /**
     * implement ClientCommandProvider
     */
    public ClientCommand getCommand() {
	return(ClientCommands.
	       getCommand(ClientCommands.REMOVE_BASELINE));
    }


    
    public Object execute(Sandbox context, Object params) throws ExtException{
	Sandbox sandbox =context;
	// prepareCommand on the given sandbox runs before any task is touched.
	sandbox.prepareCommand();
	// params must be a List of at least three items: the selected Task list, a Boolean array with
	// at least 14 entries, and an Integer.
	List paramList = (List)params;
	java.util.List selectedTasks = (java.util.List) paramList.get(0);
	Boolean[] baselineOptions = (Boolean[]) paramList.get(1);
	// the third item must be an Integer
	((Integer) paramList.get(2)).intValue();
	for (Iterator it = selectedTasks.iterator();
	     it.hasNext();) {
	    Task task = (Task)it.next();
	    // Slots 0 to 13 are checked. For example, flags true only at index 2 clear baseline 2 on
	    // every selected task and set baseline date 2 of each task's project to -1.
	    for (int i=0; i<14; i++) {
		if (baselineOptions[i]) {
		    task.clearBaseline (i);
		    // The date is reset on each task's own project, so tasks from several projects each
		    // reset their own project's date.
		    task.getProject ().setBaselineDate (i, -1L);
		    task.getProject ().updateBaselines ();
		    task.markModified ();
	       	}
	    }
	}
	// Nothing is returned; the effect shows only through the modified tasks and projects.
	return null;
    }

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.RemoveBaselineAction");
}
