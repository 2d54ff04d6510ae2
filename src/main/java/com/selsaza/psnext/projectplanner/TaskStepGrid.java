package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * A grid for displaying and editing
 * the steps of a task.
 */
public class TaskStepGrid extends SchedulerFieldGrid implements FocusListener {

    /**
     * Creates a new task step grid for the given field data model
     * 
     * @param sb The sandbox associated with the grid.
     * @param ad Action delegator
     * @param rm GridRowModel
     * @param cm FieldGridColumnModel
     */
    public TaskStepGrid(Sandbox sb, ExtActionDelegator ad, Container parentContainer, FieldGridDataModel dm, GridRowModel rm, FieldGridColumnModel cm,
            boolean allowPaste, boolean idRow, long taskId) {

        super(sb, ad, dm, rm, cm, allowPaste, idRow);
        m_sandbox = sb;
        m_actions = ad;
        m_parentContainer = parentContainer;
        m_taskId = taskId;

        // Focus on the inner table, not this component, triggers the view notification in
        // focusGained.
        getGridComponent().addFocusListener(this);
    }

    /**
     * Registers the insert and delete commands.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Commands are created on every addNotify; removeNotify takes out these same instances, so
        // they must not be replaced in between.
        m_insertBeforeCommand = new InsertBeforeCommand();
        m_insertAfterCommand = new InsertAfterCommand();
        m_deleteCommand = new DeleteCommand();

        if (m_actions != null) {
            m_actions.addListener(ExtActionIDs.TASKSTEPS_INSERTBEFORE, m_insertBeforeCommand);
            m_actions.addListener(ExtActionIDs.TASKSTEPS_INSERTAFTER, m_insertAfterCommand);
            m_actions.addListener(ExtActionIDs.TASKSTEPS_DELETE, m_deleteCommand);
        }
    }

    /**
     * Unregisters the insert and delete commands.
     */
    @Override
    public void removeNotify() {

        // Listeners are removed so a detached grid no longer receives task step actions from the
        // shared delegator.
        super.removeNotify();
        if (m_actions != null) {
            m_actions.removeListener(ExtActionIDs.TASKSTEPS_INSERTBEFORE, m_insertBeforeCommand);
            m_actions.removeListener(ExtActionIDs.TASKSTEPS_INSERTAFTER, m_insertAfterCommand);
            m_actions.removeListener(ExtActionIDs.TASKSTEPS_DELETE, m_deleteCommand);
        }
    }

    @Override
    public void focusGained(FocusEvent evt) {
        m_sandbox.getViewNotifier().fireEvent(this, 100);
    }

    @Override
    public void focusLost(FocusEvent evt) {
    }

    class TaskStepGridActionListener extends ExtActionListenerAdapter {

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(true);
        }

        @Override
        public Component getFocusComponent() {
            return TaskStepGrid.this;
        }

        @Override
        public Container getContainer() {
            return m_parentContainer;
        }

    }

    class InsertBeforeCommand extends TaskStepGridActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            FieldGridDataModel dm = (FieldGridDataModel) getDataModel();
            // Passing false only looks up an existing step; a null result means the selected row
            // has no step yet.
            FieldDataProvider fdp = dm.getProvider(getSelectedRow(), 0, false);

            // Current object 2 is the task; without one there is nothing to insert into.
            Task t = (Task) m_sandbox.getCurrent(2);
            if (t == null) {
                return;
            }
            m_sandbox.getUndoManager().beginSequence("Insert_Before", 101);
            if (fdp == null) {
                // let the model create a step for the selected row
                dm.getProvider(getSelectedRow(), 0, true);
            } else {
                // Insert before id row
                ExtListIterator li = t.stepIterator();
                li.moveTo(fdp);
                // Adding at the iterator's position places the new step before the selected one.
                li.add(new TaskStep(m_sandbox, t));
            }
            t.markModified();

            m_sandbox.getUndoManager().endSequence();

            // notify in case someone is watching
            m_sandbox.getViewNotifier().fireEvent(TaskStepGrid.this, 101);
        }

    }

    class InsertAfterCommand extends TaskStepGridActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            FieldGridDataModel dm = (FieldGridDataModel) getDataModel();

            FieldDataProvider fdp = dm.getProvider(getSelectedRow(), 0, false);
            Task t = (Task) m_sandbox.getCurrent(2);
            if (t == null) {
                return;
            }
            m_sandbox.getUndoManager().beginSequence("Insert_After", 101);
            if (fdp == null) {
                // let the model create a step for the selected row
                dm.getProvider(getSelectedRow(), 0, true);
            } else {
                // Insert after id row
                ExtListIterator li = t.stepIterator();
                li.moveTo(fdp);
                // Stepping past the selected step and adding there inserts after it; at the end of
                // the list the new step is appended.
                if (li.hasNext()) {
                    li.next();
                    li.add(new TaskStep(m_sandbox, t));
                } else {
                    // The iterator stands at the end of the list: the new step is appended there.
                    li.add(new TaskStep(m_sandbox, t));
                }
            }
            t.markModified();

            m_sandbox.getUndoManager().endSequence();

            // notify in case someone is watching
            m_sandbox.getViewNotifier().fireEvent(TaskStepGrid.this, 101);
        }

    }

    class DeleteCommand extends TaskStepGridActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Task t = (Task) m_sandbox.getCurrent(2);
            if (t == null) {
                return;
            }

            // determine whether we are deleting whole steps or
            // just wiping data, which really amounts to replacing the content.
            boolean bDelete = isRowSelection();
            boolean bModified = false;

            // do the correct job
            String key = (bDelete) ? "Delete_Steps" : "Clear";
            m_sandbox.getUndoManager().beginSequence(key, 101);
            if (bDelete) {
                FieldGridDataModel dm = (FieldGridDataModel) getDataModel();
                ExtIterator iter = dm.providerIterator(getSelectedRows(true), true);
                iter.reset();
                while (iter.hasNext()) {
                    bModified = true;
                    TaskStep ts = (TaskStep) iter.next();
                    t.removeStep(ts);
                }

            } else {
                // we are doing a clear of the current selection range
                bModified = clearSelectedCells();
            }

            // become undoable and notify
            if (bModified) {
                // Changes are committed only when something changed; otherwise the sequence is
                // cancelled so no empty undo entry remains.
                m_sandbox.getTaskView(m_taskId).commitChanges();
            } else {
                m_sandbox.getUndoManager().cancelSequence();
            }
            // endSequence runs in both branches to close the sequence opened above.
            m_sandbox.getUndoManager().endSequence();

            if (bModified) {
                t.markModified();

                // notify in case someone is watching
                m_sandbox.getTaskView(m_taskId).refreshSteps();
                m_sandbox.getViewNotifier().fireEvent(TaskStepGrid.this, 101);
            }

        }

    }

    /**
     * Sandbox of the grid
     */
    public Sandbox m_sandbox;

    private ExtActionDelegator m_actions;

    private ExtActionListener m_insertBeforeCommand;

    private ExtActionListener m_insertAfterCommand;

    private ExtActionListener m_deleteCommand;

    /**
     * Parent container
     */
    public Container m_parentContainer;

    public long m_taskId;

}
