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
 * This action removes the resource links of the critical chain.
 */
public class RemoveCritChainResLinksAction extends ExtAction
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
    public RemoveCritChainResLinksAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Remove_Resource_Links","Remove_Resource_Links_Tip",ImageUtil.loadMenuIcon("removeccreslinks.png"));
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
        // Allowed even on a locked chain, unlike adding the links.
        self.setEnabled(proj != null && proj.isCritChain() && Client.canEditProjects() );
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Project proj = sandbox.getProject(projectId);
        if (proj != null) {
            sandbox.getUndoManager().beginTransaction("RemCCResLinks",101);
            // The order matters: the links are removed, then the chain is refreshed without them,
            // then the project is rescheduled from the refreshed chain.
            proj.removeResourceLinks();
            proj.refreshChain();
            proj.reschedule();
            sandbox.getUndoManager().endTransaction();
            // The broadcast follows the end of the transaction, so listeners see the completed
            // change.
            sandbox.getChangeBroadcaster().broadcast(this,101);
        }
    }


}
