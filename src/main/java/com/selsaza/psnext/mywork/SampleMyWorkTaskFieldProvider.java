/*
 * Supplies the columns of the my-work grid. Most nested fields read one value from a
 * MyTaskTreeNode row (project, work package, task, assignment or title row) or from a MyTaskInputs
 * record; the editable ones check a user entry and write it into the row's taskInputs or
 * assignmentInputs. initialize builds the fields, gives each a label key and registers it with
 * addField, and the Tasks and Assignments subclasses reuse that list under provider ids 16 and 18
 * before appending their own reference fields. Most reads prefer an entered input over the planned
 * value, with -1 or a null date meaning nothing was entered. After a store, syncNodeLists files
 * the row on one of the tree's four change lists and repaints it, and edits to inheriting
 * assignment rows also make the parent row roll up its children again.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * The nested static classes do the per-column work; the outer class holds references to the
 * created fields, the provider id and the static helpers that prompt the user, keep the tree's
 * change lists in step and repaint rows after an edit. The Tasks and Assignments variants differ
 * from it only in their id and in the extra reference fields they register.
 */
public class SampleMyWorkTaskFieldProvider extends SampleFieldListProvider
{
    public static final long serialVersionUID = 3083762663242297358L;
    /**
     * Shared by every nested field, both for the label key it passes to DefaultField or
     * ReferenceField and for the text of each FieldPutDataException and confirmation dialog; it is
     * loaded once, when the class is initialized.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.SampleMyWorkTaskFieldProvider");
    /**
     * Each of these references is null until initialize runs and then points at the same field
     * instance that was registered through addField, so code holding the provider can reach a
     * particular column directly.
     */
    public Field nameField;
    public Field numberField;
    public Field idField;
    public Field wbsField;
    public Field notesField;
    public Field manager1Field;
    public Field manager2Field;
    public Field manager3Field;
    public Field descriptionField;
    public Field criticalField;
    public Field scheduledStartField;
    public Field scheduledFinishField;
    public Field actualStartField;
    public Field actualFinishField;
    public Field completedDateField;
    public Field requiredDateField;
    public Field lastUpdateField;
    public Field updateDueDateField;
    public Field actualEffortField;
    public Field durationField;
    public Field remainingEffortField;
    public Field percentCompleteField;
    public Field estimatedFinishField;
    public Field estimatedStartField;
    public Field enteredActualStartField;
    public Field enteredCompletedDateField;
    public Field enteredActualEffortField;
    public Field enteredRemainingEstimateField;
    public Field enteredEstimatedFinishField;
    public Field statusField;
    public Field lastUpdatedField;
    public Field potentialFinishField;
    /**
     * The columns the task distribution view's grid shows for the inputs a person sent: the
     * entered actual start, completed date, actual effort, remaining estimate and estimated finish.
     */
    public Field n;
    /**
     * Like n, these are second references, set in initialize, to the same instances as
     * enteredCompletedDateField, enteredActualEffortField, enteredRemainingEstimateField and
     * enteredEstimatedFinishField in that order; they stay null until initialize runs.
     */
    public Field o;
    public Field p;
    public Field t;
    public Field v;

    /**
     * Selects which provider this instance is: 16 from the public constructor and from Tasks, 18
     * from Assignments. It is handed to each field built in initialize, either directly or through
     * getFieldDataProviderId, and toString uses it as an index into providerNames.
     */
    private int providerId;

    @Override
    public int getFieldDataProviderId()
    {
        return providerId;
    }

    @Override
    public String toString()
    {
        // The name comes from the shared providerNames table, so toString reads entry 16 or 18 for
        // the shown variants; an id past the end of that array would throw
        // ArrayIndexOutOfBoundsException.
        return FieldListProvider.providerNames[providerId];
    }

    /**
     * Uses the same id, 16, as the Tasks subclass, so a plain instance and a Tasks instance report
     * the same provider id and name and differ only in the my-assignment reference field that
     * Tasks adds.
     */
    public SampleMyWorkTaskFieldProvider()
    {
        providerId = 16;
    }

    /**
     * Private, yet callable from the nested Tasks and Assignments classes because Java lets nested
     * classes reach private members of their enclosing class; this is how those variants choose 16
     * and 18.
     */
    private SampleMyWorkTaskFieldProvider(int providerId)
    {
        this.providerId = providerId;
    }

    /**
     * Must run before any of the public field references are read, since each is assigned here.
     * Fields are created, labelled with a key under fldMyWork.Tasks or refMyWork.Tasks and passed
     * to addField in the order written, so subclasses that call super.initialize first get these
     * fields ahead of their own reference fields.
     */
    @Override
    public void initialize(Sandbox sandbox)
    {
        nameField = new NameField(sandbox, providerId);
        nameField.setLabel("fldMyWork.Tasks.Name");
        addField(nameField);

        idField = new IDField(sandbox, providerId);
        idField.setLabel("fldMyWork.Tasks.ID");
        addField(idField);

        numberField = new NumberField(sandbox, providerId);
        numberField.setLabel("fldMyWork.Tasks.Number");
        addField(numberField);

        wbsField = new WBSField(sandbox, providerId);
        wbsField.setLabel("fldMyWork.Tasks.WBS");
        addField(wbsField);

        notesField = new NotesField(sandbox, providerId);
        notesField.setLabel("fldMyWork.Tasks.Notes");
        addField(notesField);

        descriptionField = new DescriptionField(sandbox, providerId);
        descriptionField.setLabel("fldMyWork.Tasks.Description");
        addField(descriptionField);

        manager1Field = new Manager1Field(sandbox, providerId);
        manager1Field.setLabel("fldMyWork.Tasks.Manager1");
        addField(manager1Field);

        manager2Field = new Manager2Field(sandbox, providerId);
        manager2Field.setLabel("fldMyWork.Tasks.Manager2");
        addField(manager2Field);

        manager3Field = new Manager3Field(sandbox, providerId);
        manager3Field.setLabel("fldMyWork.Tasks.Manager3");
        addField(manager3Field);

        criticalField = new CriticalField(sandbox, providerId);
        criticalField.setLabel("fldMyWork.Tasks.Critical");
        addField(criticalField);

        scheduledStartField = new ScheduledStartField(sandbox, providerId);
        scheduledStartField.setLabel("fldMyWork.Tasks.Start");
        addField(scheduledStartField);

        scheduledFinishField = new ScheduledFinishField(sandbox, providerId);
        scheduledFinishField.setLabel("fldMyWork.Tasks.Finish");
        addField(scheduledFinishField);

        durationField = new DurationField(sandbox, providerId);
        durationField.setLabel("fldMyWork.Tasks.Duration");
        addField(durationField);

        percentCompleteField = new PercentCompleteField(sandbox, providerId);
        percentCompleteField.setLabel("fldMyWork.Tasks.PercentCompleted");
        addField(percentCompleteField);

        remainingEffortField = new RemainingEffortField(sandbox, providerId);
        remainingEffortField.setLabel("fldMyWork.Tasks.RemainingEstimate");
        addField(remainingEffortField);

        actualEffortField = new ActualEffortField(sandbox, providerId);
        actualEffortField.setLabel("fldMyWork.Tasks.ActualEffort");
        addField(actualEffortField);

        actualStartField = new ActualStartField(sandbox, providerId);
        actualStartField.setLabel("fldMyWork.Tasks.ActualStart");
        addField(actualStartField);

        actualFinishField = new ActualFinishField(sandbox, providerId);
        actualFinishField.setLabel("fldMyWork.Tasks.ActualFinish");
        addField(actualFinishField);

        completedDateField = new CompletedDateField(sandbox, providerId);
        completedDateField.setLabel("fldMyWork.Tasks.CompletedDate");
        addField(completedDateField);

        requiredDateField = new RequiredDateField(sandbox, providerId);
        requiredDateField.setLabel("fldMyWork.Tasks.RequiredDate");
        addField(requiredDateField);

        lastUpdateField = new LastUpdateField(sandbox, providerId);
        lastUpdateField.setLabel("fldMyWork.Tasks.LastUpdate");
        addField(lastUpdateField);

        updateDueDateField = new UpdateDueDateField(sandbox, providerId);
        updateDueDateField.setLabel("fldMyWork.Tasks.NextUpdateDue");
        addField(updateDueDateField);

        estimatedFinishField = new EstimatedFinishField(sandbox, providerId);
        estimatedFinishField.setLabel("fldMyWork.Tasks.EstimatedFinish");
        addField(estimatedFinishField);

        estimatedStartField = new EstimatedStartField(sandbox, providerId);
        estimatedStartField.setLabel("fldMyWork.Tasks.EstimatedStart");
        addField(estimatedStartField);

        enteredActualStartField = new EnteredActualStartField(sandbox, providerId);
        enteredActualStartField.setLabel("fldMyWork.Tasks.EnteredActualStart");
        addField(enteredActualStartField);
        // n and the four aliases that follow are assigned right after each entered field is added,
        // so they refer to the very instance that was registered.
        n = enteredActualStartField;

        enteredCompletedDateField = new EnteredCompletedDateField(sandbox, providerId);
        enteredCompletedDateField.setLabel("fldMyWork.Tasks.EnteredCompletedDate");
        addField(enteredCompletedDateField);
        o = enteredCompletedDateField;

        enteredActualEffortField = new EnteredActualEffortField(sandbox, providerId);
        enteredActualEffortField.setLabel("fldMyWork.Tasks.EnteredActualEffort");
        addField(enteredActualEffortField);
        p = enteredActualEffortField;

        enteredRemainingEstimateField = new EnteredRemainingEstimateField(sandbox, providerId);
        enteredRemainingEstimateField.setLabel("fldMyWork.Tasks.EnteredRemainingEstimate");
        addField(enteredRemainingEstimateField);
        t = enteredRemainingEstimateField;

        enteredEstimatedFinishField = new EnteredEstimatedFinishField(sandbox, providerId);
        enteredEstimatedFinishField.setLabel("fldMyWork.Tasks.EnteredEstimatedFinish");
        addField(enteredEstimatedFinishField);
        v = enteredEstimatedFinishField;

        statusField = new StatusField(sandbox, providerId);
        statusField.setLabel("fldMyWork.Tasks.Status");
        addField(statusField);

        lastUpdatedField = new LastUpdatedField(sandbox, providerId);
        lastUpdatedField.setLabel("fldMyWork.Tasks.LastUpdateDate");
        addField(lastUpdatedField);

        potentialFinishField = new PotentialFinishField(sandbox, providerId);
        potentialFinishField.setLabel("fldMyWork.Tasks.PotentialFinish");
        addField(potentialFinishField);

        // The three reference fields are added after all the data fields. The global one gets its
        // id from getFieldDataProviderId, which returns providerId, so it shares the id of the
        // data fields; its other numeric argument and the sandbox go straight to the
        // Global.GlobalReferenceField constructor.
        final Field globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(),
                23, sandbox);
        globalReferenceField.setLabel("refMyWork.Tasks.Global");
        addField(globalReferenceField);

