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
 * This action adds the resource links of the critical chain.
 */
public class AddCritChainResLinksAction extends ExtAction
{
    /**
     * Shared by every instance, so all actions of this class read their labels from the same
     * bundle.
     */
    public static ResourceBundle actionStrings = ExtResourceBundle.forBaseName("criticalchain.actions.CCActionStrings");

    public Sandbox sandbox;
    public long projectId;

    /**
     * Creates action for the user interface.
     * @param sandbox    the application sandbox this action is running in
     * @param projectId  the ID of the selected project for this action
     */
    public AddCritChainResLinksAction(Sandbox sandbox, long projectId)
    {
        // The two keys pick the label and tooltip text from the bundle. The icon is loaded once,
        // when the action is built.
        super(actionStrings,"Add_CC_ResLinks","Add_CC_ResLinks_Tip",ImageUtil.loadMenuIcon("addccreslinks.png"));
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
        // The project is looked up again on every call. A project that has since been closed or
        // removed therefore disables the action instead of leaving a stale reference.
        Project proj = sandbox.getProject(projectId);
        self.setEnabled(proj != null && proj.isCritChain() && Client.canEditProjects() && !proj.isChainLocked());
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Project proj = sandbox.getProject(projectId);
        if (proj != null) {
            // Opening the transaction before relinking makes the relink and the reschedule one
            // undoable step.
            sandbox.getUndoManager().beginTransaction("AddCCResLinks",101);
            CritChain cc = new CritChain(sandbox,proj);
            // The links must be rebuilt before rescheduling, because the new dates depend on the
            // new links.
            cc.relink();
            proj.reschedule();
            // Ends before the broadcast, so listeners see the finished transaction.
            sandbox.getUndoManager().endTransaction();
            sandbox.getChangeBroadcaster().broadcast(this,101);
        }
    }


}
