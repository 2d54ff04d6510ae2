/*
 * Opens the pooled risk setup dialog for one project. applyEnabled enables the command only when
 * the sandbox holds that project and the client allows editing. actionPerformed looks the project
 * up again and constructs PooledRiskSetUpDialog with it and its id.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.PooledRiskSetUpDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PooledRiskAction extends ExtAction {
	
	public Sandbox sandbox;
	public long projectId;

	public PooledRiskAction(Sandbox sandbox, long projectId)
	{
		super(bundle, "Pooled_Risk_", "Pooled_Risk", 
			ImageUtil.loadMenuIcon("pooledrisk.png"));
		this.sandbox = sandbox;
		this.projectId = projectId;
		setPrimaryText("tbactionPooledRisk");
	}
	
	public void applyEnabled(ExtAction extAction)
	{
		Project project = sandbox.getProject(projectId);
		// Both conditions are checked on each enable pass, so the item turns off once the project
		// leaves the sandbox or editing is blocked.
		extAction.setEnabled(project!=null && Client.isEditingAllowed());
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Project project = sandbox.getProject(projectId);
		// The dialog instance is neither kept nor shown here, so all its work happens inside its
		// constructor.
		new PooledRiskSetUpDialog(sandbox, project, projectId);
	}

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.PooledRiskAction");
}
