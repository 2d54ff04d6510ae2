package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.BaselineDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action saves the current critical chain schedule into a new baseline.
 */
public class SaveCritChainBudgetAction extends ExtAction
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
    public SaveCritChainBudgetAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Save_CC_Budget","Save_CC_Budget_Tip",ImageUtil.loadMenuIcon("saveccbudget.png"));
        this.sandbox = sandbox;
        this.projectId = projectId;
        // Clears the primary text after the superclass has set up the label and tooltip.
        setPrimaryText(null);
    }

    /**
     * Enables the action if
     *   the selected project (indicated by its ID) exists,
     *   the selected project is a critical chain project,
     *   the chain of the selected project is locked and
     *   the user has permission to change the selected project
     */
    @Override
    public void applyEnabled(ExtAction self)
    {
        Project proj = sandbox.getProject(projectId);
        // Unlike most critical chain actions, this one requires the chain to be locked, so a
        // budget is saved only from a locked chain.
        self.setEnabled(proj != null && proj.isCritChain() && proj.isChainLocked() &&
           Client.canEditProjects() );
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        (new BaselineDialog(sandbox,sandbox.getProject(projectId),null,true,null,true)).show();
    }


}
