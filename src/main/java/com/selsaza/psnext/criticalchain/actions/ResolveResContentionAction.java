package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.projectplanner.ResourceLevelDialog;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action resolves resource contention in the critical chain schedule
 * by running a resource leveling.
 */
public class ResolveResContentionAction extends ExtAction
{
    /**
     * Shared bundle; the same base name as the other critical chain actions.
     */
    public static ResourceBundle actionStrings = ExtResourceBundle.forBaseName("criticalchain.actions.CCActionStrings");
    /**
     * Built lazily on the first run and then shared by every instance. InsertBuffersAction and
     * UpdateBuffersAction read it too, so settings changed here carry over to them.
     */
    public static ResourceLevel.Preference contentionPreference = null;

    public Sandbox sandbox;
    public long projectId;

    /**
     * Creates action for the user interface.
     * @param sandbox    the application sandbox this action is running in
     * @param projectId  the ID of the selected project for this action
     */
    public ResolveResContentionAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Resolve_Resource_Contention","Resolve_Resource_Contention_Tip",ImageUtil.loadMenuIcon("resolvecontention.png"));
        this.sandbox = sandbox;
        this.projectId = projectId;
        // Clears the primary text after the superclass has set up the label and tooltip.
        setPrimaryText(null);
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Component comp = Client.getCurrentView();
        // The leveling dialog needs a Scheduler. In any other view the action does nothing, which
        // matches applyEnabled.
        if (comp instanceof Scheduler) {
            if (contentionPreference == null)
            {
                // Clones the preference, so the overrides below never change the user's general
                // leveling preference.
                contentionPreference = (ResourceLevel.Preference) sandbox.getPreferences().getResourceLevelPreference().clone();
                contentionPreference.clampStart = true;
                contentionPreference.clampFinish = false;
                contentionPreference.alignToProject = true;
                contentionPreference.allProjects = false;
                contentionPreference.taskMode = 0;
                contentionPreference.taskFilter = null;
                contentionPreference.useRange = false;
                // A value of -1 marks the range bounds as unused, which matches useRange being
                // false.
                contentionPreference.rangeStart = -1;
                contentionPreference.rangeEnd = -1;
                contentionPreference.splitAssignments = false;
                contentionPreference.keepSplits = true;
            }

            // The transaction wraps the whole leveling run, so it can be undone as one step.
            sandbox.getUndoManager().beginTransaction("ResolveResCont",101);
            ResourceLevelDialog dialog = new ResourceLevelDialog(sandbox,(Scheduler)comp,
                    contentionPreference,projectId,2);
            dialog.pack();
            // Hides the options, so the leveling runs with the preset values in
            // contentionPreference.
            dialog.setOptionsVisible(false);
            dialog.setBundleTitle(actionStrings, "Resolve_Res_Contention_Title");
            dialog.runLeveling((Scheduler)comp);
            sandbox.getUndoManager().endTransaction();
            sandbox.getChangeBroadcaster().broadcast(this,101);
        }
    }

    /**
     * Enables the action if
     *   the scheduler is in view,
     *   the selected project (indicated by its ID) exists,
     *   the selected project is a critical chain project and
     *   the chain of the selected project is not locked and
     *   the user has permission to change the selected project
     */
    @Override
    public void applyEnabled(ExtAction self)
    {
        Component comp = Client.getCurrentView();
        if (comp instanceof Scheduler) {
            Project proj = sandbox.getProject(projectId);
            // Checked only when the scheduler is in view, so the project lookup is skipped in any
            // other view.
            self.setEnabled(proj != null && proj.isCritChain() && !proj.isChainLocked() &&
               Client.canEditProjects() );
        } else {
            self.setEnabled(false);
        }
    }

}
