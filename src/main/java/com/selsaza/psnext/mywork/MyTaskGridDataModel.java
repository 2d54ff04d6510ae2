/*
 * Adapts a MyTaskTree to the spreadsheet grid interfaces. Rows are tree nodes looked up by index.
 * Columns come from the field grid preferences, resolved for the current sandbox on every call, so
 * the column count and headers follow preference changes. getCellValue chooses how to read a cell
 * from the node kind (project, work package, task title, assignment, task) and from the field's
 * provider and data type, and turns permission failures into the field's no-data message.
 * isCellEditable decides which cells may be edited, and setCellValue parses the typed value and
 * stores it through the field. refreshNode then keeps the tree's four edit queues, the plugin's
 * submit state and the painted rows in step with whether the node is still changed.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxProvider;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.Date;
import java.util.ResourceBundle;

/**
 *
 * MyTaskGridDataModel creates a model for the my task grid.
 */
public class MyTaskGridDataModel implements GridDataModel, GridRowDataModel {
    /**
     * Supplies the dialog titles and suppression texts shown when storing a cell value fails.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("mywork.MyTaskGridDataModel");
    public MyTaskTree            tree;
    public Slot                  slots[];
    /* MyTask grid preferences */
    public MyWorkTaskPreference.PreferenceContainer   preferences;
    /* Sandbox provider for the grid */
    public SandboxProvider       sandboxProvider;

    /**
     * The tree, provider and preferences are kept by reference, so later changes to them show in
     * the grid without rebuilding the model.
     */
    public MyTaskGridDataModel(SandboxProvider sandboxProvider, MyTaskTree tree, MyWorkTaskPreference.PreferenceContainer preferences) {
        slots = new Slot[8];
        this.tree = tree;
        this.sandboxProvider = sandboxProvider;
        this.preferences = preferences;
    }

    @Override
    public int getNumRows() {
        // The row count is the tree's rowCount field, so it must agree with the indexes that
        // getNodeAt accepts.
        return tree.rowCount;
    }

    @Override
    public Object getRowData(int row) {
        return tree.getNodeAt(row);
    }

    /**
     * Retrieves the field preferences
     *
     * @return MyTaskFieldGridPreferences
     */
    private MyTaskFieldGridPreferences getFieldPreferences() {
        // Resolved against the current sandbox on each call, so every grid query sees that
        // sandbox's column set rather than a cached one.
        MyTaskFieldGridPreferences myTaskFieldGridPreferences = preferences.getPreference().getGridPreferences(Util.getCurrentSandbox());

        return myTaskFieldGridPreferences;
    }

    @Override
    public int getNumColumns() {
        int numColumns = getFieldPreferences().getColumnCount();

        return numColumns;
    }

    @Override
    public Object getRowHeaderValue(int row) {
        // The grid has no row headers.
        return null;
    }

    @Override
    public Object getColumnHeaderValue(int column) {
        return getFieldPreferences().getFieldName(column);
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int column) {
        HelpInfo helpInfo = null;
        // Help is built only for columns whose field resolves; otherwise null is returned.
        Field field = getFieldPreferences().getField(column);

        if (field != null) {
            helpInfo = new HelpInfo(field);
        }

        return helpInfo;
    }

    /**
     * Determines if the field's provider is 18 or 16.
     *
     * @param field the field to check
     * @return boolean
     */
    public static boolean isDateField(Field field) {
        // Only the provider id is tested; any field of provider 18 or 16 passes, whatever its data
        // type, and several paths below use this to choose the built-in column handling.
        return ((field.getProviderId() == 18) || (field.getProviderId() == 16));
    }

    /*
    * Returns the work package header value for the column
    */
    private Object getFieldCellValue(MyTaskTreeNode node, int column) {
        // Work package rows fill only two columns, for fields of provider 18 or 16: field id 0
        // gives the task name and id 2 gives the task code. Any other column, or an unresolved
        // field, yields an empty string, never null.
        Object val = "";
        Field field = getFieldPreferences().getField(column);

        if (field == null) {
            return val;
        }

        if (isDateField(field) == false) {
            return val;
        }

        switch (field.getFieldId()) {
        case 0:
            val = node.workPackage.taskName;

            break;

        case 2:
            val = node.workPackage.taskCode;

            break;

        default:
        }

        return val;
    }