        // The project and task references let a column follow a row to its Project or Task; their
        // resolveTarget methods below read the tree node's project or task field directly, or look
        // them up through MyTaskInputs.
        final DefaultField projectReferenceField = new ProjectReferenceField(sandbox, getFieldDataProviderId());
        projectReferenceField.setLabel("refMyWork.Tasks.Project");
        addField(projectReferenceField);
        final DefaultField taskReferenceField = new TaskReferenceField(sandbox, getFieldDataProviderId());
        taskReferenceField.setLabel("refMyWork.Tasks.Task");
        addField(taskReferenceField);
    }

    /**
     * Clears the child assignment inputs of the specified
     * node if its child rows hold inputs.
     * @param rowNode The row to make modifications to
     * @return Returns false if user cancels dialog
     * for row modifications.
     */
    static private boolean clearChildAssignments(MyTaskTreeNode rowNode)
    {
        // A row without children has no assignment inputs below it, so the method returns true and
        // the caller carries on without any dialog.
        if (rowNode.getChildCount() <= 0)
            return true;

        MyTaskTreeNode childRow = null;
        boolean hasExistingInputs = false;

        // Walks every child and marks the row as having inputs when a child is dirty, is waiting
        // as a rolled-up change or is marked as a final row; that mark decides below whether the
        // user is asked at all.
        for (int i = 0; i < rowNode.getChildCount(); i++)
        {
            childRow = (MyTaskTreeNode)rowNode.getChildAt(i);

            if (childRow.isDirty ||
                childRow.isRollupDirty ||
                childRow.isFinalRow)
                hasExistingInputs = true;

            if (childRow.savedAssignmentInputs != null)
                hasExistingInputs = false;
        }

        // When no child was marked nothing would be lost, so the edit proceeds silently with true.
        if (!hasExistingInputs)
            return true;

        // ask user to confirm
        int userChoice = MessageDialog.showConfirm(rowNode.getPluginComponent(), resourceBundle.getString("Making_changes_at_the_task1"), //$NON-NLS-1$
                resourceBundle.getString("Clear_assignment_inputs_1")); //$NON-NLS-1$

        // A choice of 0 is taken as agreement: applyPersonalInputs runs on the tree for this row
        // and the rows beneath it are repainted. Any other choice returns false, and callers such
        // as the Actual Start and Remaining Estimate stores then return before writing anything.
        if (userChoice == 0)
        {
            rowNode.getTaskTree().applyPersonalInputs(rowNode);

            // refresh the view
            int numDeletedRows = rowNode.getChildCount();
            // The child count is read after applyPersonalInputs has run, so it is the number of
            // child rows present at that point; when the parent row is not visible no repaint
            // range is sent.
            if (rowNode.isVisible())
            {
                int row = rowNode.getTaskTree().getRowOf(rowNode);
                // The repaint range starts just below the parent and spans one row per child: a
                // parent on grid row 4 with 3 children marks rows 5 to 7, with -1 passed for both
                // column bounds.
                rowNode.setPlannerBounds((row + 1), -1, (row + numDeletedRows), -1);
            }

            return true;
        }
        else
            return false;
    }

    /**
     * Put the changed node onto the appropriate list based on
     * whether the node contains edited values.
     * @param rowNode The MyTaskTreeNode
     */
    static public void syncNodeLists(MyTaskTreeNode rowNode)
    {
        // isUnchanged picks between two paths. For an unchanged row the bookkeeping is undone: a
        // task row leaves taskQueue when dirty and changedNodes when rollup-dirty, any other row
        // leaves queuedNodes and updatedNodes instead, and each flag is cleared with its removal
        // so list membership and flags stay in step.
        if (rowNode.isUnchanged())
        {
            if (rowNode.isDirty)
            {
                if (rowNode.isTask)
                    rowNode.getTaskTree().taskQueue.remove(rowNode);
                else
                    rowNode.getTaskTree().queuedNodes.remove(rowNode);

                rowNode.isDirty = false;
            }
            if (rowNode.isRollupDirty)
            {
                if (rowNode.isTask)
                    rowNode.getTaskTree().changedNodes.remove(rowNode);
                else
                    rowNode.getTaskTree().updatedNodes.remove(rowNode);

                rowNode.isRollupDirty = false;
            }

            // Even when nothing changed, the row and its parent are repainted, so a value that was
            // set back to its planned state is redrawn at once.
            rowNode.refreshTree();
            fireRowUpdate(rowNode);
        }
        else
        {
            // mark the node as dirty
            rowNode.markDirty();

            // put it on the task list if it is a task row
            if (rowNode.isTask)
            {
                // Resetting flags to 0 drops an APPROVED (1) or REWORK (2) state, which
                // LastUpdateField and StatusField read, so an edited task row stops showing its
                // earlier review status.
                rowNode.taskInputs.flags = 0;

                // Final rows are filed on changedNodes and other task rows on taskQueue; the
                // indexOf check keeps a node on its list at most once however many edits follow.
                if (rowNode.isFinalRow)
                {
                    if (rowNode.getTaskTree().changedNodes.indexOf(rowNode) == -1)
                        rowNode.getTaskTree().changedNodes.add(rowNode);
                }
                else
                {
                    if (rowNode.getTaskTree().taskQueue.indexOf(rowNode) == -1)
                        rowNode.getTaskTree().taskQueue.add(rowNode);
                }
            }

            // put it on the assignment list if it is an assignment row
            if (rowNode.isAssignment)
            {
                // Assignment rows follow the same pattern with their own inputs and lists: flags
                // cleared, final rows on updatedNodes, the rest on queuedNodes, without
                // duplicates. These are two separate tests, so a row flagged as both task and
                // assignment is filed on both sets of lists.
                rowNode.assignmentInputs.flags = 0;

                if (rowNode.isFinalRow)
                {
                    if (rowNode.getTaskTree().updatedNodes.indexOf(rowNode) == -1)
                        rowNode.getTaskTree().updatedNodes.add(rowNode);
                }
                else
                {
                    if (rowNode.getTaskTree().queuedNodes.indexOf(rowNode) == -1)
                        rowNode.getTaskTree().queuedNodes.add(rowNode);
                }
            }

            // refresh the plug-in rows
            rowNode.refreshTree();
            // The repaint comes after the lists and flags are updated, so the row is drawn from
            // its new state.
            fireRowUpdate(rowNode);
        }
    }

    /**
     * Notify the framework that a row needs refreshing.
     * @param rowNode The row to refresh
     */
    static private void fireRowUpdate(MyTaskTreeNode rowNode)
    {
        // The grid index comes from the task tree, and the same number is passed as first and last
        // row, with -1 for the column bounds, so only this row is repainted.
        int row = rowNode.getTaskTree().getRowOf(rowNode);
        rowNode.setPlannerBounds(row, -1, row, -1);

        // also refresh the parent row
        if (rowNode.getParent() != null)
        {
            MyTaskTreeNode parentRow = (MyTaskTreeNode)rowNode.getParent();
            // The parent row is repainted as well, but only when it carries a task and is not a
            // task title row; parents without a task are skipped.
            if (parentRow.task != null && !parentRow.isTaskTitle)
            {
                int parentRowNum = rowNode.getTaskTree().getRowOf(parentRow);
                rowNode.setPlannerBounds(parentRowNum, -1, parentRowNum, -1);
            }
        }
    }

    /**
     * Notify the framework that the parent row needs refreshing.
     * @param rowNode The child row to find the parent on
     */
    static private void notifyParentChanged(MyTaskTreeNode rowNode)
    {
        // The parent is cast without a null check, so this helper expects a row that has a parent,
        // and it asks the tree to refresh that parent node.
        MyTaskTreeNode parentNode = (MyTaskTreeNode)rowNode.getParent();
        rowNode.getTaskTree().refreshNode(parentNode);
    }

    /**
     * Asks the user to clear the child assignment inputs if needed.
     * @param rowNode The MyTaskTreeNode
     * @return false if the user cancelled
     */
    static public boolean confirmClearAssignments(MyTaskTreeNode rowNode)
    {
        // Public entry used by the storeData methods before they change a task row: true means go
        // ahead (no child inputs, or the user agreed), false means the user declined and nothing
        // may be written.
        return clearChildAssignments(rowNode);
    }

    /**
     * Called by the assignment stores after the parent's rollUpChildren, so the tree refreshes the
     * parent node with its new totals before the parent itself goes through syncNodeLists.
     */
    static public void updateParentRow(MyTaskTreeNode rowNode)
    {
        notifyParentChanged(rowNode);
    }

    /**
     * Text column with the display name of each kind of row, registered under the key Name with
     * string data, the parent operator and a FieldStringData.Format of 20.
     */
    public static class NameField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public NameField()
        {
        }

        public NameField(Sandbox sandbox, int providerId)
        {
            super(providerId, 0, 1, resourceBundle, "Name",
                    new FieldStringData(sandbox), FieldDataOperator.getParentOperator(),
                    new FieldStringData.Format(20));
        }

        /**
         * The tests run in a fixed order and the first match wins, so a node flagged both as
         * project and as task shows the project name. A tree node that matches none of them still
         * gets an empty string rather than null; only other provider types, or inputs whose task
         * cannot be found, give null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider treeNode, Slot slot)
        {
            if (treeNode instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)treeNode;
                String name = ""; //$NON-NLS-1$

                if (node.projectNode)
                    name = node.project.getName();
                else if (node.workPackageNode)
                    name = node.workPackage.taskName;
                else if (node.isTask)
                    name = node.task.getTitle();
                else if (node.isAssignment)
                    name = node.assignment.getDisplayName();
                else if (node.isTaskTitle)
                    name = node.task.name;
                else if (node.isManagedTasksNode || node.isAssignmentsNode)
                    name = node.getDisplayLabel();
                else if (node.isInheritingRow)
                    name = node.getDisplayLabel();

                return new FieldStringData(sandbox, name);
            }
            else if (treeNode instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) treeNode).findTask((Sandbox) sandbox);
                if (task != null)
                    return new FieldStringData(sandbox, task.getNotes());
            }

            return null;
        }
    }

    /**
     * Identifier column; project rows show mID, work packages their taskCode, task rows the task's
     * own id data, title rows the outline code and assignment rows the assignment id.
     */
    public static class IDField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public IDField()
        {
        }

        public IDField(Sandbox sandbox, int providerId)
        {
            super(providerId, 2, 1, resourceBundle, "ID",
                    new FieldStringData(sandbox), FieldDataOperator.getParentOperator(),
                    new FieldStringData.Format(10));
        }

        /**
         * Unlike NameField, a tree node of an unlisted kind falls through to null rather than an
         * empty string, and the task row returns the task's id data object itself instead of a new
         * wrapper.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider treeNode, Slot slot)
        {
            if (treeNode instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)treeNode;

                if (node.projectNode)
                    return new FieldStringData(sandbox, node.project.mID);
                else if (node.workPackageNode)
                    return new FieldStringData(sandbox, node.workPackage.taskCode);
                else if (node.isTask)
                    return node.task.getIdData();
                else if (node.isTaskTitle)
                    return new FieldStringData(sandbox, node.task.outlineCode);
                else if (node.isAssignment)
                    return new FieldStringData(sandbox, node.assignment.getId());
            }
            else if (treeNode instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) treeNode).findTask((Sandbox) sandbox);
                if (task != null)
                    return new FieldStringData(sandbox, task.getName15());
            }

            return null;
        }
    }

    /**
     * Number column declared with integer data, the parent operator and no explicit format.
     */
    public static class NumberField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public NumberField()
        {
        }

        public NumberField(Sandbox sandbox, int providerId)
        {
            super(providerId, 1, 1, resourceBundle, "KEY", new FieldIntegerData(sandbox), //$NON-NLS-1$
                    FieldDataOperator.getParentOperator());
        }

        /**
         * Task rows hand back the task's number data unchanged. Assignment rows read the task
         * provider's numField from the assignment's user data block as formatted text, using the
         * row's permission provider, so assignment rows carry string data in this column.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider treeNode, Slot slot)
        {
            if (treeNode instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)treeNode;

                if (node.isTask)
                    return node.task.getNumberData();
                else if (node.isAssignment)
                {
                    // An assignment without a user data block, or whose formatted value is null,
                    // shows an empty string rather than null, so the cell is blank instead of
                    // missing.
                    if (node.assignment.getUserDataBlock() != null)
                    {
                        Sandbox s = (Sandbox)sandbox;
                        String number = node.assignment.getUserDataBlock().getFormattedValue(sandbox,
                                s.getTaskProvider().numField, null, node.getPermissionProvider());
                        if (number == null)
                            number = ""; //$NON-NLS-1$

                        return new FieldStringData(sandbox, number);
                    }
                    else
                        return new FieldStringData(sandbox, ""); //$NON-NLS-1$
                }
            }
            else if (treeNode instanceof MyTaskInputs)
            {
                // A MyTaskInputs record gets its task's number as integer data when findTask
                // succeeds, otherwise the method ends with null.
                Task task = ((MyTaskInputs) treeNode).findTask((Sandbox) sandbox);
                if (task != null)
                    return new FieldIntegerData(sandbox, task.getNumber());
            }

            return null;
        }
    }

    public static class WBSField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public WBSField()
        {
        }

        public WBSField(Sandbox sandbox, int providerId)
        {
            super(providerId, 3, 1, resourceBundle, "WBS", new FieldStringData(sandbox), //$NON-NLS-1$
                    FieldDataOperator.getParentOperator(), new FieldStringData.Format(10));
        }

        /**
         * Task rows return the task's WBS data object; assignment rows wrap getWbs in string data
         * and inputs records use getWbsCode of their task. Every other case, including an inputs
         * record whose task is missing, gives null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider treeNode, Slot slot)
        {
            if (treeNode instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)treeNode;

                if (node.isTask)
                    return node.task.getWbsData();
                else if (node.isAssignment)
                    return new FieldStringData(sandbox, node.assignment.getWbs());
            }
            else if (treeNode instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) treeNode).findTask((Sandbox) sandbox);
                if (task != null)
                    return new FieldStringData(sandbox, task.getWbsCode());
            }

            return null;
        }
    }

    /**
     * Notes column built on SampleTimesheet.NotesField; it keeps that class's data handling and
     * only decides which rows may edit notes and which rows get the notes renderer and editor.
     */
    public static class NotesField extends SampleTimesheet.NotesField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public NotesField()
        {
        }

        public NotesField(Sandbox sandbox, int providerId)
        {
            super(providerId, 4, 1, resourceBundle, "Notes", new FieldIntegerData(sandbox), //$NON-NLS-1$
                    FieldDataOperator.getParentOperator());
        }

        /**
         * Returns true for any non-null provider that is not a tree node. For tree nodes only a
         * non-inheriting assignment row, or a task row that is neither a title row nor tied to a
         * flagged myTask, can be written, and then only while isReadOnly is false; a null provider
         * and every other row kind give false.
         */
        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot,
                FieldContext fieldContext)
        {
            if (fieldDataProvider != null && !(fieldDataProvider instanceof MyTaskTreeNode))
            {
                return true;
            }

            if (fieldDataProvider != null)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)fieldDataProvider;

                // assignment rows without a rolled-up parent and plain task rows
                if ((node.isAssignment && node.isInheritingRow == false)
                        || (node.isTask && node.isTaskTitle == false && node.myTask.isFlagged() == false))
                {
                    if (node.isReadOnly())
                        return false;
                    else
                        return true;
                }

            }

            return false;
        }

        /**
         * Writable rows get a NotesCellRenderer. A tree row that fails isWritable still gets one
         * when it is a task row or a non-inheriting assignment, so read-only notes are drawn the
         * same way; other rows get null. isWritable is called with a null slot and context, which
         * this class's isWritable does not read.
         */
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container)
        {
            FieldDataProvider obj = container.getFieldDataProvider();
            if (obj != null && isWritable((FieldSandbox)container.getSandbox(), obj, (Slot)null, (FieldContext)null))
                return new NotesCellRenderer();
            else if (obj != null && obj instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)obj;

                // only make the notes renderer for task rows and for assignment
                // rows without a rolled-up parent
                if ((rowNode.isAssignment && rowNode.isInheritingRow == false) || rowNode.isTask)
                    return new NotesCellRenderer();
            }

            return null;
        }

        /**
         * Never returns null: qualifying rows get a NotesCellEditor built on the container, and
         * every other case gets a NullFDPGridCellTextEditor. The test here does not look at
         * read-only state, title rows or flagged tasks, so it admits more task rows than
         * isWritable.
         */
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer container)
        {
            if (container.getFieldDataProvider() != null && !(container.getFieldDataProvider() instanceof MyTaskTreeNode))
                return new NotesCellEditor(container);
            else if (container.getFieldDataProvider() != null)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)container.getFieldDataProvider();

                // only make the notes editor for task rows and for assignment
                // rows without a rolled-up parent
                if ((rowNode.isAssignment && rowNode.isInheritingRow == false) || rowNode.isTask)
                    return new NotesCellEditor(container);
            }

            return new NullFDPGridCellTextEditor();
        }

    }

    public static class Manager1Field extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public Manager1Field()
        {
        }

        public Manager1Field(Sandbox sandbox, int providerId)
        {
            super(providerId, 5, 1, resourceBundle, "Manager_1", //$NON-NLS-1$
                    new FieldStringData(sandbox), FieldDataOperator.getParentOperator(), new FieldStringData.Format(
                            20));
        }

        /**
         * Task rows show the display name of the first manager, or an empty string when none is
         * set. Assignment rows are answered only when tracked by units, from the manager1 field of
         * the assignment's user data block; other assignment rows and other node kinds give null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider treeNode, Slot slot)
        {
            if (treeNode instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)treeNode;

                if (node.isTask)
                {
                    if (node.task.getManager1() != null)
                        return new FieldStringData(sandbox, node.task.getManager1().getDisplayName2());
                    return new FieldStringData(sandbox, ""); //$NON-NLS-1$
                }
                else if (node.isAssignment && node.isTrackedByUnits())
                {
                    Sandbox s = (Sandbox)sandbox;
                    return node.assignment.getUserDataBlock().getData(sandbox, s.getTaskProvider().manager1, null);
                }
            }
            else if (treeNode instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) treeNode).findTask((Sandbox) sandbox);
                if (task != null)
                {
                    BasicUser user = task.getManager1();
                    return new FieldStringData(sandbox, user != null ? user.getDisplayName2() : "");    //$NON-NLS-1$
                }
            }

            return null;
        }
    }

    public static class Manager2Field extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public Manager2Field()
        {
        }

        public Manager2Field(Sandbox sandbox, int providerId)
        {
            super(providerId, 6, 1, resourceBundle, "Manager_2", //$NON-NLS-1$
                    new FieldStringData(sandbox), FieldDataOperator.getParentOperator(), new FieldStringData.Format(
                            20));
        }

        /**
         * Same lookups as the first manager column with getManager2, except that an assignment row
         * not tracked by units shows an empty string here instead of null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider treeNode, Slot slot)
        {
            if (treeNode instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)treeNode;

                if (node.isTask)
                {
                    if (node.task.getManager2() != null)
                        return new FieldStringData(sandbox, node.task.getManager2().getDisplayName2());
                    return new FieldStringData(sandbox, ""); //$NON-NLS-1$
                }
                else if (node.isAssignment)
                {
                    if (node.isTrackedByUnits())
                    {
                        Sandbox s = (Sandbox)sandbox;
                        return node.assignment.getUserDataBlock().getData(sandbox, s.getTaskProvider().manager2, null);
                    }
                    else
                        return new FieldStringData(sandbox, ""); //$NON-NLS-1$
                }
            }
            else if (treeNode instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) treeNode).findTask((Sandbox) sandbox);
                if (task != null)
                {
                    BasicUser user = task.getManager2();
                    return new FieldStringData(sandbox, user != null ? user.getDisplayName2() : "");    //$NON-NLS-1$
                }
            }

            return null;
        }
    }

    public static class Manager3Field extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public Manager3Field()
        {
        }

        public Manager3Field(Sandbox sandbox, int providerId)
        {
            super(providerId, 7, 1, resourceBundle, "Manager_3", //$NON-NLS-1$
                    new FieldStringData(sandbox), FieldDataOperator.getParentOperator(), new FieldStringData.Format(
                            20));
        }

        /**
         * Same lookups with getManager3; as in the first manager column, an assignment row not
         * tracked by units falls through to null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider treeNode, Slot slot)
        {
            if (treeNode instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)treeNode;

                if (node.isTask)
                {
                    if (node.task.getManager3() != null)
                        return new FieldStringData(sandbox, node.task.getManager3().getDisplayName2());
                    return new FieldStringData(sandbox, ""); //$NON-NLS-1$
                }
                else if (node.isAssignment)
                {
                    if (node.isTrackedByUnits())
                    {
                        Sandbox s = (Sandbox)sandbox;
                        return node.assignment.getUserDataBlock().getData(sandbox, s.getTaskProvider().manager3, null);
                    }
                }
            }
            else if (treeNode instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) treeNode).findTask((Sandbox) sandbox);
                if (task != null)
                {
                    BasicUser user = task.getManager3();
                    return new FieldStringData(sandbox, user != null ? user.getDisplayName2() : "");    //$NON-NLS-1$
                }
            }

            return null;
        }
    }

    public static class CriticalField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public CriticalField()
        {
        }

        public CriticalField(Sandbox sandbox, int providerId)
        {
            super(providerId, 12, 1, resourceBundle, "Critical", new FieldBooleanData(sandbox), //$NON-NLS-1$
                    FieldDataOperator.getParentOperator());
        }

        /**
         * Boolean column: task rows ask the task isCritical, assignment rows read onCriticalPath
         * from the assignment's user data block and give null when that block is missing, and
         * inputs records use their task's isCritical.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                    return new FieldBooleanData(sandbox, rowNode.task.isCritical());
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignment.getUserDataBlock() != null)
                    {
                        Sandbox s = (Sandbox)sandbox;
                        return rowNode.assignment.getUserDataBlock().getData(sandbox, s.getTaskProvider().onCriticalPath, null);
                    }
                    return null;
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) fieldDataProvider).findTask((Sandbox) sandbox);
                if (task != null)
                    return new FieldBooleanData(sandbox, task.isCritical());
            }

            return null;
        }
    }

    public static class DescriptionField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public DescriptionField()
        {
        }

        public DescriptionField(Sandbox sandbox, int providerId)
        {
            super(providerId, 8, 1, resourceBundle, "Description", new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator(), new FieldStringData.Format(10));
        }

        /**
         * Tree nodes are writable when they are task rows or assignments that do not inherit from
         * a rolled-up parent; every other provider type is left to DefaultField, which also
         * handles any write since this class has no storeData.
         */
        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot, FieldContext context)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode node = (MyTaskTreeNode)fieldDataProvider;
                if ((node.isAssignment && node.isInheritingRow == false) || node.isTask)
                    return true;
                else
                    return false;
            }
            else
                return super.isWritable(sandbox, fieldDataProvider, slot, context);
        }

        /**
         * Assignment rows show getDisplayDescription, while task rows and inputs records use the
         * task's getDescription; anything else gives null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                    return new FieldStringData(sandbox, rowNode.task.getDescription());
                else if (rowNode.isAssignment)
                    return new FieldStringData(sandbox, rowNode.assignment.getDisplayDescription());
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                Task task = ((MyTaskInputs) fieldDataProvider).findTask((Sandbox) sandbox);
                if (task != null)
                    return new FieldStringData(sandbox, task.getDescription());
            }

            return null;
        }
    }

    /**
     * Planned start column, declared with the min operator while most columns here use the parent
     * operator.
     */
    protected static class ScheduledStartField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public ScheduledStartField()
        {
        }

        public ScheduledStartField(Sandbox sandbox, int providerId)
        {
            super(providerId, 13, 1, resourceBundle, "Start", new FieldDateData(
                    sandbox), FieldDataOperator.getMinOperator());
        }

        /**
         * A task row returns the task's own start data object when it is non-null, and an
         * assignment row wraps getStart in new date data. Rows of other kinds, or rows without a
         * start, give null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.task.getStartData() != null)
                        return rowNode.task.getStartData();
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignment.getStart() != null)
                        return new FieldDateData(sandbox, rowNode.assignment.getStart().getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                return new FieldDateData(sandbox, ((MyTaskInputs)fieldDataProvider).getTaskOrdinal((Sandbox) sandbox));
            }

            return null;
        }
    }

    /**
     * Planned finish column, declared with the max operator; it mirrors the start column with
     * getFinishData for tasks and getFinish for assignments.
     */
    protected static class ScheduledFinishField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public ScheduledFinishField()
        {
        }

        public ScheduledFinishField(Sandbox sandbox, int providerId)
        {
            super(providerId, 14, 1, resourceBundle, "Finish", new FieldDateData(
                    sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.task.getFinishData() != null)
                        return rowNode.task.getFinishData();
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignment.getFinish() != null)
                        return new FieldDateData(sandbox, rowNode.assignment.getFinish().getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                return new FieldDateData(sandbox, ((MyTaskInputs)fieldDataProvider).getTaskIndex((Sandbox) sandbox));
            }

            return null;
        }
    }

    protected static class DurationField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public DurationField()
        {
        }

        public DurationField(Sandbox sandbox, int providerId)
        {
            super(providerId, 9, 1, resourceBundle, "Duration", new FieldDurationData(sandbox), //$NON-NLS-1$
                    FieldDataOperator.getParentOperator());
        }

        /**
         * Task rows return the task's duration data as is; assignment rows cast getDuration to
         * long and wrap it with TimeScale.day, and inputs records use getTaskDuration with the
         * same time scale.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                    return rowNode.task.getDurationData();
                else if (rowNode.isAssignment)
                    return new FieldDurationData(sandbox, (long)rowNode.assignment.getDuration(), TimeScale.day);
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                return new FieldDurationData(sandbox, ((MyTaskInputs)fieldDataProvider).getTaskDuration((Sandbox) sandbox),
                        TimeScale.day);
            }

            return null;
        }
    }

    protected static class PercentCompleteField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public PercentCompleteField()
        {
        }

        public PercentCompleteField(Sandbox sandbox, int providerId)
        {
            super(providerId, 10, 1, resourceBundle, "_Completed", //$NON-NLS-1$
                    new FieldDoubleData(sandbox), FieldDataOperator.getMinOperator(), FieldDoubleData
                            .createPercentFormat());
        }

        /**
         * Double column using the percent format from FieldDoubleData and the min operator; task
         * and assignment rows pass their getPercentComplete straight through.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                    return new FieldDoubleData(sandbox, rowNode.task.getPercentComplete());
                else if (rowNode.isAssignment)
                    return new FieldDoubleData(sandbox, rowNode.assignment.getPercentComplete());
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                return new FieldDoubleData(sandbox, ((MyTaskInputs)fieldDataProvider).getTaskRemainingWork((Sandbox) sandbox));
            }

            return null;
        }
    }

    protected static class ActualStartField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public ActualStartField()
        {
        }

        public ActualStartField(Sandbox sandbox, int providerId)
        {
            super(providerId, 15, 1, resourceBundle, "Actual_Start", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        /**
         * Shows an entered start in preference to the planned actual start. The entered value
         * counts only when positive, so 0 and the -1 clear marker fall back to the planned one,
         * and a row with neither gives null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.taskInputs.getStartDate() != null && rowNode.taskInputs.getStartDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.taskInputs.getStartDate().getTime());
                    else if (rowNode.task.getActualStart() != null)
                        return new FieldDateData(sandbox, rowNode.task.getActualStart().getTime());
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs.getStartDate() != null && rowNode.assignmentInputs.getStartDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.assignmentInputs.getStartDate().getTime());
                    else if (rowNode.assignment.getActualStart() != null)
                        return new FieldDateData(sandbox, rowNode.assignment.getActualStart().getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                // For an inputs record, a non-null start that is not positive ends in null at
                // once; the second branch is tried only when no start was entered at all.
                if (inputs.getStartDate() != null)
                {
                    if (inputs.getStartDate().getTime() > 0)
                        return new FieldDateData(sandbox, inputs.getStartDate().getTime());
                }
                else if (inputs.getTaskPriority((Sandbox) sandbox) != -1)
                {
                    return new FieldDateData(sandbox, inputs.getTaskPriority((Sandbox) sandbox));
                }
            }

            return null;
        }

        /**
         * Only tree rows are handled; other providers return without a change or an error. The
         * entry must be FieldDateData, otherwise an expected-date exception is thrown, and the
         * value -1 is treated as clearing the actual start.
         */
        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    FieldDateData fieldDate = null;
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;

                        // assign default values
                        long maxEndDate = 0;

                        // check the actual finish date
                        if (rowNode.task.getActualFinish() != null)
                            maxEndDate = rowNode.task.getActualFinish().getTime();

                        // taskInputs.actualStart is where ActualFinishField keeps the entered
                        // finish, so it overrides the task's planned actual finish as the limit. A
                        // start after the limit is refused and a limit of 0 refuses nothing: with
                        // 2000 as limit, 2500 fails. Next, when actuals are tracked, a positive
                        // start later than the entered estimated finish in taskInputs.earlyStart
                        // is refused.
                        if (rowNode.taskInputs.actualStart != null)
                            maxEndDate = rowNode.taskInputs.actualStart.getTime();

                        // alert the user if the start date is after the
                        // finish date
                        if (fieldDate.getLongValue() > maxEndDate && maxEndDate > 0)
                            throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Start_cannot_be_later4")); //$NON-NLS-1$

                        // check if the estimated finish is earlier than the
                        // date specified
                        if (rowNode.taskInputs.earlyStart != null && rowNode.isActualsTracked() && fieldDate.getLongValue() > 0
                                && fieldDate.getLongValue() > rowNode.taskInputs.earlyStart.getTime())
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_have_entered_an_updated4")); //$NON-NLS-1$

                        // check the completed date
                        boolean actualStartWasNull = false;
                        // The flag is true when no completed date has been entered yet; near the
                        // end it allows an existing actual finish to be copied in as the completed
                        // date.
                        if (rowNode.taskInputs.getFinishDate() == null)
                            actualStartWasNull = true;

                        // The node's own actual finish is a third limit, applied only when it is
                        // positive.
                        Date actualFinish = rowNode.getActualFinish();
                        if (actualFinish != null && actualFinish.getTime() > 0)
                        {
                            if (fieldDate.getLongValue() > actualFinish.getTime())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Start_cannot_be_later5")); //$NON-NLS-1$
                        }

                        // confirm clearing of the fields
                        if (!confirmClearAssignments(rowNode))
                            return;
                        else if (fieldDate.getLongValue() == -1)
                        {
                            // Reached only after confirmClearAssignments allowed the change; if
                            // the user declined there, nothing was written. For -1 a second dialog
                            // asks before clearing: choice 0 clears all actuals and refiles the
                            // row, any other choice leaves it as it was, and both return without
                            // storing a date.
                            int userChoice = MessageDialog
                                    .showConfirm(
                                            SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clearing_Actual_Start_will2"), SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clear_all_actuals_4")); //$NON-NLS-1$ //$NON-NLS-2$
                            if (userChoice == 0)
                            {
                                rowNode.clearActuals();
                                syncNodeLists(rowNode);
                            }
                            return;
                        }

                        // reject an Actual Start that lies too far after
                        // today
                        PlainDate enteredDate = new PlainDate(Util.getContext().getTimeZone(), fieldDate
                                .getLongValue());
                        // Limits how far ahead a start may lie: both dates are cut to midnight in
                        // the context time zone, the entered one is moved back by the project's
                        // early-submit days and must not then fall after today. With 2 days
                        // allowed on day 10, day 12 becomes day 10 and passes, while day 13
                        // becomes day 11 and fails.
                        PlainDate todaysDate =
                            new PlainDate(Util.getContext().getTimeZone());

                        todaysDate.setTime(new Date());
                        todaysDate.truncateToDay();
                        enteredDate.truncateToDay();
                        int daysBack = rowNode.getProjectNode().project.trackingOptions
                                .getEarlySubmitDays();
                        enteredDate.subtractDays(daysBack);
                        if (enteredDate.getMillis() > todaysDate.getMillis())
                        {
                            String message;
                            // One allowed day has a fixed message; any other count is inserted
                            // into the text through MessageFormat.
                            if (daysBack == 1)
                                message = SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_specify_an_Actual2"); //$NON-NLS-1$
                            else
                            {
                                message = MessageFormat.format(SampleMyWorkTaskFieldProvider.resourceBundle
                                        .getString("You_cannot_specify_an_Actual3"), //$NON-NLS-1$
                                        new Object[] { Integer.toString(daysBack) });
                            }
                            throw new FieldPutDataException(message);
                        }

                        // if the user hasn't entered a finish date, set the
                        // completed date
                        if ((actualFinish == null) && !rowNode.isTrackedByPercent())
                        {
                            // if now is before the date entered, set the
                            // completed date to the end of the entered day
                            Date nowDate = new Date(Util.getContext().getCurrentDate());
                            // Here the completed date is filled only when the row has no actual
                            // finish and is not tracked by percent. Example: a start entered for
                            // later today at 18:00 yields 23:59:00 of that day, while a start
                            // already past yields the context's current time. When a finish does
                            // exist and no completed date had been entered, that finish is copied
                            // in instead.
                            if (nowDate.getTime() < fieldDate.getLongValue())
                            {
                                PlainDate finishDate = new PlainDate(Util.getContext()
                                        .getTimeZone(), fieldDate.getLongValue());
                                finishDate.setHour(23);
                                finishDate.setMinute(59);
                                finishDate.setSecond(0);
                                rowNode.taskInputs.setFinishDate(new Date(finishDate
                                        .getMillis()));
                            }
                            else
                            {
                                // else, set the completed date to now
                                rowNode.taskInputs.setFinishDate(new Date(nowDate.getTime()));
                            }
                        }
                        // else keep the existing actual finish as the
                        // completed date
                        else if (!rowNode.isTrackedByPercent() && actualFinish != null && actualStartWasNull)
                            rowNode.taskInputs.setFinishDate(actualFinish);

                        // clear the estimated start
                        rowNode.clearEstimatedStart();

                        // finally, assign the new start date
                        rowNode.taskInputs.setStartDate(new Date(fieldDate.getLongValue()));
                        // The estimated start was cleared just before the start was stored,
                        // matching EstimatedStartField, which refuses a task estimate once a start
                        // exists; the row is then refiled and repainted.
                        syncNodeLists(rowNode);
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_8")); //$NON-NLS-1$

                }
                else if (rowNode.isAssignment)
                {
                    // Assignment rows run the same checks against their own inputs, but skip
                    // confirmClearAssignments, refuse -1 outright while the row has an actual
                    // finish, and let an inheriting row's parent roll up again after any change.
                    FieldDateData fieldDate = null;
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;

                        // assign default values
                        long maxEndDate = 0;

                        // check the actual finish date
                        if (rowNode.assignment.getActualFinish() != null)
                            maxEndDate = rowNode.assignment.getActualFinish().getTime();

                        if (rowNode.assignmentInputs.actualStart != null)
                            maxEndDate = rowNode.assignmentInputs.actualStart.getTime();

                        // alert the user if the start date is after the
                        // finish date
                        if (fieldDate.getLongValue() > maxEndDate && maxEndDate > 0)
                            throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Start_cannot_be_later6")); //$NON-NLS-1$

                        // check if the estimated finish is earlier than the
                        // date specified
                        if (rowNode.assignmentInputs.earlyStart != null && rowNode.isActualsTracked() && fieldDate.getLongValue() > 0
                                && fieldDate.getLongValue() > rowNode.assignmentInputs.earlyStart.getTime())
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_have_entered_an_updated5")); //$NON-NLS-1$

                        // check the completed date
                        boolean actualStartWasNull = false;
                        if (rowNode.assignmentInputs.getFinishDate() == null)
                            actualStartWasNull = true;

                        Date actualFinish = rowNode.getActualFinish();
                        if (actualFinish != null && actualFinish.getTime() > 0)
                        {
                            // With a positive finish on the row, a later start is refused and so
                            // is -1, so the start cannot be cleared under an existing finish here.
                            if (fieldDate.getLongValue() > actualFinish.getTime())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Start_cannot_be_later7")); //$NON-NLS-1$
                            else if (fieldDate.getLongValue() == -1)
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_clear_Actual_Start1")); //$NON-NLS-1$
                        }

                        // confirm clearing of the fields
                        if (fieldDate.getLongValue() == -1)
                        {
                            int userChoice = MessageDialog
                                    .showConfirm(
                                            SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clearing_Actual_Start_will3"), SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clear_all_actuals_5")); //$NON-NLS-1$ //$NON-NLS-2$
                            // Choice 0 clears the actuals; for an inheriting row the parent then
                            // recomputes from its children, is refreshed and is refiled itself.
                            // The method returns whatever the choice was.
                            if (userChoice == 0)
                            {
                                rowNode.clearActuals();
                                syncNodeLists(rowNode);
                                if (rowNode.isInheritingRow)
                                {
                                    ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                                    updateParentRow(rowNode);
                                    syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                                }
                            }
                            return;
                        }

                        // if the user hasn't entered a finish date, set the
                        // completed date
                        if ((actualFinish == null) && !rowNode.isTrackedByPercent())
                        {
                            // if now is before the date entered, set the
                            // completed date to the end of the entered day
                            Date nowDate = new Date(Util.getContext().getCurrentDate());
                            // The completed-date defaulting matches the task branch. After it, a
                            // start equal to the assignment's own actual start removes the start
                            // input, so re-entering the planned value leaves no edit behind; any
                            // other start clears the estimated start and is stored.
                            if (nowDate.getTime() < fieldDate.getLongValue())
                            {
                                PlainDate finishDate = new PlainDate(Util.getContext()
                                        .getTimeZone(), fieldDate.getLongValue());
                                finishDate.setHour(23);
                                finishDate.setMinute(59);
                                finishDate.setSecond(0);
                                rowNode.assignmentInputs.setFinishDate(new Date(finishDate
                                        .getMillis()));
                            }
                            else
                            {
                                // else, set the completed date to now
                                rowNode.assignmentInputs.setFinishDate(new Date(nowDate.getTime()));
                            }
                        }
                        // else keep the existing actual finish as the
                        // completed date
                        else if (actualFinish != null && !rowNode.isTrackedByPercent() && actualStartWasNull)
                            rowNode.assignmentInputs.setFinishDate(actualFinish);

                        // if the new actual start date matches the
                        // assignment's actual start, clear the input
                        if (rowNode.assignment.getActualStart() != null
                                && rowNode.assignment.getActualStart().getTime() == fieldDate.getLongValue())
                            rowNode.assignmentInputs.setStartDate((Date)null);
                        // else, add it
                        else
                        {
                            // clear the estimated start
                            rowNode.clearEstimatedStart();

                            // finally, assign the new start date
                            rowNode.assignmentInputs.setStartDate(new Date(fieldDate.getLongValue()));
                        }

                        // update the node lists
                        syncNodeLists(rowNode);

                        // refresh the rolled-up parent row
                        if (rowNode.isInheritingRow)
                        {
                            ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                            // Order matters: the child is refiled first, then the parent rebuilds
                            // its totals with rollUpChildren, is refreshed through updateParentRow
                            // and is refiled, so its rolled-up change is queued too.
                            updateParentRow(rowNode);
                            syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                        }
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_9")); //$NON-NLS-1$
                }

            }
        }
    }

    /**
     * Actual finish column with the parent operator; its entered value is kept in the inputs'
     * actualStart field, which the other stores here read as the entered finish.
     */
    protected static class ActualFinishField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public ActualFinishField()
        {
        }

        public ActualFinishField(Sandbox sandbox, int providerId)
        {
            super(providerId, 16, 1, resourceBundle, "Actual_Finish", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
        }

        /**
         * finishDate starts at -1, meaning no value, and the tree-node path returns null unless a
         * branch replaces it.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                long finishDate = -1;
                if (rowNode.isTask)
                {
                    // An entered finish wins when positive. A non-null entered finish that is not
                    // positive, such as the -1 written by RemainingEffortField, hides the finish
                    // without falling back to planned data.
                    if (rowNode.taskInputs.actualStart != null)
                    {
                        if (rowNode.taskInputs.actualStart.getTime() > 0)
                            finishDate = rowNode.taskInputs.actualStart.getTime();
                    }
                    else if (!rowNode.isTrackedByPercent())
                    {
                        // Without an entered finish, a row not tracked by percent shows its
                        // completed date only when no work remains. The entered completed date
                        // overrides the task's, and an entered remaining value other than -1
                        // overrides the planned one: completed date 9000 with 0 remaining shows
                        // 9000, with 4 remaining nothing.
                        Date finish = rowNode.task.getCompletedDate();
                        if (rowNode.taskInputs.getFinishDate() != null)
                            finish = rowNode.taskInputs.getFinishDate();

                        if (finish != null && finish.getTime() != -1)
                        {
                            double remainingDur = rowNode.task.getRemainingEffort();
                            if (rowNode.taskInputs.workRemaining != -1)
                                remainingDur = rowNode.taskInputs.workRemaining;

                            if (remainingDur == 0)
                                finishDate = finish.getTime();
                        }
                    }
                }
                else if (rowNode.isAssignment)
                {
                    // Assignment rows use the same rules with assignmentInputs and the
                    // assignment's own completed date and remaining effort.
                    if (rowNode.assignmentInputs.actualStart != null)
                    {
                        if (rowNode.assignmentInputs.actualStart.getTime() > 0)
                            finishDate = rowNode.assignmentInputs.actualStart.getTime();
                    }
                    else if (!rowNode.isTrackedByPercent())
                    {
                        Date finish = rowNode.assignment.getCompletedDate();
                        if (rowNode.assignmentInputs.getFinishDate() != null)
                            finish = rowNode.assignmentInputs.getFinishDate();

                        if (finish != null && finish.getTime() != -1)
                        {
                            double remainingWork = rowNode.assignment.getRemainingEffort();
                            if (rowNode.assignmentInputs.workRemaining != -1)
                                remainingWork = rowNode.assignmentInputs.workRemaining;

                            if (remainingWork == 0)
                                finishDate = finish.getTime();
                        }
                    }
                }

                if (finishDate != -1)
                    return new FieldDateData(sandbox, finishDate);
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                // For an inputs record a positive entered finish is shown at once. Otherwise,
                // while the project is open, a date is shown only when remaining work is 0, taking
                // workRemaining or, when that is -1, getTaskEffort.
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                long finishDate = -1;
                if (inputs.actualStart != null)
                {
                    if (inputs.actualStart.getTime() > 0)
                        return new FieldDateData(sandbox, inputs.actualStart.getTime());
                }
                else if (!inputs.isProjectClosed((Sandbox) sandbox))
                {
                    if (inputs.getFinishDate() != null)
                        finishDate = inputs.getFinishDate().getTime();
                    else
                        finishDate = inputs.getTaskLevel((Sandbox) sandbox);

                    if (finishDate != -1)
                    {
                        double remainingWork = inputs.workRemaining;
                        if (inputs.workRemaining == -1)
                            remainingWork = inputs.getTaskEffort((Sandbox) sandbox);

                        if (remainingWork == 0)
                            return new FieldDateData(sandbox, finishDate);
                    }
                }
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldDateData fieldDate = null;
                long newFinishDate = 0;
                if (rowNode.isTask)
                {
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;
                        // getEndOfDay with no schedule turns the entry into an end-of-day value; a
                        // result of -1 means the cell was cleared, which this column refuses with
                        // one of two messages chosen by isActualsTracked.
                        newFinishDate = fieldDate.getEndOfDay((WorkSchedule)null);

                        // the actual finish cannot be cleared
                        if (newFinishDate == -1)
                        {
                            if (rowNode.isActualsTracked())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_clear_Actual_Finish4")); //$NON-NLS-1$
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_clear_Actual_Finish5")); //$NON-NLS-1$
                        }

                        // assign default value
                        long minStartDate = 0;

                        // check the actual start date
                        if (rowNode.task.getActualStart() != null)
                            minStartDate = rowNode.task.getActualStart().getTime();

                        // The start limit is the task's planned actual start, overridden by an
                        // entered start; a finish before it is refused, and a limit of 0 refuses
                        // nothing.
                        if (rowNode.taskInputs.getStartDate() != null)
                            minStartDate = rowNode.taskInputs.getStartDate().getTime();

                        // alert the user if the finish date is before the
                        // start date
                        if (newFinishDate < minStartDate && newFinishDate != -1)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Finish_cannot_be_earlier2")); //$NON-NLS-1$

                        // confirm clearing of the fields
                        if (!confirmClearAssignments(rowNode))
                            return;

                        // With no start known, the task's scheduled start is stored as the entered
                        // start so the finish has one. If that start is after the new finish it is
                        // pulled back to midnight of the finish day in the client time zone: a
                        // scheduled start on day 12 with a finish on day 10 gives a start of day
                        // 10 at 00:00.
                        if (minStartDate <= 0 && newFinishDate > 0)
                        {
                            Date actualStart = new Date(rowNode.task.getStartData()
                                    .getLongValue());
                            if (actualStart.getTime() > newFinishDate)
                            {
                                PlainDate adjustedDate =
                                    new PlainDate(
                                        Client.getTimeZone(),
                                        newFinishDate);

                                adjustedDate.truncateToDay();
                                actualStart.setTime(adjustedDate.getMillis());
                            }
                            rowNode.taskInputs.setStartDate(actualStart);
                        }

                        // check the actual start date
                        if (rowNode.taskInputs.getStartDate() == null)
                            rowNode.taskInputs.setStartDate(new Date(minStartDate));

                        // a finish equal to the task's actual finish is not
                        // kept as an input
                        if (rowNode.task.getActualFinish() != null)
                        {
                            // Before this, a start input still empty is set from the limit found
                            // above, so a planned actual start becomes an explicit input. A finish
                            // equal to the task's planned actual finish then drops the entered
                            // finish instead of storing it, refiles the row and returns.
                            if (rowNode.task.getActualFinish().getTime() == newFinishDate)
                            {
                                rowNode.taskInputs.actualStart = null;
                                syncNodeLists(rowNode);
                                return;
                            }
                        }
                        else if (newFinishDate == -1)
                        {
                            rowNode.taskInputs.actualStart = null;
                            syncNodeLists(rowNode);
                            return;
                        }

                        // clear the estimated start
                        rowNode.clearEstimatedStart();

                        // The finish goes into actualStart, the slot read back as the entered
                        // finish. A positive finish also becomes the completed date and the
                        // estimated finish (earlyStart), and remaining work is set to 0 unless it
                        // was unset and the plan already had none, which avoids an input equal to
                        // the plan.
                        rowNode.taskInputs.actualStart = new Date(newFinishDate);
                        if (newFinishDate > 0)
                        {
                            rowNode.taskInputs.setFinishDate(new Date(newFinishDate));
                            rowNode.taskInputs.earlyStart = new Date(newFinishDate);
                            if (rowNode.taskInputs.workRemaining != -1 || rowNode.task.getRemainingEffort() != 0)
                                rowNode.taskInputs.workRemaining = 0;
                        }
                        syncNodeLists(rowNode);
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_10")); //$NON-NLS-1$
                }
                else if (rowNode.isAssignment)
                {
                    // Same sequence for assignments against assignmentInputs and the assignment's
                    // dates, without confirmClearAssignments; the start default comes from
                    // getStart, and both storing paths end by rolling up an inheriting row's
                    // parent.
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;
                        newFinishDate = fieldDate.getEndOfDay((WorkSchedule)null);

                        // the actual finish cannot be cleared
                        if (newFinishDate == -1)
                        {
                            if (rowNode.isActualsTracked())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_clear_Actual_Finish6")); //$NON-NLS-1$
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_clear_Actual_Finish7")); //$NON-NLS-1$
                        }

                        long minStartDate = 0;

                        // check the assignment's actual start or the entered
                        // start
                        if (rowNode.assignment.getActualStart() != null)
                            minStartDate = rowNode.assignment.getActualStart().getTime();

                        if (rowNode.assignmentInputs.getStartDate() != null)
                            minStartDate = rowNode.assignmentInputs.getStartDate().getTime();

                        // alert the user if the finish date is before the
                        // start date
                        if (newFinishDate < minStartDate && newFinishDate != -1)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Finish_cannot_be_earlier3")); //$NON-NLS-1$

                        if (minStartDate <= 0 && newFinishDate > 0)
                        {
                            Date actualStart = new Date(rowNode.assignment.getStart()
                                    .getTime());
                            if (actualStart.getTime() > newFinishDate)
                            {
                                PlainDate adjustedDate =
                                    new PlainDate(
                                        Client.getTimeZone(),
                                        newFinishDate);

                                adjustedDate.truncateToDay();
                                actualStart.setTime(adjustedDate.getMillis());
                            }
                            rowNode.assignmentInputs.setStartDate(actualStart);
                        }

                        // check the actual start date
                        if (rowNode.assignmentInputs.getStartDate() == null)
                            rowNode.assignmentInputs.setStartDate(new Date(minStartDate));

                        // a finish equal to the assignment's actual finish is
                        // not kept as an input
                        if (rowNode.assignment.getActualFinish() != null
                                && rowNode.assignment.getActualFinish().getTime() == newFinishDate)
                        {
                            rowNode.assignmentInputs.actualStart = null;
                            syncNodeLists(rowNode);
                            if (rowNode.isInheritingRow)
                            {
                                ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                                updateParentRow(rowNode);
                                syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                            }
                            return;
                        }

                        // clear the estimated start
                        rowNode.clearEstimatedStart();

                        rowNode.assignmentInputs.actualStart = new Date(newFinishDate);
                        if (newFinishDate > 0)
                        {
                            rowNode.assignmentInputs.setFinishDate(new Date(newFinishDate));
                            rowNode.assignmentInputs.earlyStart = new Date(newFinishDate);
                            if (rowNode.assignmentInputs.workRemaining != -1 || rowNode.assignment.getRemainingEffort() != 0)
                                rowNode.assignmentInputs.workRemaining = 0;
                        }
                        syncNodeLists(rowNode);

                        // refresh the rolled-up parent row
                        if (rowNode.isInheritingRow)
                        {
                            ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                            updateParentRow(rowNode);
                            syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                        }
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_11")); //$NON-NLS-1$
                }

            }
        }
    }

    /**
     * Completed date column with the min operator; its value is kept as the inputs' finish date,
     * separate from the entered actual finish in actualStart.
     */
    protected static class CompletedDateField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public CompletedDateField()
        {
        }

        public CompletedDateField(Sandbox sandbox, int providerId)
        {
            super(providerId, 17, 1, resourceBundle, "Completed_Date", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        /**
         * An entered completed date wins when positive, then the planned completed date; task and
         * assignment rows with neither return null explicitly.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.taskInputs.getFinishDate() != null && rowNode.taskInputs.getFinishDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.taskInputs.getFinishDate().getTime());
                    else if (rowNode.task.getCompletedDate() != null)
                        return new FieldDateData(sandbox, rowNode.task.getCompletedDate().getTime());
                    else
                        return null;
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs.getFinishDate() != null && rowNode.assignmentInputs.getFinishDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.assignmentInputs.getFinishDate().getTime());
                    else if (rowNode.assignment.getCompletedDate() != null)
                        return new FieldDateData(sandbox, rowNode.assignment.getCompletedDate().getTime());
                    else
                        return null;
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs) fieldDataProvider;
                if (inputs.getFinishDate() != null && inputs.getFinishDate().getTime() > 0)
                    return new FieldDateData(sandbox, inputs.getFinishDate().getTime());
                else
                    return new FieldDateData(sandbox, inputs.getTaskLevel((Sandbox) sandbox));
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldDateData fieldDate = null;

                if (rowNode.isTask)
                {
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;
                        // The entry is turned into an end-of-day value, and -1 here is handled as
                        // the user clearing the cell.
                        long newFinishDate = fieldDate.getEndOfDay((WorkSchedule)null);

                        // assign default value
                        long minStartDate = 0;

                        // check the task's actual start or the entered start
                        if (rowNode.task.getActualStart() != null)
                            minStartDate = rowNode.task.getActualStart().getTime();

                        if (rowNode.taskInputs.getStartDate() != null)
                            minStartDate = rowNode.taskInputs.getStartDate().getTime();

                        // check the actual finish date
                        long startDate = 0;

                        // startDate holds the current finish: the task's planned actual finish,
                        // overridden by the entered finish. Only whether it is above 0 matters
                        // later, to decide if that finish follows the new completed date.
                        if (rowNode.task.getActualFinish() != null)
                            startDate = rowNode.task.getActualFinish().getTime();

                        if (rowNode.taskInputs.actualStart != null)
                            startDate = rowNode.taskInputs.actualStart.getTime();

                        // alert the user if the finish date is before the
                        // start date
                        if (newFinishDate < minStartDate && newFinishDate != -1)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Estimated_Finish_cannot_be5")); //$NON-NLS-1$

                        // confirm clearing of the fields
                        if (!confirmClearAssignments(rowNode))
                            return;
                        else if (newFinishDate == -1)
                        {
                            // Clearing depends on tracking. Rows not tracked by percent lose all
                            // actuals, after a dialog answered with 0 when a start is known and at
                            // once when none is; rows tracked by percent lose only the completed
                            // date. Every clearing path refiles the row where it changed and
                            // returns.
                            if (!rowNode.isTrackedByPercent())
                            {
                                if (minStartDate > 0)
                                {
                                    int userChoice = MessageDialog
                                            .showConfirm(
                                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clearing_Completed_Date_will2"), SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clear_all_actuals_6")); //$NON-NLS-1$ //$NON-NLS-2$
                                    if (userChoice == 0)
                                    {
                                        rowNode.clearActuals();
                                        syncNodeLists(rowNode);
                                    }
                                    return;
                                }
                                else
                                {
                                    rowNode.clearActuals();
                                    syncNodeLists(rowNode);
                                    return;
                                }
                            }
                            else
                            {
                                rowNode.clearCompletedDate();
                                syncNodeLists(rowNode);
                                return;
                            }
                        }

                        // check if the estimated finish is earlier than the
                        // date specified
                        if (rowNode.taskInputs.earlyStart != null && rowNode.isActualsTracked() && fieldDate.getLongValue() > 0
                                && fieldDate.getLongValue() > rowNode.taskInputs.earlyStart.getTime())
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_have_entered_an_updated6")); //$NON-NLS-1$

                        // Same start defaulting as in the actual finish column: the scheduled
                        // start, pulled back to midnight of the new date when it is later. The
                        // estimated-finish check just above compares the raw entered value, not
                        // the end-of-day one.
                        if (minStartDate <= 0 && newFinishDate > 0)
                        {
                            Date actualStart = new Date(rowNode.task.getStartData()
                                    .getLongValue());
                            if (actualStart.getTime() > newFinishDate)
                            {
                                PlainDate adjustedDate =
                                    new PlainDate(
                                        Client.getTimeZone(),
                                        newFinishDate);

                                adjustedDate.truncateToDay();
                                actualStart.setTime(adjustedDate.getMillis());
                            }
                            rowNode.taskInputs.setStartDate(actualStart);
                        }

                        // check the actual start date
                        if (rowNode.taskInputs.getStartDate() == null)
                            rowNode.taskInputs.setStartDate(new Date(minStartDate));

                        // keep an existing actual finish in line with the
                        // new date
                        if (newFinishDate > 0 && startDate > 0 && !rowNode.isTrackedByPercent())
                            rowNode.taskInputs.actualStart = new Date(newFinishDate);

                        // clear the estimated start
                        rowNode.clearEstimatedStart();

                        // Before this, an existing finish on a row not tracked by percent was
                        // moved to the new date and the estimated start was cleared; the
                        // end-of-day value now becomes the completed date.
                        rowNode.taskInputs.setFinishDate(new Date(newFinishDate));
                        syncNodeLists(rowNode);
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_12")); //$NON-NLS-1$
                }
                else if (rowNode.isAssignment)
                {
                    // The assignment branch handles clearing first, and only when a start is
                    // known; the before-start and estimated-finish checks come after it, then the
                    // same defaulting and storing, with a parent roll-up for inheriting rows on
                    // each changing path.
                    if (fieldData instanceof FieldDateData)
                    {
                        fieldDate = (FieldDateData)fieldData;
                        long newFinishDate = fieldDate.getEndOfDay((WorkSchedule)null);

                        // assign default value
                        long minStartDate = 0;

                        // check the assignment start date
                        if (rowNode.assignment.getActualStart() != null)
                            minStartDate = rowNode.assignment.getActualStart().getTime();

                        if (rowNode.assignmentInputs.getStartDate() != null)
                            minStartDate = rowNode.assignmentInputs.getStartDate().getTime();

                        // check the assignment actual finish date
                        long startDate = 0;

                        if (rowNode.assignment.getActualFinish() != null)
                            startDate = rowNode.assignment.getActualFinish().getTime();

                        if (rowNode.assignmentInputs.actualStart != null)
                            startDate = rowNode.assignmentInputs.actualStart.getTime();

                        // confirm clearing of the fields
                        if (newFinishDate == -1 && minStartDate > 0)
                        {
                            if (!rowNode.isTrackedByPercent())
                            {
                                int userChoice = MessageDialog
                                        .showConfirm(
                                                SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clearing_Completed_Date_will3"), SampleMyWorkTaskFieldProvider.resourceBundle.getString("Clear_all_actuals_7")); //$NON-NLS-1$ //$NON-NLS-2$
                                if (userChoice == 0)
                                {
                                    rowNode.clearActuals();
                                    syncNodeLists(rowNode);
                                    if (rowNode.isInheritingRow)
                                    {
                                        ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                                        updateParentRow(rowNode);
                                        syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                                    }
                                }
                                return;
                            }
                            else
                            {
                                rowNode.clearCompletedDate();
                                syncNodeLists(rowNode);
                                if (rowNode.isInheritingRow)
                                {
                                    ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                                    updateParentRow(rowNode);
                                    syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                                }
                                return;
                            }
                        }

                        // alert the user if the finish date is before the
                        // start date
                        if (newFinishDate < minStartDate && newFinishDate != -1)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Completed_Date_cannot_be_earlier1")); //$NON-NLS-1$

                        // check if the estimated finish is earlier than the
                        // date specified
                        if (rowNode.assignmentInputs.earlyStart != null && rowNode.isActualsTracked() && fieldDate.getLongValue() > 0
                                && fieldDate.getLongValue() > rowNode.assignmentInputs.earlyStart.getTime())
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_have_entered_an_updated7")); //$NON-NLS-1$

                        if (minStartDate <= 0 && newFinishDate > 0)
                        {
                            Date actualStart = new Date(rowNode.assignment.getStart()
                                    .getTime());
                            if (actualStart.getTime() > newFinishDate)
                            {
                                PlainDate adjustedDate =
                                    new PlainDate(
                                        Client.getTimeZone(),
                                        newFinishDate);

                                adjustedDate.truncateToDay();
                                actualStart.setTime(adjustedDate.getMillis());
                            }
                            rowNode.assignmentInputs.setStartDate(actualStart);
                        }

                        // check the actual start date
                        if (rowNode.assignmentInputs.getStartDate() == null)
                            rowNode.assignmentInputs.setStartDate(new Date(minStartDate));

                        // keep an existing actual finish in line with the
                        // new date
                        if (newFinishDate > 0 && startDate > 0 && !rowNode.isTrackedByPercent())
                            rowNode.assignmentInputs.actualStart = new Date(newFinishDate);

                        // clear the estimated start
                        rowNode.clearEstimatedStart();

                        rowNode.assignmentInputs.setFinishDate(new Date(newFinishDate));
                        syncNodeLists(rowNode);

                        if (rowNode.isInheritingRow)
                        {
                            ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                            updateParentRow(rowNode);
                            syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                        }
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_13")); //$NON-NLS-1$
                }

            }
        }
    }

    protected static class RequiredDateField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public RequiredDateField()
        {
        }

        public RequiredDateField(Sandbox sandbox, int providerId)
        {
            super(providerId, 11, 1, resourceBundle, "Required_Date", new FieldDateData( //$NON-NLS-1$
                    sandbox), FieldDataOperator.getParentOperator());
        }

        /**
         * Task rows return the task's required-date data; assignment rows are answered only when
         * tracked by units, from requiredDate in the user data block. Inputs records are not
         * handled and give null.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;

                if (rowNode.isTask)
                    return rowNode.task.getRequiredDateData();
                else if (rowNode.isAssignment)
                {
                    if (rowNode.isTrackedByUnits())
                    {
                        Sandbox s = (Sandbox)sandbox;
                        return rowNode.assignment.getUserDataBlock().getData(sandbox, s.getTaskProvider().requiredDate,
                                null);
                    }
                }
            }

            return null;
        }
    }

    protected static class LastUpdateField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public LastUpdateField()
        {
        }

        public LastUpdateField(Sandbox sandbox, int providerId)
        {
            super(providerId, 20, 1, resourceBundle, "Last_Update", new FieldDateData(sandbox), //$NON-NLS-1$
                    FieldDataOperator.getParentOperator());
        }

        /**
         * Answers tree nodes and inputs records with string data, though the field is declared
         * with date data: either a review status word or the formatted last update date.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldData data = null;

                if (rowNode.isTask)
                {
                    MyTaskTreeNode projectRow = rowNode.getProjectNode();
                    Verify.check(projectRow.projectNode, "MyTaskGridDataModel: Parent project not found!"); //$NON-NLS-1$
                    // The project's tracking options give the previous and next tracking
                    // occurrence in the sandbox time zone. REWORK (flags 2) or APPROVED (flags 1)
                    // shows when no update date exists, when the update is later than the previous
                    // occurrence, or when the two coincide. Previous 1000 and next 2000: an update
                    // at 1500 with flags 1 shows APPROVED, one at 800 shows the date.
                    long todaysDate = projectRow.project.trackingOptions.previousOccurrence(sandbox.getTimeZone());
                    long nextPossibleDate = projectRow.project.trackingOptions.nextOccurrence(sandbox.getTimeZone());

                    // query the status of the assignment as well
                    if (rowNode.taskInputs.scheduledDate == null || rowNode.taskInputs.scheduledDate.getTime() > todaysDate || todaysDate == nextPossibleDate)
                    {
                        if (rowNode.taskInputs.flags == 2)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("REWORK")); //$NON-NLS-1$
                        else if (rowNode.taskInputs.flags == 1)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("APPROVED")); //$NON-NLS-1$
                    }

                    // Otherwise the stored update date, built with the extra true argument, is
                    // formatted with the column's default format through format2; without a date
                    // the cell is an empty string.
                    if (rowNode.taskInputs.scheduledDate != null)
                        data = new FieldDateData(sandbox, rowNode.taskInputs.scheduledDate.getTime(), true);
                }
                else if (rowNode.isAssignment)
                {
                    // Assignment rows repeat the same test against assignmentInputs; Verify.check
                    // asserts that a project row sits above the row.
                    MyTaskTreeNode projectRow = rowNode.getProjectNode();
                    Verify.check(projectRow.projectNode, "MyTaskGridDataModel: Parent project not found!"); //$NON-NLS-1$
                    long todaysDate = projectRow.project.trackingOptions.previousOccurrence(sandbox.getTimeZone());
                    long nextPossibleDate = projectRow.project.trackingOptions.nextOccurrence(sandbox.getTimeZone());

                    if (rowNode.assignmentInputs.scheduledDate == null || rowNode.assignmentInputs.scheduledDate.getTime() > todaysDate || todaysDate == nextPossibleDate)
                    {
                        if (rowNode.assignmentInputs.flags == 2)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("REWORK")); //$NON-NLS-1$
                        else if (rowNode.assignmentInputs.flags == 1)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("APPROVED")); //$NON-NLS-1$
                    }

                    if (rowNode.assignmentInputs.scheduledDate != null)
                        data = new FieldDateData(sandbox, rowNode.assignmentInputs.scheduledDate.getTime(), true);
                }

                if (data != null)
                    return new FieldStringData(sandbox, data.format2(getDefaultFormat()));
                else
                    return new FieldStringData(sandbox, ""); //$NON-NLS-1$
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                FieldData data = null;
                // Inputs records reach the tracking options through their task's project; when
                // findTask returns null the result is an empty string rather than null.
                Task task = inputs.findTask((Sandbox) sandbox);

                if (task != null)
                {
                    Project project = task.getProject();
                    long todaysDate = project.getTrackingOptions().previousOccurrence(sandbox.getTimeZone());
                    long nextPossibleDate = project.getTrackingOptions().nextOccurrence(sandbox.getTimeZone());

                    // query the status of the assignment as well
                    if (inputs.scheduledDate == null || inputs.scheduledDate.getTime() > todaysDate || todaysDate == nextPossibleDate)
                    {
                        if (inputs.flags == 2)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("REWORK")); //$NON-NLS-1$
                        else if (inputs.flags == 1)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("APPROVED")); //$NON-NLS-1$
                    }

                    if (inputs.scheduledDate != null)
                        data = new FieldDateData(sandbox, inputs.scheduledDate.getTime(), true);
                }

                if (data != null)
                    return new FieldStringData(sandbox, data.format2(getDefaultFormat()));
                else
                    return new FieldStringData(sandbox, ""); //$NON-NLS-1$
            }

            return null;
        }
    }

    protected static class UpdateDueDateField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public UpdateDueDateField()
        {
        }

        public UpdateDueDateField(Sandbox sandbox, int providerId)
        {
            super(providerId, 21, 1, resourceBundle, "Next_Update_Due", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                // Shown for task rows and non-inheriting assignment rows whose myTask is missing
                // or not flagged; the due date is the project's next tracking occurrence in the
                // sandbox time zone, and every other row gives null.
                if ((rowNode.myTask == null || !rowNode.myTask.isFlagged()) && (rowNode.isTask || (rowNode.isAssignment && !rowNode.isInheritingRow)))
                {
                    MyTaskTreeNode projectNode = rowNode.getProjectNode();
                    Verify.check(projectNode.projectNode, "MyTaskGridDataModel: Parent project not found!"); //$NON-NLS-1$
                    long trackingDate = projectNode.project.trackingOptions
                            .nextOccurrence(sandbox.getTimeZone());
                    return new FieldDateData(sandbox, trackingDate);
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                // Inputs records use the next occurrence of their task's project, or null when the
                // task cannot be found.
                Task task = ((MyTaskInputs)fieldDataProvider).findTask((Sandbox) sandbox);
                if (task != null)
                {
                    long trackingDate = task.getProject().getTrackingOptions()
                    .nextOccurrence(sandbox.getTimeZone());
                    return new FieldDateData(sandbox, trackingDate);
                }
            }

            return null;
        }
    }

    /**
     * Remaining estimate column combined with the sum operator; editable for task and assignment
     * rows.
     */
    protected static class RemainingEffortField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public RemainingEffortField()
        {
        }

        public RemainingEffortField(Sandbox sandbox, int providerId)
        {
            super(providerId, 19, 1, resourceBundle, "Remaining_Estimate", //$NON-NLS-1$
                    new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    // A workRemaining of -1 marks no entry, so the planned remaining effort is
                    // shown instead. The value is cast to long before it is wrapped with
                    // TimeScale.day, so an entered 7.5 shows as 7.
                    if (rowNode.taskInputs != null && rowNode.taskInputs.workRemaining != -1)
                        return new FieldEffortData(sandbox, (long)rowNode.taskInputs.workRemaining,
                                TimeScale.day);

                    else
                        return new FieldEffortData(sandbox, (long)rowNode.task.getRemainingEffort(),
                                TimeScale.day);
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs != null && rowNode.assignmentInputs.workRemaining != -1)
                        return new FieldEffortData(sandbox, (long)rowNode.assignmentInputs.workRemaining,
                                TimeScale.day);

                    else
                        return new FieldEffortData(sandbox,
                                (long)rowNode.assignment.getRemainingEffort(), TimeScale.day);
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                // Inputs records use the same rule with getTaskEffort as the fallback.
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.workRemaining != -1)
                    return new FieldEffortData(sandbox, (long)inputs.workRemaining, TimeScale.day);

                else
                    return new FieldEffortData(sandbox, (long)inputs
                            .getTaskEffort((Sandbox) sandbox), TimeScale.day);
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;

                if (rowNode.isTask)
                {
                    if (fieldData instanceof FieldEffortData)
                    {
                        // retrieve a FieldEffortData object and get the hours
                        double enteredEffort = ((FieldEffortData)fieldData).getHours();

                        // getHours gives the entry in hours; any negative amount is refused before
                        // the user is asked about child inputs.
                        if (enteredEffort < 0)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Remaining_Estimate_cannot2")); //$NON-NLS-1$

                        // confirm clearing of the fields
                        if (!confirmClearAssignments(rowNode))
                            return;

                        // get the task's actual finish date to see if the
                        // user has said that they'll be done
                        long scheduledFinish = 0;
                        if (rowNode.task.getActualFinish() != null)
                            scheduledFinish = rowNode.task.getActualFinish().getTime();

                        // taskInputs.actualStart holds the entered finish and overrides the
                        // planned actual finish; a value above 0 means the task already counts as
                        // finished.
                        if (rowNode.taskInputs.actualStart != null)
                            scheduledFinish = rowNode.taskInputs.actualStart.getTime();

                        // if the finish already exists and the user is
                        // entering something besides zero for remaining
                        // effort, then set the date -1
                        if (enteredEffort != 0 && scheduledFinish > 0)
                        {
                            // A non-zero estimate undoes the finish: the entered finish becomes
                            // -1, which ActualFinishField reads as no finish even when a planned
                            // one exists. A finish at 5000 and an entry of 8 hours leave
                            // actualStart at -1 and workRemaining at 8.
                            rowNode.taskInputs.actualStart = new Date(-1);
                        }
                        // if the finish doesn't already exist and the user is
                        // entering zero for remaining effort, then they
                        // should be done now
                        else if (enteredEffort == 0 && scheduledFinish <= 0
                                && !rowNode.isTrackedByPercent())
                        {
                            // default the finish to the completed date
                            rowNode.taskInputs.actualStart = rowNode.task.getCompletedDate();
                            // Zero remaining on an unfinished row marks it finished on the task's
                            // completed date, or on the entered completed date when that is
                            // positive.
                            if (rowNode.taskInputs.getFinishDate() != null
                                    && rowNode.taskInputs.getFinishDate().getTime() > 0)
                                rowNode.taskInputs.actualStart = rowNode.taskInputs.getFinishDate();
                        }

                        // finally, set the new remaining effort
                        rowNode.taskInputs.workRemaining = enteredEffort;
                        // The estimate is stored whichever branch ran, including 0, and the row is
                        // refiled.
                        syncNodeLists(rowNode);
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_effort_value_6")); //$NON-NLS-1$
                }
                else if (rowNode.isAssignment)
                {
                    // Assignment rows apply the same rules to assignmentInputs, but without
                    // confirmClearAssignments, and an inheriting row then has its parent rolled up
                    // and refiled.
                    if (fieldData instanceof FieldEffortData)
                    {
                        // retrieve a FieldEffortData object and get the hours
                        double enteredEffort = ((FieldEffortData)fieldData).getHours();
                        if (enteredEffort < 0)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Remaining_Estimate_cannot3")); //$NON-NLS-1$

                        // get the assignment's actual finish date to see if
                        // the user has said that they'll be done
                        long scheduledFinish = 0;
                        if (rowNode.assignment.getActualFinish() != null)
                            scheduledFinish = rowNode.assignment.getActualFinish().getTime();

                        if (rowNode.assignmentInputs.actualStart != null)
                            scheduledFinish = rowNode.assignmentInputs.actualStart.getTime();

                        // if the finish already exists and the user is
                        // entering something besides zero for remaining
                        // effort, then set the date -1
                        if (enteredEffort != 0 && scheduledFinish > 0)
                        {
                            rowNode.assignmentInputs.actualStart = new Date(-1);
                        }
                        // if the finish doesn't already exist and the user is
                        // entering zero for remaining effort, then they
                        // should be done now
                        else if (enteredEffort == 0 && scheduledFinish <= 0
                                && !rowNode.isTrackedByPercent())
                        {
                            // default the finish to the completed date
                            rowNode.assignmentInputs.actualStart = rowNode.assignment.getCompletedDate();
                            if (rowNode.assignmentInputs.getFinishDate() != null
                                    && rowNode.assignmentInputs.getFinishDate().getTime() > 0)
                                rowNode.assignmentInputs.actualStart = rowNode.assignmentInputs.getFinishDate();
                        }

                        // set the new remaining effort
                        rowNode.assignmentInputs.workRemaining = enteredEffort;
                        syncNodeLists(rowNode);

                        // refresh the rolled-up parent row
                        if (rowNode.isInheritingRow)
                        {
                            ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                            updateParentRow(rowNode);
                            syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                        }
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_effort_value_7")); //$NON-NLS-1$

                }
            }
        }
    }

    /**
     * Actual effort column with the sum operator; tree rows tracked by percent get null here.
     */
    protected static class ActualEffortField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public ActualEffortField()
        {
        }

        public ActualEffortField(Sandbox sandbox, int providerId)
        {
            super(providerId, 18, 1, resourceBundle, "Actual_Effort", //$NON-NLS-1$
                    new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;

                if (!rowNode.isTrackedByPercent())
                {
                    if (rowNode.isTask)
                    {
                        // An entered workValue other than -1 wins over the planned actual effort
                        // and is cast to long like the remaining estimate.
                        if (rowNode.taskInputs != null && rowNode.taskInputs.workValue != -1)
                            return new FieldEffortData(sandbox, (long)rowNode.taskInputs.workValue,
                                    TimeScale.day);

                        else
                            return new FieldEffortData(sandbox, (long)rowNode.task.getActualEffort(),
                                    TimeScale.day);
                    }
                    else if (rowNode.isAssignment)
                    {
                        if (rowNode.assignmentInputs != null && rowNode.assignmentInputs.workValue != -1)
                            return new FieldEffortData(sandbox, (long)rowNode.assignmentInputs.workValue,
                                    TimeScale.day);

                        else
                            return new FieldEffortData(sandbox, (long)rowNode.assignment
                                    .getActualEffort(), TimeScale.day);
                    }
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.workValue != -1)
                    return new FieldEffortData(sandbox, (long)inputs.workValue, TimeScale.day);

                else
                    return new FieldEffortData(sandbox, (long)inputs
                            .getTaskCost((Sandbox) sandbox), TimeScale.day);
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (fieldData instanceof FieldEffortData)
                    {
                        // retrieve a FieldEffortData object and get the hours
                        double enteredEffort = ((FieldEffortData)fieldData).getHours();

                        // Effort can be entered only while the row reports both an actual start
                        // and an actual finish; this check runs before the negative check and
                        // before any dialog.
                        if (rowNode.getActualStart() == null || rowNode.getActualFinish() == null)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_must_enter_both_an_Actual2")); //$NON-NLS-1$

                        // confirm clearing of the fields
                        if (enteredEffort < 0)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Effort_cannot_be_negative_2")); //$NON-NLS-1$
                        else if (!confirmClearAssignments(rowNode))
                            return;

                        // current actual effort
                        double scheduledEffort = rowNode.task.getActualEffort();
                        // The remaining estimate drops by the change in actual effort and is
                        // floored at 0. Current actual 10 and remaining 6: entering 13 leaves 3,
                        // entering 20 leaves 0, and entering 8 raises it to 8.
                        if (rowNode.taskInputs.workValue != -1)
                            scheduledEffort = rowNode.taskInputs.workValue;

                        double actualEffortDiff = enteredEffort - scheduledEffort;
                        double remainingEffort = rowNode.task.getRemainingEffort();
                        if (rowNode.taskInputs.workRemaining != -1)
                            remainingEffort = rowNode.taskInputs.workRemaining;

                        // calculate new remaining effort
                        remainingEffort -= actualEffortDiff;
                        if (remainingEffort <= 0)
                            remainingEffort = 0;

                        rowNode.taskInputs.workRemaining = remainingEffort;
                        // Both entered values are written even when they equal the plan, so the
                        // row counts as changed after any accepted entry.
                        rowNode.taskInputs.workValue = enteredEffort;

                        // test to see if we have defaults values for the start
                        // and finish dates
                        if (rowNode.taskInputs.getStartDate() == null)
                            rowNode.taskInputs.setStartDate(rowNode.getActualStart());
                        // Missing start and completed-date inputs are filled from the row's actual
                        // start and finish, so the inputs hold dates for the effort;
                        // stampActualDate then runs before the row is refiled.
                        if (rowNode.taskInputs.getFinishDate() == null)
                            rowNode.taskInputs.setFinishDate(rowNode.getActualFinish());

                        rowNode.stampActualDate();
                        syncNodeLists(rowNode);
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_effort_value_4")); //$NON-NLS-1$
                }
                else if (rowNode.isAssignment)
                {
                    // Assignments repeat the checks and the arithmetic without
                    // confirmClearAssignments or stampActualDate, then roll an inheriting row's
                    // parent up.
                    if (fieldData instanceof FieldEffortData)
                    {
                        // retrieve a FieldEffortData object and get the hours
                        double enteredEffort = ((FieldEffortData)fieldData).getHours();

                        if (rowNode.getActualStart() == null || rowNode.getActualFinish() == null)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_must_enter_both_an_Actual3")); //$NON-NLS-1$

                        if (enteredEffort < 0)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Actual_Effort_cannot_be_negative_3")); //$NON-NLS-1$

                        // current actual effort
                        double scheduledEffort = rowNode.assignment.getActualEffort();
                        if (rowNode.assignmentInputs.workValue != -1)
                            scheduledEffort = rowNode.assignmentInputs.workValue;

                        double actualEffortDiff = enteredEffort - scheduledEffort;
                        double remainingEffort = rowNode.assignment.getRemainingEffort();
                        if (rowNode.assignmentInputs.workRemaining != -1)
                            remainingEffort = rowNode.assignmentInputs.workRemaining;

                        // calculate new remaining effort
                        remainingEffort -= actualEffortDiff;
                        if (remainingEffort <= 0)
                            remainingEffort = 0;

                        rowNode.assignmentInputs.workRemaining = remainingEffort;
                        rowNode.assignmentInputs.workValue = enteredEffort;

                        // test to see if we have defaults values for the start
                        // and finish dates
                        if (rowNode.assignmentInputs.getStartDate() == null)
                            rowNode.assignmentInputs.setStartDate(rowNode.getActualStart());

                        if (rowNode.assignmentInputs.getFinishDate() == null)
                            rowNode.assignmentInputs.setFinishDate(rowNode.getActualFinish());

                        syncNodeLists(rowNode);

                        if (rowNode.isInheritingRow)
                        {
                            ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                            updateParentRow(rowNode);
                            syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                        }
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_effort_value_5")); //$NON-NLS-1$
                }

            }
        }
    }

    /**
     * Estimated start column with the min operator; its value is kept in the inputs' earlyFinish
     * field with no fallback, so a row without an entry shows nothing.
     */
    protected static class EstimatedStartField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public EstimatedStartField()
        {
        }

        public EstimatedStartField(Sandbox sandbox, int providerId)
        {
            super(providerId, 30, 1, resourceBundle, "Estimated_Start", new FieldDateData( //$NON-NLS-1$
                    sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.taskInputs.earlyFinish != null)
                        return new FieldDateData(sandbox, rowNode.taskInputs.earlyFinish.getTime());
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs.earlyFinish != null)
                        return new FieldDateData(sandbox, rowNode.assignmentInputs.earlyFinish.getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.earlyFinish != null)
                    return new FieldDateData(sandbox, inputs.earlyFinish.getTime());
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldDateData fieldDate = null;

                if (rowNode.isTask)
                {
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;

                        // assign default value
                        long minStartDate = 0;
                        // The raw entered value is used, not an end-of-day value as in the finish
                        // columns.
                        long estimatedStart = fieldDate.getLongValue();

                        // check the actual start date
                        if (rowNode.task.getActualStart() != null)
                            minStartDate = rowNode.task.getActualStart().getTime();

                        if (rowNode.taskInputs.getStartDate() != null)
                            minStartDate = rowNode.taskInputs.getStartDate().getTime();

                        // no estimated start once an actual start exists
                        if (minStartDate > 0)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_enter_an_Estimated")); //$NON-NLS-1$

                        // Any known start, planned or entered, blocks an estimate on a task row. A
                        // positive estimate must also come strictly before the date given by
                        // getFieldDateValue.
                        Date actualFinish = rowNode.getFieldDateValue();
                        if (actualFinish != null && fieldDate.getLongValue() > 0)
                        {
                            if (fieldDate.getLongValue() >= actualFinish.getTime())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("Estimated_Start_must_be_earlier")); //$NON-NLS-1$
                        }

                        // confirm clearing of the fields
                        if (!confirmClearAssignments(rowNode))
                            return;
                        else if (estimatedStart <= 0)
                        {
                            // After the child-input dialog, a value of 0 or less clears the
                            // estimated start; otherwise the value is stored in earlyFinish and
                            // the row refiled.
                            rowNode.clearEstimatedStart();
                            syncNodeLists(rowNode);
                            return;
                        }

                        rowNode.taskInputs.earlyFinish = new Date(estimatedStart);
                        syncNodeLists(rowNode);
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_14")); //$NON-NLS-1$
                }
                else if (rowNode.isAssignment)
                {
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;

                        // assign default values
                        long minStartDate = 0;
                        // Unlike task rows, assignments accept an estimate when a start exists and
                        // refuse only one earlier than it, with -1 exempt. The same
                        // getFieldDateValue bound follows, and the parent roll-up runs only on the
                        // storing path, not after clearing.
                        long estimatedStart = fieldDate.getLongValue();

                        // check the assignment's actual start or the entered
                        // start
                        if (rowNode.assignment.getActualStart() != null)
                            minStartDate = rowNode.assignment.getActualStart().getTime();

                        if (rowNode.assignmentInputs.getStartDate() != null)
                            minStartDate = rowNode.assignmentInputs.getStartDate().getTime();

                        if (estimatedStart < minStartDate && estimatedStart != -1)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("You_cannot_enter_an_Estimated1")); //$NON-NLS-1$

                        Date actualFinish = rowNode.getFieldDateValue();
                        if (actualFinish != null && fieldDate.getLongValue() > 0)
                        {
                            if (fieldDate.getLongValue() >= actualFinish.getTime())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("Estimated_Start_must_be_earlier1")); //$NON-NLS-1$
                        }

                        if (estimatedStart <= 0)
                        {
                            rowNode.clearEstimatedStart();
                            syncNodeLists(rowNode);
                            return;
                        }

                        rowNode.assignmentInputs.earlyFinish = new Date(estimatedStart);
                        syncNodeLists(rowNode);

                        // refresh the rolled-up parent row
                        if (rowNode.isInheritingRow)
                        {
                            ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                            updateParentRow(rowNode);
                            syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                        }
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_15")); //$NON-NLS-1$

                }

            }
        }
    }

    /**
     * Estimated finish column with the min operator; the entered value is kept in the inputs'
     * earlyStart field.
     */
    protected static class EstimatedFinishField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public EstimatedFinishField()
        {
        }

        public EstimatedFinishField(Sandbox sandbox, int providerId)
        {
            super(providerId, 22, 1, resourceBundle, "Estimated_Finish", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    // Without an entry, task rows fall back to the task's finish data and
                    // assignment rows to getFinish, so the column shows the planned finish until
                    // one is entered.
                    if (rowNode.taskInputs.earlyStart != null)
                        return new FieldDateData(sandbox, rowNode.taskInputs.earlyStart.getTime());
                    else
                        return rowNode.task.getFinishData();
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs.earlyStart != null)
                        return new FieldDateData(sandbox, rowNode.assignmentInputs.earlyStart.getTime());

                    else if (rowNode.assignment.getFinish() != null)
                        return new FieldDateData(sandbox, rowNode.assignment.getFinish().getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.earlyStart != null)
                    return new FieldDateData(sandbox, inputs.earlyStart.getTime());
                else
                    return new FieldDateData(sandbox, inputs.getTaskIndex((Sandbox) sandbox));
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldDateData fieldDate = null;
                long newFinishDate = 0;

                if (rowNode.isTask)
                {
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;
                        // The entry is moved to end of day; a value of 0 or less later counts as
                        // clearing.
                        newFinishDate = fieldDate.getEndOfDay((WorkSchedule)null);

                        // assign default values
                        long minStartDate = 0;

                        // check the task start date
                        if (rowNode.task.getActualStart() != null)
                            minStartDate = rowNode.task.getActualStart().getTime();

                        if (rowNode.taskInputs.getStartDate() != null)
                            minStartDate = rowNode.taskInputs.getStartDate().getTime();

                        // alert the user if the finish date is before the
                        // start date
                        if (newFinishDate < minStartDate && newFinishDate != -1)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Estimated_Finish_cannot_be6")); //$NON-NLS-1$

                        // Besides the start limit, a finish on the row sets a floor: an estimate
                        // before a positive actual finish is refused.
                        Date actualFinish = rowNode.getActualFinish();
                        if (actualFinish != null && actualFinish.getTime() > 0)
                        {
                            if (newFinishDate < actualFinish.getTime())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("Estimated_Finish_cannot_be7")); //$NON-NLS-1$
                        }

                        // confirm clearing of the fields
                        if (!confirmClearAssignments(rowNode))
                            return;
                        else if (newFinishDate <= 0)
                        {
                            rowNode.clearEstimatedFinish();
                            syncNodeLists(rowNode);
                            return;
                        }

                        // get the actual finish date
                        long scheduledFinish = 0;

                        if (rowNode.task.getActualFinish() != null)
                            scheduledFinish = rowNode.task.getActualFinish().getTime();

                        // As elsewhere, the entered finish in actualStart overrides the task's
                        // actual finish when deciding whether a finish exists.
                        if (rowNode.taskInputs.actualStart != null)
                            scheduledFinish = rowNode.taskInputs.actualStart.getTime();

                        // an estimated finish after the actual finish resets
                        // the entered finish
                        if (newFinishDate > 0 && (actualFinish != null && newFinishDate > actualFinish.getTime())
                                && scheduledFinish > 0)
                        {
                            // An estimate later than the row's actual finish reopens a finished
                            // task by setting the entered finish to -1: actual finish 5000 and
                            // estimate 7000 leave actualStart at -1 and earlyStart at 7000.
                            rowNode.taskInputs.actualStart = new Date(-1);
                        }

                        // check if the user is actually entering the scheduled
                        // finish date
                        if (rowNode.task.getFinishData() != null
                                && rowNode.task.getFinishData().getLongValue() == newFinishDate)
                        {
                            // Re-entering the scheduled finish removes the estimate instead of
                            // storing a copy of the plan; the finish reset just above still stays
                            // in place.
                            rowNode.taskInputs.earlyStart = null;
                            syncNodeLists(rowNode);
                            return;
                        }

                        // an estimated finish equal to the actual finish also
                        // sets the entered finish
                        if (newFinishDate > 0 && actualFinish != null && newFinishDate == actualFinish.getTime())
                        {
                            // An estimate equal to the actual finish on a row not tracked by
                            // percent also records that date as the entered finish.
                            if (!rowNode.isTrackedByPercent())
                                rowNode.taskInputs.actualStart = new Date(newFinishDate);
                        }

                        rowNode.taskInputs.earlyStart = new Date(newFinishDate);
                        syncNodeLists(rowNode);
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_14")); //$NON-NLS-1$
                }
                else if (rowNode.isAssignment)
                {
                    // Assignments run the same checks and updates against assignmentInputs and
                    // getFinish, skip confirmClearAssignments, and roll an inheriting row's parent
                    // up after storing an estimate or removing one equal to the plan, though not
                    // after clearing.
                    if (fieldData instanceof FieldDateData)
                    {
                        // retrieve a FieldDateData object
                        fieldDate = (FieldDateData)fieldData;
                        newFinishDate = fieldDate.getEndOfDay((WorkSchedule)null);

                        // assign default values
                        long minStartDate = 0;

                        // check the assignment start date
                        if (rowNode.assignment.getActualStart() != null)
                            minStartDate = rowNode.assignment.getActualStart().getTime();

                        if (rowNode.assignmentInputs.getStartDate() != null)
                            minStartDate = rowNode.assignmentInputs.getStartDate().getTime();

                        // alert the user if the finish date is before the
                        // start date
                        if (newFinishDate < minStartDate && newFinishDate != -1)
                            throw new FieldPutDataException(
                                    SampleMyWorkTaskFieldProvider.resourceBundle.getString("Estimated_Finish_cannot_be8")); //$NON-NLS-1$

                        Date actualFinish = rowNode.getActualFinish();
                        if (actualFinish != null && actualFinish.getTime() > 0)
                        {
                            if (newFinishDate < actualFinish.getTime())
                                throw new FieldPutDataException(
                                        SampleMyWorkTaskFieldProvider.resourceBundle.getString("Estimated_Finish_cannot_be9")); //$NON-NLS-1$
                        }

                        // if the user is clearing the estimated finish, do it
                        // here
                        if (newFinishDate <= 0)
                        {
                            rowNode.clearEstimatedFinish();
                            syncNodeLists(rowNode);
                            return;
                        }

                        // get the actual finish date
                        long scheduledFinish = 0;

                        if (rowNode.assignment.getActualFinish() != null)
                            scheduledFinish = rowNode.assignment.getActualFinish().getTime();

                        if (rowNode.assignmentInputs.actualStart != null)
                            scheduledFinish = rowNode.assignmentInputs.actualStart.getTime();

                        // an estimated finish after the actual finish resets
                        // the entered finish
                        if (newFinishDate > 0 && (actualFinish != null && newFinishDate > actualFinish.getTime())
                                && scheduledFinish > 0)
                        {
                            rowNode.assignmentInputs.actualStart = new Date(-1);
                        }

                        // check if the user is actually entering the scheduled
                        // finish date
                        if (rowNode.assignment.getFinish() != null
                                && rowNode.assignment.getFinish().getTime() == newFinishDate)
                        {
                            rowNode.assignmentInputs.earlyStart = null;
                            syncNodeLists(rowNode);

                            // refresh the rolled-up parent row
                            if (rowNode.isInheritingRow)
                            {
                                ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                                updateParentRow(rowNode);
                                syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                            }
                            return;
                        }

                        // an estimated finish equal to the actual finish also
                        // sets the entered finish
                        if (newFinishDate > 0 && actualFinish != null && newFinishDate == actualFinish.getTime())
                        {
                            if (!rowNode.isTrackedByPercent())
                                rowNode.assignmentInputs.actualStart = new Date(newFinishDate);
                        }

                        rowNode.assignmentInputs.earlyStart = new Date(newFinishDate);
                        syncNodeLists(rowNode);

                        // refresh the rolled-up parent row
                        if (rowNode.isInheritingRow)
                        {
                            ((MyTaskTreeNode)rowNode.getParent()).rollUpChildren();
                            updateParentRow(rowNode);
                            syncNodeLists((MyTaskTreeNode)rowNode.getParent());
                        }
                    }
                    else
                        throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("Expected_date_value_15")); //$NON-NLS-1$
                }

            }
        }
    }

    /**
     * Read-only view of the entered start alone, with no fallback to planned dates; every store
     * attempt throws, so the grid cannot change it through this column.
     */
    protected static class EnteredActualStartField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public EnteredActualStartField()
        {
        }

        public EnteredActualStartField(Sandbox sandbox, int providerId)
        {
            super(providerId, 31, 1, resourceBundle, "Entered_Actual_Start", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    // Missing inputs give null rather than an exception, and an entered start
                    // counts only when positive.
                    if (rowNode.taskInputs == null)
                        return null;

                    if (rowNode.taskInputs.getStartDate() != null && rowNode.taskInputs.getStartDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.taskInputs.getStartDate()
                                .getTime());
                }
                else if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs == null)
                        return null;
                    if (rowNode.assignmentInputs.getStartDate() != null && rowNode.assignmentInputs.getStartDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.assignmentInputs.getStartDate()
                                .getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.getStartDate() != null && inputs.getStartDate().getTime() > 0)
                    return new FieldDateData(sandbox, inputs.getStartDate().getTime());
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("This_field_cannot_be_edited")); //$NON-NLS-1$
        }
    }

    /**
     * Read-only view of the entered completed date, the inputs' finish date, shown only when
     * positive.
     */
    protected static class EnteredCompletedDateField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public EnteredCompletedDateField()
        {
        }

        public EnteredCompletedDateField(Sandbox sandbox, int providerId)
        {
            super(providerId, 32, 1, resourceBundle, "Entered_Completed_Date", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.taskInputs == null)
                        return null;

                    if (rowNode.taskInputs.getFinishDate() != null && rowNode.taskInputs.getFinishDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.taskInputs.getFinishDate()
                                .getTime());
                }

                // This is a separate if, not an else, so a task row whose task inputs hold no date
                // is still tested as an assignment row.
                if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs == null)
                        return null;
                    if (rowNode.assignmentInputs.getFinishDate() != null && rowNode.assignmentInputs.getFinishDate().getTime() > 0)
                        return new FieldDateData(sandbox, rowNode.assignmentInputs.getFinishDate()
                                .getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.getFinishDate() != null && inputs.getFinishDate().getTime() > 0)
                    return new FieldDateData(sandbox, inputs.getFinishDate().getTime());
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("This_field_cannot_be_edited1")); //$NON-NLS-1$
        }
    }

    /**
     * Read-only view of entered actual effort, shown only for rows not tracked by percent and only
     * while workValue is not -1.
     */
    protected static class EnteredActualEffortField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public EnteredActualEffortField()
        {
        }

        public EnteredActualEffortField(Sandbox sandbox, int providerId)
        {
            super(providerId, 33, 1, resourceBundle, "Entered_Actual_Effort", //$NON-NLS-1$
                    new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (!rowNode.isTrackedByPercent())
                {
                    if (rowNode.isTask)
                    {
                        if (rowNode.taskInputs != null && rowNode.taskInputs.workValue != -1)
                            return new FieldEffortData(sandbox, (long)rowNode.taskInputs.workValue,
                                    TimeScale.day);
                    }
                    if (rowNode.isAssignment)
                    {
                        if (rowNode.assignmentInputs != null && rowNode.assignmentInputs.workValue != -1)
                            return new FieldEffortData(sandbox, (long)rowNode.assignmentInputs.workValue,
                                    TimeScale.day);
                    }
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.workValue != -1)
                    return new FieldEffortData(sandbox, (long)inputs.workValue, TimeScale.day);
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("This_field_cannot_be_edited3")); //$NON-NLS-1$
        }
    }

    /**
     * Read-only view of the entered remaining estimate; -1 means nothing was entered and gives
     * null.
     */
    protected static class EnteredRemainingEstimateField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public EnteredRemainingEstimateField()
        {
        }

        public EnteredRemainingEstimateField(Sandbox sandbox, int providerId)
        {
            super(providerId, 34, 1, resourceBundle,
                    "Entered_Remaining_Estimate", //$NON-NLS-1$
                    new FieldEffortData(sandbox), FieldDataOperator.getSumOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.taskInputs != null && rowNode.taskInputs.workRemaining != -1)
                        return new FieldEffortData(sandbox, (long)rowNode.taskInputs.workRemaining,
                                TimeScale.day);
                }
                if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs != null && rowNode.assignmentInputs.workRemaining != -1)
                        return new FieldEffortData(sandbox, (long)rowNode.assignmentInputs.workRemaining,
                                TimeScale.day);
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.workRemaining != -1)
                    return new FieldEffortData(sandbox, (long)inputs.workRemaining, TimeScale.day);
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("This_field_cannot_be_edited4")); //$NON-NLS-1$
        }
    }

    /**
     * Read-only view of the entered estimated finish, read from earlyStart without the fallback
     * EstimatedFinishField uses.
     */
    protected static class EnteredEstimatedFinishField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public EnteredEstimatedFinishField()
        {
        }

        public EnteredEstimatedFinishField(Sandbox sandbox, int providerId)
        {
            super(providerId, 35, 1, resourceBundle, "Entered_Estimated_Finish", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                if (rowNode.isTask)
                {
                    if (rowNode.taskInputs == null)
                        return null;

                    if (rowNode.taskInputs.earlyStart != null)
                        return new FieldDateData(sandbox, rowNode.taskInputs.earlyStart.getTime());
                }

                if (rowNode.isAssignment)
                {
                    if (rowNode.assignmentInputs == null)
                        return null;
                    if (rowNode.assignmentInputs.earlyStart != null)
                        return new FieldDateData(sandbox, rowNode.assignmentInputs.earlyStart.getTime());
                }
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                if (inputs.earlyStart != null)
                    return new FieldDateData(sandbox, inputs.earlyStart.getTime());
            }

            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, FieldData fieldData, Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            throw new FieldPutDataException(SampleMyWorkTaskFieldProvider.resourceBundle.getString("This_field_cannot_be_edited2")); //$NON-NLS-1$
        }
    }

    /**
     * Status column: the review word alone, without the date that LastUpdateField shows when no
     * status applies.
     */
    protected static class StatusField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public StatusField()
        {
        }

        public StatusField(Sandbox sandbox, int providerId)
        {
            super(providerId, 36, 1, resourceBundle, "Status", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldData data = null;

                if (rowNode.isTask)
                {
                    // Uses the same test as LastUpdateField: flags 2 gives REWORK and 1 gives
                    // APPROVED while no update date exists, the update is after the previous
                    // tracking occurrence, or both occurrences coincide; otherwise the cell is an
                    // empty string.
                    MyTaskTreeNode projectRow = rowNode.getProjectNode();
                    Verify.check(projectRow.projectNode, "MyTaskGridDataModel: Parent project not found!"); //$NON-NLS-1$
                    long todaysDate = projectRow.project.trackingOptions.previousOccurrence(sandbox.getTimeZone());
                    long nextPossibleDate = projectRow.project.trackingOptions.nextOccurrence(sandbox.getTimeZone());

                    // query the status of the assignment as well
                    if (rowNode.taskInputs.scheduledDate == null || rowNode.taskInputs.scheduledDate.getTime() > todaysDate || todaysDate == nextPossibleDate)
                    {
                        if (rowNode.taskInputs.flags == 2)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("REWORK")); //$NON-NLS-1$
                        else if (rowNode.taskInputs.flags == 1)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("APPROVED")); //$NON-NLS-1$
                    }
                }
                else if (rowNode.isAssignment)
                {
                    MyTaskTreeNode projectRow = rowNode.getProjectNode();
                    Verify.check(projectRow.projectNode, "MyTaskGridDataModel: Parent project not found!"); //$NON-NLS-1$
                    long todaysDate = projectRow.project.trackingOptions.previousOccurrence(sandbox.getTimeZone());
                    long nextPossibleDate = projectRow.project.trackingOptions.nextOccurrence(sandbox.getTimeZone());

                    if (rowNode.assignmentInputs.scheduledDate == null || rowNode.assignmentInputs.scheduledDate.getTime() > todaysDate || todaysDate == nextPossibleDate)
                    {
                        if (rowNode.assignmentInputs.flags == 2)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("REWORK")); //$NON-NLS-1$
                        else if (rowNode.assignmentInputs.flags == 1)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("APPROVED")); //$NON-NLS-1$
                    }
                }

                if (data != null)
                    return new FieldStringData(sandbox, data.format2(getDefaultFormat()));
                else
                    return new FieldStringData(sandbox, ""); //$NON-NLS-1$
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                // Inputs records apply the same test through their task's project and get an empty
                // string when the task is missing.
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                FieldData data = null;
                Task task = inputs.findTask((Sandbox) sandbox);

                if (task != null)
                {
                    Project project = task.getProject();
                    long todaysDate = project.getTrackingOptions().previousOccurrence(sandbox.getTimeZone());
                    long nextPossibleDate = project.getTrackingOptions().nextOccurrence(sandbox.getTimeZone());

                    // query the status of the assignment as well
                    if (inputs.scheduledDate == null || inputs.scheduledDate.getTime() > todaysDate || todaysDate == nextPossibleDate)
                    {
                        if (inputs.flags == 2)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("REWORK")); //$NON-NLS-1$
                        else if (inputs.flags == 1)
                            return new FieldStringData(sandbox, SampleMyWorkTaskFieldProvider.resourceBundle.getString("APPROVED")); //$NON-NLS-1$
                    }
                }

                if (data != null)
                    return new FieldStringData(sandbox, data.format2(getDefaultFormat()));
                else
                    return new FieldStringData(sandbox, ""); //$NON-NLS-1$
            }

            return null;
        }
    }

    /**
     * Date form of the last update, where LastUpdateField returns text.
     */
    protected static class LastUpdatedField extends DefaultField
    {
        public static final long serialVersionUID = -5120811321914484108L;

        public LastUpdatedField()
        {
        }

        public LastUpdatedField(Sandbox sandbox, int providerId)
        {
            super(providerId, 37, 1, resourceBundle, "Last_Updated", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldDateData data = null;

                // Verify.check asserts that the row sits under a project row; the result is the
                // stored update date built with the extra true argument, or null when there is
                // none.
                if (rowNode.isTask)
                {
                    Verify.check(rowNode.getProjectNode().projectNode, "MyTaskGridDataModel: Parent project not found!"); //$NON-NLS-1$
                    if (rowNode.taskInputs.scheduledDate != null)
                        data = new FieldDateData(sandbox, rowNode.taskInputs.scheduledDate.getTime(), true);
                }
                else if (rowNode.isAssignment)
                {
                    Verify.check(rowNode.getProjectNode().projectNode, "MyTaskGridDataModel: Parent project not found!"); //$NON-NLS-1$
                    if (rowNode.assignmentInputs.scheduledDate != null)
                        data = new FieldDateData(sandbox, rowNode.assignmentInputs.scheduledDate.getTime(), true);
                }

                return data;
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                // Inputs records yield their update date only when their task can be found.
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                FieldDateData data = null;
                Task task = inputs.findTask((Sandbox) sandbox);

                if (task != null)
                {
                    task.getProject();
                    if (inputs.scheduledDate != null)
                        data = new FieldDateData(sandbox, inputs.scheduledDate.getTime(), true);
                }

                return data;
            }

            return null;
        }
    }

    /**
     * Potential finish column: a date by which the remaining work would end.
     */
    protected static class PotentialFinishField extends DefaultField
    {
        public static final long serialVersionUID = -5120813323914384108L;

        public PotentialFinishField()
        {
        }

        public PotentialFinishField(Sandbox sandbox, int providerId)
        {
            super(providerId, 38, 1, resourceBundle, "Potential_Finish", //$NON-NLS-1$
                    new FieldDateData(sandbox), FieldDataOperator.getParentOperator());
        }

        /**
         * Looks up the work schedule of the resource the inputs belong to.
         */
        private WorkSchedule getWorkSchedule(FieldSandbox sandbox, MyTaskInputs inputs)
        {
            // MyAssignmentInputs name their resource through resourceId; other inputs use rowId as
            // the resource id. A resource that is not found gives null, and the caller then
            // returns null.
            long resourceId = -1;
            if (inputs instanceof MyAssignmentInputs)
                resourceId = ((MyAssignmentInputs)inputs).resourceId;
            else
                resourceId = inputs.rowId;

            LaborResource resource = ((Sandbox)sandbox).getLaborResource(resourceId);
            if (resource != null)
                return resource.getWorkSchedule();
            return null;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
            {
                MyTaskTreeNode rowNode = (MyTaskTreeNode)fieldDataProvider;
                FieldDateData data = null;

                if (rowNode.isTask || rowNode.isAssignment)
                {
                    // Tree task and assignment rows delegate to the node's getFinishFromDuration;
                    // null there gives null here.
                    Date potentialFinish = rowNode.getFinishFromDuration();
                    if (potentialFinish != null)
                        data = new FieldDateData(sandbox, potentialFinish.getTime(), true);
                }

                return data;
            }
            else if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                double remainingEffort = inputs.workRemaining;

                // A negative estimate, including the -1 no-entry marker, gives no potential
                // finish.
                if (remainingEffort < 0)
                    return null;

                // Zero remaining makes the completed date itself the potential finish; zero
                // without a completed date falls through and ends with null.
                if (remainingEffort == 0 && inputs.getFinishDate() != null)
                    return new FieldDateData(sandbox, inputs.getFinishDate().getTime(), true);

                // add the remaining effort to the completed date
                Date finishDate = inputs.getFinishDate();
                if (finishDate != null)
                {
                    WorkSchedule schedule = getWorkSchedule(sandbox, inputs);
                    if (schedule != null)
                    {
                        // Otherwise the remaining effort, cast to long, is laid onto the
                        // resource's work schedule from the completed date through nextWorkStart
                        // with false as the last argument; no completed date or no schedule gives
                        // null.
                        long potentialFinish = schedule.nextWorkStart(finishDate.getTime(), (long)remainingEffort, false);
                        return new FieldDateData(sandbox, potentialFinish, true);
                    }
                }
            }

            return null;
        }
    }

    /**
     * Reference from a MyAssignmentInputs record to its resource; its ids are fixed numbers rather
     * than providerId, and the label is the same bracketed text for long and short forms.
     */
    protected static class ResourceReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 6805925807617500387L;

        public ResourceReferenceField()
        {
        }

        public ResourceReferenceField(Sandbox sandbox)
        {
            super(18, 26, 16, resourceBundle, "Resource", null, //$NON-NLS-1$
                    new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public String getLabelName(boolean longLabel)
        {
            return "[Resource]"; //$NON-NLS-1$
        }

        /**
         * Only MyAssignmentInputs resolve, through getResource; tree nodes and other providers
         * give null.
         */
        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider)
        {
            if (fieldDataProvider instanceof MyAssignmentInputs)
            {
                MyAssignmentInputs inputs = (MyAssignmentInputs)fieldDataProvider;
                return inputs.getResource((Sandbox)sandbox);
            }
            return null;
        }

        /**
         * Walks the elements of the sandbox's resource provider when the sandbox is a Sandbox,
         * otherwise null.
         */
        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if (sandbox instanceof Sandbox)
            {
                Sandbox s = (Sandbox)sandbox;
                return s.getResourceProvider().elements();
            }
            return null;
        }
    }

    /**
     * Reference to the labor assignment behind a MyAssignmentInputs record, found with
     * findAssignment; its iterator walks the sandbox's assignment fields.
     */
    protected static class AsgnReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 6869933568561276020L;

        public AsgnReferenceField()
        {
        }

        public AsgnReferenceField(Sandbox sandbox)
        {
            super(18, 27, 16, resourceBundle, "AsgnFld", //$NON-NLS-1$
                    new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public String getLabelName(boolean longLabel)
        {
            return "[Assignment]"; //$NON-NLS-1$
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider)
        {
            if (fieldDataProvider instanceof MyAssignmentInputs)
            {
                MyAssignmentInputs inputs = (MyAssignmentInputs)fieldDataProvider;
                return inputs.findAssignment((Sandbox)sandbox);
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if (sandbox instanceof Sandbox)
            {
                Sandbox s = (Sandbox)sandbox;
                return s.getAssignmentFields().getFields();
            }
            return null;
        }
    }

    /**
     * Reference to a row's project: tree nodes give their project field directly, inputs records
     * look it up with findProject, and the iterator walks the project provider's fields.
     */
    protected static class ProjectReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 129876934596968874L;

        public ProjectReferenceField()
        {
        }

        public ProjectReferenceField(Sandbox sandbox, int providerId)
        {
            super(providerId, 24, 16, resourceBundle, "ProjectFld", null, //$NON-NLS-1$
                    new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public String getLabelName(boolean longLabel)
        {
            return "[Project]"; //$NON-NLS-1$
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
                return ((MyTaskTreeNode)fieldDataProvider).project;
            if (fieldDataProvider instanceof MyTaskInputs)
                return ((MyTaskInputs)fieldDataProvider).findProject((Sandbox)sandbox);
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if (sandbox instanceof Sandbox)
            {
                Sandbox s = (Sandbox)sandbox;
                return s.getProjectProvider().getFields();
            }
            return null;
        }
    }

    /**
     * Reference to a row's task, resolved through the node's task field or findTask; the iterator
     * walks the task provider's elements.
     */
    protected static class TaskReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 6869933568561276019L;

        public TaskReferenceField()
        {
        }

        public TaskReferenceField(Sandbox sandbox, int providerId)
        {
            super(providerId, 25, 16, resourceBundle, "TaskFld", //$NON-NLS-1$
                    new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public String getLabelName(boolean longLabel)
        {
            return "[Task]"; //$NON-NLS-1$
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider)
        {
            if (fieldDataProvider instanceof MyTaskTreeNode)
                return ((MyTaskTreeNode)fieldDataProvider).task;
            if (fieldDataProvider instanceof MyTaskInputs)
                return ((MyTaskInputs)fieldDataProvider).findTask((Sandbox)sandbox);
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if (sandbox instanceof Sandbox)
            {
                Sandbox s = (Sandbox)sandbox;
                return s.getTaskProvider().elements();
            }
            return null;
        }
    }

    /**
     * Reference from an assignment inputs record to its my-work task record, keyed by the id
     * returned below.
     */
    static class MyTaskReferenceField extends MyTaskInputs.MyTaskReferenceField
    {
        public static final long serialVersionUID = -7316652882517755710L;

        public MyTaskReferenceField()
        {
        }

        public MyTaskReferenceField(Sandbox sandbox)
        {
            super(sandbox, 18, 28, resourceBundle, "MyTaskFld"); //$NON-NLS-1$
        }

        @Override
        public long getReferencedId(FieldDataProvider fieldDataProvider)
        {
            // MyAssignmentInputs give their taskId, read through the MyTaskInputs type; anything
            // else gives -1 as the no-reference id.
            if (fieldDataProvider instanceof MyAssignmentInputs)
            {
                MyAssignmentInputs inputs = (MyAssignmentInputs)fieldDataProvider;
                return ((MyTaskInputs)inputs).taskId;
            }
            return -1;
        }
    }

    /**
     * Variant with provider id 16; it adds the my-assignment reference after the shared fields.
     */
    public static class Tasks extends SampleMyWorkTaskFieldProvider
    {
        public static final long serialVersionUID = 3339234241049242985L;

        public Tasks()
        {
            super(16);
        }

        @Override
        public void initialize(Sandbox sandbox)
        {
            // super.initialize runs first, so the shared columns are registered before this
            // reference field.
            super.initialize(sandbox);
            Field assertionReferenceField = new MyAssignmentReferenceField(sandbox);
            assertionReferenceField.setLabel("refMyWork.Tasks.MyWorkAssignment"); //$NON-NLS-1$
            addField(assertionReferenceField);
        }
    }

    /**
     * Reference from a MyTaskInputs record to an assignment, keyed by the record's taskId; other
     * providers give -1.
     */
    public static class MyAssignmentReferenceField extends MyAssignmentInputs.MyAssignmentReferenceField
    {
        public static final long serialVersionUID = 6805925807617500387L;

        public MyAssignmentReferenceField()
        {
        }

        public MyAssignmentReferenceField(FieldSandbox sandbox)
        {
            super(sandbox, 16, 29,
                    resourceBundle, "MyAssignment"); //$NON-NLS-1$
        }

        @Override
        public long getAssignmentId(FieldDataProvider fieldDataProvider)
        {
            if (fieldDataProvider instanceof MyTaskInputs)
            {
                MyTaskInputs inputs = (MyTaskInputs)fieldDataProvider;
                return inputs.taskId;
            }
            return -1;
        }
    }

    /**
     * Variant with provider id 18; it appends resource, labor assignment and my-work task
     * references after the shared fields.
     */
    public static class Assignments extends SampleMyWorkTaskFieldProvider
    {
        public static final long serialVersionUID = 4145629443193988933L;

        public Assignments()
        {
            super(18);
        }

        @Override
        public void initialize(Sandbox sandbox)
        {
            // super.initialize runs first, and the three references are labelled before any is
            // added, then registered in the order resource, assignment, my-work task.
            super.initialize(sandbox);
            Field resourceReferenceField = new ResourceReferenceField(sandbox);
            Field assignmentReferenceField = new AsgnReferenceField(sandbox);
            Field myTaskReferenceField = new MyTaskReferenceField(sandbox);

            resourceReferenceField.setLabel("refMyWork.Assignment.Resource"); //$NON-NLS-1$
            assignmentReferenceField.setLabel("refMyWork.Assignment.LaborAssignment"); //$NON-NLS-1$
            myTaskReferenceField.setLabel("refMyWork.Assignment.MyWorkTask"); //$NON-NLS-1$

            addField(resourceReferenceField);
            addField(assignmentReferenceField);
            addField(myTaskReferenceField);
        }
    }
}
