/*
 * Builds the timesheet's field list and defines the field classes that read and write timesheet
 * data. initialize creates each field against a sandbox, labels it and registers it with addField,
 * and the public members keep direct references to those instances. Reads start from one of
 * several provider kinds (TimesheetTreeNode, TimesheetObject/TimesheetAssignment, BasicAssignment,
 * TimesheetReferenceProvider, TimesheetMiniblobProvider) and fall back from miniblob user data
 * blocks to slot lists to referenced tasks, projects and assignments. Writes validate the value,
 * resolve a TimesheetAssignment, check its lock state and then record effort, notes, estimates or
 * pin ids on it. The static helpers toTimesheetObject and extractMiniblobData are shared by the
 * field classes.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadProvider;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBlankableDurationData;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataCodeProvider;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.IndirectField;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.ResIDProvider;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TimePeriodExtIterator;
import com.selsaza.psnext.reports.ReportGrid;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotCollection;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Field list provider for timesheet rows. Once initialize has run, every field it adds is
 * reachable through the inherited field list. The named public members also point to those same
 * instances, so other code can reach a field without searching the list.
 */
public class SampleTimesheet extends SampleFieldListProvider
{
    public static final long serialVersionUID = -9160610541871079554L;

    /**
     * Shared by the nested field classes for their labels, the DailyNotesFormat pattern and the
     * messages of every FieldPutDataException thrown here.
     */
    public static ResourceBundle bundle = ExtResourceBundle.getBundle("mywork.SampleTimesheet");

    /**
     * These references are null until initialize has run, so any code that reads them directly has
     * to run after it.
     */
    public Field projectInternalIdField;
    public Field taskInternalIdField;
    public Field resourceInternalIdField;
    public ActualsEffortField actualEffortField;
    public CorrectionsField correctionsField;
    public PlannedEffortField plannedEffortField;
    public RemainingEstimateField remainingEstimateField;
    public DefaultField lastUpdateField;
    public DefaultField actualStartField;
    public DefaultField completedDateField;
    public DefaultField taskNameField;
    public DefaultField taskIdField;
    public DefaultField wbsField;
    public DefaultField pinField;
    public DefaultField notesField;
    public DefaultField dailyNotesField;
    public DefaultField weekTotalsField;
    public DefaultField statusField;
    public DefaultField summaryStatusField;
    public DefaultField descriptionField;
    public DefaultField startField;
    public DefaultField finishField;
    public DefaultField actualFinishField;
    public DefaultField projectNameField;
    public DefaultField projectIdField;
    public DefaultField workPackageNameField;
    public DefaultField workPackageIdField;
    public DefaultField workPackageTaskIdField;
    public DefaultField durationField;
    public DefaultField remainingEffortField;
    public DefaultField percentCompletedField;
    /** The timesheet band of the task distribution view (field 12): the actual effort. */
    public Field e;
    /** The timesheet column of the task distribution view's grid (field 3, editable there): the notes. */
    public Field h;

    /**
     * Creates the fields in a fixed order. Each one gets a resource key for its label and goes
     * into the list through addField. Nearly every constructor passes provider id 14, the value
     * getFieldDataProviderId returns, so all of these fields belong to this provider.
     */
    @Override
    public void initialize(Sandbox sandbox)
    {
        // The actual-effort field is built first and then also stored in e, so e and
        // actualEffortField refer to the same object.
        actualEffortField = new ActualsEffortField(sandbox, 12, bundle, "Actual_Effort");
        e = actualEffortField;
        actualEffortField.setLabel("fldTimesheet.ActualEffort");
        addField(actualEffortField);
        // For several fields the label is set after addField instead of before it. Both orders
        // appear here, so the list does not depend on the label being set when a field is
        // registered.
        lastUpdateField = new LastUpdateDateField(sandbox, 16, bundle, "Last_Update");
        lastUpdateField.setLabel("fldTimesheet.LastUpdate");
        addField(lastUpdateField);
        actualStartField = new ActualStartDateField(sandbox, 13, bundle, "Actual_Start");
        actualStartField.setLabel("fldTimesheet.ActualStart");
        addField(actualStartField);
        completedDateField = new CompletedDateField(sandbox, 15, bundle, "Completed_Date");
        addField(completedDateField);
        completedDateField.setLabel("fldTimesheet.CompletedDate");
        remainingEstimateField = new RemainingEstimateField(sandbox, 11, bundle, "Remaining_Estimate");
        addField(remainingEstimateField);
        remainingEstimateField.setLabel("fldTimesheet.RemainingEstimate");
        // Task-level columns are indirect fields: TaskIndirectField maps the row to its referenced
        // task and reads the given task field from it.
        taskNameField = new TaskIndirectField(0, sandbox.getTaskFields().nameField, bundle, "Name", 129);
        taskNameField.setLabel("fldTimesheet.Name");
        addField(taskNameField);
        taskIdField = new TaskIndirectField(1, sandbox.getTaskFields().idField, bundle, "ID", 129);
        taskIdField.setLabel("fldTimesheet.ID");
        addField(taskIdField);
        wbsField = new TaskIndirectField(2, sandbox.getTaskFields().wbsField, bundle, "WBS", 129);
        wbsField.setLabel("fldTimesheet.WBS");
        addField(wbsField);
        notesField = new NotesField(sandbox, 3, bundle, "Notes");
        notesField.setLabel("fldTimesheet.Notes");
        addField(notesField);
        // h is the same NotesField instance as notesField.
        h = notesField;
        pinField = new PinField(sandbox, 14);
        pinField.setLabel("fldTimesheet.Pin");
        addField(pinField);
        dailyNotesField = new DatedNoteField(sandbox, 17, bundle, "Daily_Notes");
        dailyNotesField.setLabel("fldTimesheet.DailyNotes");
        addField(dailyNotesField);
        // Assignment-level columns pass two fields. AssignmentIndirectField reads the first from
        // the mapped assignment or from a miniblob, and uses the second, taken from the task
        // fields, as the fallback.
        startField = new AssignmentIndirectField(4, sandbox.getAssignmentFields().scheduledStartField,
            sandbox.getTaskFields().scheduledStart, bundle, "Start", 129);
        startField.setLabel("fldTimesheet.Start");
        addField(startField);
        finishField = new AssignmentIndirectField(5, sandbox.getAssignmentFields().scheduledFinishField,
            sandbox.getTaskFields().scheduledFinish, bundle, "Finish", 129);
        finishField.setLabel("fldTimesheet.Finish");
        addField(finishField);
        durationField = new AssignmentIndirectField(6, sandbox.getAssignmentFields().totalDurationField,
            sandbox.getTaskFields().durationField, bundle, "Duration", 129);
        durationField.setLabel("fldTimesheet.Duration");
        addField(durationField);
        percentCompletedField = new AssignmentIndirectField(7, sandbox.getAssignmentFields().effortPercentCompleteField,
            sandbox.getTaskFields().percentCompleteField, bundle, "_Completed", 129);
        percentCompletedField.setLabel("fldTimesheet.PercentCompleted");
        addField(percentCompletedField);
        // Week totals come from Timesheet.StringField, which is defined outside this class.
        weekTotalsField = new Timesheet.StringField(sandbox, 9, bundle, "Week_Totals", 5);
        weekTotalsField.setLabel("fldTimesheet.WeekTotals");
        addField(weekTotalsField);
        // statusField and summaryStatusField share BaseStatusDataField. The first reduces a range
        // with getRangeStatus, the second with getMinStatus.
        statusField = new StatusDataField(sandbox, 10, bundle, "Status");
        statusField.setLabel("fldTimesheet.Status");
        addField(statusField);
        summaryStatusField = new StatusIgnoreNoneDataField(sandbox);
        summaryStatusField.setLabel("fldTimesheet.SummaryStatus");
        addField(summaryStatusField);
        actualFinishField = new ActualFinishField(sandbox, 14, bundle, "Actual_Finish");
        actualFinishField.setLabel("fldTimesheet.ActualFinish");
        addField(actualFinishField);
        // Passing null as the fallback field makes AssignmentIndirectField.fetchCached skip both
        // the miniblob branch and the task fallback, and defer to the inherited lookup instead.
        remainingEffortField = new AssignmentIndirectField(26, sandbox.getAssignmentFields().remainingEffortField,
            null, bundle, "Remaining_Effort", 129);
        remainingEffortField.setLabel("fldTimesheet.RemainingEffort");
        addField(remainingEffortField);
        // Planned effort is computed from the assignment's remaining-effort field, which
        // PlannedEffortField keeps and reads day by day.
        plannedEffortField = new PlannedEffortField(sandbox, 23, sandbox.getAssignmentFields().remainingEffortField,
            bundle, "Planned_Effort");
        plannedEffortField.setLabel("fldTimesheet.PlannedEffort");
        addField(plannedEffortField);
        projectNameField = new ProjectIndirectField(19, sandbox.getProjectFields().nameField, bundle, "Project_Name", 1);
        projectNameField.setLabel("fldTimesheet.ProjectName");
        addField(projectNameField);
        projectIdField = new ProjectIndirectField(20, sandbox.getProjectFields().idField, bundle, "Project_ID", 1);
        projectIdField.setLabel("fldTimesheet.ProjectID");
        addField(projectIdField);
        // This constructor sets the label itself, so no setLabel call follows here.
        workPackageNameField = new WorkPackageNameField(sandbox);
        addField(workPackageNameField);
        workPackageIdField = new WorkPackageIndirectField(33, sandbox.getTaskFields().workPackageIdField, bundle, "WPID", 1);
        workPackageIdField.setLabel("fldTimesheet.WorkPackageID");
        addField(workPackageIdField);
        workPackageTaskIdField = new WorkPackageIndirectField(22, sandbox.getTaskFields().idField, bundle, "WPTASKID", 1);
        workPackageTaskIdField.setLabel("fldTimesheet.WorkPackageTaskID");
        addField(workPackageTaskIdField);
        descriptionField = new DescriptionField(18, sandbox.getTaskFields().notesField, bundle, "Description", 129);
        descriptionField.setLabel("fldTimesheet.Description");
        addField(descriptionField);
        // The boolean picks the variance mode: true compares against PlannedEffortField, false
        // compares against the assignment's own planned and remaining effort.
        DefaultField planVarianceField = new VarianceField(true, sandbox, 24, bundle, "VariancePlan");
        planVarianceField.setLabel("fldTimesheet.VariancePlan");
        addField(planVarianceField);
        DefaultField actualsVarianceField = new VarianceField(false, sandbox, 25, bundle, "VarianceActuals");
        actualsVarianceField.setLabel("fldTimesheet.VarianceActuals");
        addField(actualsVarianceField);
        addField(new NameField(sandbox));
        addField(new OrgField(sandbox));
        // The global reference field takes its provider id from getFieldDataProviderId rather than
        // a literal, which keeps it in step with the other fields.
        DefaultField globalReferenceField = new Global.GlobalReferenceField(getFieldDataProviderId(), 32, sandbox);
        globalReferenceField.setLabel("refTimesheet.Global");
        addField(globalReferenceField);
        DefaultField resourceReferenceField = new ResourceReferenceField(sandbox);
        resourceReferenceField.setLabel("refTimesheet.Resource");
        addField(resourceReferenceField);
        DefaultField projectReferenceField = new ProjectReferenceField(sandbox);
        projectReferenceField.setLabel("refTimesheet.Project");
        addField(projectReferenceField);
        DefaultField taskReferenceField = new TaskReferenceField(sandbox);
        taskReferenceField.setLabel("refTimesheet.Task");
        addField(taskReferenceField);
        DefaultField assignmentReferenceField = new AsgnReferenceField(sandbox);
        assignmentReferenceField.setLabel("refTimesheet.LaborAssignment");
        addField(assignmentReferenceField);
        correctionsField = new CorrectionsField(sandbox, 35, bundle, "Corrections");
        correctionsField.setLabel("fldTimesheet.Corrections");
        addField(correctionsField);
        // The three internal-ID fields get a null label. InternalIDField.getLabelName returns the
        // raw string key passed here ("ProjectIID" and so on) instead of a translated label.
        projectInternalIdField = new ProjectInternalIDField(sandbox, 14, Timesheet.resourceBundle, "ProjectIID", 38,
            TimesheetTableDef.projectIdCol);
        projectInternalIdField.setLabel((String) null);
        addField(projectInternalIdField);
        resourceInternalIdField = new ResourceInternalIDField(sandbox, 14, Timesheet.resourceBundle, "ResourceIID", 39,
            TimesheetTableDef.resourceIdCol);
        resourceInternalIdField.setLabel((String) null);
        addField(resourceInternalIdField);
        taskInternalIdField = new TaskInternalIDField(sandbox, 14, Timesheet.resourceBundle, "TaskIID", 40,
            TimesheetTableDef.taskIdCol);
        taskInternalIdField.setLabel((String) null);
        addField(taskInternalIdField);
    }

    /**
     * Provider id under which these fields are registered. It matches the 14 passed to the field
     * constructors in initialize.
     */
    @Override
    public int getFieldDataProviderId()
    {
        return 14;
    }

