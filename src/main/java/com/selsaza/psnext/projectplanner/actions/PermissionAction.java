/*
 * Offers a permissions command that edits the access list of either the project or the current
 * task's work package, depending on where focus is. findProvider picks the target. It returns the
 * project when the focused component sits inside a project view or project pane. Otherwise it
 * returns the work package of the sandbox's current task, falling back to the project.
 * applyEnabled uses that target to enable the item and choose its label. actionPerformed uses it
 * again to open the access control dialog; when the dialog returns 1, it marks the target modified
 * and fires change 102 on the sandbox notifier.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectcontrol.Initiator;
import com.selsaza.psnext.projectplanner.Access;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectControlDialog;
import com.selsaza.psnext.projectplanner.ProjectView;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PermissionAction extends ExtAction
{	
	private Sandbox sandbox;
	public long projectId;

	public PermissionAction(Sandbox sandbox, long projectId)
	{
		super(bundle, "Permissions", "Set_Project_Permissions", 
			ImageUtil.loadMenuIcon("setpermissions.png"));
		setResourceKey("Permission");
		this.sandbox = sandbox;
		this.projectId = projectId;
		setPrimaryText("tbactionProjectPermissions");
	}

	/** If the project is shown in a project view, the menu should be project permissions. Else it's WP permission */
	private boolean isProjectViewAncestor(Component comp) {
		// Walks up the parent chain from the focused component, and the first match decides. A
		// Scheduler nested inside a ProjectView is reached first and gives false, while a
		// ProjectView inside a Scheduler gives true. A null focus owner or a chain with no match
		// also gives false.
		while (comp!=null) {
			if (comp instanceof ProjectView) {
				return true;
			} else if (comp instanceof ProjectControlDialog.PlannerProjectPane) {
				return true;
			} else if (comp instanceof Initiator.ProjectControlProjectPane) {
				return true;
			} else if (comp instanceof Scheduler) {
				return false;
			}
			comp = comp.getParent();
		}
		return false;
	}
	private FieldDataProvider findProvider(ExtAction action) {
		// Returns null only when the sandbox has no project for projectId. Any other result is
		// either the Project or a Task from getWorkPackage, and applyEnabled and actionPerformed
		// branch on exactly those two types.
		Project project = sandbox.getProject(projectId);
		if(project != null) {
			if (isProjectViewAncestor(action.getFocusOwner2())) {
				return project;
			}
			Task current = sandbox.getCurrentTask(projectId);
			if (current != null) {
				// The current task is replaced by its work package; when there is none, control
				// falls through to returning the project.
				current = current.getWorkPackage();
				if (current != null) {
					return current;
				}
			}
			return project;
		}
		return null;
	}

	/**
	 * apply the enabling/disabling
	 */
	public void applyEnabled(ExtAction extAction)
	{
		FieldDataProvider provider = findProvider(extAction);
		// The label follows the target: a fixed project text for a project, or a menu text with
		// the work package label filled in for a task. With no project loaded, the item is
		// disabled.
		if(provider instanceof Project) {
			extAction.setEnabled(true);
			extAction.setLocalizedText(bundle, "Project_Permissions");
		}else if(provider instanceof Task) {
			Task selectedTask = (Task)provider;
			// findProvider only hands back tasks obtained through getWorkPackage, so this asserts
			// that such a task really is a work package.
			Verify.isTrue(selectedTask.isWorkPackage());
			extAction.setEnabled(true);
			extAction.setLocalizedMenuItemText(bundle, 
				"Work_Package_Permissions", new Object[] {selectedTask.getWorkPackageLabel()});
		}else {
			extAction.setEnabled(false);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		AccessControlManager accessControlManager;
		// taskType 0 marks a project target and 1 a work package; only the test for 1 reaches the
		// dialog.
		int taskType = 0;
		boolean showDetails = true;
		Access access = null;
		String type = null;
		String name = null;
		
		FieldDataProvider provider = findProvider(this);
		if(provider instanceof Project) {
			Project project = (Project)provider;
			type = bundle.getString("ProjType");
			name = project.getName();
			// For a project, details need both permission 5 and the project's template flag; for a
			// work package, permission 5 alone is enough.
			showDetails = (project.hasPermission(5)
													&& project.isTemplateFlag());
			access = project.getAccess();
			taskType = 0;
			accessControlManager = AccessControlManager.forProjects();
			accessControlManager.setHelpTopic ("dlgPermissions");
		}else if(provider instanceof Task) {
			Task task = (Task)provider;
			Verify.isTrue(task.isWorkPackage());
			type = bundle.getString("WPType");
			name = task.getWorkPackageName();
			showDetails = task.hasPermission(5);
			access = task.getWorkPackageAccess();
			taskType = 1;
			accessControlManager = AccessControlManager.forWorkPackages();
			accessControlManager.setHelpTopic ("dlgPermissions");
		}else {
			// No project loaded, so there is nothing to edit.
			return;
		}

		Object[] parms = new Object[]{type, name};
		// The effective ACL is bound to the target and sandbox before the dialog is given it.
		access.getEffectiveAcl().bind (provider, sandbox);
		if (showDetails) {
			// Details stay on only when the effective ACL is the same object as the access's own
			// ACL, compared by reference. The dialog then receives the negation of this flag,
			// together with whether the target is a work package.
			showDetails = (access.getEffectiveAcl() == access.getAcl());
		}
		int result = accessControlManager.showPermissionsDialog (access.getEffectiveAcl(), 
			MessageFormat.format (bundle.getString("PermissionsDlg"), parms), 
				provider, !showDetails, (taskType == 1));
		// Only a result of 1 leads to marking; the cast requires the target, Project or Task, to
		// be a ModifyTracker.
		if (result == 1) {
			// fire a modify change	
			((ModifyTracker)provider).markModified();
			sandbox.getNotifier().fireChange(this, 102);
		}
	}
	
    /**
     * The dialog title pattern from this bundle is formatted with two arguments: the localized
     * type word and the target's name.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.PermissionAction");
}