    /*
    * Returns the task header value for the column
    */
    private Object getTaskCellValue(MyTaskTreeNode node, int column) {
        // Same rule for task title rows, reading name and outline code from node.task, which must
        // be a BasicTask for the cast to hold.
        Object val = "";
        Field field = getFieldPreferences().getField(column);

        if (field == null) {
            return val;
        }

        if (isDateField(field) == false) {
            return val;
        }

        switch (field.getFieldId()) {
        case 0:
            val = ((BasicTask) node.task).name;

            break;

        case 2:
            val = ((BasicTask) node.task).outlineCode;

            break;

        default:
        }

        return val;
    }

    /**
     * Blank instances used only as keys for loadField, so that a column can be resolved against
     * the task and labor assignment field sets when resolving it against the node itself gives
     * nothing.
     */
    private LaborAssignment laborAssignment = new LaborAssignment();
    private Task            task            = new Task();

    @Override
    public Object getCellValue(int row, int column) {
        // A null node, or a node that matches no branch below, shows as an empty string.
        MyTaskTreeNode node = tree.getNodeAt(row);
        Sandbox sandbox = Util.getCurrentSandbox();

        if (node != null) {
            // Task title rows skip field loading and take only the name or outline code.
            if (node.isTaskTitle) {
                return getTaskCellValue(node, column);
            }
            Object val = null;
            // Null here means the column is not a field of this node, so the code falls back to
            // the task field set and then to the labor assignment field set, each read from the
            // node's own user data block.
            Field field = getFieldPreferences().loadField(column, node);

            if (field == null) {
                if (node.isTask) {
                    Field taskField = getFieldPreferences().loadField(column, task);
                    if ((taskField != null) && (node.myTask.getUserDataBlock() != null)) {
                        try {
                            // Permission is checked before any read; a denial shows the
                            // exception's no-data message as the cell text.
                            taskField.enforcePermission(sandbox, node.getPermissionProvider());
                        } catch (FieldSecurityException e) {
                            return e.getNoDataMessage();
                        }
                        // Data type 3 returns the raw value object instead of formatted text; a
                        // read failure shows null.
                        if (taskField.getDataType() == 3) {
                            try {
                                return node.myTask.getUserDataBlock().getValue(sandbox, taskField, null);
                            } catch (FieldGetDataException e) {
                                return null;
                            }
                        }
                        // A null formatted value falls through to the assignment check and finally
                        // to the empty string.
                        String strVal = node.myTask.getUserDataBlock().getFormattedValue(sandbox, taskField, null, node.getPermissionProvider());
                        if (strVal != null) {
                            return strVal;
                        }
                    }
                }
                if (node.isAssignment) {
                    Field laborField = getFieldPreferences().loadField(column, laborAssignment);
                    if (laborField != null && node.assignment.getUserDataBlock() != null) {
                        try {
                            laborField.enforcePermission(sandbox, node.getPermissionProvider());
                        } catch (FieldSecurityException e) {
                            return e.getNoDataMessage();
                        }
                        if (laborField.getDataType() == 3) {
                            try {
                                return node.assignment.getUserDataBlock().getValue(sandbox, laborField, null);
                            } catch (FieldGetDataException e) {
                                return null;
                            }
                        }
                        String strVal = node.assignment.getUserDataBlock().getFormattedValue(sandbox, laborField, null, node.getPermissionProvider());
                        if (strVal != null) {
                            return strVal;
                        }
                    }
                    // Provider 2 fields are also shown on assignments tracked by units. getField
                    // and the user data block may be null here.
                    Field userDataField = getFieldPreferences().getField(column);
                    // Unlike the fallbacks above, a null formatted value here is returned as it
                    // is.
                    if (userDataField != null && userDataField.getProviderId() == 2 && node.isTrackedByUnits() && node.assignment.getUserDataBlock() != null) {
                        try {
                            userDataField.enforcePermission(sandbox, node.getPermissionProvider());
                        } catch (FieldSecurityException e) {
                            return e.getNoDataMessage();
                        }
                        return node.assignment.getUserDataBlock().getFormattedValue(sandbox, userDataField, null, node.getPermissionProvider());
                    }
                }
                return "";
            }

            // Project rows read from the project's block: data type 3 with provider 1 returns the
            // raw value, and anything else goes through readFromBlock with null shown as an empty
            // string.
            if (node.projectNode) {
                if (field.getDataType() == 3 && field.getProviderId() == 1) {
                    try {
                        return node.project.getUserDataBlock().getValue(sandbox, field, null);
                    } catch (FieldGetDataException e) {
                        return null;
                    }
                }

                val = field.readFromBlock(sandbox, node.project.getUserDataBlock(), null, node.project);
                return(val == null) ? "" : val;
            }

            // Work package rows are handled only by the fixed name and code rule.
            if (node.workPackageNode) {
                return getFieldCellValue(node, column);
            }

            if (node.isTaskTitle) {
                return getTaskCellValue(node, column);
            }

            // For assignment fields of provider 18 or 16, data comes through getDataChecked. Read
            // errors show the exception's error value, and boolean and integer data are returned
            // unformatted; all other data is formatted with the field's default format.
            if (node.isAssignment) {
                if (isDateField(field)) {
                    FieldData fieldData;
                    try {
                        fieldData = field.getDataChecked(sandbox, node, null);
                    } catch (FieldGetDataException e) {
                        return e.getErrorValue();
                    }

                    if (fieldData == null) {
                        return "";
                    }

                    if ((fieldData instanceof FieldBooleanData) || (fieldData instanceof FieldIntegerData)) {
                        return fieldData;
                    }

                    String value = fieldData.format2(field.getDefaultFormat());

                    return(value == null) ? "" : value;
                }

                // Provider 5 fields are read formatted from the assignment's block; any other
                // provider falls through to the task check and then to the empty string.
                if (field.getProviderId() == 5) {
                    return node.assignment.getUserDataBlock().getFormattedValue(sandbox, field, null, node.getPermissionProvider());
                }
            } //end isAssignment

            // Task rows follow the assignment rule except that only boolean data is returned
            // unformatted, so integer data is formatted here.
            if (node.isTask) {
                if (isDateField(field)) {
                    FieldData fieldData;
                    try {
                        fieldData = field.getDataChecked(sandbox, node, null);
                    } catch (FieldGetDataException e) {
                        return e.getErrorValue();
                    }
                    if (fieldData == null) {
                        return "";
                    }
                    if (fieldData instanceof FieldBooleanData) {
                        return fieldData;
                    }
                    String value = fieldData.format2(field.getDefaultFormat());
                    return(value == null) ? "" : value;
                }

                // Provider 2 task fields are permission checked and then read formatted from the
                // task's block.
                if (field.getProviderId() == 2) {
                    try {
                        field.enforcePermission(sandbox, node.getPermissionProvider());
                    } catch (FieldSecurityException e) {
                        return e.getNoDataMessage();
                    }

                    return node.myTask.getUserDataBlock().getFormattedValue(sandbox, field, null, node.getPermissionProvider());
                }
            } //end isTask
        }

        return "";
    }

