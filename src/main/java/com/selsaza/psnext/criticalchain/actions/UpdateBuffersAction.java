/*
 * Lets the user update selected buffer tasks after accepting the buffer dialog, all inside one
 * undo transaction. Once the dialog is accepted, the selected project's chain settings and time
 * scale are read first. The selected rows of the active task grid are then walked, buffer tasks
 * are grouped by their project, and each group gets those settings and has its buffers updated.
 * Leveling may run next, changes are broadcast, the transaction is closed, and the number of
 * updated buffers is shown.
 */
package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.InsertBuffersDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.projectplanner.ResourceLevelDialog;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGridProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * This action updates the buffers in a critical chain project.
 */
public class UpdateBuffersAction extends ExtAction
{
    public static ResourceBundle actionStrings = ExtResourceBundle.forBaseName("criticalchain.actions.CCActionStrings");

    public Sandbox sandbox;
    /**
     * Used only to find the task grid whose selected rows are read; the leveling step instead uses
     * Client.getCurrentView.
     */
    public ActiveViewProvider viewProvider;
    public long projectId;

    /**
     * Creates action for the user interface.
     * @param sandbox      the application sandbox this action is running in
     * @param viewProvider provides the currently active view
     * @param projectId    the ID of the selected project for this action
     */
    public UpdateBuffersAction(Sandbox sandbox, ActiveViewProvider viewProvider, long projectId)
    {
        super(actionStrings,"Update_CC_Buffers","Update_CC_Buffers_Tip",ImageUtil.loadMenuIcon("updatebuffers.png"));
        this.sandbox = sandbox;
        this.viewProvider = viewProvider;
        this.projectId = projectId;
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
        self.setEnabled(proj != null && proj.isCritChain() && Client.canEditProjects() );
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Project proj = sandbox.getProject(projectId);
        ArrayList selectedBufferList = new ArrayList();

        InsertBuffersDialog dialog = new InsertBuffersDialog(proj,true);
        dialog.show();

        if (dialog.getAccepted()) {
            sandbox.getUndoManager().beginTransaction("Update_Buffers",101);
            // These settings come from the action's own project and are read once, before the
            // loop, so every project that owns a selected buffer receives these same values.
            int chainMode = proj.getChainMode();
            double feedingBufferPercent = proj.getFeedingBufferPercent();
            double projectBufferPercent = proj.getProjectBufferPercent();
            long bufferDuration = proj.getBufferDuration();
            TimeScale timeScale = proj.getTimeScale();
            int bufferCount = 0;

            // get the set of selected buffers that need updating
            TaskGridProvider provider = null;
            Component comp = viewProvider.getActiveView();
            if (comp instanceof TaskGridProvider) {
                provider = (TaskGridProvider) comp;
            }
            // With no task grid in view the transaction is closed with nothing changed and the
            // method returns without broadcasting or showing a count.
            if (provider == null) {
                sandbox.getUndoManager().endTransaction();
                return;
            }
            Project lastproj = null;
            FieldGridDataModel model = (FieldGridDataModel) provider.getGrid().getDataModel();
            ExtIterator iter = model.iterateRows(provider.getGrid().getSelectedRows(false), false);
            // The iterator is reset before use so the walk starts at the first selected row.
            iter.reset();
            while (iter.hasNext()) {
                FieldDataProvider data = (FieldDataProvider) iter.next();
                if (!(data instanceof Task))
                    continue;
                Task task = (Task) data;
                if (!task.isBuffer())
                    continue;
                // Grouping follows runs of consecutive rows: rows A1, A2, B1 update project A with
                // [A1, A2] when B1 is reached, and B with [B1] after the loop. If rows alternate,
                // as in A1, B1, A2, project A is updated twice with one buffer each time.
                if (lastproj != null) {
                    if (lastproj != task.getProject()) {
                        lastproj.setCritChainParams(chainMode,projectBufferPercent,feedingBufferPercent,bufferDuration);
                        lastproj.setTimeScale(timeScale);
                        bufferCount += lastproj.updateCritChainTasks(selectedBufferList);
                        // The list is cleared after each project's update so the next run starts
                        // with only its own buffers.
                        selectedBufferList.clear();
                        lastproj = task.getProject();
                    }
                } else {
                    lastproj = task.getProject();
                }
                selectedBufferList.add(task);
            }
            // update the buffers collected for the last project
            if (lastproj != null) {
                lastproj.setCritChainParams(chainMode,projectBufferPercent,feedingBufferPercent,bufferDuration);
                lastproj.setTimeScale(timeScale);
                bufferCount += lastproj.updateCritChainTasks(selectedBufferList);
            }

            // resolve resource contention if selected
            if (dialog.getResolveResourceContention()) {
                Component comp2 = Client.getCurrentView();
                if (comp2 instanceof Scheduler) {
                    // The shared preference from ResolveResContentionAction is reused once it has
                    // been set. Otherwise the same overrides are applied to a clone of the sandbox
                    // preference, and that clone is not stored back, so the shared field stays
                    // null.
                    ResourceLevel.Preference pref = ResolveResContentionAction.contentionPreference;
                    if (pref == null) {
                        pref = (ResourceLevel.Preference) sandbox.getPreferences().getResourceLevelPreference().clone();
                        pref.clampStart = true;
                        pref.clampFinish = false;
                        pref.alignToProject = true;
                        pref.allProjects = false;
                        pref.taskMode = 0;
                        pref.taskFilter = null;
                        pref.useRange = false;
                        pref.rangeStart = -1;
                        pref.rangeEnd = -1;
                        pref.splitAssignments = false;
                        pref.keepSplits = true;
                    }

                    ResourceLevelDialog reslevel =
                        new ResourceLevelDialog(sandbox,(Scheduler)comp2,pref,projectId,2);
                    reslevel.pack();
                    reslevel.setOptionsVisible(false);
                    // Leveling runs only when the dialog asked for it and the current view is a
                    // Scheduler; otherwise this step is skipped silently.
                    reslevel.runLeveling((Scheduler)comp2);

                    // send signal after successful res level programming of projects
                    sandbox.getChangeBroadcaster().broadcast(this,101);
                }
            }

            // send signal after updates to critical chain
            sandbox.getChangeBroadcaster().broadcast(this,102);

            // The transaction is closed after both broadcasts; signal 101 is sent only when
            // leveling ran, and 102 is always sent.
            sandbox.getUndoManager().endTransaction();
            // The count is the sum of what updateCritChainTasks returned for each run, boxed as
            // the single {0} argument.
            MessageDialog.showMessage(MessageFormat.format(
                actionStrings.getString("_0_buffers_updated"),
                new Integer(bufferCount)));
        }

    }


}
