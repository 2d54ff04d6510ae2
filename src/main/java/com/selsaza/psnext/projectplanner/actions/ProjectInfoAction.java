/*
 * Opens the project control dialog for one project inside an undo step named Modify_Project. The
 * step begins before the dialog is built. It is committed only if the dialog is no longer loading
 * after show returns, and it is ended on both branches before change 102 is fired. When the dialog
 * is still loading right after construction, a notice with the project's name, version, id and
 * last-modified date replaces it.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectControlDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.ResourceBundle;

/*
 * A Long running change to Task/Project information must be wrapped up in an undo
 * step.
 */
public class ProjectInfoAction extends ExtAction
{
	private Sandbox sandbox;
	public long projectId;

	public ProjectInfoAction(Sandbox sandbox, long projectId)
	{
		super(bundle, "Project_Info", "Get_Project_Info", 
			ImageUtil.loadMenuIcon("properties.png"), null);
		this.sandbox = sandbox;
		this.projectId = projectId;
		setPrimaryText("tbactionProjectInformation");
	}

	/**
	 * apply the enabling/disabling
	 */
	public void applyEnabled(ExtAction extAction)
	{
		extAction.setEnabled(sandbox.getProject(projectId)!=null);
	}

	/**
	 * Display the project control dialog.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// beginStep must come before the dialog so that its changes fall into this step; endStep
		// below closes the step whether or not commitStep ran.
		sandbox.getUndoManager().beginStep("Modify_Project", 102);
		ProjectControlDialog dlg = new ProjectControlDialog(sandbox, projectId);
		// no form is defined: show the project info as a notice instead
		if (dlg.loading) {
			Project project = sandbox.getProject(projectId);

			// getLastModified is wrapped in java.util.Date, so it is used as milliseconds since
			// the epoch.
			MessageDialog.showNotice (ProjectInfoAction.bundle,
						      "DialogTextWhenNoFormDefined",
						      new Object[] {project.getName(),
						      		    project.getVersionText(), project.getId(), new Date(project.getLastModified())});
		} else {
			dlg.show();
			// Commit only when loading has been cleared by the time show returns; otherwise
			// endStep closes the step without committing it.
			if (!dlg.loading) {
				sandbox.getUndoManager().commitStep();
			}
		}
		sandbox.getUndoManager().endStep();
		sandbox.getNotifier().fireChange(this, 102);
	}

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.ProjectInfoAction");
}