    @Override
    public boolean setCellValue(Object value, int row, int column) {
        // Edits to column 0 are accepted without storing anything; a column that is not groupable,
        // or a missing node, is rejected before the field is loaded.
        if (column == 0) {
            return true;
        }

        MyTaskTreeNode node = tree.getNodeAt(row);

        if (getFieldPreferences().isGroupable(column) == false) {
            return false;
        }

        if (node == null) {
            return false;
        }

        Field field = getFieldPreferences().loadField(column, node);
        if (field == null) {
            return false;
        }
        switch (field.getFieldId()) {
        // Field id 4 is accepted without storing.
        case 4:
            return true;
        // date columns
        case 15:
        case 16:
        case 17:
        case 22:
        case 30:
            if(true) {
                // The value is cast to String, so date columns must be edited as text. Data is
                // stored only when the whole string parses with the field's default format; a
                // partial parse returns false with no message.
                FieldFormat fieldFormat = field.getDefaultFormat();
                FieldDateData fd = new FieldDateData( sandboxProvider.getSandbox() );

                if (fd.parsesFully((String) value, fieldFormat)) {
                    try {
                        field.storeData(sandboxProvider.getSandbox(), node, fd, null, null);
                        return true;
                    } catch (FieldPutDataException e) {
                        // The error dialog appears only when the exception carries a message;
                        // either way the edit then returns false.
                        if (e.getMessage() != null) {
                            ScrollableMsgDlg.showMessage(Client.getFrame(), e.getMessage(), resourceBundle.getString("PSNext"),
                                0, ( boolean ) false,
                                                         resourceBundle.getString("Suppress_violations_text"), "dlgMyTaskFieldError");
                        }
                    }
                }
            }
            return false;
        // effort columns
        case 18:
        case 19:
            if(true) {
                FieldFormat fieldFormat = field.getDefaultFormat();
                FieldEffortData fe = new FieldEffortData(sandboxProvider.getSandbox());
                // The effort value is set to scale from the format's time scale before parsing; a
                // negative index skips this step.
                if (fieldFormat.getTimeScaleIndex() >= 0) {
                    fe.scaleFrom(TimeScale.forOrdinalOrNone(fieldFormat.getTimeScaleIndex()));
                }
                if (fe.parsesFully((String) value, fieldFormat)) {
                    try {
                        field.storeData(sandboxProvider.getSandbox(), node, fe, null, null);
                        return true;
                    } catch (FieldPutDataException e) {
                        if (e.getMessage() != null) {
                            ScrollableMsgDlg.showMessage(Client.getFrame(), e.getMessage(), resourceBundle.getString("PSNext1"),
                                0, ( boolean ) false,
                                                         resourceBundle.getString("Suppress_violations_text1"), "dlgMyTaskFieldError");
                        }
                    }
                }
            }
            return false;
        default:
            if(true) {
                // Other fields must have flag bit 8 set, or the edit is refused.
                if ((field.getFlags() & 8) == 0) {
                    return false;
                }

                Sandbox sandbox = Util.getCurrentSandbox();
                try {
                    FieldData fd = null;
                    // Pick list entries are stored as their hierarchy string data and booleans as
                    // boolean data. Any other value goes through toString and putData, so value
                    // must not be null on this path.
                    if (value instanceof BasicPickListEntry) {
                        fd = ((BasicPickListEntry) value).toHierarchyString(sandbox);
                    } else  if (value instanceof Boolean) {
                        fd = new FieldBooleanData(sandbox, ((Boolean) value).booleanValue());
                    }
                    if (fd != null) {
                        field.storeData(sandbox, node, fd, null, null);
                    } else {
                        field.putData(sandbox, node, value.toString(), null, null);
                    }
                } catch (FieldPutDataException e) {
                    if (e.getMessage() != null) {
                        ScrollableMsgDlg.showMessage(Client.getFrame(), e.getMessage(), resourceBundle.getString("PSNext2"),
                            0, ( boolean ) false,
                                                     resourceBundle.getString("Suppress_violations_text2"), "dlgMyTaskUDFError");
                    }
                    return false;
                }
                // Only this path calls refreshNode; the date and effort stores above return
                // without queuing the node.
                refreshNode(node);
            }
            return true;
        }
    }

