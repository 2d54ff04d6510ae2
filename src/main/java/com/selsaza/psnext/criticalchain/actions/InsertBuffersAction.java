package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.InsertBuffersDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.projectplanner.ResourceLevelDialog;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.UndoOperationException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action inserts buffers into a critical chain project.
 */
public class InsertBuffersAction extends ExtAction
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
    public InsertBuffersAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Insert_CC_Buffers","Insert_CC_Buffers_Tip",ImageUtil.loadMenuIcon("insertbuffers.png"));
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
        self.setEnabled(proj != null && proj.isCritChain() && Client.canEditProjects() && !proj.isChainLocked());
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Project proj = sandbox.getProject(projectId);
        // The critical chain check is repeated here because the project may have changed since the
        // enabled state was last applied.
        if (proj != null && proj.isCritChain()) {
            // The false argument opens the dialog for inserting buffers. UpdateBuffersAction
            // passes true for the same dialog.
            InsertBuffersDialog dialog = new InsertBuffersDialog(proj,false);
            dialog.show();

            // Nothing is changed, and no transaction is opened, when the user cancels the dialog.
            if (dialog.getAccepted()) {
                sandbox.getUndoManager().beginTransaction("Insert_Buffers",101);
                try {
                    // Tracks whether anything changed, so the selection cleanup and change
                    // broadcast only run when tasks were deleted or buffers inserted.
                    boolean brefresh = false;

                    // Existing buffers are removed before the check below, so canInsertBuffers
                    // judges the project without them.
                    if (dialog.getRemoveExistingBuffers()) {
                        proj.deleteAllTasks();
                        brefresh = true;
                    }

                    if (proj.canInsertBuffers()) {
                        proj.insertBuffers();
                        brefresh = true;

                        // Updates the schedule before refreshing the chain, so the chain is read
                        // from the updated dates.
                        proj.updateSchedule();
                        proj.refreshChain();

                        if (dialog.getResolveResourceContention()) {
                            // Leveling runs only when the scheduler is the current view, because
                            // the leveling dialog needs a Scheduler. In any other view, leveling
                            // is silently skipped.
                            Component comp = Client.getCurrentView();
                            if (comp instanceof Scheduler) {
                               // Reuses the settings last used by ResolveResContentionAction when
                               // they exist. Otherwise it builds a local copy that is not stored
                               // back, so the shared preference stays unset.
                               ResourceLevel.Preference pref = ResolveResContentionAction.contentionPreference;
                               if (pref == null) {
                                   // Clones the preference so these overrides never change the
                                   // user's general resource leveling preference.
                                   pref = (ResourceLevel.Preference) sandbox.getPreferences().getResourceLevelPreference().clone();
                                   pref.clampStart = true;
                                   pref.clampFinish = false;
                                   pref.alignToProject = true;
                                   pref.allProjects = false;
                                   pref.taskMode = 0;
                                   pref.taskFilter = null;
                                   pref.useRange = false;
                                   // A value of -1 marks the range bounds as unused, which matches
                                   // useRange being false.
                                   pref.rangeStart = -1;
                                   pref.rangeEnd = -1;
                                   pref.splitAssignments = false;
                                   pref.keepSplits = true;
                               }

                               ResourceLevelDialog reslevel =
                                   new ResourceLevelDialog(sandbox,(Scheduler)comp,pref,projectId,2);
                               reslevel.pack();
                               // Hides the options, so the leveling runs with the preset values
                               // above and not with user input.
                               reslevel.setOptionsVisible(false);
                               reslevel.runLeveling((Scheduler)comp);
                            }
                        }
                    }

                    if (brefresh) {
                        // clear the task selection if the selected task no longer belongs to a project
                        Task tTask = (Task) sandbox.getSelected(2, projectId);
                        if (tTask != null)
                        {
                            if (tTask.getProject() == null)
                                  sandbox.setSelected(2, (FieldDataProvider) null);
                        }

                        sandbox.getChangeBroadcaster().broadcast(this,101);
                    }
                } catch (UndoOperationException e) {
                    // Rolls back the partial changes, then still ends the transaction, so that
                    // begin and end stay paired.
                    sandbox.getUndoManager().abort();
                    sandbox.getUndoManager().endTransaction();
                    // A null message means no notice is shown, but the rollback still happens.
                    if (e.getMessage() != null)
                        MessageDialog.showNotice(e.getMessage(),"dlgInsertBuffersError");
                    // Returns before the endTransaction and the final broadcast below, which
                    // apply only on success.
                    return;
                }
                // Ends the transaction, matching the begin call above.
                sandbox.getUndoManager().endTransaction();

                // go ahead and broadcast that txn is finished
                sandbox.getChangeBroadcaster().broadcast(this,102);
            }
        }

    }


}
