/*
 * Shows the notes of the sandbox's current task in a status panel and supplies the panel's toolbar
 * actions: setting the task filter, turning it off, and stepping to the next or previous task. The
 * panel re-reads the current task whenever one of a fixed set of dispatcher message codes arrives.
 * The actions share the dockable's instance-state filter manager and filters under key 2, and they
 * announce changes through the sandbox message dispatcher. Filter changes send message 164, and
 * moving the current task sends 105.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OverlappedIcon;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Task status panel.
 */
public class TaskStatusPanel extends StatusPanel
        implements MessageListener {
    /**
     * Static, so the nested actions share it with the panel for their labels, tooltips and toolbar
     * names.
     */
    public static ResourceBundle bundle =
            ExtResourceBundle.forBaseName(
                    "projectplanner.TaskStatusPanel");

    private Sandbox sandbox;
    private long projectId;

    /**
     * The panel's label key is "TaskLbl", and it is bound to the toolbar action
     * "tbactionActiveTask".
     */
    public TaskStatusPanel(Sandbox sandbox, long id) {
        super(bundle, "TaskLbl");
        this.sandbox = sandbox;
        this.projectId = id;
        setToolbarActionName("tbactionActiveTask");
    }

    @Override
    public void onMessage(Object source, int message) {
        // Only the listed codes update the text; every other message is ignored.
        switch (message) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 107:
            case 110:
            case 113:
            case 158:
            case 218: {
                Task task = (Task) sandbox.getCurrent(2);
                // With no current task, a single space is shown instead of a null name.
                setName(task != null ? task.getNotes() : " ");
            }
            break;
            default:
                break;
        }
    }

    @Override
    public String getTitle() {
        // The title comes from the shared bundle under the key "Active_Task".
        return bundle.getString("Active_Task");
    }

    /**
     * Action that sets the task filter.
     */
    public static class SetFilterAction extends com.selsaza.psnext.projectplanner.SetFilterAction {
        public DockableComponent dockable;

        public SetFilterAction(Sandbox sandbox, DockableComponent dockable, long id) {
            // The filter list passed to the superclass is the sandbox's task filter collection.
            super(sandbox, TaskStatusPanel.bundle, "SetTaskFilt",
                    "SetTaskFiltTip", sandbox.getTaskFilters(),
                    ImageUtil.loadMenuIcon("tskfilter.png"), id
            );
            this.dockable = dockable;
            setPrimaryText("tbactionSetTaskFilter");
        }

        /**
         * Get the filter options
         */
        @Override
        public ActiveFilterDialog.Options getOptions() {
            // Options come from the global client settings, so they are the same for every
            // dockable.
            return Client.getSettings().getSecondaryFilterOptions();
        }

        /**
         * Get the filter manager
         */
        @Override
        public ActiveFilterManager getFilterManager() {
            // Each dockable has its own filter manager, read from its instance state under key 2;
            // NextAction and PreviousAction use the same manager to skip tasks.
            return dockable.getInstanceState().getFilterManager(2);
        }

        /**
         * Notify of filter change
         */
        @Override
        public void notifyChanged() {
            Sandbox sandbox = getSandbox();
            // The sandbox comes from the superclass, since this class keeps no sandbox field of
            // its own.
            sandbox.getMessageDispatcher().send(this, 164);
        }
    }

    public static class FilterOffAction extends ExtAction {
        private Sandbox sandbox;
        private DockableComponent dockable;
        private long projectId;

        public FilterOffAction(Sandbox sandbox, DockableComponent dockable, long id) {
            super(TaskStatusPanel.bundle, "Task_Filter_Off",
                    "Turn_task_filter_off",
                    new OverlappedIcon(
                            ImageUtil.loadMenuIcon("tskfilter.png"),
                            ImageUtil.loadMenuIcon("filteroff.png")
                    ));
            this.sandbox = sandbox;
            this.dockable = dockable;
            this.projectId = id;
            setPrimaryText("tbactionTaskFilterOff");
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // The dockable's filter list is emptied directly, and message 164 then lets listeners
            // apply the change.
            dockable.getInstanceState().getFilters(2).clear();
            sandbox.getMessageDispatcher().send(this, 164);
        }

    }

    public static class NextAction extends StatusPanel.TimerExtAction {
        private Sandbox sandbox;
        private DockableComponent dockable;
        private long projectId;

        public NextAction(Sandbox sandbox, DockableComponent dockable, FocusOwnerProvider provider, long id) {
            super(TaskStatusPanel.bundle, "Next_Task", "NextTaskTip",
                    ImageUtil.loadMenuIcon("tasknext.png"), provider);
            this.sandbox = sandbox;
            this.dockable = dockable;
            this.projectId = id;
            setPrimaryText("tbactionNextTask");
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // The action is enabled only while the project with this id is present in the sandbox.
            action.setEnabled(sandbox.getProject(projectId) != null);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // When dispatch reports that it handled the event, this method does nothing more.
            if (dispatch(ev)) {
                return;
            }
            Project project = sandbox.getProject(projectId);
            if (project != null) {
                ActiveFilterManager afm = dockable.getInstanceState().getFilterManager(2);
                Task startTask = sandbox.getCurrentTask(projectId);
                // Bounds the search so it ends even if getNextTask cycles: with 3 tasks, taskCount
                // goes 3→2→1 on the first two steps and returns at 0 on the third, so at most two
                // tasks are tested.
                int taskCount = project.getTaskCount();
                Task task = startTask;
                while (true) {
                    task = project.getNextTask(task);
                    if (task == null) {
                        return;
                    }
                    if (--taskCount <= 0) {
                        return;
                    }
                    // Coming back to the starting task means a full cycle found no accepted task,
                    // so the current task stays as it was.
                    if (task == startTask) {
                        return;
                    }
                    // The search stops at the first task that the dockable's filter manager
                    // accepts.
                    if (afm.accepts(sandbox, task, null, projectId)) {
                        break;
                    }
                }
                // The found task becomes current under its own provider id, and message 105 is
                // sent after that.
                sandbox.setCurrent(task.getFieldDataProviderId(), task);
                sandbox.getMessageDispatcher().send(this, 105);
            }
        }
    }

    public static class PreviousAction extends StatusPanel.TimerExtAction {
        private Sandbox sandbox;
        private DockableComponent dockable;
        private long projectId;

        public PreviousAction(Sandbox sandbox, DockableComponent dockable, FocusOwnerProvider provider, long id) {
            super(TaskStatusPanel.bundle, "Previous_Task", "PrevTaskTip",
                    ImageUtil.loadMenuIcon("taskprev.png"), provider);
            this.sandbox = sandbox;
            this.dockable = dockable;
            this.projectId = id;
            setPrimaryText("tbactionPreviousTask");
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // As with NextAction, the action is enabled only while the project exists.
            action.setEnabled(sandbox.getProject(projectId) != null);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            if (dispatch(ev)) {
                return;
            }
            Project project = sandbox.getProject(projectId);
            if (project != null) {
                ActiveFilterManager afm = dockable.getInstanceState().getFilterManager(2);
                Task startTask = sandbox.getCurrentTask(projectId);
                int taskCount = project.getTaskCount();

                Task task = startTask;
                while (true) {
                    // Mirrors NextAction but walks backwards with getPreviousTask, using the same
                    // count bound and the same start-task stop.
                    task = project.getPreviousTask(task);
                    if (task == null) {
                        return;
                    }
                    if (--taskCount <= 0) {
                        return;
                    }
                    if (task == startTask) {
                        return;
                    }
                    if (afm.accepts(sandbox, task, null, projectId)) {
                        break;
                    }
                }
                // The found task becomes current, and message 105 is sent just as in NextAction.
                sandbox.setCurrent(task.getFieldDataProviderId(), task);
                sandbox.getMessageDispatcher().send(this, 105);
            }
        }
    }
}