    /**
     * Updates the tree's queues of edited nodes for the given node, updates the submit state of the plugin and repaints the node's rows.
     *
     * @param node the edited node
     */
    public void refreshNode(MyTaskTreeNode node) {
        // The instanceof test below makes the method do nothing when the provider is not a
        // TasksPlugin.
        Verify.check(sandboxProvider instanceof TasksPlugin);
        if (sandboxProvider instanceof TasksPlugin) {
            //An unchanged node is taken out of the queues it is in
            if (node.isUnchanged()) {
                // isDirty marks membership in taskQueue (tasks) or queuedNodes (other nodes), and
                // isRollupDirty marks membership in changedNodes or updatedNodes. Both flags are
                // cleared so that a later change queues the node again.
                if (node.isDirty) {
                    if (node.isTask) {
                        tree.taskQueue.remove(node);
                    } else {
                        tree.queuedNodes.remove(node);
                    }

                    node.isDirty = false;
                }

                if (node.isRollupDirty) {
                    if (node.isTask) {
                        tree.changedNodes.remove(node);
                    } else {
                        tree.updatedNodes.remove(node);
                    }

                    node.isRollupDirty = false;
                }

                ((TasksPlugin) sandboxProvider).updateSubmitState();
                repaintNodeRows(node);

                return;
            }

            // The node is marked dirty before it is queued, so a later refresh that finds it
            // unchanged can take it out again.
            node.markDirty();

            //A changed task node is queued once
            if (node.isTask) {
                // The task's input flags are reset to 0 on every change.
                node.taskInputs.flags = 0;

                // Final rows go to changedNodes and other rows to taskQueue. The indexOf check
                // keeps each node in a list at most once, so editing the same task twice leaves a
                // single entry.
                if (node.isFinalRow) {
                    if (tree.changedNodes.indexOf(node) == -1) {
                        tree.changedNodes.add(node);
                    }
                } else
                if (tree.taskQueue.indexOf(node) == -1) {
                    tree.taskQueue.add(node);
                }
            }

            //A changed assignment node is queued once
            if (node.isAssignment) {
                // Assignments use the same scheme, with updatedNodes for final rows and
                // queuedNodes for the rest.
                node.assignmentInputs.flags = 0;

                if (node.isFinalRow) {
                    if (tree.updatedNodes.indexOf(node) == -1) {
                        tree.updatedNodes.add(node);
                    }
                } else if (tree.queuedNodes.indexOf(node) == -1) {
                    tree.queuedNodes.add(node);
                }
            }

            ((TasksPlugin) sandboxProvider).updateSubmitState();
            repaintNodeRows(node);
        }
    }