    /**
     * Resolves any supported provider to its TimesheetObject. A tree node delegates to
     * getTimesheetAssignment, passing create through, and a TimesheetObject is returned as is. A
     * LaborAssignment is looked up in the timesheet hash of its task's sandbox. Every other case
     * returns null, including an assignment without a task or a task without a sandbox.
     */
    public static TimesheetObject toTimesheetObject(FieldDataProvider fdp, boolean create)
    {
        if (fdp instanceof TimesheetTreeNode)
            return ((TimesheetTreeNode)fdp).getTimesheetAssignment(create);
        if (fdp instanceof TimesheetObject)
            return (TimesheetObject)fdp;
        // The lookup needs assignment → task → sandbox. If any link is null, the method falls
        // through to the null return.
        if (fdp instanceof LaborAssignment)
        {
            LaborAssignment assignment = (LaborAssignment)fdp;
            Task task = assignment.getTask();
            if (task != null)
            {
                Sandbox sandbox = task.getSandbox();
                if (sandbox != null)
                    return sandbox.getTimesheetHash().findObjectForAssignment(assignment);
            }
        }
        return null;
    }

    /**
     * Read-only variant: passes create = false, so a tree node that has no timesheet assignment
     * yields null instead of getting one created.
     */
    public static TimesheetObject toTimesheetObject(FieldDataProvider fdp)
    {
        return toTimesheetObject(fdp, false);
    }

    /**
     * The display name comes from the shared bundle under the key "Timesheet".
     */
    @Override
    public String toString()
    {
        return bundle.getString("Timesheet");
    }

    /**
     * Reads one field's value from an assignment's miniblob. The assignment comes from a
     * BasicAssignment provider directly or from a tree node's assignment member. Block 5 is read
     * with assignmentField. If block 5 is missing and taskField is non-null, block 2 is read with
     * taskField. The method returns null when the tree node has no assignment, or when block 5 is
     * missing and taskField is null.
     */
    private static FieldData extractMiniblobDataForAssignment(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
        Field assignmentField, Field taskField)
    {
        BasicAssignment assignment;
        if (fdp instanceof BasicAssignment)
        {
            assignment = (BasicAssignment)fdp;
        }
        else
        {
            // Any provider that is not a BasicAssignment is cast to TimesheetTreeNode. Callers in
            // this class first check for one of those two types.
            assignment = ((TimesheetTreeNode)fdp).assignment;
            if (assignment == null)
                return null;
        }

        // block 5 holds assignment data, block 2 the task data used as a fallback
        boolean useAssignmentField = true;
        UserDataBlock block = assignment.getUserDataBlock2(5);
        // With no task fallback field there is nothing to read from block 2, so the method returns
        // null here without looking at block 2.
        if (block == null)
        {
            if (taskField == null)
                return null;
            block = assignment.getUserDataBlock2(2);
            useAssignmentField = false;
        }

        // Both blocks are absent. After the Verify.check, the method returns empty string data
        // rather than null, so callers get a value of string type in this case.
        if (block == null)
        {
            Verify.check(false, "Expected miniblob in mywork.SampleTimesheet.extractMiniblobDataForAssignment");
            return new FieldStringData(sandbox, "");
        }

        // The field must match the block that was found: assignmentField for block 5, taskField
        // for block 2.
        FieldData data;
        if (useAssignmentField)
            data = block.getFieldData(sandbox, assignmentField, slot);
        else
            data = block.getFieldData(sandbox, taskField, slot);
        return data;
    }

