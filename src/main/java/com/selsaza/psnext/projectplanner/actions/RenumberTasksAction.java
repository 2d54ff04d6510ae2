/*
 * Opens the task renumbering dialog for one project. applyEnabled enables the item only when the
 * sandbox holds the project and editing is allowed. actionPerformed looks the project up again
 * and, only if it is present, constructs RenumberTasksDialog, which is not kept afterwards.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.RenumberTasksDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RenumberTasksAction extends ExtAction
{
	public Sandbox sandbox;
	public long projectId;

	public RenumberTasksAction(Sandbox sandbox, long projectId)
	{
		super(bundle, "Renumber_", "Renumber_the_current_project_", 
			ImageUtil.loadMenuIcon("renumtask.png"));
		this.sandbox = sandbox;
		this.projectId = projectId;
		setPrimaryText("tbactionRenumber");
	}
	
	/**
	 * apply the enabling/disabling
	 */
	public void applyEnabled(ExtAction extAction)
	{
		Project project = sandbox.getProject(projectId);
		// Both conditions are checked on each enable pass, so the item turns off once the project
		// is gone or editing is blocked.
		extAction.setEnabled(project != null && Client.isEditingAllowed());
	}

	public void actionPerformed(ActionEvent e)
	{
		Project project = sandbox.getProject(projectId);
		// The lookup is checked for null again here, so the dialog is built only with a project
		// currently in the sandbox.
		if(project!=null) new RenumberTasksDialog(sandbox, project);
	}

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.RenumberTasksAction");
}
