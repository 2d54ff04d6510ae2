/*
 * Spreadsheet grid that lists assignments and handles deleting or clearing them, header sort
 * icons, popup menu choice and copying selected assignments into a transfer. The constructor
 * creates one delete command, addNotify attaches it to the action delegator and removeNotify
 * detaches it. When the command runs, it takes the current task from the sandbox and wraps the
 * change in one undo edit. It then either removes whole selected assignment rows after a
 * rights-and-confirmation pass, or clears the selected cells. Sort icons and the scheduler popup
 * menu come from the container's sort list only when the container is an assignment distribution
 * view.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class AssignmentGrid extends SchedulerFieldGrid implements FocusListener {
	/**
	 * Message bundle shared by the delete notices and confirmations.
	 */
	public static ResourceBundle resourceBundle = (ExtResourceBundle.forBaseName("projectplanner.AssignmentGrid"));
	private long contextId;
	/**
	 * Created once in the constructor so that removeNotify passes the same instance that addNotify
	 * added.
	 */
	private ExtActionListener deleteCommand;
	public FieldGridDataModel dataModel;
    public Container container;
    public Sandbox sandbox;
    private ExtActionDelegator actionDelegator;

    @Override
    public void addNotify() {
        super.addNotify();
        // actionDelegator is not null-checked here, so the grid must be built with a delegator
        // before it is shown.
        actionDelegator.addListener(ExtActionIDs.DELETE, deleteCommand);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        actionDelegator.removeListener(ExtActionIDs.DELETE, deleteCommand);
    }

    @Override
    public void focusGained (FocusEvent e) {
        sandbox.getUpdateNotifier().fireUpdate(this, 100);
    }
    @Override
    public void focusLost (FocusEvent e) {
    }

	public AssignmentGrid(Sandbox sandbox, ExtActionDelegator actionDelegator, Container container, FieldGridDataModel dataModel, GridRowModel rowModel, FieldGridColumnModel columnModel, boolean paintVoidRows, boolean zebraStripeRows, long contextId) {
		super(sandbox, actionDelegator, dataModel, rowModel, columnModel, paintVoidRows, zebraStripeRows);
        setGridName("gridAssignment");
        this.sandbox = sandbox;
        this.actionDelegator = actionDelegator;
		this.dataModel = dataModel;
        this.container = container;
		this.contextId = contextId;
        setShowHorizontalGridLines(columnModel.isShowHorizontalGridLines());
        setShowVerticalGridLines(columnModel.isShowVerticalGridLines());
		
		// Must be set before the grid is shown, because addNotify registers this field.
		deleteCommand = new DeleteCommand();

        getCellPane().addFocusListener(this);
    }

    class DeleteCommand extends ExtActionListenerAdapter {
        public DeleteCommand() {}

		// With onlyverify, checks rights and asks for confirmation; otherwise removes the
		// selected assignments and returns whether any was removed.
        private boolean confirmDelete (Project project, boolean onlyverify) {
            // In the verify pass this starts true, so the pass succeeds unless a rule below
            // refuses. In the delete pass it starts false and becomes true only when a task
            // reports that an assignment was removed.
            boolean anyRemoved = onlyverify;
            boolean hasActuals = false;
            boolean hasBaseline = false;
            // Each selected row yields its assignment. The verify pass only records whether any of
            // them has actuals or a baseline, and the delete pass removes each one from its own
            // task.
            ExtIterator itr = dataModel.getRowObjects(getSelectedCellIterator(true), true);
            for (itr.reset(); itr.hasNext();) {
                Assignment asgn = (Assignment)itr.next();
                if (onlyverify) {
                    if (asgn.hasActuals())
                        hasActuals = true;
                    if (asgn.hasBaseline())
                        hasBaseline = true;
                } else {
                    if (asgn.getTask().removeAssignment(asgn))
                        anyRemoved = true;
                }
            }
            if (onlyverify) {
                // Has actuals?
                if (hasActuals) {
                    if (!Client.getInstance().hasRight(Rights.rightBit7AltSet)) {
                        MessageDialog.showNotice(resourceBundle, "NoRightDelActMsg");
                        return false;
                    } else {
                        // A dialog result of 1 is treated as the user declining.
                        if (MessageDialog.showAlertConfirm(resourceBundle, "HasActMsg") == 1) {
                            return false;
                        }
                    }
                }
                // Has baseline?
                if (hasBaseline) {
                    if (!Client.getInstance().hasRight(Rights.rightBit4AltSet)) {
                        MessageDialog.showNotice(resourceBundle, "NoRightDelBaseMsg");
                        return false;
                    } else {
                        if (MessageDialog.showConfirm(resourceBundle.getString("HasBaseMsg")) == 1) {
                            return false;
                        }
                    }
                }
            }
            return anyRemoved;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing happens when the sandbox has no current task.
            Task task = (Task) sandbox.getCurrent(2);
            if (task != null) {
                // A row selection deletes whole assignments; any other selection only clears cell
                // contents.
                boolean deleteRow = isRowSelection();
                boolean loadPosted = false;

                Project project = task.getProject();
                // The undo edit is opened before any change, so all removals or clears form one
                // undoable step; its label depends on the mode.
                sandbox.getUndoManager().beginEdit(deleteRow ? "Delete_Assignments" : "Clear", 101);

                if (deleteRow) {
                    // Example: with two selected rows, one of them holding actuals, the first call
                    // shows the actuals prompt; if the user accepts, the second call removes both
                    // rows and returns true.
                    if (confirmDelete(project, true))
                        loadPosted = confirmDelete(project, false);
                } else {
                    loadPosted = clearSelectedCells();
                }

                if (loadPosted) {
                    project.markDirty();
                } else {
                    // When nothing changed, including after a refused confirmation, the empty edit
                    // is cancelled, and endEdit still runs to close it.
                    sandbox.getUndoManager().cancelEdit();
                }
                sandbox.getUndoManager().endEdit();

                // Task refresh, project recalculation and the update event run only when something
                // changed, and only after the undo edit is closed.
                if (loadPosted) {
                    task.refresh();
                    project.recalculate();
                    sandbox.getUpdateNotifier().fireUpdate(AssignmentGrid.this, 101);
                }
            }
        }

        /**
         * Return the component this action works on
         *
         * @return component
         */
        @Override
        public Component getFocusComponent() {
            return AssignmentGrid.this;
        }

        @Override
        public Container getContainer() {
            return AssignmentGrid.this.container;
        }
    }

    /**
     * Returns the sort icon for the given field, if any.
     */
    private Icon sortIconFor(Field field) {
        // The icon stays null when the container is not an assignment distribution view, whose
        // preference item supplies the sort list.
        Icon icon = null;
		
		if (field == null) {
			return null;
		}

        if (this.container instanceof AssignmentDistrView) {
            icon = ((FieldSortListProvider) ((AssignmentDistrView) this.container).preferenceItem).getSortList().getSortIcon(field);
        }
        return icon;
    }

    @Override
    public GridCellRenderer getHeaderRenderer(int rowIndex, Object value) {
        // The superclass renderer is cast to a header renderer, and the icon is set on every call,
        // even to null.
        GridCellHeaderRenderer renderer = (GridCellHeaderRenderer) super.getHeaderRenderer(rowIndex, value);
        Field field = ((FieldGridColumnModel) getColumnModel()).getField(rowIndex);
        renderer.setHeaderIcon(sortIconFor(field));
        return renderer;
    }

    @Override
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int rowIndex, int columnIndex) {
        // Only an assignment distribution view gets the scheduler menu built from its sort list;
        // other containers get the default grid menu.
        if (this.container instanceof AssignmentDistrView) {
            return super.createSchedulerPopupMenu(grid, dataModel, rowIndex, columnIndex,
                    (FieldSortListProvider) ((AssignmentDistrView) this.container).preferenceItem);
        } else {
            return super.createPopupMenu(grid, dataModel, rowIndex, columnIndex);
        }
    }

    // Copies the selected assignments along with the cell contents.
    @Override
    public boolean addFieldDataToTransfer(GridTransferData transferData) {
        boolean forEachSuccess = false;

        // Enclosed assignments (if any):
        forEachSuccess = DropProjTaskAsgnIdList.exportAssignments(transferData,
                (dataModel.getRowObjects((getSelectedCellIterator(true)), true)));
        return super.addFieldDataToTransfer(transferData) || forEachSuccess;
    }
}
