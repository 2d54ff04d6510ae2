package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.criticalchain.CritChain;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action identifies the critical chain of the selected project.
 */
public class IdentifyCritChainAction extends ExtAction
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
    public IdentifyCritChainAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Identify_CC","Identify_CC_Tip",ImageUtil.loadMenuIcon("identifycritchain.png"));
        this.sandbox = sandbox;
        this.projectId = projectId;
        // Clears the primary text after the superclass has set up the label and tooltip.
        setPrimaryText(null);
    }

    /**
     * Enables the action if
     *   the selected project (indicated by its ID) exists,
     *   the selected project is a critical chain project and
     *   the chain of the selected project is not locked and
     *   the user has permission to change the selected project
     */
    @Override
    public void applyEnabled(ExtAction self)
    {
        Project proj = sandbox.getProject(projectId);
        // A locked chain disables this action, so scheduling never runs on a locked chain from
        // this menu entry.
        self.setEnabled(proj != null && proj.isCritChain() && Client.canEditProjects() && !proj.isChainLocked());
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // the project of this planner tab, as applyEnabled checks it (the sandbox's
        // selectedProjectId is never set, so it found no project and nothing happened)
        Project proj = sandbox.getProject(projectId);
        if (proj == null)
            return;
        // Scheduling the chain runs as a single undoable step named by this key.
        sandbox.getUndoManager().beginTransaction("Identify_CC",101);
        CritChain cc = new CritChain(sandbox,proj);
        // Schedules the chain of the project passed to the CritChain instance.
        cc.scheduleChain();
        sandbox.getUndoManager().endTransaction();
        // The broadcast follows the end of the transaction, so listeners see the completed change.
        sandbox.getChangeBroadcaster().broadcast(this,101);
    }


}
