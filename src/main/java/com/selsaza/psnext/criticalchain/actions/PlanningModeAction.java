package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action switches a critical chain project to planning mode.
 */
public class PlanningModeAction extends ExtAction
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
    public PlanningModeAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Switch_to_Planning_Mode","Switch_to_Planning_Mode_Tip",ImageUtil.loadMenuIcon("planningmode.png"));
        this.sandbox = sandbox;
        this.projectId = projectId;
        // Clears the primary text after the superclass has set up the label and tooltip.
        setPrimaryText(null);
    }

    /**
     * Enables the action if
     *   the selected project (indicated by its ID) exists,
     *   the selected project is a critical chain project and
     *   the selected project is not in planning mode and
     *   the user has permission to change the selected project
     */
    @Override
    public void applyEnabled(ExtAction self)
    {
        Project proj = sandbox.getProject(projectId);

        // Disabled when the project is already in planning mode, so repeating the switch cannot be
        // chosen from the menu.
        self.setEnabled(proj != null && proj.isCritChain() && !proj.isPlanningMode() &&
           Client.canEditProjects() );
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Project proj = sandbox.getProject(projectId);
        // The checks are repeated because the project may have been removed or changed since the
        // enabled state was applied.
        if (proj != null && proj.isCritChain()) {
            // The mode switch is a single undoable step named by this key.
            sandbox.getUndoManager().beginTransaction("Set_to_Planning",101);
            proj.switchToPlanningMode();
            sandbox.getUndoManager().endTransaction();
            // Broadcasts with the same code used when a transaction has finished, as in the insert
            // buffers action.
            sandbox.getChangeBroadcaster().broadcast(this,102);
        }
    }


}