    /**
     * Public entry point used by the field classes below. It delegates unchanged.
     */
    public static FieldData extractMiniblobData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
        Field assignmentField, Field taskField)
    {
        return extractMiniblobDataForAssignment(sandbox, fdp, slot, assignmentField, taskField);
    }

    /**
     * Notes field
     *
     */
    public static class NotesField extends DefaultField
        implements ReportGrid.ReportGridEditorProvider,
            FieldGridCellRendererProvider, FieldGridCellEditorProvider
    {
        public static final long serialVersionUID = 1L;

        /**
         * Default constructor for serialization only
         */
        public NotesField()
        {
        }

        /**
         * Constructs a NotesField
         * @param sandbox   the field sandbox
         * @param colKey    the column key identifies the field (value is used internally only)
         * @param bundle    the resource bundle
         * @param labelKey  the resource key to the field label used on the UI
         */
        public NotesField(Sandbox sandbox, int colKey, ResourceBundle bundle, String labelKey)
        {
            // The data type is integer because fetchData returns a status code, not the note text.
            // The sum operator is what this field uses to combine values across rows.
            super(14, colKey, 129, bundle, labelKey,
                new FieldIntegerData(sandbox), FieldDataOperator.getSumOperator());
        }

        public NotesField(int fpid, int colKey, int kind, ResourceBundle bundle, String labelKey, FieldData fieldData, FieldDataOperator operator)
        {
            super(fpid, colKey, kind, bundle, labelKey, fieldData, operator);
        }

        /*
         * @see Field#fetchData(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // Computes a note status code for the row. 0 means the provider has no forum thread
            // (or is not a ForumThreadProvider), -1 means a thread exists but notes are disabled,
            // 1 means the thread has been read since it was created, and 2 means it is unread.
            Sandbox sandbox = (Sandbox)fSandbox;
            int noteStatus = 0;

            ForumThread forumThread = null;
            if (fdp instanceof ForumThreadProvider)
                forumThread = ((ForumThreadProvider)fdp).getThread(sandbox, false);

            if (forumThread != null) {
                //get the thread key
                long threadKey = forumThread.getThreadKey();
                // -1 stands for "never viewed" and is replaced when the user options hold a
                // last-read date for this thread key.
                long lastViewedUpdate = -1;
                if(Util.areNotesEnabled())
                {
                    // Example: thread created at 500 ms and last read at 400 ms gives 2 (created
                    // after the last view). Last read at 600 ms gives 1. No last-read date gives
                    // 2.
                    Date dViewedUpdate = Client.getUserOptions().getCollaborationOptions().getLastRead(threadKey);
                    if (dViewedUpdate != null)
                        lastViewedUpdate = dViewedUpdate.getTime();

                    // unread if never viewed or created since the last view
                    if ((lastViewedUpdate != -1 && forumThread.getCreatedDate().getTime() > lastViewedUpdate) ||
                        lastViewedUpdate == -1) {
                        noteStatus = 2;
                    } else {
                        noteStatus=  1;
                    }
                }
                else
                    noteStatus = -1; //notes is disabled.
            }
            // Falls through with 0 when no thread was found. The same integer type is returned in
            // every branch.
            return new FieldIntegerData(sandbox, noteStatus);
        }

        /*
         * @see Field#storeData(FieldSandbox,FieldDataProvider,FieldData,Slot,FieldContext)
         */
        @Override
        public void storeData(FieldSandbox fSandbox, FieldDataProvider fdp, FieldData fieldData, Slot slot, FieldContext context)
            throws FieldPutDataException
        {

        }

        /**
         * Tree nodes that are neither entry nor assignment rows get no renderer, so their cell
         * stays blank. A null provider also gets null. Every other provider gets a
         * NotesCellRenderer.
         */
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer context)
        {
            FieldDataProvider fdp = context.getFieldDataProvider();
            if (fdp != null) {

                if (fdp instanceof TimesheetTreeNode) {
                    TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                    if (!node.isEntry && !node.isAssignment)
                        return null;
                }
                return new NotesCellRenderer();
            }
            return null;
        }

        /**
         * With no provider the cell still gets an editor, a NullFDPGridCellTextEditor, instead of
         * null.
         */
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer context)
        {
            if (context.getFieldDataProvider() != null)
            {
                return new NotesCellEditor(context);
            }
            else
                return new NullFDPGridCellTextEditor();
        }

        /*
         * @see Field#isCalculated()
         */
        @Override
        public boolean isCalculated() { return true; }

    }

    /**
     * Pin Field
     *
     */
    public static class PinField extends DefaultField
    implements FieldGridCellRendererProvider, FieldGridCellEditorProvider
    {
        public static final long serialVersionUID = -5120811321914424108L;


        /**
         * Default constructor for serialization only
         */
        public PinField()
        {
        }

        /**
         * Constructs a PinField
         * @param sandbox   the field sandbox
         * @param fpid      the field data provider id
         */
        public PinField(Sandbox sandbox, int fpid)
        {
            // colKey 37 is fixed here, while the provider id comes from the caller (initialize
            // passes 14). Values are booleans combined with the parent operator.
            super(fpid, 37, 1025, SampleTimesheet.bundle, "Pin",
                new FieldBooleanData(sandbox), FieldDataOperator.getParentOperator());
        }

        /*
         * @see Field#isWritable(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
        {
            // Resolves the underlying assignment. For tree nodes this works only on entry or
            // assignment rows, and for TimesheetAssignment it uses getAssignment2. The cell is
            // writable only when that assignment's getAssignmentUid equals Client.getPersonId().
            // Any other provider, or a missing assignment, makes it read-only.
            BasicAssignment aRef = null;
            if (fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if (node.isEntry || node.isAssignment)
                    aRef = node.assignment;
            }
            else if (fdp instanceof TimesheetAssignment)
            {
                aRef = ((TimesheetAssignment)fdp).getAssignment2();
            }
            if(aRef != null && aRef.getAssignmentUid() == Client.getPersonId())
                return true;
            else
                return false;
        }


        /*
         * @see Field#fetchData(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
        {
            // Tree nodes always read false. For a TimesheetAssignment, the pinned state is whether
            // the sandbox's persistent option data contains the assignment's getProjectUid. Every
            // other provider returns null.
            if(fdp instanceof TimesheetTreeNode)
            {
                return new FieldBooleanData(sandbox, false);
            }
            else if(fdp instanceof TimesheetAssignment)
            {
                BasicAssignment aRef = ((TimesheetAssignment)fdp).getAssignment2();
                TimesheetPersistentOptionData data = ((Sandbox)sandbox).getPersistentOptionData();
                //pinned to mywork
                if (data.containsId(aRef.getProjectUid()))
                    return new FieldBooleanData(sandbox, true);
                else
                    return new FieldBooleanData(sandbox, false);
            }
            else
            {
                return null;
            }
        }

        /*
         * @see Field#storeData(FieldSandbox,FieldDataProvider,FieldData,Slot,FieldContext)
         */
        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData fieldData, Slot slot, FieldContext context)
            throws FieldPutDataException
        {
            // The value is cast to FieldBooleanData, so it must be boolean data. Only
            // TimesheetAssignment providers change anything: true adds the assignment's
            // getProjectUid to the persistent option data and false removes it. Tree nodes and
            // other providers are ignored silently.
            FieldBooleanData data = (FieldBooleanData) fieldData;
            if(fdp instanceof TimesheetAssignment)
            {
                BasicAssignment aRef = ((TimesheetAssignment)fdp).getAssignment2();
                TimesheetPersistentOptionData persistDat = ((Sandbox)sandbox).getPersistentOptionData();

                if(data.getValue())
                {
                    persistDat.addId(aRef.getProjectUid());
                }
                else if(!data.getValue())
                {
                    persistDat.removeId(aRef.getProjectUid());
                }
            }
        }

        /**
         * Same row filter as NotesField.getRenderer: non-entry, non-assignment tree nodes and a
         * null provider get no renderer.
         */
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer context)
        {
            FieldDataProvider fdp = context.getFieldDataProvider();
            if (fdp != null) {

                if (fdp instanceof TimesheetTreeNode) {
                    TimesheetTreeNode node = (TimesheetTreeNode) fdp;
                    if (!node.isEntry && !node.isAssignment)
                        return null;
                }
                return new PinCellRenderer(context);
            }
            return null;
        }

        /**
         * A null provider gets a NullFDPGridCellTextEditor, and every other provider gets a
         * PinCellEditor bound to the context.
         */
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer context)
        {
            if (context.getFieldDataProvider() != null) {
                return new PinCellEditor(context);
            }
            else
                return new NullFDPGridCellTextEditor();
        }
    }


    /**
     * Dated Note Field
     *
     */
    static class DatedNoteField extends DefaultField
        implements FieldGridCellRendererProvider, FieldGridCellEditorProvider
    {
        public static final long serialVersionUID = 7031630862526065043L;

        /**
         * Default constructor for serialization only
         */
        public DatedNoteField()
        {
        }

        /**
         * Casts the provider to TimesheetObject with no type check. fetchData returns early for
         * tree nodes, but getSlot, getIterator and canRead pass the provider straight through.
         */
        public ArrayList getNotes(FieldDataProvider provider)
        {
            return ((TimesheetObject)provider).getNotes();
        }

        /**
         * Constructs a DatedNoteField
         * @param sandbox the field sandbox
         * @param colKey key for use in specifying column layouts in XML (not displayed to the user)
         * @param stringKey resource key for acquiring the label name of this field
         */
        public DatedNoteField(Sandbox sandbox, int colKey, ResourceBundle bundle, String stringKey)
        {
            // String data combined with the sum operator. fetchData does its own joining of the
            // notes that fall inside the slot.
            super(14, colKey, 4225, bundle, stringKey,
                new FieldStringData(sandbox), FieldDataOperator.getSumOperator());
        }

        /*
         * @see Field#fetchData(FieldSandbox,FieldDataProvider,Slot)
         * We return concatenation of all values. Appear single value.
         */
        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // Tree nodes read as an empty string, so the cast in getNotes is not reached for them.
            if (fdp instanceof TimesheetTreeNode)
            {
                return new FieldStringData(fSandbox, "");
            }

            long start;
            long end;

            // A null slot is widened to the full long range, so every note matches.
            if(slot != null)
            {
            	start = slot.getStart();
            	end = slot.getEnd();
            }
            else
            {
            	start = Long.MIN_VALUE;
            	end = Long.MAX_VALUE;
            }
            // Several notes in range are separated by "; ".
            String text = formatNotes(fdp, start, end, "; ");
            return new FieldStringData(fSandbox, text);
        }

        // a single note is returned as is, several are joined with their dates
        private String formatNotes(FieldDataProvider fdp, long start, long end, String sep)
        {
        	// Returns the raw text when exactly one note lies in [start, end], and otherwise the
        	// formatted notes joined by sep. Trace with notes A (day 1) and B (day 2): A sets
        	// result = "A" and appends its formatted text. B appends sep, resets result to null
        	// and appends its formatted text, so the joined buffer is returned. With no match, the
        	// buffer is empty and "" is returned.
        	boolean single = true;
        	String result = null;
            StringBuffer buf = new StringBuffer();
            if(getNotes(fdp) != null)
            {
                for(Iterator it = getNotes(fdp).iterator(); it.hasNext(); )
                {
                    DatedNote note = (DatedNote)it.next();
                    // The loop stops at the first note after end, so the notes list is expected in
                    // ascending date order. An earlier note placed after a later one would be
                    // skipped.
                    if(note.date.getTimeInMillis() > end)
                       break;

                    if(note.date.getTimeInMillis() >= start)
                    {
                        // result holds the plain note text only while exactly one note has
                        // matched. A second match clears it, so the formatted buffer wins.
                        if(!single)
                        {
                            buf.append(sep);
                            result = null;
                        }
                        else
                        {
                           result = note.note;
                        }
                        // Each matched note is formatted with the DailyNotesFormat pattern, given
                        // the note's date as a java.util.Date and its text.
                        buf.append(MessageFormat.format(SampleTimesheet.bundle.getString("DailyNotesFormat"), new Object[] { new Date(note.date.getTimeInMillis()), note.note} ));
                        single = false;
                    }
                }
            }

            if(result != null)
               return result;

            return buf.toString();
        }

        /*
         * @see Field#getSlot(FieldSandbox,FieldDataProvider)
         */
        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider fdp)
        {
            // The slot runs from the first note's date to the last note's date. Like formatNotes,
            // this relies on the list being in ascending date order. With no notes the result is
            // null.
            ArrayList notes = getNotes(fdp);
            if (notes != null && notes.size() > 0)
            {
                return new Slot(((DatedNote)notes.get(0)).date.getTimeInMillis(),
                                    ((DatedNote)notes.get(notes.size()-1)).date.getTimeInMillis());
            }
            return null;
        }

        /*
         * @see Field#getIterator(FieldSandbox,FieldDataProvider)
         */
        @Override
        public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider fdp)
        {
            // Yields one zero-length slot per note, where start equals end equals the note's date,
            // from both current() and next(). This lets callers step through the dates that carry
            // notes. A null notes list gives a null iterator.
            ArrayList notes = getNotes(fdp);
            if (notes != null)
            {
                return new CollectionExtIterator(notes) {
                    @Override
                    public Object current()
                    {
                        DatedNote dnote  = (DatedNote)super.current();
                        return new Slot(dnote.date.getTimeInMillis(),
                                            dnote.date.getTimeInMillis());
                    }

                    @Override
                    public Object next()
                    {
                        DatedNote dnote  = (DatedNote)super.next();
                        return new Slot(dnote.date.getTimeInMillis(),
                                            dnote.date.getTimeInMillis());
                    }
                };
            }
            return null;
         }

        /*
         * @see Field#canRead(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public boolean canRead(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
        {
            // With a slot, the result is true if any note falls in [start, end]. The scan stops
            // with false at the first note past end, which again assumes ascending order. Without
            // a slot, the result is whether any note exists.
            if (slot != null) {
                ArrayList notes = getNotes(fdp);
                if (notes != null)
                {
                     for(Iterator it = notes.iterator(); it.hasNext(); )
                     {
                         DatedNote note = (DatedNote)it.next();
                         if(note.date.getTimeInMillis() > slot.getEnd())
                            return false;
                         if(note.date.getTimeInMillis() >= slot.getStart())
                            return true;
                     }
                }
                return false;
            }

            return !getNotes(fdp).isEmpty();
        }

        /*
         * @see Field#storeData(FieldSandbox,FieldDataProvider,FieldData,Slot,FieldContext)
         */
        @Override
        public void storeData(FieldSandbox fSandbox, FieldDataProvider fdp, FieldData fieldData, Slot slot, FieldContext context)
            throws FieldPutDataException
        {
            // Only actual tree rows and TimesheetAssignment providers are written. A tree row that
            // is not actual leaves aRef null, and any other provider returns without storing.
            TimesheetAssignment aRef = null;
            if (fdp instanceof TimesheetTreeNode)
            {
            	TimesheetTreeNode node = (TimesheetTreeNode)fdp;
            	if(node.isActual)
            	   aRef = node.getTimesheetAssignment(true);
            }
            else if (fdp instanceof TimesheetAssignment)
                aRef = (TimesheetAssignment)fdp;
            else
            {
                return;
            }

            // A null slot stores nothing, because the note's date comes from the slot start.
            if(slot != null)
            {
                aRef.setModified(true);
                FieldStringData fsd = (FieldStringData)fieldData;
                boolean nonEmpty = fsd.getString() != null && fsd.getString().length() > 0;

                // A locked assignment rejects new text but still accepts an empty value, so
                // clearing a note on a locked assignment goes through.
                if(aRef.isLocked() && nonEmpty)
                {
                		throw new FieldPutDataException(SampleTimesheet.bundle.getString("Either_the_project_or_task"));
                }

                // The note's day is taken from the slot start, interpreted in the client time
                // zone.
                PlainDate date = new PlainDate(Client.getTimeZone());
                date.setMillis(slot.getStart());

                // Writes replace the note for that day. The existing note is removed first, so
                // empty input ends as a deletion and non-empty input ends as a single new note.
                aRef.removeNote(date);
                if(nonEmpty)
                {
                   // The stored date is a copy set to 12:00 in the client time zone. That keeps it
                   // inside the same day for slot checks such as canRead and formatNotes.
                   PlainDate useDate = new PlainDate(date);
                   useDate.setTimeZone(Client.getTimeZone());
                   useDate.setHour(12);
                   aRef.addNote(useDate, fsd.getString());
                   aRef.setDBstate(3);
                }
            }
        }

        /*
         * @see Field#isWritable(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
        {
            // Writable for any provider that resolves to a TimesheetObject. With a slot, it is
            // writable only while getStatus over that range is below 3. Providers that do not
            // resolve are read-only.
            TimesheetObject ta = SampleTimesheet.toTimesheetObject(fdp);
            if(ta != null)
            {
                if(slot != null)
                    return ta.getStatus(slot.getStart(), slot.getEnd()) < 3;
                else
                   return true;
            }
            else
                return false;
        }

        /**
         * Same row filter as the other renderers: non-entry, non-assignment tree nodes and a null
         * provider get null, and everything else gets a DailyNotesCellRenderer.
         */
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer context)
        {
            FieldDataProvider fdp = context.getFieldDataProvider();
            if (fdp != null) {

                if (fdp instanceof TimesheetTreeNode) {
                    TimesheetTreeNode node = (TimesheetTreeNode) fdp;
                    if (!node.isEntry && !node.isAssignment)
                        return null;
                }
                return new DailyNotesCellRenderer(context);
            }
            return null;
        }

        /**
         * A null provider gets a NullFDPGridCellTextEditor instead of a DailyNotesCellEditor.
         */
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer context)
        {
            if (context.getFieldDataProvider() != null)
            {
                return new DailyNotesCellEditor(context);
            }
            else
                return new NullFDPGridCellTextEditor();
        }

        /*
         * @see Field#getRangeKind()
         */
        @Override
        public int getRangeKind() { return 2; }

        /*
         * @see Field#isCalculated()
         */
        @Override
        public boolean isCalculated() { return false; }
    }

    /**
     * Internal ID
     *
     */
    public static abstract class InternalIDField extends DefaultField
    {
        public static final long serialVersionUID = -7066134949904337060L;

        /**
         * Default constructor for serialization only
         */
        public InternalIDField()
        {
        }

        /**
         * Constructs an Internal ID Field
         * @param sandbox
         * @param fpid
         * @param bundle
         * @param StringKey
         * @param colKey
         * @param column
         */
        public InternalIDField(
            Sandbox sandbox,
            int fpid,
            ResourceBundle bundle,
            String StringKey,
            int colKey,
            ColDef column)
        {
            // IDs are held as double data with the parent operator. The column definition passed
            // in ties the field to its timesheet table column.
            super(fpid, colKey, 4225,
            		bundle, StringKey, new FieldDoubleData(sandbox),
            		FieldDataOperator.getParentOperator(), new FieldDoubleData.doubleFormat(0, false));
                setOptionOne(true);
                setColumnDef(column);
                // columnName keeps the raw string key, which getLabelName returns.
                this.columnName = StringKey;
        }

        /**
         * Returns the untranslated key whatever the argument, so these columns show names such as
         * "TaskIID".
         */
        @Override
        public String getLabelName(boolean dummy)
        {
            return columnName;
        }

        /*
         * @see Field#isWritable(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public boolean isWritable(FieldSandbox fieldSandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
        {
            // Internal IDs are derived values and cannot be edited.
            return false;
        }

        /**
         * Subclasses return the ID for the provider, or -1 when they cannot resolve one.
         */
        public abstract long getInternalId(Object fdp);

        /*
         * @see Field#fetchData(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider fdp, Slot slot)
        {
            // A null provider gives -1.0 without calling getInternalId. The long ID is widened to
            // double for FieldDoubleData.
            return new FieldDoubleData(fieldSandbox, fdp != null ? getInternalId(fdp) : -1.0);
        }

        public String columnName;
    }

    /**
     * Internal Resource ID
     *
     */
    public static class ResourceInternalIDField extends InternalIDField
    {
        public static final long serialVersionUID = 5814401215356927077L;

        /**
         * Default constructor for serialization only
         */
        public ResourceInternalIDField()
        {
        }

        /**
         * Constructs an Internal ID Field
         */
        public ResourceInternalIDField(
            Sandbox sandbox,
            int fpid,
            ResourceBundle bundle,
            String StringKey,
            int colKey,
            ColDef column)
        {
            super(sandbox, fpid, bundle, StringKey, colKey, column);
        }

        @Override
        public long getInternalId(Object fdp)
        {
            // A ResIDProvider answers directly. A tree node with an assignment returns that
            // assignment's getAssignmentUid. Everything else, including a tree node without an
            // assignment, gives -1.
            if(fdp instanceof ResIDProvider)
                return ((ResIDProvider)fdp).getResourceId();
            else if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node.assignment != null)
                    return node.assignment.getAssignmentUid();
                else
                    return -1;
            }
            else
                return -1;
        }
    }

    /**
     * Internal Project ID
     *
     */
    public static class ProjectInternalIDField extends InternalIDField
    {
        public static final long serialVersionUID = 3820428393740239572L;

        /**
         * Default constructor for serialization only
         */
        public ProjectInternalIDField()
        {
        }

        /**
         * Constructs an Internal ID Field
         */
        public ProjectInternalIDField(
            Sandbox sandbox,
            int fpid,
            ResourceBundle bundle,
            String StringKey,
            int colKey,
            ColDef column)
        {
            super(sandbox, fpid, bundle, StringKey, colKey, column);
        }

        @Override
        public long getInternalId(Object fdp)
        {
            // A ProjectIDProvider answers directly. For a tree node the lookup goes assignment
            // first, then the task's projectId, then the project's internal id. With none of these
            // the result is -1, as it is for any other provider.
            if(fdp instanceof ProjectIDProvider)
                return ((ProjectIDProvider)fdp).getProjectID();
            else if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node.assignment != null)
                    return node.assignment.getTaskUid();
                else if(node.task != null)
                    return ((BasicTask)node.task).projectId;
                else if(node.project != null)
                    return node.project.getInternalId();
                else
                    return -1;
            }
            else
                return -1;
        }
    }

    /**
     * Internal Task ID
     *
     */
    public static class TaskInternalIDField extends InternalIDField
    {
        public static final long serialVersionUID = 5238416413121595196L;

        /**
         * Default constructor for serialization only
         */
        public TaskInternalIDField()
        {
        }

        /**
         * Constructs an Internal ID Field
         */
        public TaskInternalIDField(
            Sandbox sandbox,
            int fpid,
            ResourceBundle bundle,
            String StringKey,
            int colKey,
            ColDef column)
        {
            super(sandbox, fpid, bundle, StringKey, colKey, column);
        }

        @Override
        public long getInternalId(Object fdp)
        {
            // A TaskIDProvider answers directly. For a tree node the lookup goes to the assignment
            // first and then to the task's internalId. Anything else gives -1.
            if(fdp instanceof TaskIDProvider)
                return ((TaskIDProvider)fdp).getTaskId();
            else if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node.assignment != null)
                    return node.assignment.getProjectUid();
                else if(node.task != null)
                    return ((BasicTask)node.task).internalId;
                else
                    return -1;
            }
            else
                return -1;
        }
    }

    /**
     * Actual effort field
     *
     */
    public static class ActualsEffortField extends EffortDataField
    {
        public static final long serialVersionUID = 4932832055524111319L;

        /**
         * Default constructor for serialization only
         */
        public ActualsEffortField()
        {
        }

        /**
         * Constructs an ActualEffortField
         * @param FieldPID
         * @param sandbox
         * @param colKey
         * @param bundle
         * @param StringKey
         */
        public ActualsEffortField(int FieldPID, Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            // All value handling is inherited from EffortDataField. The constructor only passes
            // the provider id and the column setup.
            super(FieldPID, sandbox, colKey,
            		4225, bundle, StringKey);
        }

        /**
         * Constructs an ActualEffortField
         * @param sandbox
         * @param colKey
         * @param bundle
         * @param StringKey
         */
        public ActualsEffortField(Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            // Convenience constructor that uses provider id 14, the value of
            // getFieldDataProviderId.
            this(14, sandbox, colKey, bundle, StringKey);
        }

        /*
         * @see EffortDataField#getSlotList
         */
        @Override
        public TimesheetSlotList getSlotList(FieldDataProvider fdp)
        {
            // Selects which slot list holds the actual effort. Tree nodes use their own list, but
            // only on entry rows. BasicAssignment uses getSlots(false). Anything else is treated
            // as a TimesheetObject, and a null provider gives null. EffortDataField sums these
            // lists in fetchData.
            if(fdp instanceof TimesheetTreeNode)
            {
               TimesheetTreeNode node = (TimesheetTreeNode)fdp;
               if(node.isEntry)
                   return node.getSlotList(false);
               else
                   return null;
            }
            else if(fdp instanceof BasicAssignment)
            {
                return ((BasicAssignment)fdp).getSlots(false);
            }
            else
            {
                TimesheetObject to = (TimesheetObject)fdp;
                return to != null ? to.getSlotList() : null;
            }
        }

        /*
         * @see Field#isWritable(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
        {
            // Only a dated cell can be written. The undated total (a null slot) is read-only.
            return slot != null;
        }

        /**
         * Maps the tree node type to the entry type used for unit lookup: type 1 gives 1, type 0
         * gives 2, and any other type or a non-tree provider gives 0.
         */
        public int getEntryType(FieldDataProvider fdp)
        {
            int entryType = 0;
            if(fdp instanceof TimesheetTreeNode)
            {
               TimesheetTreeNode node = (TimesheetTreeNode)fdp;
               if(node.type == 1)
                   entryType = 1;
                if(node.type == 0)
                   entryType = 2;
            }
            return entryType;
        }

        /**
         * The entry type selects the time tracking object's entry units, and those units index
         * TimesheetGridDataModel.effortFormatsEntry to give the format used to parse input.
         */
        public FieldFormat getFieldFormat(FieldSandbox sandbox, int entryType)
        {
            int units = ((Sandbox)sandbox).getTimeTrackingObject().getActualTimeEntryUnits(entryType);

            return (FieldFormat)TimesheetGridDataModel.effortFormatsEntry.get(units);
        }

        /*
         * @see Field#storeData(FieldSandbox,FieldDataProvider,FieldData,Slot,FieldContext)
         */
        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData fieldData, Slot slot, FieldContext context)
            throws FieldPutDataException
        {
            // Validation order matters: a negative value is rejected before the slot is checked,
            // so the user sees the value error first.
            if (fieldData.getDoubleValue() < 0) {
            	throw new FieldPutDataException(SampleTimesheet.bundle.getString("You_must_specify_a_non_negative"));
			}

            // A null slot or one with zero or negative duration cannot take effort.
            if(slot == null || slot.getDuration() <= 0)
            {
            	throw new FieldPutDataException(SampleTimesheet.bundle.getString("The_date_range_must_be_a_positive"));
            }

            TimesheetAssignment aRef = null;
            // Only actual or assignment tree rows produce an assignment, created if needed through
            // getTimesheetAssignment(true).
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node.isActual || node.isAssignment)
                    aRef = node.getTimesheetAssignment(true);
            }
            else if(fdp instanceof TimesheetAssignment)
            {
                // Direct TimesheetAssignment writes also go through the lock-date check, using the
                // lock date plus one day for the assignment resource's user.
                aRef = (TimesheetAssignment)fdp;
                LaborResource lResource = 	((Sandbox)sandbox).getLaborResource(aRef.getResourceId());

                PlainDate todayPlusOneDay = null;
                if (SampleTimesheet.bundle != null)
                {
            		todayPlusOneDay = Util.getSandbox().getTimeTrackingObject().getTimesheetLockDatePlusOneDay(lResource.getPerson().getUserId());
                }

                // Example: if the lock date plus one day is D, a slot that ends at or before D
                // throws LockException, and a slot that ends after D passes. A missing lock date
                // skips the check.
                if (todayPlusOneDay != null &&
                		slot != null &&
                        slot.getEnd() <= todayPlusOneDay.getMillis())
                {
                	throw new LockException(SampleTimesheet.bundle.getString("lock_date"));
                }
            }
            else
                return;

            // When fdp is a tree node that is neither an actual nor an assignment row, aRef stays null here.
            if(aRef.isLocked())
            {
            	// A locked assignment rejects effort with the generic project-or-task message, not
            	// LockException.
            	throw new FieldPutDataException(SampleTimesheet.bundle.getString("Either_the_project_or_task"));
            }

            // The format has to come from the row's entry type, so the same typed text parses in
            // the units configured for that kind of row.
            int entryType = getEntryType(fdp);
            FieldFormat format = getFieldFormat(sandbox, entryType);


            // The parsed number is in the format's unit and is scaled by that time scale's tick
            // length. Example: input 2 with a tick length of T stores 2·T.
            double totalTime = fieldData.getNumericValue(format);
            totalTime = totalTime * TimeScale.forOrdinal(format.getTimeScaleOrdinal()).getTickLength();


            // The flag is consumed, reset to false, before the range is cleared, so the next store
            // records effort normally. In whole-range mode the parsed value is not recorded at
            // all: the range is only cleared.
            if(wholeRange)//Replace whole day.
            {
                wholeRange = false;
                aRef.clearPrimaryRange(slot.getStart(), slot.getEnd());
            }
            else
            {
                aRef.recordDayEffort(slot, totalTime, entryType);
            }
        }

        /**
         * The flag lives on the shared field object. Callers must call this method and let the
         * resulting store finish before any other store on this field, or that other store would
         * see the flag.
         */
        public void putRangeValue(FieldSandbox fieldSandbox, FieldDataProvider fdp, String strData, Slot slot, FieldFormat format, boolean wholeRange)
                       throws FieldPutDataException
        {
           this.wholeRange = wholeRange;
           super.putData(fieldSandbox, fdp, strData, slot, format);
        }

        /*
         * @see Field#putCurrentData(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public void putCurrentData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
            throws FieldPutDataException
        {
            // Clears the primary effort over the slot. For tree nodes this works only on actual
            // rows, and for TimesheetAssignment always. Other providers are ignored.
            TimesheetAssignment aRef = null;
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node.isActual)
                    aRef = node.getTimesheetAssignment(true);
            }
            else if(fdp instanceof TimesheetAssignment)
                aRef = (TimesheetAssignment)fdp;
            else
                return;

            // A null slot is widened to the assignment's full slot span, so the whole primary
            // range is cleared.
            if(slot == null)
            	slot = new Slot(aRef.getSlotStart(), aRef.getSlotEnd());

            aRef.clearPrimaryRange(slot.getStart(), slot.getEnd());
        }

        /**
         * Set by putRangeValue and cleared by storeData the first time it is read.
         */
        private boolean wholeRange = false;
    }

    /**
     * Remaining estimate per row, shown as a duration. Reads come from cached hours on the
     * timesheet assignment or object, or from the assignment's remaining-effort data in its
     * miniblob. Writes store the estimate on a TimesheetAssignment and stamp its periodStart.
     */
    public static class RemainingEstimateField extends DefaultField
    {
        public static final long serialVersionUID = 7723593590612127192L;

        /**
         * Default constructor for serialization only
         */
        public RemainingEstimateField()
        {
        }

        /**
         * Constructs a RemainingEstimateField
         * @param sandbox the field sandbox
         * @param colKey identifies the column (value is used internally only)
         * @param bundle the resource bundle
         * @param stringKey the resource key to the field label used on the UI
         */
        public RemainingEstimateField(
            Sandbox sandbox,
            int colKey,
            ResourceBundle bundle,
            String stringKey)
        {
            super(
                14,
                colKey,
                4225,
                bundle,
                stringKey,
                new FieldDurationData(sandbox),
                FieldDataOperator.getSumOperator());
            // Binds the field to the remaining-estimate column of the timesheet table.
            setColumnDef(TimesheetTableDef.remainingEstimateCol);
        }

        @Override
        public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider fdp, Slot slot)
        {
            if((fdp instanceof TimesheetTreeNode) || (fdp instanceof BasicAssignment))
            {
                // Actual tree rows that are not assignment rows read the cached hours of their
                // timesheet assignment. A missing assignment, or hours of -1 (unset), gives null.
                if((fdp instanceof TimesheetTreeNode) && ((TimesheetTreeNode)fdp).isActual && !((TimesheetTreeNode)fdp).isAssignment)
                {
                    TimesheetTreeNode tnode = (TimesheetTreeNode)fdp;
                    TimesheetAssignment tsa = tnode.getTimesheetAssignment(false);
                    if(tsa == null || tsa.getHours() == -1.0)
                        return null;
                    else
                    {
                        double hours = tsa.getHours();
                        FieldFormat ff = getDefaultFormat();
                        // The truncated hours value becomes a duration on the day scale, and is
                        // rescaled to the default format's time scale when that format names one
                        // (ordinal 0 or above).
                        FieldDurationData fdd = new FieldDurationData(fieldSandbox, (long)hours, TimeScale.day);
                        if(ff.getTimeScaleOrdinal() >= 0)
                            fdd.scaleTo(TimeScale.forOrdinal(ff.getTimeScaleOrdinal()));
                        return fdd;
                    }
                }
                else
                {
                    // Other tree rows and BasicAssignment providers read the remaining-effort
                    // field from miniblob block 5 with no task fallback, so a missing block gives
                    // null. The effort is converted to a duration, truncated to long, on its own
                    // time scale.
                    FieldEffortData fdd = (FieldEffortData)SampleTimesheet.extractMiniblobData(fieldSandbox, fdp, slot, Util.getSandbox().getAssignmentFields().remainingEffortField, null);
                    return fdd != null ? new FieldDurationData(fieldSandbox, (long)fdd.getEffort(), fdd.getTimeScale()) : null;
                }
            }
            else
            {
                // TimesheetObject providers get blankable data. A null object or negative hours
                // yields a null, blank value. Otherwise the result is the hours truncated to long.
                FieldBlankableDurationData retval = new FieldBlankableDurationData(fieldSandbox, 0L, TimeScale.day);

                TimesheetObject o = (TimesheetObject)fdp;
                if(o == null || o.getHours() < 0)
                {
                   retval.setNull(); //"not set"
                   retval.setBlank(true);  //blank
                }
                else
                {
                   retval.setDuration(((long)o.getHours()));
                }

                return retval;
            }
        }

        @Override
        public void storeData(FieldSandbox remSandbox, FieldDataProvider fdp, FieldData remFieldData, Slot remSlot, FieldContext remContext)
            throws FieldPutDataException
        {
            // The parsed duration must not be negative. Zero is accepted.
            long remainingEstimateSeconds = ((FieldDurationData)remFieldData).getDuration();
            if(remainingEstimateSeconds < 0)
            {
            	throw new FieldPutDataException(SampleTimesheet.bundle.getString("Remaining_Effort_cannot_be"));
            }

            TimesheetAssignment aRef = null;
            // Same resolution as the effort fields: actual tree rows create their assignment,
            // TimesheetAssignment is used directly, and other providers are ignored.
            if(fdp instanceof TimesheetTreeNode)
            {
               TimesheetTreeNode node = (TimesheetTreeNode)fdp;
               if(node.isActual)
                  aRef = node.getTimesheetAssignment(true);
            }
            else if(fdp instanceof TimesheetAssignment)
            {
                aRef = (TimesheetAssignment)fdp;
            }
            else
            {
                return;
            }

            if (!isLocked(aRef, remainingEstimateSeconds))
            {
                // Clear mode consumes the flag and stores the -1 sentinel, which fetchData reads
                // as "not set". It also nulls the cached object copy.
                if(clearValue)
                {
                    // clearing the value: reset the estimate to -1
                    clearValue = false;
                    aRef.setCachedHours(-1.0);
                    aRef.cachedHours = null;
                }
                else
                {
                    // A normal store sets both cached forms and stamps periodStart with the
                    // current time. LastUpdateDateField reads periodStart as the last-update date.
                    aRef.setCachedHours(remainingEstimateSeconds);
                    aRef.cachedHours = new Double(remainingEstimateSeconds);
                    ((TimesheetObject)aRef).periodStart = new Date();
                }
            }
			else
			{
				// Reached only when isLocked says the new value conflicts with the lock.
				throw new FieldPutDataException(SampleTimesheet.bundle.getString("Either_the_project_or_task"));
			}
        }


        /**
         * An unlocked assignment never blocks. A locked one blocks when lock override is off. With
         * override on, a locked assignment blocks only a real change. Example: hours 3600 and new
         * value 3600 passes. Hours -1 and new value 0 passes, since both mean no estimate. Hours
         * 3600 and new value 0 is blocked.
         */
        private boolean isLocked(TimesheetAssignment aRef, long remainingEstimateSeconds)
		{
			boolean locked = false;

			if ( aRef.isLocked() )
			{
				if (!Util.isLockOverrideEnabled())
				{
					locked = true;
				}
				else if (Util.isLockOverrideEnabled())
				{
					if ( aRef.getHours() != remainingEstimateSeconds )
					{
						if ( !(aRef.getHours() == -1.0 && remainingEstimateSeconds == 0) )
						{
							locked = true;
						}
					}
				}
			}

			return locked;
		}

		/**
		 * Same protocol as ActualsEffortField.putRangeValue. The flag is set on the shared field
		 * and then putData runs, so no other store on this field may happen in between.
		 */
		public void putRangeValue(FieldSandbox fieldSandbox, FieldDataProvider fdp, String strData, Slot slot, FieldFormat format, boolean clearValue)
            throws FieldPutDataException
        {
            this.clearValue = clearValue;
            super.putData(fieldSandbox, fdp, strData, slot, format);
        }

        /**
         * Read and reset by storeData. Public, so it can also be set directly.
         */
        public boolean clearValue = false;
    }


    /**
     * Actual Start Date Field
     *
     */
    static class ActualStartDateField extends DefaultField
    {
        public static final long serialVersionUID = -7738732838615214290L;

        public ActualStartDateField()
        {
        }

        public ActualStartDateField(Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            // The min operator is used when combining values across rows.
            super(14, colKey, 4225,
            		bundle, StringKey, new FieldDateData(sandbox),
            		FieldDataOperator.getMinOperator());
            setOptionOne(true);
            setColumnDef(TimesheetTableDef.actualStartCol);
        }

        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // A miniblob provider's block 5 wins when present, read with the assignment's
            // actual-start field.
            if(fdp instanceof TimesheetMiniblobProvider)
            {
                UserDataBlock udb = ((TimesheetMiniblobProvider)fdp).getUserDataBlock2(5);
                if(udb != null)
                    return udb.getFieldData(fSandbox, ((Sandbox)fSandbox).getAssignmentFields().actualStartField, slot);
            }

            // Tree nodes and BasicAssignment read from the miniblob, falling back to the task's
            // actual start from block 2.
            if( (fdp instanceof TimesheetTreeNode) || (fdp instanceof BasicAssignment) )
            {
            	return SampleTimesheet.extractMiniblobData(fSandbox, fdp, slot, Util.getSandbox().getAssignmentFields().actualStartField, Util.getSandbox().getTaskFields().actualStart);
            }
            else
            {
               // For a TimesheetObject, periodEnd is rebuilt as a PlainDate in the sandbox time
               // zone before its millis are returned. A null object or null periodEnd gives -1.
               TimesheetObject timesheetObject = (TimesheetObject)fdp;
               if(timesheetObject != null && timesheetObject.periodEnd != null)
               {
                  PlainDate pDate = new PlainDate(fSandbox.getTimeZone(), timesheetObject.periodEnd.getTime());
                  return new FieldDateData(fSandbox, pDate.getMillis());
               }
               else
                   return new FieldDateData(fSandbox, -1L);
            }
        }
    }

    /**
     * Actual Finish Date Field
     *
     */
    protected static class ActualFinishField extends DefaultField
    {
        public static final long serialVersionUID = -1888345860737338454L;

        public ActualFinishField()
        {
        }

        public ActualFinishField(Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            // Max operator for combining values across rows. There is no column definition, unlike
            // the start and completed fields.
            super(14, colKey, 4225,
            		bundle, StringKey, new FieldDateData(sandbox),
            		FieldDataOperator.getMaxOperator());
            setOptionOne(true);
        }

        /*
         * @see Field#isWritable(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
        {
            // Actual finish is derived and cannot be written.
            return false;
        }

        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // Miniblob block 5 is read first with the assignment's actual-finish field.
            if(fdp instanceof TimesheetMiniblobProvider)
            {
                UserDataBlock udb = ((TimesheetMiniblobProvider)fdp).getUserDataBlock2(5);
                if(udb != null)
                    return udb.getFieldData(fSandbox, ((Sandbox)fSandbox).getAssignmentFields().actualFinishField, slot);
            }

            // Otherwise the referenced assignment's completed finish is used. With no reference or
            // assignment the result is -1.
            if(fdp instanceof TimesheetReferenceProvider)
            {
            	Assignment aRef = ((TimesheetReferenceProvider)fdp).getAssignment();
            	if(aRef != null)
            	{
            	   return new FieldDateData(fSandbox, aRef.getCompletedFinish());
            	}
            }
            return new FieldDateData(fSandbox, -1L);
        }
    }

    /**
     * Corrections Field
     *
     */
    static class CorrectionsField extends EffortDataField
    {
        public static final long serialVersionUID = 4932832055524111319L;

        /**
         * Default constructor for serialization only
         */
        public CorrectionsField()
        {
        }

        /**
         * Constructs a CorrectionsField
         * @param sandbox
         * @param colKey
         * @param bundle
         * @param StringKey
         */
        public CorrectionsField(Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            // Corrections use the same effort handling as actual effort, through EffortDataField,
            // but over secondary slot lists.
            super(sandbox, colKey, 4225,
            		bundle, StringKey);
            setOptionOne(true);
        }


        /*
         * @see EffortDataField#getSlotList
         */
        @Override
        public TimesheetSlotList getSlotList(FieldDataProvider fdp)
        {
            // Picks the corrections list. Tree nodes use getSlotListAlt on entry rows only.
            // BasicAssignment uses getSlotList(false). Anything else is cast to TimesheetObject
            // and uses getSecondSlotList.
            TimesheetSlotList retval = null;
            if(fdp instanceof TimesheetTreeNode)
            {
               TimesheetTreeNode node = (TimesheetTreeNode)fdp;
               if(node.isEntry)
                   retval = node.getSlotListAlt(false);
            }
            else if(fdp instanceof BasicAssignment)
            {
               retval =  ((BasicAssignment)fdp).getSlotList(false);
            }
            else
            {
               retval = ((TimesheetObject)fdp).getSecondSlotList();
            }

            return retval;
        }

        /*
         * @see Field#storeData(FieldSandbox,FieldDataProvider,FieldData,Slot,FieldContext)
         */
        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData fieldData, Slot slot, FieldContext context)
        throws FieldPutDataException
        {
            // The slot is dereferenced without a null check, so callers must pass a slot, and it
            // must have a positive duration.
            if(slot.getDuration() <= 0)
            {
            	throw new FieldPutDataException(SampleTimesheet.bundle.getString("The_date_range_must_be_a_positive"));
            }

            // Same mapping as ActualsEffortField.getEntryType: node type 1 gives 1, type 0 gives
            // 2, and anything else gives 0.
            int entryType = 0;
            TimesheetAssignment aRef = null;
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node.type == 1)
                    entryType = 1;
                if(node.type == 0)
                    entryType = 2;

                // Only correction tree rows produce an assignment. Other tree rows leave aRef
                // null.
                if(node.isCorrection)
                    aRef = node.getTimesheetAssignment(true);
            }
            else if(fdp instanceof TimesheetAssignment)
            {
                aRef = (TimesheetAssignment)fdp;
            }
            else
                return;

            if(aRef.isLocked())
            {
            	throw new FieldPutDataException(SampleTimesheet.bundle.getString("Either_the_project_or_task"));
            }


            // Units and format are resolved the same way as for actual effort, so corrections
            // parse in the same units as actual effort for the same entry type.
            int units = ((Sandbox)sandbox).getTimeTrackingObject().getActualTimeEntryUnits(entryType);
            FieldFormat format = (FieldFormat)TimesheetGridDataModel.effortFormatsEntry.get(units);

            // Example: input 1.5 in a format whose time scale has tick length T is recorded as
            // 1.5·T.
            double totalTime = fieldData.getNumericValue(format);
            totalTime = totalTime * TimeScale.forOrdinal(format.getTimeScaleOrdinal()).getTickLength();

            // Whole-range mode consumes the flag and clears the secondary range instead of
            // recording the value.
            if(wholeRange)
            {
                wholeRange = false;
                aRef.clearSecondaryRange(slot.getStart(), slot.getEnd());
            }
            else
                aRef.recordDayEffort(slot, totalTime);
        }

        /**
         * Sets the shared flag before putData. The flag is cleared again in storeData.
         */
        public void putRangeValue(FieldSandbox fieldSandbox, FieldDataProvider fdp, String strData, Slot slot, FieldFormat format, boolean wholeRange)
                       throws FieldPutDataException
        {
           this.wholeRange = wholeRange;
           super.putData(fieldSandbox, fdp, strData, slot, format);
        }

        /*
         * @see Field#putCurrentData(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public void putCurrentData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
            throws FieldPutDataException
        {
            // Only actual tree rows resolve here, and any non-tree provider is cast to
            // TimesheetAssignment. Unlike ActualsEffortField.putCurrentData, a null slot is not
            // widened, so callers must pass one.
            TimesheetAssignment aRef = null;
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node.isActual)
                    aRef = node.getTimesheetAssignment(true);
            }
            else
               aRef = (TimesheetAssignment)fdp;

            aRef.clearSecondaryRange(slot.getStart(), slot.getEnd());
        }

        private boolean wholeRange = false;
    }

    /**
     * Planned effort field
     *
     */
    static class PlannedEffortField extends EffortDataField
    {
        public static final long serialVersionUID = 8538275079555578909L;

        /**
         * Default constructor for serialization only
         */
        public PlannedEffortField()
        {
        }

        /**
         * Constructs a PlannedEffortField
         * @param sandbox the field sandbox
         * @param colKey identifies the column (value is used internally only)
         * @param remainingEffortField
         * @param bundle the resource bundle
         * @param stringKey the resource key to the field label used on the UI
         */
        public PlannedEffortField(
            Sandbox sandbox,
            int colKey,
            LaborAssignment.RemainingEffortField remainingEffortField,
            ResourceBundle bundle,
            String stringKey)
        {
            // Planned effort is summed in hours like the other effort fields, but fetchData blends
            // two sources: timesheet "other" slot lists and the assignment's remaining-effort
            // data.
            super(sandbox, colKey,
                4225,
                bundle, stringKey);
            // The assignment-side source that is read for every day not covered by submitted
            // timesheet data.
            this.remainingEffortField = remainingEffortField;
            setOptionOne(true);
        }

        /**
         * The source is either an Assignment, read through the remaining-effort field, or a
         * UserDataBlock, read by that field from the block. Any other type fails the cast.
         */
        private FieldData getDataFromSource(FieldSandbox sandbox, Object source, Slot slot)
        {
        	if(source instanceof Assignment)
        	    return remainingEffortField.fetchData(sandbox, (Assignment) source, slot);
        	else
        	    return ((UserDataBlock) source).getFieldData(sandbox, remainingEffortField, slot);
        }

        /*
         * @see Field#fetchData(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider fdp, Slot slot)
        {
        	// Picks the timesheet object and a data source. A TimesheetObject prefers its miniblob
        	// block 5 and falls back to its assignment. A tree node with an assignment uses that
        	// assignment's user data block. Other providers log a warning and return null.
        	TimesheetObject tso = null;
        	Object dataSource = null;
            if ( fdp instanceof TimesheetObject)
            {
            	tso = (TimesheetObject) fdp;
            	if(fdp instanceof TimesheetMiniblobProvider)
            	    dataSource = ((TimesheetMiniblobProvider)fdp).getUserDataBlock2(5);

            	if(dataSource == null)
            	{
                    Assignment a = tso.getAssignment();
                    dataSource = a;
            	}
            }
            else if (fdp instanceof TimesheetTreeNode)
            {
            	TimesheetTreeNode tn = (TimesheetTreeNode) fdp;
            	if(tn.assignment != null)
            	{
                    tso = tn.getTimesheetAssignment(false);
                    dataSource = tn.assignment.getUserDataBlock();
            	}
            }
            else
            {
            	Verify.warn(false, "Unexpected fieldDataProvider");
            	return null;
            }


            double totalHours = 0;
            // With no data source only the timesheet's other slot list counts: its total work, or
            // the work within the slot. When that list is missing too, the result is 0.
            if(dataSource == null)
            {
                if(tso != null && tso.getOtherSlotList() != null)
                {
            		if(slot == null)
            			totalHours = tso.getOtherSlotList().getTotalWork();
            		else
            			totalHours = tso.getOtherSlotList().getWorkBetween(slot.getStart(), slot.getEnd());
                }
            }
            else
            {
            	if(tso != null && tso.getOtherSlotList() != null && !tso.getOtherSlotList().isEmpty()) {
                    // Without a slot, the range to walk is the union of the other slot list's span
                    // and the source's remaining-effort span.
                    if(slot == null)
                    {
                    	Slot tsOSList = null;
                    	long start = tso.getOtherSlotList().getStart();
                    	long end = tso.getOtherSlotList().getEnd();
                    	if(dataSource instanceof Assignment)
                    	    tsOSList = remainingEffortField.getSlot(fieldSandbox, (Assignment) dataSource);
                    	else if(dataSource instanceof UserDataBlock)
                    	    tsOSList = ((UserDataBlock) dataSource).getSlot(fieldSandbox, remainingEffortField);
                    	else
                    		Verify.warn(false, "Must have a non-null date range for mini-data-block");

                    	if(tsOSList != null)
                    	{
                    		start = Math.min(start, tsOSList.getStart());
                    		end = Math.max(end,  tsOSList.getEnd());
                    	}
                    	// Example: the other list spans days 3–5 and the remaining effort spans
                    	// days 4–9, so the walk covers days 3–9.
                    	slot =  new Slot(start, end);
                    }
                    // walk the range day by day
                    List iterList = new LinkedList();
                    // Intersecting day periods with the slot yields one sub-slot per day, with the
                    // first and last days clipped to the slot edges.
                    iterList.add(new TimePeriodExtIterator(TimeScale.day, fieldSandbox.getTimeZone(), slot.getStart()));
                    iterList.add(new OneObjectExtIterator(slot));
                    SlotIntersectionIterator isi = new SlotIntersectionIterator((ExtIterator[])iterList.toArray(new ExtIterator[]{}));
                    for(isi.first(); isi.hasNext(); isi.next())
                    {
                        Slot tmp  = (Slot)isi.current();
                        // Each day takes its value from one source. A day with status above 2 and
                        // timesheet data counts the timesheet's hours. Any other day counts the
                        // remaining effort from the data source. Example: Mon at status 3 with 4 h
                        // plus Tue at status 1 with 6 h remaining gives 10.
                        if(tso.getStatus(tmp.getStart(), tmp.getEnd()) > 2
                            && tso.getOtherSlotList().intersects(tmp.getStart(), tmp.getEnd()))
                        {
                            totalHours += tso.getOtherSlotList().getWorkBetween(tmp.getStart(), tmp.getEnd());
                        }
                        else
                        {
                            FieldData fd = getDataFromSource(fieldSandbox, dataSource, tmp);

                            if(fd != null)
                                totalHours  += fd.getDoubleValue();
                        }
                    }
                }
                else
                {
            		// With no usable other slot list, the source's own data for the slot is
            		// returned as is, in whatever scale it carries. If the source has nothing, the
            		// result falls through to a zero-hour value.
            		FieldData fd = getDataFromSource(fieldSandbox, dataSource, slot);
            		if(fd != null)
            			return fd;
                }
            }

            // Summed values are in hours, matching the hour-scale values EffortDataField returns.
            return new FieldEffortData(fieldSandbox, totalHours, TimeScale.hour);
        }

        /*
         * @see Field#getSlot(FieldSandbox,FieldDataProvider)
         */
        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider fdp)
        {
            // Starts with inverted sentinels, so if neither source contributes, min stays above
            // max and the method returns null.
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;

            TimesheetObject tso = (TimesheetObject)fdp;

            if(fdp instanceof TimesheetMiniblobProvider)
            {
                // Here the block is chosen by the remaining-effort field's own provider id, not by
                // the literal 5 used in fetchData. The cast of fdp to TimesheetObject above
                // assumes a timesheet object.
                UserDataBlock miniBlob = ((TimesheetMiniblobProvider)fdp).getUserDataBlock2(remainingEffortField.getProviderId());
                if(miniBlob != null)
                {
                	Slot rval = miniBlob.getSlot(sandbox, remainingEffortField);
                	if(rval != null)
                	{
                        min = Math.min(min, rval.getStart());
                        max = Math.max(max, rval.getEnd());
                	}
                }
            }
            else
            {
               Assignment a = tso.getAssignment();
               if(a != null)
               {
                  Slot remainingEffortSlot = remainingEffortField.getSlot(sandbox, a);
                  if(remainingEffortSlot != null)
                  {
                      min = Math.min(min, remainingEffortSlot.getStart());
                      max = Math.max(max, remainingEffortSlot.getEnd());
                  }
               }
            }

            // The other slot list widens the span on both sides, so the result covers both
            // sources.
            if(tso.getOtherSlotList() != null && !tso.getOtherSlotList().isEmpty())
            {
                    min = Math.min(min, tso.getOtherSlotList().getStart());
                    max = Math.max(max, tso.getOtherSlotList().getEnd());
            }

            return min <= max ? new Slot(min, max) : null;
        }

        /*
         * @see Field#canRead(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public boolean canRead(FieldSandbox fieldSandbox, FieldDataProvider fdp, Slot slot)
        {
            // When the miniblob block exists its answer is final. Otherwise the result is true if
            // the other slot list fully covers the slot, and after that the assignment's remaining
            // effort decides. The slot must be non-null.
            TimesheetObject tso = (TimesheetObject)fdp;
            if(fdp instanceof TimesheetMiniblobProvider)
            {
                UserDataBlock miniBlob = ((TimesheetMiniblobProvider)fdp).getUserDataBlock2(remainingEffortField.getProviderId());
                if(miniBlob != null)
                    return miniBlob.hasData(remainingEffortField, slot.getStart(), slot.getEnd());
            }

            if( tso.getOtherSlotList() != null && tso.getOtherSlotList().covers(slot.getStart(), slot.getEnd()))
            {
                     return true;
            }

            Assignment a = tso.getAssignment();
            if(a != null)
            {
                return remainingEffortField.canRead(fieldSandbox, a, slot);
            }

            return false;
        }

        /*
         * @see Field#getIterator(FieldSandbox,FieldDataProvider)
         */
        @Override
        public ExtIterator getIterator(FieldSandbox fieldSandbox, FieldDataProvider fdp)
        {
            // With no assignment, the method iterates the other slot list, or an empty adapter
            // when there is none.
            TimesheetObject tso = (TimesheetObject)fdp;
            Assignment a = tso.getAssignment();
            if (a == null) {
                if(tso.getOtherSlotList() != null)
                    return tso.getOtherSlotList().iterator();
                return new ExtIteratorAdapter();
            }

            // When both sources exist, the method iterates whole days across their combined span,
            // matching the day walk in fetchData.
            if(tso.getOtherSlotList() != null && !tso.getOtherSlotList().isEmpty())
            {
                long min = tso.getOtherSlotList().getStart();
                long max = tso.getOtherSlotList().getEnd();

                Slot slot = remainingEffortField.getSlot(fieldSandbox, a);
                if(slot != null)
                {
                    min = Math.min(min, slot.getStart());
                    max = Math.max(max, slot.getEnd());
                }

                slot = new Slot(min, max);

                List iterList = new LinkedList();
                iterList.add(new TimePeriodExtIterator(TimeScale.day, fieldSandbox.getTimeZone(), slot.getStart()));
                iterList.add(new OneObjectExtIterator(slot));
                return new SlotIntersectionIterator(
                         (ExtIterator[])iterList.toArray(new ExtIterator[]{}));
            }

            // With an assignment but no timesheet data, the remaining-effort field's own iterator
            // is used.
            return remainingEffortField.getIterator(fieldSandbox, a);
        }

        @Override
        public TimesheetSlotList getSlotList(FieldDataProvider fdp)
        {
           // Returns the timesheet's "other" list. Unlike the actual-effort field, a tree node is
           // not accepted here, because of the cast.
           return ((TimesheetObject)fdp).getOtherSlotList();
        }

        public LaborAssignment.RemainingEffortField remainingEffortField;
    }

    public static class DescriptionField extends TaskIndirectField
    {
        public static final long serialVersionUID = -5043741658617289676L;

        public DescriptionField()
        {
        }

        /**
         * Behaves exactly like TaskIndirectField. The given base field (task notes in initialize)
         * is read from the referenced task.
         */
        public DescriptionField(int colKey, Field baseField, ResourceBundle bundle, String StringKey, int kind)
        {
            super(colKey, baseField, bundle, StringKey, kind);
        }
    }

    static class TaskIndirectField extends IndirectReadOnlyFieldAdapter
    {
        public static final long serialVersionUID = -5043741658617289676L;

        public TaskIndirectField()
        {
        }

        public TaskIndirectField(int colKey, Field baseField, ResourceBundle bundle, String StringKey, int kind)
        {
            // Provider id 14 is fixed here. colKey, base field, label key and kind come from the
            // caller.
            super(14, colKey, baseField, bundle, StringKey, kind);
        }

        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp)
        {
            // Maps the row to its referenced task. Providers that are not reference providers map
            // to null.
            if(fdp instanceof TimesheetReferenceProvider)
            {
                Task t = ((TimesheetReferenceProvider)fdp).getTask();
                return t;
            }
            else
            {
                return null;
            }
        }
    }

    static class AssignmentIndirectField extends IndirectReadOnlyFieldAdapter
    {
        public static final long serialVersionUID = -8091345983561040682L;

        public AssignmentIndirectField()
        {
        }

        /**
         * The parameter named assignmentField receives the task-level fallback field in initialize
         * (for example the task's scheduled start). baseField is the assignment-level field.
         */
        public AssignmentIndirectField(int colKey, Field baseField, Field assignmentField, ResourceBundle bundle, String StringKey, int kind)
        {
            super(14, colKey, baseField, bundle, StringKey, kind);
            this.assignmentField = assignmentField;
        }

        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp)
        {
            // Maps the row to its referenced assignment. The assignment-level base field is read
            // from it.
            if(fdp instanceof TimesheetReferenceProvider)
            {
                Assignment a = ((TimesheetReferenceProvider)fdp).getAssignment();
                return a;
            }
            else
            {
                return null;
            }
        }

        @Override
        public FieldData fetchCached(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot, boolean checkP) throws FieldGetDataException
        {
            // Without a fallback field this miniblob step is skipped. The remaining-effort column
            // relies on that and goes straight to the inherited lookup.
            if(assignmentField != null)
            {
               if(fdp instanceof TimesheetMiniblobProvider)
               {
                   // The block is chosen by the base field's provider id. When it has data, the
                   // base field is tried first and the fallback field is read from the same block
                   // when that value is null.
                   UserDataBlock udb = ((TimesheetMiniblobProvider)fdp).getUserDataBlock2(baseField.getProviderId());
                   if(udb != null && !udb.isEmpty())
                   {
                       FieldData data = udb.getFieldData(fSandbox, baseField, slot);
                       if(data != null)
                          return data;
                       else
                          return udb.getFieldData(fSandbox, assignmentField, slot);  //Fall through
                   }
               }
            }

            // Only reference providers are resolved from here on. Anything else yields null.
            if(fdp instanceof TimesheetReferenceProvider)
            {
                if(assignmentField == null)
                {
                    return super.fetchCached(fSandbox, fdp, slot, checkP);
                }

                FieldData fieldData;
                Task task;


                // Permission is checked on the row before mapping and on the mapped object before
                // reading, and only when checkP is set.
                if (checkP)
                    checkPermission(fSandbox, (Object)fdp);
                FieldDataProvider t = mapProvider(fdp);
                if(t != null)
                {
                	if(checkP)
                            baseField.checkPermission(fSandbox, (Object)t);
                    return baseField.fetchData(fSandbox, t, slot);
                }

                // task-level fallback when there is no assignment
                if(assignmentField.getProviderId() == 2)
                {
                   task = ((TimesheetReferenceProvider)fdp).getTask();
                   if(task != null)
                   {
                		if(checkP)
                		    baseField.checkPermission(fSandbox, (Object)task);

                		return assignmentField.fetchData(fSandbox, task, slot);
                   }
                 }

                // With neither an assignment nor a usable task, the result is a reset copy of the
                // field's data template, so callers get an empty value of the right type rather
                // than null.
                fieldData = getDataCopy();
                fieldData.resetState();
                return fieldData;
            }
            else
            {
                return null;
            }

        }

        public Field assignmentField = null;
    }

    static class WorkPackageIndirectField extends IndirectReadOnlyFieldAdapter
    {
        public static final long serialVersionUID = -3845968541924450760L;

        public WorkPackageIndirectField()
        {
        }

        public WorkPackageIndirectField(int colKey, Field baseField, ResourceBundle bundle, String StringKey, int kind)
        {
            super(14, colKey, baseField, bundle, StringKey, kind);
        }

        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp)
        {
            // Goes from the referenced task to its work package. A missing task gives null.
            if(fdp instanceof TimesheetReferenceProvider)
            {
               Task t = ((TimesheetReferenceProvider)fdp).getTask();
               if(t != null)
                  return t.getWorkPackage();
            }

            return null;
        }
    }

    static class ProjectIndirectField extends IndirectReadOnlyFieldAdapter
    {
        public static final long serialVersionUID = -5269269267108248127L;

        public ProjectIndirectField()
        {
        }

        public ProjectIndirectField(int colKey, Field baseField, ResourceBundle bundle, String StringKey, int kind)
        {
            super(14, colKey, baseField, bundle, StringKey, kind);
        }

        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp)
        {
            // Maps the row to its referenced project.
            if(fdp instanceof TimesheetReferenceProvider)
            {
                Project p = ((TimesheetReferenceProvider)fdp).getProject();
                return p;
            }
            else
            {
                return null;
            }
        }
    }

    static class ResourceIndirectField extends IndirectReadOnlyFieldAdapter
    {
        public static final long serialVersionUID = -1199879802338189056L;

        public ResourceIndirectField()
        {
        }

        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp)
        {
            // Maps the row to its referenced labor resource. This class has only the no-argument
            // constructor.
            if(fdp instanceof TimesheetReferenceProvider)
            {
                LaborResource r = ((TimesheetReferenceProvider)fdp).getResource();
                return r;
            }
            else
            {
                return null;
            }
        }
    }

    static class LastUpdateDateField extends DefaultField
    {
        public static final long serialVersionUID = -8870649243036650605L;

        public LastUpdateDateField()
        {
        }

        public LastUpdateDateField(Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            // Max operator when combining values across rows, and bound to the last-update column.
            super(14, colKey, 4225,
            		bundle, StringKey, new FieldDateData(sandbox),
            		FieldDataOperator.getMaxOperator());
            setOptionOne(true);
            setColumnDef(TimesheetTableDef.lastUpdateDateCol);
        }

        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // Actual tree rows show the periodStart of their timesheet assignment, which
            // RemainingEstimateField.storeData stamps.
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                if(node != null && node.isActual)
                {
                    TimesheetAssignment tsa = node.getTimesheetAssignment(false);
                    if(tsa != null && ((TimesheetObject)tsa).periodStart != null)
                    {
                        // When the assignment is modified or its rate has changed, the value is
                        // string data holding the bundle's pending marker instead of a date.
                        // Callers can therefore receive FieldStringData from this date field.
                        if(!tsa.isModified() && !tsa.isRateChanged())
                            return new FieldDateData(fSandbox, ((TimesheetObject)node.getTimesheetAssignment(false)).periodStart.getTime(), true);
                        else
                            return new FieldStringData(fSandbox, SampleTimesheet.bundle.getString("_HTML_STRONG_Pending_STRONG_HTML_"));
                    }
                }
                return new FieldDateData(fSandbox, -1L);
            }
            else
            {
                // Other providers are cast to TimesheetObject. A null object or a null periodStart
                // gives -1.
                TimesheetObject timesheetObject = (TimesheetObject)fdp;
                if(timesheetObject != null && timesheetObject.periodStart != null)
                {
                  return new FieldDateData(fSandbox, timesheetObject.periodStart.getTime(), true);
                }
                else
                {
                    return new FieldDateData(fSandbox, -1L);
                }
            }
        }
    }

    static class CompletedDateField extends DefaultField
    {
        public static final long serialVersionUID = 980258947516317389L;

        public CompletedDateField()
        {
        }

        public CompletedDateField(Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            super(14, colKey, 4225,
            		bundle, StringKey, new FieldDateData(sandbox),
            		FieldDataOperator.getMinOperator());
            setOptionOne(true);
            setColumnDef(TimesheetTableDef.completedDateCol);
        }

        /*
         * @see Field#fetchData(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // Tree nodes and BasicAssignment read the completed date from miniblob block 5,
            // falling back to the task's completed date from block 2.
            if( (fdp instanceof TimesheetTreeNode) || (fdp instanceof BasicAssignment) )
            {
            	return SampleTimesheet.extractMiniblobData(fSandbox, fdp, slot, Util.getSandbox().getAssignmentFields().completedDateField, Util.getSandbox().getTaskFields().completedDateField);
            }
            else
            {
                // For a TimesheetObject, the submitted date is rebuilt as a PlainDate in the
                // sandbox time zone. When there is none the result is -1.
                TimesheetObject timesheetObject = (TimesheetObject)fdp;
                if(timesheetObject != null && timesheetObject.submittedDate != null)
                {
                  PlainDate pDate = new PlainDate(fSandbox.getTimeZone(), timesheetObject.submittedDate.getTime());
                  return new FieldDateData(fSandbox, pDate.getMillis());
                }
                else
                   return new FieldDateData(fSandbox, -1L);
            }
        }
    }

    static class StatusIgnoreNoneDataField extends BaseStatusDataField
    {
        public static final long serialVersionUID = 1L;

        public StatusIgnoreNoneDataField()
        {
        }

        public StatusIgnoreNoneDataField(Sandbox sandbox)
        {
            // colKey 34 and label key "Status_ignore_none" are fixed here.
            super(sandbox, 34, 1, SampleTimesheet.bundle, "Status_ignore_none");
            setOptionOne(true);
        }

        @Override
        public int countStatus(TimesheetSlotList sl, long start, long end)
        {
            // Reduces the range with getMinStatus, whereas StatusDataField uses getRangeStatus.
            return sl.getMinStatus(start, end);
        }
    }

    static class StatusDataField extends BaseStatusDataField
    {
        public static final long serialVersionUID = -7155359127098401417L;

        public StatusDataField()
        {
        }

        public StatusDataField(Sandbox sandbox, int colKey, ResourceBundle bundle, String StringKey)
        {
            super(sandbox, colKey, 129, bundle, StringKey);
            setOptionOne(true);
        }

        @Override
        public int countStatus(TimesheetSlotList sl, long start, long end)
        {
            // The status code for the range comes from getRangeStatus.
            return sl.getRangeStatus(start, end);
        }
    }

    abstract static class BaseStatusDataField extends DefaultField
    implements FieldDataCodeProvider, ValueMapProvider
    {
        public static final long serialVersionUID = -7688500230991448732L;

        /**
         * Default constructor for serialization only
         */
        public BaseStatusDataField()
        {
        }

        /**
         * Construct a Status Field
         * @param sandbox the field sandbox
         * @param colKey key for use in specifying column layouts in XML (not displayed to the user)
         * @param stringKey resource key for acquiring the label name of this field
         */
        public BaseStatusDataField(Sandbox sandbox, int colKey, int fti, ResourceBundle bundle, String stringKey)
        {
            // String data built without a sandbox. fetchData replaces it with the status name
            // computed from the code.
            super(14, colKey, fti, bundle, stringKey,
                new FieldStringData(), FieldDataOperator.getSumOperator());
        }

        public TimesheetSlotList getSlotList(FieldDataProvider fdp)
        {
            // Same selection as ActualsEffortField.getSlotList, except that tree nodes qualify on
            // actual rows instead of entry rows.
            if(fdp instanceof TimesheetTreeNode)
            {
               TimesheetTreeNode node = (TimesheetTreeNode)fdp;
               if(node.isActual)
                   return node.getSlotList(false);
               else
                   return null;
            }
            else if(fdp instanceof BasicAssignment)
            {
                return ((BasicAssignment)fdp).getSlots(false);
            }
            else
            {
                TimesheetObject to = (TimesheetObject)fdp;
                return to != null ? to.getSlotList() : null;
            }
       }

        /*
         * @see ValueMapProvider#getValueMap
         */
        @Override
        public Map getValueMap()
        {
            // Built lazily and cached: codes 0 to 6 map to TimesheetSlot.getStatusName, in code
            // order. Being a LinkedHashMap keeps that order for getValueList.
            if (valueMap == null) {
                valueMap = new LinkedHashMap(7);
                for(int i = 0; i < 7; i++)
                    valueMap.put(new Integer(i),  TimesheetSlot.getStatusName(i));
            }
            return valueMap;
        }

        /*
         * @see ValueMapProvider#getValueList
         */
        @Override
        public List getValueList()
        {
            // Built from the cached value map on first use and reused afterwards, so later changes
            // to valueMap do not show here.
            if (valueList == null) {
                valueList = new ArrayList(getValueMap().values());
            }
            return valueList;
        }

        public abstract int countStatus(TimesheetSlotList sl, long start, long end);

        /*
         * @see FieldDataCodeProvider#getCode
         */
        @Override
        public int getCode(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // Returns 0 when there is no slot list. A null slot is widened to the list's full span
            // before countStatus is applied.
            int indexInValueList = 0;
            TimesheetSlotList sl = getSlotList(fdp);
            if(sl != null)
            {
               if(slot == null)
                  slot = new Slot(sl.getStart(), sl.getEnd());

               indexInValueList = countStatus(sl, slot.getStart(), slot.getEnd());
            }

           return indexInValueList;
        }

        /*
         * @see Field#fetchData(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
        	// A code of 0 or below shows as an empty string. For example, code 3 shows
        	// TimesheetSlot.getStatusName(3).
        	int indexInValueList = getCode(fSandbox, fdp, slot);
            return new FieldStringData(fSandbox,
                indexInValueList <= 0 ? "" : TimesheetSlot.getStatusName(indexInValueList));
        }

        /*
         * @see Field#getSlot(FieldSandbox,FieldDataProvider)
         */
        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider fdp)
        {
            // Spans the slot list. An empty or missing list gives null.
            TimesheetSlotList sl = getSlotList(fdp);
            return sl != null && !sl.isEmpty() ? new Slot(sl.getStart(), sl.getEnd()) : null;
        }

        /*
         * @see Field#canRead(FieldSandbox,FieldDataProvider,Slot)
         */
        @Override
        public boolean canRead(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            TimesheetSlotList sl = getSlotList(fdp);
            if(sl != null)
            {
               // With a slot, the list must intersect it. Without one, the list must be non-empty.
               // A missing list always gives false.
               return slot != null ? sl.intersects(slot.getStart(), slot.getEnd()) : !sl.isEmpty();
            }
            return false;
        }

        /*
         * @see Field#getIterator(FieldSandbox,FieldDataProvider)
         */
        @Override
        public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider fdp)
        {
           // Iterates the statuses' slot list directly. A missing list gives null, whereas
           // EffortDataField returns an empty adapter.
           SlotLinkedList sl = getSlotList(fdp);
           if(sl != null)
               return sl.iterator();
           return null;
        }

        /*
         * @see Field#getRangeKind()
         */
        @Override
        public int getRangeKind() { return 1; }

        public Map valueMap;
        public List valueList;
    }

    /**
     *
     * Assignment reference field
     *
     */
    protected static class AsgnReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 6869933568561276020L;

        public AsgnReferenceField()
        {
        }

        public AsgnReferenceField(Sandbox sandbox)
        {
            // colKey 28 and the label key "AsgnFld" are fixed. References resolve to the row's
            // assignment through resolveTarget.
            super(14, 28, 16, SampleTimesheet.bundle, "AsgnFld",
                new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldSandbox,
                FieldDataProvider fdp)
        {
            // Only reference providers resolve. Others give a null target.
            if (fdp instanceof TimesheetReferenceProvider)
                return ((TimesheetReferenceProvider)fdp).getAssignment();
            else
               return null;
        }

        @Override
        public boolean isLoop() { return false; }

        @Override
        public String getLabelName(boolean plural)
        {
            return SampleTimesheet.bundle.getString("_Assignment_");
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            // Lists the assignment fields reachable through this reference. A sandbox that is not
            // a Sandbox gives null.
            if (sandbox instanceof Sandbox) {
                return ((Sandbox)sandbox).getAssignmentFields().getFields();
            }
            return null;
        }
    }

    /**
     *
     * Resource reference field
     *
     */
    protected static class ResourceReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 6805925807617500387L;

        public ResourceReferenceField()
        {
        }

        public ResourceReferenceField(Sandbox sandbox)
        {
            // Resource reference on colKey 29. This constructor passes an extra null argument
            // before the data template, which the assignment and task references do not.
            super(14, 29, 16, SampleTimesheet.bundle, "Resource",
                null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldSandbox,
                FieldDataProvider fdp)
        {
            // Resolves the row's labor resource. Non-reference providers give null.
            if (fdp instanceof TimesheetReferenceProvider)
                return ((TimesheetReferenceProvider)fdp).getResource();
            else
               return null;
        }

        @Override
        public boolean isLoop() { return false; }

        @Override
        public String getLabelName(boolean plural)
        {
            return SampleTimesheet.bundle.getString("_Resource_");
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if (sandbox instanceof Sandbox) {
                // Exposes the resource fields of the sandbox as the reachable fields.
                return ((Sandbox)sandbox).getResourceFields().getFields();
            }
            return null;
        }
    }

    /**
     *
     * Task reference field
     *
     */
    protected static class TaskReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 6869933568561276019L;

        public TaskReferenceField()
        {
        }

        public TaskReferenceField(Sandbox sandbox)
        {
            // Task reference on colKey 30, resolving to the row's referenced task.
            super(14, 30, 16, SampleTimesheet.bundle, "TaskFld",
                new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldSandbox,
                FieldDataProvider fdp)
        {
            if (fdp instanceof TimesheetReferenceProvider)
                return ((TimesheetReferenceProvider)fdp).getTask();
            else
               return null;
        }

        @Override
        public boolean isLoop() { return false; }

        @Override
        public String getLabelName(boolean plural)
        {
            return SampleTimesheet.bundle.getString("_Task_");
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if (sandbox instanceof Sandbox) {
                // Exposes the task fields of the sandbox as the reachable fields.
                return ((Sandbox)sandbox).getTaskFields().getFields();
            }
            return null;
        }
    }

    /**
     *
     * Project reference field
     *
     */
    protected static class ProjectReferenceField extends ReferenceField
    {
        public static final long serialVersionUID = 129876934596968874L;

        public ProjectReferenceField()
        {
        }

        public ProjectReferenceField(Sandbox sandbox)
        {
            // Project reference on colKey 31, resolving to the row's referenced project.
            super(14, 31, 16, SampleTimesheet.bundle, "ProjectFld",
                null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public Object resolveTarget(FieldSandbox fieldSandbox,
                FieldDataProvider fdp)
        {
            if (fdp instanceof TimesheetReferenceProvider)
                return ((TimesheetReferenceProvider)fdp).getProject();
            else
               return null;
        }

        @Override
        public boolean isLoop() { return false; }

        @Override
        public String getLabelName(boolean plural)
        {
            // Unlike the other reference fields, this label is a literal and not looked up in the
            // bundle.
            return "[Project]";
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox)sandbox).getProjectFields().getFields();
            }
            return null;
        }
    }

    protected static class WorkPackageNameField extends DefaultField
    {
        private static final long serialVersionUID = 1L;

        public WorkPackageNameField()
        {
        }

        public WorkPackageNameField(Sandbox sandbox)
        {
            // colKey 21, string data, parent operator. The label is set here rather than in
            // initialize.
            super(14, 21, 1, SampleTimesheet.bundle, "WPName",
            		new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldTimesheet.WorkPackageName");
        }

        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            Task aaTask = null;
            String id = "";
            // Checked in order: tree node, reference provider, TimesheetAssignment. A
            // TimesheetAssignment that is also a reference provider takes the reference branch.
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetTreeNode node = (TimesheetTreeNode)fdp;
                // Tree nodes read taskName from their workPackage member without a null check, so
                // those nodes need a work package.
                return new FieldStringData(fSandbox, node.workPackage.taskName);
            }
            else if(fdp instanceof TimesheetReferenceProvider)
            {
            	// Reference providers show the notes of the task's work package. A missing task or
            	// work package leaves the empty string.
            	aaTask = ((TimesheetReferenceProvider)fdp).getTask();
                if(aaTask != null && aaTask.getWorkPackage() != null)
                {
                    id = aaTask.getWorkPackage().getNotes();
                }
            }
            else if(fdp instanceof TimesheetAssignment)
            {
                // TimesheetAssignment providers show the assignment's lookup key.
                BasicAssignment a = ((TimesheetAssignment)fdp).getAssignment2();
                id = a.getLookupKey();
            }

            return new FieldStringData(fSandbox, id);
        }
    }

    protected static class NameField extends DefaultField
    {
        private static final long serialVersionUID = 1L;

        public NameField()
        {
        }

        public NameField(Sandbox sandbox)
        {
            super(14, 27, 129, SampleTimesheet.bundle,
            		"ResourceName", new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldTimesheet.Resource");
        }

        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // The provider is cast to TimesheetObject directly, so this field supports only
            // timesheet objects.
            TimesheetObject to = (TimesheetObject)fdp;
            return new FieldStringData(fSandbox, to.getResourceName());
        }
    }

    protected static class OrgField extends DefaultField
            implements DefaultFieldWidthProvider, HierarchyMaskingField
    {
        private static final long serialVersionUID = 1L;

        public OrgField()
        {
        }


        public OrgField(Sandbox sandbox)
        {
            // colKey 36. Organizations are shown as hierarchy strings, and the field also provides
            // masking and a default width.
            super(14, 36, 129, SampleTimesheet.bundle,
            		"ResourceOrg", new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
            setOptionOne(true);
            setLabel("fldTimesheet.ResourceOrganization");
        }

        @Override
        public FieldData fetchData(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot)
        {
            // Tree nodes use their existing timesheet assignment without creating one. No
            // assignment gives null, and an assignment without an organization gives "".
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetObject to = ((TimesheetTreeNode)fdp).getTimesheetAssignment(false);
                if(to != null)
                {
                    if(to.getOrganization() == null)
                       return new FieldStringData(fSandbox, "");
                   else
                       return new FieldHierarchyStringData(fSandbox, to.getOrganization());
                }
                else
                    return null;
            }
            else
            {
               // Other providers are cast to TimesheetObject. A null organization shows as "".
               TimesheetObject to = (TimesheetObject)fdp;
               if(to.getOrganization() == null)
                  return new FieldStringData(fSandbox, "");
               else
                  return new FieldHierarchyStringData(fSandbox, to.getOrganization());
            }
         }

        /**
         * Shared by maskLabel and getLevel. It resolves the same way as fetchData, but returns
         * null instead of throwing for unsupported providers.
         */
        public Organization getOrganization(FieldDataProvider fdp)
        {
            if(fdp instanceof TimesheetTreeNode)
            {
                TimesheetObject to = ((TimesheetTreeNode)fdp).getTimesheetAssignment(false);
                if(to != null)
                {
                   return to.getOrganization();
                }
                else
                    return null;
            }
            else if(fdp instanceof TimesheetObject)
            {
                return ((TimesheetObject)fdp).getOrganization();
            }
            else
                return null;
        }

        @Override
        public int getWidth()
        {
            // Default column width in pixels, the value the DefaultFieldWidthProvider contract
            // asks for.
            return 150;
        }

        /*
         * @see HierarchyMaskingField#maskLabel(FieldDataProvider,int,int)
         */
        @Override
        public String maskLabel(FieldDataProvider fdp, int position, int maskType)
        {
            // Masking is delegated to the organization. No organization gives "".
            Organization o = getOrganization(fdp);
            if(o != null)
            {
                return o.maskLabel(position, maskType);
            }
            else
                return "";
         }

        /*
         * @see HierarchyMaskingField#getLevel(FieldDataProvider)
         */
        @Override
        public int getLevel(FieldDataProvider fdp)
        {
            // Level 0 is used when no organization resolves.
            Organization o = getOrganization(fdp);
            return o != null ? o.getLevel() : 0;
        }
    }

    protected static class VarianceField extends DefaultField
    {
        public static final long serialVersionUID = -2639017440042647523L;

        public VarianceField()
        {
        }

        public VarianceField(boolean isPlan, Sandbox sandbox,
            int colKey, ResourceBundle bundle, String StringKey)
        {
            // Double data shown as a percentage and combined with the max operator. The variance
            // is computed in fetchData and cannot be written.
            super(14, colKey, 4097,
            		bundle, StringKey, new FieldDoubleData(sandbox),
            		FieldDataOperator.getMaxOperator(), FieldDoubleData.createPercentFormat());
            this.isPlan = isPlan;
            setOptionOne(true);
        }

        /*
         * @see Field#isWritable(FieldSandbox,FieldDataProvider,Slot,FieldContext)
         */
        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context)
        {
            return false;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
        {
            // Computes a relative variance between planned effort and actuals for the slot, or for
            // the whole timeline when the slot is null. When the row has a remaining estimate, the
            // result is raised to the variance between the estimate and the effort planned after
            // the slot.
            TimesheetObject to = (TimesheetObject)fdp;
            Assignment a = to.getAssignment();
            double planned = 0;
            double plannedLater = 0;
            double actuals = 0;

            if(slot != null)
            {
                if(isPlan)
                {
                    // Plan mode reads the sandbox's PlannedEffortField for the slot. plannedLater
                    // covers the time from the slot end to the end of that field's full span.
                    PlannedEffortField field = ((Sandbox)sandbox).getTimesheetFields().plannedEffortField;
                    planned = ((FieldEffortData)field.fetchData(sandbox, fdp, slot)).getEffort();

                    Slot fullSlot = field.getSlot(sandbox, fdp);
                    if(fullSlot != null)
                        plannedLater = ((FieldEffortData)field.fetchData(sandbox, fdp, new Slot(slot.getEnd(), fullSlot.getEnd()))).getEffort();
                }
                else
                {
                    // Actuals mode reads the assignment directly: planned effort within the slot,
                    // and remaining effort from the slot end to the scheduled finish. Without an
                    // assignment both stay 0.
                    if(a != null)
                    {
                        planned = a.getPlannedEffort(slot.getStart(), slot.getEnd());
                        plannedLater = a.getRemainingEffort(slot.getEnd(), a.getScheduledFinish());
                    }
                }

                // Actuals are the timesheet's work within the slot. Without a slot list they stay
                // 0.
                if(to.getSlotList() != null)
                    actuals = to.getSlotList().getWorkBetween(slot.getStart(), slot.getEnd());
            }
            else
            {
                // Without a slot, plan mode takes the planned effort over everything and leaves
                // plannedLater at 0.
                if(isPlan)
                {
                    planned = ((FieldEffortData)((Sandbox)sandbox).getTimesheetFields().plannedEffortField.fetchData(sandbox, fdp,  (Slot) null)).getEffort();
                    plannedLater = 0;
                }
                else
                {
                    if(a != null)
                    {
                        planned = a.getTotalPlannedEffort();
                        plannedLater = a.getTotalRemainingEffort();
                    }
                }
                if(to.getSlotList() != null)
                    actuals = to.getSlotList().getTotalWork();
            }
            // -1 hours means no remaining estimate. The second comparison is skipped and only
            // planned against actuals counts.
            double hours = to.getHours();
            double variance = variance(planned, actuals);
            // Example: planned 8 and actuals 6 give 0.25. With hours 3 and plannedLater 4, the
            // second value is 0.25 too, so the result stays 0.25. With hours 2 it would become
            // 0.5.
            if(hours != -1)
                variance = Math.max(variance, variance(plannedLater, hours));

            return new FieldDoubleData(sandbox, variance);
        }

        /**
         * Relative difference |planned − actuals| / planned. Zero planned with zero actuals gives
         * 0, and zero planned with any actuals gives 1.0, which avoids division by zero.
         */
        private double variance(double planned, double actuals)
        {
            if(planned == 0)
            {
                if(actuals == 0)
                    return 0;
                else
                    return 1.0;
             }
             else
                 return Math.abs((planned - actuals)/planned);
        }

        public boolean isPlan;
    }

    abstract static class EffortDataField extends DefaultField
    {
        public static final long serialVersionUID = 1310980083248046990L;

        public EffortDataField()
        {
        }

        /**
         * Subclasses choose which slot list holds their effort. Every read method here works only
         * through that list.
         */
        public abstract TimesheetSlotList getSlotList(FieldDataProvider fdp);

        public EffortDataField(int fpid, Sandbox sandbox, int colKey, int kind, ResourceBundle bundle, String stringKey)
        {
            // Values are effort data combined with the sum operator.
            super(fpid, colKey, kind, bundle, stringKey, new FieldEffortData(sandbox),
                FieldDataOperator.getSumOperator());
        }

        public EffortDataField(Sandbox sandbox, int colKey, int kind, ResourceBundle bundle, String stringKey)
        {
            this(14, sandbox, colKey, kind, bundle, stringKey);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
        {
            // Returns the list's work within the slot, or its total work when the slot is null. A
            // missing list gives 0. The value is tagged with the hour scale.
            double total = 0.0;
            TimesheetSlotList sl = getSlotList(fdp);
            if(sl != null)
            {
                if(slot != null)
                {
                    long start = slot.getStart();
                    long end = slot.getEnd();
                    // The work is summed only when the list is non-empty and overlaps the slot
                    // strictly. Example: a list spanning 10–20 with a slot of 20–30 does not
                    // overlap, so the result is 0.
                    if(!sl.isEmpty() && sl.getStart() < end && sl.getEnd() > start)
                        total = sl.getWorkBetween(start, end);
                }
                else
                {
                    total = sl.getTotalWork();
                }
            }
            return new FieldEffortData(sandbox, total, TimeScale.hour);
        }

        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider fdp)
        {
            // Spans the slot list when isEmpty2 reports it non-empty. Otherwise the result is
            // null.
            SlotCollection collection = getSlotList(fdp);
            if(collection != null && !collection.isEmpty2())
                return new Slot(collection.getStart(), collection.getEnd());
            return null;
        }

        @Override
        public boolean canRead(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot)
        {
            // With a slot, the list must intersect it. Without one, the list must be non-empty.
            TimesheetSlotList sl = getSlotList(fdp);
            if(sl != null)
            {
                if(slot != null)
                    return sl.intersects(slot.getStart(), slot.getEnd());
                return !sl.isEmpty();
            }
            return false;
        }

        @Override
        public int getRangeKind() { return 1; }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox, FieldDataProvider fdp)
        {
            // Iterates the slot list. A missing list gives an empty adapter instead of null.
            SlotLinkedList sl = getSlotList(fdp);
            if(sl != null)
                return sl.iterator();
            return new ExtIteratorAdapter();
        }
    }

    protected abstract static class IndirectReadOnlyFieldAdapter extends IndirectField
    {
        public static final long serialVersionUID = 5804050826067909755L;

        public IndirectReadOnlyFieldAdapter()
        {
        }

        public IndirectReadOnlyFieldAdapter(int fpid, int colKey, Field baseField, ResourceBundle bundle, String stringKey, int kind)
        {
            // Read-only indirect fields use the parent operator and copy the base field's default
            // format. This class has no write path: combineProvider and iterate return null.
            super(fpid, colKey, kind, bundle, stringKey, baseField, FieldDataOperator.getParentOperator());
            setOptionOne(true);
            // take over the base field's format unless it supplies its own
            if(!baseField.isFormatCloned())
            {
                FieldFormat format = baseField.getDefaultFormat();
                if(format != null)
                    setFormat(format);
            }
        }

        @Override
        public abstract FieldDataProvider mapProvider(FieldDataProvider fdp);

        /**
         * Returning null means there is no combined provider, so writes cannot be routed through
         * these fields.
         */
        @Override
        public FieldDataProvider combineProvider(FieldDataProvider fdp, FieldDataProvider target) throws FieldPutDataException
        {
            return null;
        }

        /**
         * No child iteration is offered for these fields.
         */
        @Override
        public ExtIterator iterate(FieldSandbox sandbox, FieldDataProvider fdp)
        {
            return null;
        }

        @Override
        public FieldData fetchCached(FieldSandbox fSandbox, FieldDataProvider fdp, Slot slot, boolean checkP) throws FieldGetDataException
        {
            // A miniblob block matching the base field's provider id is preferred when it holds
            // data. The mapping through references is not used in that case.
            if(fdp instanceof TimesheetMiniblobProvider)
            {
                UserDataBlock udb = ((TimesheetMiniblobProvider)fdp).getUserDataBlock2(baseField.getProviderId());
                if(udb != null && !udb.isEmpty())
                    return udb.getFieldData(fSandbox, baseField, slot);
            }
            // Otherwise, reference providers use the inherited lookup, which goes through
            // mapProvider. Any other provider gets null.
            if(fdp instanceof TimesheetReferenceProvider)
                return super.fetchCached(fSandbox, fdp, slot, checkP);
            return null;
        }
    }

    public static class LockException extends FieldPutDataException
    {
        /**
         * Gives lock-date rejections from ActualsEffortField.storeData their own type, which a
         * catch can tell apart from other FieldPutDataException cases.
         */
        public LockException(String message)
        {
            super(message);
        }
    }

    public interface TimesheetMiniblobProvider
    {
        /**
         * Returns the user data block for the given provider id. The callers here handle a null
         * result.
         */
        UserDataBlock getUserDataBlock2(int providerId);
    }

    public interface TimesheetReferenceProvider
    {
        /**
         * Each getter may return null. The fields above check for null before using the result.
         */
        Task getTask();

        Project getProject();

        LaborResource getResource();

        Assignment getAssignment();
    }
}
