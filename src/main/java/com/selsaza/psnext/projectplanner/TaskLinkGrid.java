/*
 * Edits task links shown as rows of a scheduler field grid, and handles the DELETE action for that
 * grid. The DELETE listener is registered with the action delegator in addNotify and removed in
 * removeNotify, so it is active only while the grid is displayable. Focus on the inner table sends
 * message 100 through the sandbox dispatcher, and refresh re-reads the data model before the grid
 * redraws. The inner DeleteCommand either detaches the selected link rows or clears the selected
 * cells inside one undo edit, then marks the project modified, recalculates it and sends message
 * 101.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.TabIdProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * The grid for editing Task Links(predecessors/successors) of a Task.
 */
public class TaskLinkGrid extends SchedulerFieldGrid implements FocusListener, TabIdProvider {
    /**
     * Created once in the constructor, so the same instance is both added and removed as the
     * DELETE listener.
     */
    private ExtActionListener deleteCommand;
    /**
     * Handed to the action framework through DeleteCommand.getContainer via the static accessor at
     * the end of the class.
     */
    private Container container;
    public Sandbox sandbox;
    private ExtActionDelegator actionDelegator;
    /**
     * Selects the project that is marked modified and recalculated after a delete; it is also
     * returned as the tab id.
     */
    public long projectId;

    /**
     * Creates a TaskLinkGrid for the given data, row and column models.
     */
    public TaskLinkGrid(Sandbox sandbox, ExtActionDelegator ad,
                        Container container,
                        FieldGridDataModel vManager,
                        GridRowModel rModel,
                        FieldGridColumnModel coManager, boolean inPlace,
                        boolean showColumnTitle, long id) {
        super(sandbox, ad, vManager, rModel, coManager, inPlace,
                showColumnTitle);

        this.sandbox = sandbox;
        this.actionDelegator = ad;
        this.container = container;
        this.projectId = id;
        deleteCommand = new DeleteCommand();
        // The listener is put on the inner table rather than on the grid, so focus moving into the
        // table cells triggers the message.
        getTable().addFocusListener(this);

    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Paired with the removal in removeNotify, so repeated attach and detach cycles leave at
        // most this one registration.
        actionDelegator.addListener(ExtActionIDs.DELETE, deleteCommand);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        actionDelegator.removeListener(ExtActionIDs.DELETE, deleteCommand);
    }

    @Override
    public void focusGained(FocusEvent e) {
        sandbox.getMessageDispatcher().send(this, 100);
    }

    @Override
    public void focusLost(FocusEvent e) {}

    /** A view's refresh (LinksView on a link or task change) reads the current task's links again. */
    @Override
    public void refresh() {
        // The data model reloads the links first, so that super.refresh draws the new rows rather
        // than stale ones.
        if (getGridDataModel() instanceof FieldGridDataModel)
            ((FieldGridDataModel) getGridDataModel()).refresh();
        super.refresh();
    }


    @Override
    public long getTabId() {
        return projectId;
    }

    class DeleteCommand extends ExtActionListenerAdapter {
        /**
         * Creates the delete command.
         */
        public DeleteCommand() {
        }

        /**
         * Deletes the selected links, or clears the selected cells, as one
         * undoable edit.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // With no current object under key 2, nothing is deleted and no undo edit is begun.
            Task task = (Task) sandbox.getCurrent(2);
            if (task == null)
                return;
            boolean done = false;
            // A row selection deletes whole links, while a cell selection only clears the selected
            // values.
            boolean isTableSel = TaskLinkGrid.this.isRowSelection();
            // The edit is opened before any change, so every detach in the loop below is undone as
            // one step.
            sandbox.getUndoManager().beginEdit(isTableSel ? "Delete_Links" :
                    "Clear", 101);
            if (isTableSel) {
                // Iterates only the selected rows of the data model; the loop reads current() and
                // then advances with next().
                ExtIterator it = ((FieldGridDataModel) TaskLinkGrid.this.getDataModel()).getRowIterator(
                        TaskLinkGrid.this.getSelectedRows(true), true);
                it.reset();
                for (; it.hasNext();) {
                    TaskLink link = (TaskLink) it.current();
                    // The link is detached from its list first, and then its task references are
                    // cleared.
                    link.detach();
                    link.setTasks(null, null);
                    done = true;
                    it.next();
                }
            } else {
                done = TaskLinkGrid.this.clearSelectedCells();
            }
            // When nothing changed, the empty edit is discarded; endEdit still runs in both
            // branches, so beginEdit and endEdit stay paired.
            if (done) {
                sandbox.getProject(projectId).setModified();
            } else {
                sandbox.getUndoManager().discardEdit();
            }
            sandbox.getUndoManager().endEdit();
            // Recalculation and notification run only after endEdit has closed the edit.
            if (done) {
                sandbox.getProject(projectId).recalculate();
                sandbox.getMessageDispatcher().send(
                        TaskLinkGrid.this, 101);
            }
        }

        @Override
        public Container getContainer() {
            return TaskLinkGrid.getContainer(TaskLinkGrid.this);
        }

        @Override
        public Component getFocusComponent() {
            return TaskLinkGrid.this;
        }
    }

    /**
     * Static accessor that DeleteCommand uses to reach the grid's container.
     */
    public static Container getContainer(TaskLinkGrid grid) {
        return grid.container;
    }
}
