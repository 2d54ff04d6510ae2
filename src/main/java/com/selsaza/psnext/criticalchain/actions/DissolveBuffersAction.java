package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action dissolves the buffers of a critical chain project.
 */
public class DissolveBuffersAction extends ExtAction
{
    /**
     * Shared bundle; the same base name as the other critical chain actions.
     */
    public static ResourceBundle actionStrings = ExtResourceBundle.forBaseName("criticalchain.actions.CCActionStrings");

    public Sandbox sandbox;
    public long projectId;

    /**
     * Creates action for the user interface.
     * @param sandbox    the application sandbox this action is running in
     * @param projectId  the ID of the selected project for this action
     */
    public DissolveBuffersAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Dissolve_Buffers","Dissolve_Buffers_Tip",ImageUtil.loadMenuIcon("dissolvebuffers.png"));
        this.sandbox = sandbox;
        this.projectId = projectId;
        // Clears the primary text after the superclass has set up the label and tooltip.
        setPrimaryText(null);
    }

    /**
     * Enables the action if
     *   the selected project (indicated by its ID) exists,
     *   the selected project is a critical chain project and
     *   the user has permission to change the selected project
     */
    @Override
    public void applyEnabled(ExtAction self)
    {
        Project proj = sandbox.getProject(projectId);
        // A locked chain does not disable this action, unlike the relink and insert actions.
        self.setEnabled(proj != null && proj.isCritChain() && Client.canEditProjects());
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Project proj = sandbox.getProject(projectId);
        if (proj != null) {
            // Only the deletion is inside the undo transaction. The chain refresh runs after the
            // transaction has closed.
            sandbox.getUndoManager().beginTransaction("Dissolve_Buffers",101);
            proj.deleteAllTasks();
            sandbox.getUndoManager().endTransaction();
            // Refreshes the chain after the deletion, so it no longer refers to the removed tasks.
            proj.refreshChain();

            // clear the task selection if the selected task no longer belongs to a project
            Task tTask = (Task) sandbox.getSelected(2, projectId);
            // A deleted task can still be the selection. Its project is then null, which is how it
            // is detected here.
            if (tTask != null)
            {
                if (tTask.getProject() == null)
                    sandbox.setSelected(2, (FieldDataProvider) null);
            }

            // The broadcast comes after the selection cleanup, so listeners never see a selected
            // task without a project.
            sandbox.getChangeBroadcaster().broadcast(this,101);
        }
    }


}