    /**
     * Repaints the node's whole row (column -1), plus the parent's row when the parent has a
     * myTask and is not a title row, so figures shown on the parent are redrawn.
     */
    private void repaintNodeRows(MyTaskTreeNode node) {
        int row = tree.getRowOf(node);

        ((TasksPlugin) sandboxProvider).taskGrid.repaintCells(row, -1, row, -1);

        if (node.getParent() != null) {
            MyTaskTreeNode parent = (MyTaskTreeNode) node.getParent();

            if (parent.myTask != null) {
                if (parent.isTaskTitle == false) {
                    int parentRow = tree.getRowOf(parent);
                    ((TasksPlugin) sandboxProvider).taskGrid.repaintCells(parentRow, -1, parentRow, -1);
                }
            }
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // The global editing switch is checked before anything else.
        if (Client.isEditingAllowed() == false) {
            return false;
        }

        MyTaskTreeNode node = tree.getNodeAt(row);

        if (getFieldPreferences().isGroupable(column) == false) {
            return false;
        }

        if (node == null) {
            return false;
        }

        // Only task and assignment rows can be edited.
        if ((node.isTask == false) && (node.isAssignment == false)) {
            return false;
        }

        Field field = getFieldPreferences().loadField(column, node);
        if (field == null) {
            return false;
        }
        if (field.isOptionEight() == false) {
            return false;
        }
        final int fieldId = field.getFieldId();
        // The special rules apply only to provider 18 or 16; other fields go straight to
        // isWritable. Order matters: a read-only node rejects field id 18 before the timesheet
        // check. Otherwise id 18 returns true at once when the node is tracking timesheet,
        // skipping isWritable, and false when it is not.
        if (field.getProviderId() == 18 || field.getProviderId() == 16) {
            //only columns 4, 8 and 0 stay editable on read-only nodes
            if (fieldId != 4 && fieldId != 8 && fieldId != 0) {
                if (node.isReadOnly()) {
                    return false;
                }
            }
            //column 18 follows the timesheet tracking mode
            if (node.isTrackingTimesheet()) {
                if (fieldId == 18) {
                    return true;
                }
            } else {
                if (fieldId == 18) {
                    return false;
                }
            }
            //columns 19 and 22 follow the actuals tracking mode
            if (node.isActualsTracked()) {
                // With actuals tracked, id 19 is locked and id 22 is editable at once; without it,
                // id 22 is locked.
                switch (fieldId) {
                    case 19:
                        return false;
                    case 22:
                        return true;
                }
            } else {
                if (fieldId == 22) {
                    return false;
                }
            }
            // Field id 30 depends only on isTimesheetTracked, which is a different check from
            // isTrackingTimesheet above.
            if (fieldId == 30) {
                return node.isTimesheetTracked();
            }
            //percent tracked nodes lock the effort columns, and the actual start once one is set
            if (node.isTrackedByPercent()) {
                if (fieldId == 16 || fieldId == 18) {
                    return false;
                }
                if (fieldId == 17 && node.isTrackedByHours()) {
                    return false;
                }
                // A positive actual start time locks field id 15; a null start, or a time of 0 or
                // less, leaves it open.
                if (fieldId == 15) {
                    if (node.isTask) {
                        Date actualStart = node.myTask.getActualStart();
                        if (actualStart != null && actualStart.getTime() > 0) {
                            return false;
                        }
                    }
                    if (node.isAssignment) {
                        Date actualStart = node.assignment.getActualStart();
                        if (actualStart != null && actualStart.getTime() > 0) {
                            return false;
                        }
                    }
                }
            }
        }
        // Whatever the rules above do not decide is passed to isWritable, with the provider's
        // sandbox and no slot or context.
        return field.isWritable((FieldSandbox) sandboxProvider.getSandbox(), (FieldDataProvider) node, (Slot) null, (FieldContext) null);
    }

    @Override
    public boolean clear(int i, int j) {
        // Clearing a cell is always refused.
        return false;
    }
}
