/*
 * Models one labor assignment: the link between a task and either a labor resource or, when there
 * is none, a wanted job classification and a list of wanted skills. It also holds the rate mode,
 * an explicit rate and a byte of flags. Changes go through setters that record an
 * UndoLaborAsgnEdit and invalidate the project's assignment cache. The many nested Field classes
 * expose the assignment to grids, imports and reports: they read through computeData, and their
 * putData calls the setters and then commitChange. Persistence runs through processColumns for the
 * assignment table and through writeExternal and readExternal for streams. After a stream load,
 * relink swaps the placeholder resource, job class and skills for the sandbox's own objects, and
 * NoResource carries the record number of an assignment that has no resource.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadProvider;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldContextException;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.IndirectField;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.MinimalHierarchyMaskingField;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.ReferenceInterface;
import com.selsaza.psnext.fieldengine.SkillsProvider;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.GappedWorkSlotList;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.mywork.MyTaskTreeNode;
import com.selsaza.psnext.mywork.TimesheetTreeNode;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import com.selsaza.psnext.fieldengine.FieldDataComparator;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.IteratorListModel;
import java.util.TreeSet;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;

/**
 * This class represents a labor assignment of a resource to a task.
 */
public class LaborAssignment extends Assignment implements
    PermanentFieldDataProvider, JobClassificationProvider, SkillsProvider,
    ForumThreadProvider, ResAssignmentCostSourceField.Accessor {
    /**
     * Shared by toString, which formats the LabAsgnName pattern, and by every nested field for its
     * label and its FieldPutDataException messages.
     */
    public static ResourceBundle resources = ExtResourceBundle
        .getBundle("projectplanner.LaborAssignment");

    /**
     * Streams also carry their own format number: writeExternal writes 3 first, and readExternal
     * branches on that number rather than on this UID.
     */
    public static final long serialVersionUID = 825394120163181402L;

    /**
     * XML descriptor for the row number column, passed to NumField.
     */
    public static XMLFieldItem numItem = new XMLFieldItem("#", false, false);

    /**
     * XML descriptor passed to IdField, which shows the resource's id field.
     */
    public static XMLFieldItem resCodeItem = new XMLFieldItem("ResCode", true,
        false);

    /**
     * XML descriptor passed to RBSField.
     */
    public static XMLFieldItem rbsItem = new XMLFieldItem("RBS", true, false);

    /**
     * XML descriptor passed to NameField, which shows the resource's name.
     */
    public static XMLFieldItem resourceNameItem = new XMLFieldItem(
        "ResourceName", true, false);

    /**
     * Units are written without a unit suffix; RateField uses this descriptor.
     */
    public static XMLFieldItem unitsItem = new XMLFieldItem("Units",
        new FieldRateData.XMLUnitlessFormat(true));

    /**
     * Used by ActualEffortField.
     */
    public static XMLFieldItem actualWorkItem = new XMLFieldItem("ActualWork");

    public static XMLFieldItem actualCostItem = new XMLFieldItem("ActualCost");

    /**
     * Used by RemainingEffortField.
     */
    public static XMLFieldItem remainingWorkItem = new XMLFieldItem(
        "RemainingWork");

    public static XMLFieldItem remainingCostItem = new XMLFieldItem(
        "RemainingCost", true, false);

    /**
     * Used by TotalEffortField.
     */
    public static XMLFieldItem workItem = new XMLFieldItem("Work");

    public static XMLFieldItem costItem = new XMLFieldItem("Cost", true, false);

    public static XMLFieldItem baseEffortItem = new XMLFieldItem("BaseEffort");

    public static XMLFieldItem baseCostItem = new XMLFieldItem("BaseCost");

    /**
     * Used by AvailEffortField.
     */
    public static XMLFieldItem availableEffortItem = new XMLFieldItem(
        "AvailableEffort", true, false);

    public static XMLFieldItem remainingDelayItem = new XMLFieldItem(
        "RemainingDelay");

    public static XMLFieldItem startItem = new XMLFieldItem("Start", true,
        false);

    public static XMLFieldItem remainingStartItem = new XMLFieldItem(
        "RemainingStart", true, false);

    public static XMLFieldItem finishItem = new XMLFieldItem("Finish");

    public static XMLFieldItem baseStartItem = new XMLFieldItem("BaseStart");

    public static XMLFieldItem baseFinishItem = new XMLFieldItem("BaseFinish");

    public static XMLFieldItem taskItem = new XMLFieldItem("Task");

    public static XMLFieldItem resourceItem = new XMLFieldItem("Resource");

    public static XMLFieldItem distributionTypeItem = new XMLFieldItem(
        "DistributionType", 1001);

    public static XMLFieldItem allowNonUniformItem = new XMLFieldItem(
        "AllowNonUniform");

    /**
     * Written in percent format; AllocatedPercentField uses it.
     */
    public static XMLFieldItem allocatedPercentItem = new XMLFieldItem(
        "AllocatedPercent", FieldDoubleData.percentFormat);

    public static XMLFieldItem acwpItem = new XMLFieldItem("ACWP",
        FieldDoubleData.percentFormat);

    public static XMLFieldItem bcwpItem = new XMLFieldItem("BCWP",
        FieldDoubleData.percentFormat);

    public static XMLFieldItem bcwsItem = new XMLFieldItem("BCWS",
        FieldDoubleData.percentFormat);

    /**
     * Used by XMLCalendarUIDField, which maps the assignment's calendar to a numeric UID.
     */
    public static XMLFieldItem calendarUidItem = new XMLFieldItem("CalendarUID");

    /**
     * Used by DesiredJobClassField for the assignment's own, wanted job class.
     */
    public static XMLFieldItem desiredJcItem = new XMLFieldItem("DesiredJC",
        false, false);

    public static XMLFieldItem desiredSkillItem = new XMLFieldItem(
        "DesiredSkill", false, false);

    /**
     * The assignee. It is a LaborResource for a concrete assignment and null for none. Between
     * readExternal and relink it holds whatever object was deserialized. hasLaborResource and
     * getResource treat anything that is not a LaborResource as having no resource.
     */
    private Resource assignedResource;

    /**
     * The wanted job class. getEffectiveJobClassification uses it only when there is no labor
     * resource. It is streamed as its toDummy form and swapped for the sandbox's instance in
     * relink.
     */
    private JobClassification jobClassification;

    /**
     * Wanted skills. setSkills and undo swap the whole list object, while replaceSkills refills
     * the current list in place.
     */
    private LinkedNodeList skills;

    /**
     * Milliseconds at construction or copy, since copyFrom stamps a new time. It is the second
     * sort key of compareAssignment and the value of CreateDateField.
     */
    private long creationTime;

    /**
     * Chooses the rate source in getRateIterator and getRateAt. It is -1 when built without a
     * project, which makes setTask load the project default.
     */
    private int rateMode;

    /**
     * The explicit rate used when rateMode is 1; CostRateField edits it.
     */
    private double rate;

    /**
     * A bit set of the four flags below. writeExternal writes the whole byte, but readExternal
     * restores only the closed and non-uniform bits.
     */
    private byte flags;

    // Bits of the flags field
    private static final int CLOSED_FLAG = 1;

    /**
     * Set by updateChangeFlags when start or finish moved; ScheduleChangedField reads it.
     */
    private static final int CHANGED_START_FLAG = 2;

    /**
     * Set by updateChangeFlags when total effort changed; TotalEffortChangedField reads it.
     */
    private static final int CHANGED_EFFORT_FLAG = 4;

    // rates may differ between the assignment's slots
    private static final int NON_UNIFORM_FLAG = 8;

    /**
     * Empty assignment for streaming. With no task, rateMode becomes -1 until setTask or
     * readExternal sets it.
     */
    public LaborAssignment() {
        this(null, null, null, false);
    }

    /**
     * Builds an assignment on a task, taking its time scales and units from the resource when one
     * is given. When loading is true, that flag is passed to the Assignment constructor.
     */
    public LaborAssignment(Sandbox sandbox, Task task, LaborResource resource, boolean loading) {
        super(task, loading);
        assignedResource = null;
        jobClassification = null;
        skills = new LinkedNodeList<>();
        skills.setUnique(true);
        // The time scales must be set before setResource, because setResource compares
        // getTimeScale, which reads effortTimeScale, with the resource's scale.
        super.rateTimeScale = resource != null ? resource.getDefaultRateTimeScale() : TimeScale.DEFAULT_RATE_SCALE;
        super.effortTimeScale = resource != null ? resource.getEffortTimeScale() : TimeScale.DEFAULT_EFFORT_SCALE;
        // Each new assignment gets a fresh stamp, which breaks ties between assignments of the
        // same task in compareAssignment.
        creationTime = new Date().getTime();
        flags = 0;
        // Sets the project's default rate mode, or -1 when the task or its project is null; rate
        // starts at 0.0 either way.
        initRateMode(task);
        rate = 0.0;
        // setResource records undo, tells the task its resources changed and clears the project's
        // assignment cache; the resource's default units are applied after it.
        if (resource != null) {
            setResource(resource);
            setUnits(resource.getDefaultUnits());
        }
        // Sandbox defaults are applied only in the client process and only after the resource and
        // units are set.
        if (sandbox != null && Util.isClient()) {
            FieldSandboxUtilities.applyDefaultValues(sandbox, this);
        }
    }

    public LaborAssignment(Sandbox sandbox, Task task, LaborResource resource) {
        this(sandbox, task, resource, false);
    }

    /**
     * Does not chain to another constructor, so every field comes from copyFrom.
     */
    public LaborAssignment(LaborAssignment assignment) {
        copyFrom(assignment);
    }

    /**
     * Copies the other assignment's state into this one. The resource and job class are shared by
     * reference, but skills becomes a clone, so a later setSkills on either side does not swap the
     * other's list.
     */
    public void copyFrom(LaborAssignment assignment) {
        super.copyFrom(assignment);
        assignedResource = assignment.assignedResource;
        jobClassification = assignment.jobClassification;
        skills = (LinkedNodeList) assignment.skills.clone();
        // The creation time is not copied, so a copy made later sorts after its source on the same
        // task in compareAssignment.
        creationTime = new Date().getTime();
        flags = assignment.flags;
        rateMode = assignment.rateMode;
        rate = assignment.rate;
    }

    /**
     * Builds the extended-field block for processColumns. For every field of type 64 in the
     * sandbox's field list, it stores the field's user data for this assignment over the given
     * iterator, using the field's own roll-up operator. processColumns passes null in its
     * single-assignment branch.
     */
    private UserDataBlock buildUserDataBlock(ExtIterator assignments) {
        UserDataBlock block = new UserDataBlock();
        Sandbox sandbox = getProject().getSandbox();
        ExtIterator fields = sandbox.getFieldList().getFieldsOfType(64);
        fields.reset();
        while (fields.hasNext()) {
            Field field = (Field) fields.next();
            block.setUserData(field, field.getUserData(sandbox, this, assignments, field.getRollUpOperator()));
        }
        return block;
    }

    /**
     * Serves both writing and reading the assignment row. When control is not writing, the values
     * passed are placeholders such as 0, 0.0, -1 dates and null user data, and the aggregation
     * loop is skipped.
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        boolean writing = control.isWriting();
        Task summaryTask = getTask().getSummaryTask();
        ExtIterator iterator = null;
        // Key columns come first and are the only ones passed true. Rows without a labor resource
        // store resource id 0, and the work package is the summary task's id or 0.
        processColumn(control, AssignmentTableDef.projectId, getProject().getInternalId(), true);
        processColumn(control, AssignmentTableDef.taskId, getTask().getInternalId(), true);
        processColumn(control, AssignmentTableDef.resourceId, hasLaborResource() ? assignedResource.getInternalId() : 0L, true);
        processColumn(control, AssignmentTableDef.workPackageId, summaryTask != null ? summaryTask.getInternalId() : 0L, false);
        // With resource aggregation mode 1 on the project and a task that aggregates resources,
        // one row sums every matching assignment. For example, A (start 10, finish 20, actual 6,
        // remaining 4) and B (start 15, finish 30, actual 0, remaining 10) give start 10, finish
        // 30, actual 6, remaining 14.
        if (getProject().getResourceAggregation() == 1 && getTask().aggregatesResources()) {
            // Values are combined over all assignments of this resource on the task
            long start = java.lang.Long.MAX_VALUE;
            // MIN and MAX sentinels let the first assignment's dates win the min and max below; if
            // nothing is iterated, they stay as they are and are passed to getDate.
            long finish = java.lang.Long.MIN_VALUE;
            long lastActual = java.lang.Long.MIN_VALUE;
            long remainingStart = java.lang.Long.MAX_VALUE;
            double actualEffort = 0.0;
            double remainingEffort = 0.0;
            long duration = 0L;
            // -1 stands for no date here, as in the EARLY_START and LATE_FINISH placeholders.
            long resumeDate = -1L;
            long actualStart = -1L;
            long actualFinish = -1L;
            double percentComplete = 0.0;
            int count = 0;
            boolean closed = false;
            if (writing) {
                WorkSlotList list = new GappedWorkSlotList();
                // The iterator is kept in a variable because buildUserDataBlock receives the same
                // one at the end. getResource is cast here, so it is null when this assignment has
                // no labor resource.
                iterator = new LaborAssignmentIterator(getTask().getAssignments(true), (LaborResource) getResource());
                boolean allCompleted = true;
                // Both closed and allCompleted start true, and any assignment that is not closed
                // or not completed clears them.
                closed = true;
                iterator.reset();
                while (iterator.hasNext()) {
                    LaborAssignment assignment = (LaborAssignment) iterator.next();
                    // Actual and remaining slots of every assignment go into one gapped list,
                    // whose totalDuration on the task's work calendar becomes the duration column.
                    assignment.addActualSlots(list);
                    assignment.addRemainingSlots(list);
                    start = Math.min(start, assignment.getStart());
                    finish = Math.max(finish, assignment.getFinish());
                    lastActual = Math.max(lastActual, assignment.getLastActualDate(true));
                    remainingStart = Math.min(remainingStart, assignment.getRemainingStart());
                    actualEffort += assignment.getActualEffort();
                    remainingEffort += assignment.getRemainingEffort();
                    if (!assignment.isCompleted()) {
                        allCompleted = false;
                    }
                    if (!assignment.isClosed()) {
                        closed = false;
                    }
                }
                duration = list.totalDuration(getTask().getWorkCalendar());
                // The resume date is the earlier of the first remaining date and the last actual
                // date. For example, last actual 100 and remaining start 120 give 100.
                resumeDate = remainingStart < lastActual ? remainingStart : lastActual;
                // An actual start is stored only if work resumed after the start, and an actual
                // finish only if the resume date reached the finish; otherwise -1 is stored.
                actualStart = resumeDate > start ? start : -1L;
                actualFinish = resumeDate >= finish ? finish : -1L;
                // Percent is 1.0 when all are completed; otherwise it is actual over actual plus
                // remaining, and 0.0 when no actual effort exists. In the example above, 6 / (6 +
                // 14) = 0.3.
                if (allCompleted) {
                    percentComplete = 1.0;
                } else {
                    percentComplete = actualEffort == 0.0 ? 0.0 : actualEffort / (actualEffort + remainingEffort);
                }
            }
            processColumn(control, AssignmentTableDef.duration, duration, false);
            processColumn(control, AssignmentTableDef.start, getDate(start), false);
            processColumn(control, AssignmentTableDef.finish, getDate(finish), false);
            // Early start and late finish come from the task in both branches, not from the
            // assignments.
            processColumn(control, AssignmentTableDef.EARLY_START, getDate(writing ? getTask().getEarlyStart() : -1L), false);
            processColumn(control, AssignmentTableDef.LATE_FINISH, getDate(writing ? getTask().getLateFinish() : -1L), false);
            processColumn(control, AssignmentTableDef.actualStart, getDate(actualStart), false);
            processColumn(control, AssignmentTableDef.actualFinish, getDate(actualFinish), false);
            processColumn(control, AssignmentTableDef.actualEffort, actualEffort, false);
            processColumn(control, AssignmentTableDef.percentComplete, percentComplete, false);
            processColumn(control, AssignmentTableDef.completedDate, getDate(resumeDate), false);
            processColumn(control, AssignmentTableDef.remainingEffort, remainingEffort, false);
            processColumn(control, AssignmentTableDef.closed, closed, false);
            // When writing, the user data is rolled up over the same iterator that built the sums.
            processColumn(control, AssignmentTableDef.extendedFields, writing ? buildUserDataBlock(iterator) : null, false);
        } else {
            // Single-assignment branch: the values come straight from this assignment's getters
            // and are guarded by writing, except for the actual dates, completion date and closed
            // flag, which are read in both directions.
            processColumn(control, AssignmentTableDef.duration, writing ? getDuration() : 0L, false);
            processColumn(control, AssignmentTableDef.start, getDate(writing ? getStart() : 0L), false);
            processColumn(control, AssignmentTableDef.finish, getDate(writing ? getFinish() : 0L), false);
            processColumn(control, AssignmentTableDef.EARLY_START, getDate(writing ? getTask().getEarlyStart() : -1L), false);
            processColumn(control, AssignmentTableDef.LATE_FINISH, getDate(writing ? getTask().getLateFinish() : -1L), false);
            processColumn(control, AssignmentTableDef.actualStart, getDate(getActualStart()), false);
            processColumn(control, AssignmentTableDef.actualFinish, getDate(getActualFinish()), false);
            processColumn(control, AssignmentTableDef.actualEffort, writing ? getActualEffort() : 0.0, false);
            // A finished task forces 1.0, whatever the assignment's own percent is.
            processColumn(control, AssignmentTableDef.percentComplete, writing ? getTask().isFinished() ? 1.0 : getPercentComplete() : 0.0, false);
            processColumn(control, AssignmentTableDef.completedDate, getDate(getResumeDate()), false);
            processColumn(control, AssignmentTableDef.remainingEffort, writing ? getRemainingEffort() : 0.0, false);
            processColumn(control, AssignmentTableDef.closed, isClosed(), false);
            processColumn(control, AssignmentTableDef.extendedFields, writing ? buildUserDataBlock((ExtIterator) null) : null, false);
        }
    }

    /**
     * Goes through the copy constructor, so the clone gets a new creation time.
     */
    @Override
    public java.lang.Object clone() {
        return new LaborAssignment(this);
    }

    /**
     * Formats task, resource and record id with the LabAsgnName pattern; the resource shows as
     * whatever MessageFormat makes of null when none is set.
     */
    @Override
    public String toString() {
        return MessageFormat.format(resources.getString("LabAsgnName"), getTask(), assignedResource, Long.valueOf(getRecordId()));
    }

    /**
     * Two labor assignments are equal when task key, project id, version and record id match; the
     * resource, skills and flags are not compared.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LaborAssignment) {
            LaborAssignment assignment = (LaborAssignment) o;
            return getTaskKey() == assignment.getTaskKey() && getProjectID() == assignment.getProjectID()
                && getVersion() == assignment.getVersion() && getRecordId() == assignment.getRecordId();
        }
        return false;
    }

    /**
     * initRateMode reads the project from the task argument, so it may run before super.setTask
     * attaches the task. An assignment built without a project picks up the default here.
     */
    @Override
    public void setTask(Task task) {
        if (rateMode < 0) {
            initRateMode(task);
        }
        super.setTask(task);
    }

    /**
     * The order of writes must match readExternal exactly. The format number comes first, then the
     * superclass data, the resource's serial form or null, the job class dummy or null, the skill
     * count and skill dummies, the creation time, rate mode, rate and the flag byte.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(3);
        super.writeExternal(output);
        output.writeObject(assignedResource != null ? assignedResource.getSerialForm() : assignedResource);
        if (jobClassification != null) {
            output.writeObject(jobClassification.toDummy());
        } else {
            output.writeObject(jobClassification);
        }
        output.writeInt(skills.size());
        for (Skill skill : (LinkedNodeList<Skill>) skills) {
            output.writeObject(skill.toDummy());
        }
        output.writeLong(creationTime);
        output.writeInt(rateMode);
        output.writeDouble(rate);
        output.writeByte(flags);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Example of the version branches: version 0 reads no closed flag and no rate; version 1
        // reads a closed boolean; version 2 also reads rateMode and rate; version 3 reads a flag
        // byte instead of the boolean.
        int version = input.readInt();
        super.readExternal(input);
        assignedResource = (Resource) input.readObject();
        // A NoResource placeholder hands its number to the record id and is then dropped.
        // getResourceId then returns that record id.
        if (assignedResource instanceof NoResource) {
            setRecordId((int) ((NoResource) assignedResource).getInternalId());
            assignedResource = null;
        }
        // The job class and skills read here are the streamed dummies; relink replaces them with
        // sandbox objects.
        jobClassification = (JobClassification) input.readObject();
        // Skills are appended to the list made by the constructor, which is empty after the no-arg
        // constructor.
        for (int count = input.readInt(); count > 0; count--) {
            skills.add(input.readObject());
        }
        creationTime = input.readLong();
        if (version >= 1 && version < 3) {
            setFlag(CLOSED_FLAG, input.readBoolean());
        }
        // Streams before version 2 have no rate data, so rateMode becomes 0, which uses the
        // resource's own rates.
        if (version >= 2) {
            rateMode = input.readInt();
            rate = input.readDouble();
        } else {
            rateMode = 0;
        }
        if (version >= 3) {
            // The closed and non-uniform bits are kept from the stored byte. The changed-start
            // and changed-effort bits written by writeExternal are not restored.
            byte stored = input.readByte();
            // Only bit 1 of the stored byte is copied into the closed flag.
            restoreClosedFlag(stored);
            setFlag(NON_UNIFORM_FLAG, (stored & NON_UNIFORM_FLAG) != 0);
        }
    }

    /**
     * False for null and for any Resource that is not a LaborResource, such as a NoResource or an
     * unresolved placeholder.
     */
    public boolean hasLaborResource() {
        return assignedResource instanceof LaborResource;
    }

    /**
     * Adds the resource's id to the requirements through addIdTwo when the sandbox's labor
     * resources do not yet hold it.
     */
    @Override
    public void collectRequirements(Sandbox sandbox, ValidateRequirements requirements) {
        super.collectRequirements(sandbox, requirements);
        if (hasLaborResource() && sandbox.getLaborResources().find(assignedResource.getInternalId()) == null) {
            requirements.addIdTwo(assignedResource.getInternalId());
        }
    }

    /**
     * Runs only when bindToSandbox succeeds and returns that outcome. A labor resource is looked
     * up again by internal ID. If it is missing, the assignment is left without a resource and the
     * status, if given, is marked purged. A null resource still goes through setResource so the
     * cache is invalidated, and a resource of any other type is left as it is.
     */
    @Override
    public boolean relink(Sandbox sandbox, SoftAssignmentStatus status) {
        if (bindToSandbox(sandbox, true)) {
            if (assignedResource instanceof LaborResource) {
                LaborResource resource = sandbox.getLaborResources().find(assignedResource.getInternalID());
                if (resource == null && status != null) {
                    status.markPurged();
                }
                setResource(resource);
            } else if (assignedResource == null) {
                setResource((Resource) null);
            }
            if (jobClassification != null) {
                // The job class is swapped for the sandbox's instance through getFromSandbox.
                jobClassification = jobClassification.getFromSandbox(sandbox);
            }
            // Each skill is swapped for the object that resolveIn returns, through the list
            // iterator. A skill that cannot be resolved is removed and not replaced.
            ExtListIterator iterator = skills.extListIterator();
            iterator.reset();
            while (iterator.hasNext()) {
                Skill skill = ((Skill) iterator.next()).resolveIn(sandbox);
                if (skill != null) {
                    iterator.remove();
                    iterator.add(skill);
                    continue;
                }
                iterator.remove();
            }
            return true;
        }
        return false;
    }

    /**
     * Undo is recorded and the task is told only when the resource object actually changes. The
     * time-scale check and the cache invalidation run on every call, including a call with the
     * same resource.
     */
    public void setResource(Resource resource) {
        if (this.assignedResource != resource) {
            recordUndo();
            this.assignedResource = resource;
            if (getTask() != null) {
                getTask().resourcesChanged();
                markDirty();
            }
        }
        // The resource needs a personal calendar, and exactly one side must be on the unit scale.
        // For example, a unit-scale resource on an assignment with an hourly effort scale makes
        // the assignment unit-scale too.
        if (resource instanceof LaborResource && ((LaborResource) resource).getPersonalCalendar() != null
            && (resource.getTimeScale() == TimeScale.unit) != (getTimeScale() == TimeScale.unit)) {
            setTimeScale(resource.getTimeScale());
        }
        if (getProject() != null) {
            getProject().assignmentCache.invalidate();
        }
    }

    @Override
    public Resource getResource() {
        // A non-labor assignee, such as a placeholder left by readExternal, is reported as no
        // resource.
        if (hasLaborResource()) {
            return assignedResource;
        }
        return null;
    }

    /** without a calendar of its own the assignment follows its resource's schedule (see resourceIdFor) */
    @Override
    public WorkSchedule resolveWorkSchedule() {
        return getWorkSchedule() == null && getResource() != null ? getResource().getWorkSchedule() : super.resolveWorkSchedule();
    }

    /**
     * With no resource, the record id stands in, so assignments without a resource on the same
     * task still get distinct ids. For example, a NoResource with number 42 yields 42 after
     * readExternal.
     */
    @Override
    public long getResourceId() {
        if (assignedResource != null) {
            return assignedResource.getInternalId();
        }
        return getRecordId();
    }

    /** The resource id, which identifies the assignment within its task (same as getResourceId). */
    public long getResourceId2() {
        return getResourceId();
    }

    public long getAssignedResourceId() {
        return getResourceId();
    }

    /**
     * The resource's organization, or the task's when there is no labor resource.
     */
    @Override
    public Organization getOrganization() {
        if (hasLaborResource()) {
            return assignedResource.getOrganization();
        }
        return getTaskOrganization();
    }

    /**
     * Prefers the labor resource, then the wanted job class, and otherwise returns null.
     */
    @Override
    public java.lang.Object getAssignee() {
        if (hasLaborResource()) {
            return assignedResource;
        }
        if (jobClassification != null) {
            return jobClassification;
        }
        return null;
    }

    @Override
    public FieldCostData getCostData() {
        // the work done and the work left, at the assignment's rate
        return new FieldCostData(getSandbox(), getActualCost() + getRemainingCost());
    }

    /** costs are counted at the rate of the assignment's rate mode (the resource's in mode 0) */
    @Override
    protected double costRateAt(long date) {
        // Uses getRateAt, so the rate mode and its fallbacks apply to costs as well.
        return getRateAt(date);
    }

    /**
     * Example: with flags 0101, setFlag(4, false) gives 0001, and setFlag(8, true) gives 1001.
     */
    public void setFlag(int flag, boolean value) {
        if (value) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Replaces only the closed bit. For example, with flags 1000 and a stored value of 0011, the
     * result is 1001, because bit 2 of the stored value is ignored.
     */
    private void restoreClosedFlag(int value) {
        flags &= ~CLOSED_FLAG;
        flags |= value & CLOSED_FLAG;
    }

    /**
     * A null previous state marks both start and effort as changed. Otherwise start counts as
     * changed if either start or finish differs, and effort if total effort differs by any amount,
     * since the comparison is exact.
     */
    public void updateChangeFlags(LaborAssignment previous) {
        if (previous == null) {
            setFlag(CHANGED_START_FLAG, true);
            setFlag(CHANGED_EFFORT_FLAG, true);
        } else {
            setFlag(CHANGED_START_FLAG, getStart() != previous.getStart() || getFinish() != previous.getFinish());
            setFlag(CHANGED_EFFORT_FLAG, getTotalEffort() != previous.getTotalEffort());
        }
    }

    @Override
    public int getFieldDataProviderId() {
        // The same 5 that the nested fields pass as their first constructor argument;
        // RecordUniqueIDField takes that number as a parameter instead.
        return 5;
    }

    @Override
    public long getInternalId() {
        // The assignment has no internal id of its own and always reports -1; its identity comes
        // from the task key and record id, as in equals.
        return -1L;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
        return ((Sandbox) sandbox).getFieldList();
    }

    /**
     * A unit-scale labor resource forces the unit scale; otherwise the assignment's own effort
     * scale is used.
     */
    @Override
    public TimeScale getTimeScale() {
        if (hasLaborResource() && assignedResource.getTimeScale() == TimeScale.unit) {
            return TimeScale.unit;
        }
        return super.effortTimeScale;
    }

    /**
     * Records undo and invalidates cache part 8 before the new value is stored, and only when the
     * object differs.
     */
    public void setJobClassification(JobClassification jobClassification) {
        if (this.jobClassification != jobClassification) {
            recordUndo();
            if (getProject() != null) {
                getProject().assignmentCache.invalidate(8);
            }
            this.jobClassification = jobClassification;
            markDirty();
        }
    }

    public JobClassification getJobClassification() {
        return jobClassification;
    }

    /**
     * A resource's job class overrides the wanted one, so setJobClassification has no visible
     * effect while a resource is assigned.
     */
    @Override
    public JobClassification getEffectiveJobClassification() {
        if (getResource() != null) {
            return getResource().getJobClassification();
        }
        return getJobClassification();
    }

    /**
     * Clears and refills the current list in place from the iterator, invalidating cache part 9.
     * No undo is recorded, unlike setSkills.
     */
    public void replaceSkills(ExtIterator iterator) {
        if (getProject() != null) {
            getProject().assignmentCache.invalidate(9);
        }
        skills.clear();
        iterator.reset();
        while (iterator.hasNext()) {
            Skill skill = (Skill) iterator.next();
            skills.add(skill);
        }
        markDirty();
    }

    /** Sets the skills to the iterator's items (the Assign dialog's pick), as setSkills does. */
    public void setSkillsFrom(ExtIterator iterator) {
        // Copies the items into a new list, so setSkills always sees a different object and
        // records undo.
        LinkedNodeList list = new LinkedNodeList<>();
        for (iterator.reset(); iterator.hasNext();)
            list.add(iterator.next());
        setSkills(list);
    }

    /**
     * Adopts the given list object without copying it. Undo is recorded only when the object
     * differs, but the assignment is marked dirty on every call.
     */
    public void setSkills(LinkedNodeList skills) {
        if (this.skills != skills) {
            recordUndo();
            this.skills = skills;
        }
        markDirty();
    }

    /**
     * A labor resource's skills replace the wanted list, as with the job class.
     */
    @Override
    public LinkedNodeList getEffectiveSkills() {
        if (hasLaborResource()) {
            return ((LaborResource) getResource()).getEffectiveSkills();
        }
        return skills;
    }

    public LinkedNodeList getSkills() {
        return skills;
    }

    /** The job class the assignment works under: the resource's when it has one, else its own (getEffectiveJobClassification). */
    public JobClassification getAssignedJobClassification() {
        return getEffectiveJobClassification();
    }

    /** Whether the rate may differ between the slots (the rate then follows the effort). */
    public boolean isAllowNonUniform() {
        return hasFlag(NON_UNIFORM_FLAG);
    }

    public void setAllowNonUniform(boolean allow) {
        setFlag(NON_UNIFORM_FLAG, allow);
    }

    /** Same as isAllowNonUniform. */
    public boolean isEffortDriven() {
        return isAllowNonUniform();
    }

    /** Same as setAllowNonUniform. */
    public void setEffortDriven(boolean effortDriven) {
        setAllowNonUniform(effortDriven);
    }

    /** The rate slots (same as rateSlotIterator). */
    public ExtIterator getRateSlots() {
        return rateSlotIterator();
    }

    /**
     * Two-way check. Every given skill must be in the list by contains, and every own skill must
     * appear in the iterator by identity. For example, own {A, B} against {A} fails in the second
     * loop, and own {A} against {A, B} fails in the first. Repeats in the iterator do not matter.
     */
    public boolean hasSameSkills(ExtIterator iterator) {
        iterator.reset();
        while (iterator.hasNext()) {
            Skill skill = (Skill) iterator.next();
            if (!skills.contains(skill)) {
                return false;
            }
        }
        // The iterator is reset again for each own skill, so this half costs own count times
        // iterator length.
        ExtIterator ownSkills = skills.extIterator();
        ownSkills.reset();
        while (ownSkills.hasNext()) {
            Skill skill = (Skill) ownSkills.next();
            boolean found = false;
            iterator.reset();
            while (iterator.hasNext()) {
                if (skill == (Skill) iterator.next()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first given skill that is in the list; an empty iterator gives false.
     */
    public boolean hasAnySkill(ExtIterator iterator) {
        iterator.reset();
        while (iterator.hasNext()) {
            Skill skill = (Skill) iterator.next();
            if (skills.contains(skill)) {
                return true;
            }
        }
        return false;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public double getRate() {
        return rate;
    }

    /**
     * Records no undo; only tells the project that rates changed.
     */
    public void setRate(double rate) {
        this.rate = rate;
        Project project = getProject();
        if (project != null) {
            project.ratesChanged();
        }
    }

    // Rate mode 1 uses the explicit rate, 2 to 5 the rates of the job
    // classification or organization, any other the resource's own rates.
    @Override
    public ExtIterator getRateIterator() {
        // Cases 2 to 5 break out when their source is missing, and the method then returns null.
        // Without a labor resource, organization rates are used when the project uses them and the
        // task has an organization; otherwise the wanted job class is used, and failing both the
        // result is null.
        if (hasLaborResource()) {
            switch (rateMode) {
                case 1:
                    // Mode 1 yields a single slot covering 0 to Long.MAX_VALUE at the explicit
                    // rate.
                    return new OneObjectExtIterator(new DatedDoubleSlot(0L, java.lang.Long.MAX_VALUE, rate));
                case 2:
                    {
                        JobClassification classification = getJobClassification();
                        if (classification != null) {
                            return classification.getRateIterator();
                        }
                        break;
                    }
                case 3:
                    {
                        Organization organization = getTaskOrganization();
                        if (organization != null) {
                            return organization.getRateIterator();
                        }
                        break;
                    }
                case 4:
                    {
                        // Unlike mode 2, which uses only the wanted job class, mode 4 prefers the
                        // resource's job class.
                        JobClassification classification = getEffectiveJobClassification();
                        if (classification != null) {
                            return classification.getRateIterator();
                        }
                        break;
                    }
                case 5:
                    {
                        // Unlike mode 3, which uses the task's organization, mode 5 uses the
                        // assignment's own, which is the resource's organization.
                        Organization organization = getOrganization();
                        if (organization != null) {
                            return organization.getRateIterator();
                        }
                        break;
                    }
                default:
                    return ((LaborResource) assignedResource).getRateIterator();
            }
        } else {
            if (getProject().usesOrganizationRates()) {
                Organization organization = getTaskOrganization();
                if (organization != null) {
                    return organization.getRateIterator();
                }
            }
            if (jobClassification != null) {
                return jobClassification.getRateIterator();
            }
        }
        return null;
    }

    @Override
    public double getRateAt(long date) {
        // Mirrors getRateIterator, but when a mode's source is missing the break falls through to
        // the resource's own rate. For example, mode 2 with no wanted job class returns the
        // resource's rate at the date.
        if (hasLaborResource()) {
            switch (rateMode) {
                case 1:
                    return rate;
                case 2:
                    {
                        JobClassification classification = getJobClassification();
                        if (classification != null) {
                            return classification.getRateAt(date);
                        }
                        break;
                    }
                case 3:
                    {
                        Organization organization = getTaskOrganization();
                        if (organization != null) {
                            return organization.getRateAt(date);
                        }
                        break;
                    }
                case 4:
                    {
                        JobClassification classification = getEffectiveJobClassification();
                        if (classification != null) {
                            return classification.getRateAt(date);
                        }
                        break;
                    }
                case 5:
                    {
                        Organization organization = getOrganization();
                        if (organization != null) {
                            return organization.getRateAt(date);
                        }
                        break;
                    }
                default:
                    return ((LaborResource) assignedResource).getRateAt(date);
            }
            return ((LaborResource) assignedResource).getRateAt(date);
        }
        // Without a labor resource the order is organization rates, then the wanted job class,
        // then 0.0.
        if (getProject().usesOrganizationRates()) {
            Organization organization = getTaskOrganization();
            if (organization != null) {
                return organization.getRateAt(date);
            }
        }
        if (jobClassification != null) {
            return jobClassification.getRateAt(date);
        }
        return 0.0;
    }

    public boolean isClosed() {
        return hasFlag(CLOSED_FLAG);
    }

    /**
     * Undo is recorded only on a real change.
     */
    public void setClosed(boolean closed) {
        if (isClosed() != closed) {
            recordUndo();
            setFlag(CLOSED_FLAG, closed);
        }
    }

    /**
     * Falls back to -1 when the task or its project is null; setTask replaces a negative mode
     * later.
     */
    public void initRateMode(Task task) {
        setRateMode(task != null && task.getProject() != null ? task.getProject().getDefaultRateMode() : -1);
    }

    @Override
    public int getRateMode() {
        return rateMode;
    }

    /**
     * Records no undo; only tells the project that rates changed.
     */
    @Override
    public void setRateMode(int rateMode) {
        this.rateMode = rateMode;
        Project project = getProject();
        if (project != null) {
            project.ratesChanged();
        }
    }

    /**
     * Beyond the inherited checks, the project must allow the field in this context.
     */
    @Override
    public boolean canEditActuals(Slot slot, FieldContext context) {
        if (super.canEditActuals(slot, context)) {
            return getTask().getProject().isFieldEditable(context);
        }
        return false;
    }

    /**
     * Whole-assignment edits pass whenever the superclass allows them, but a slot edit also needs
     * a task with fixed duration 0.0.
     */
    @Override
    public boolean canEditRate(Slot slot) {
        if (super.canEditRate(slot)) {
            return slot == null || getTask().getFixedDuration() == 0.0;
        }
        return false;
    }

    /**
     * Remaining work can be edited only on tasks whose fixed duration is 0.0, whether or not a
     * slot is given.
     */
    @Override
    public boolean canEditRemaining(Slot slot) {
        if (super.canEditRemaining(slot)) {
            return getTask().getFixedDuration() == 0.0;
        }
        return false;
    }

    public boolean overlaps(long start, long end) {
        return overlapsActuals(start, end) || overlapsRemaining(start, end);
    }

    /**
     * Sums the working time of the effective schedule over each intersection of the resource's
     * units slots with the actual slots, then with the remaining slots, weighted by the units
     * value. For example, an intersection of 8 working hours at units 0.5 adds 4. The result is
     * 0.0 without a labor resource.
     */
    public double getAvailableEffort() {
        double effort = 0.0;
        if (hasLaborResource()) {
            ExtIterator[] iterators = {assignedResource.getUnitsIterator(), super.actuals.iterator()};
            ExtIterator iterator = new SlotIntersectionIterator(iterators);
            iterator.reset();
            while (iterator.hasNext()) {
                // The loop reads current() before next(), so after reset the intersection iterator
                // already stands on its first intersection. The units value is read from
                // iterators[0], so the intersection iterator must keep that source on the slot
                // that formed the current intersection.
                Slot slot = (Slot) iterator.current();
                effort += getEffectiveSchedule().getWorkingTime(slot.getStart(), slot.getEnd())
                    * ((DatedDoubleSlot) iterators[0].current()).getValue();
                iterator.next();
            }
            ExtIterator[] remainingIterators = {assignedResource.getUnitsIterator(), super.remaining.iterator()};
            ExtIterator remainingIterator = new SlotIntersectionIterator(remainingIterators);
            remainingIterator.reset();
            while (remainingIterator.hasNext()) {
                Slot slot = (Slot) remainingIterator.current();
                effort += getEffectiveSchedule().getWorkingTime(slot.getStart(), slot.getEnd())
                    * ((DatedDoubleSlot) remainingIterators[0].current()).getValue();
                remainingIterator.next();
            }
        }
        return effort;
    }

    /**
     * Same sum as getAvailableEffort(), but each intersection is also clipped to the range from
     * start to end by a third source.
     */
    public double getAvailableEffort(long start, long end) {
        double effort = 0.0;
        if (hasLaborResource()) {
            ExtIterator[] iterators = {assignedResource.getUnitsIterator(), super.actuals.iterator(),
                new OneObjectExtIterator(new Slot(start, end))};
            ExtIterator iterator = new SlotIntersectionIterator(iterators);
            iterator.reset();
            while (iterator.hasNext()) {
                Slot slot = (Slot) iterator.current();
                effort += getEffectiveSchedule().getWorkingTime(slot.getStart(), slot.getEnd())
                    * ((DatedDoubleSlot) iterators[0].current()).getValue();
                iterator.next();
            }
            ExtIterator[] remainingIterators = {assignedResource.getUnitsIterator(), super.remaining.iterator(),
                new OneObjectExtIterator(new Slot(start, end))};
            ExtIterator remainingIterator = new SlotIntersectionIterator(remainingIterators);
            remainingIterator.reset();
            while (remainingIterator.hasNext()) {
                Slot slot = (Slot) remainingIterator.current();
                effort += getEffectiveSchedule().getWorkingTime(slot.getStart(), slot.getEnd())
                    * ((DatedDoubleSlot) remainingIterators[0].current()).getValue();
                remainingIterator.next();
            }
        }
        return effort;
    }

    /**
     * Returns the sandbox's thread for this assignment. Only when none exists and create is true
     * is a new thread built and filled. Nothing in this method adds it to
     * sandbox.getForumThreads().
     */
    @Override
    public ForumThread getThread(Sandbox sandbox, boolean create) {
        ForumThread thread = sandbox.getForumThreads().find(this);
        if (thread == null && create) {
            thread = new ForumThread();
            Task task = getTask();
            thread.setProjectId(getProject().getInternalId());
            thread.setTaskId(task.getInternalId());
            Task summaryTask = task.getSummaryTask();
            // The forum id is set to the task's id only when the task has a summary task other
            // than itself.
            if (summaryTask != null && task != summaryTask) {
                thread.setForumId(task.getInternalId());
            }
            if (getResource() != null) {
                thread.setLastReplyId(getResource().getInternalID());
            }
        }
        return thread;
    }

    /**
     * The edit copies the resource, job class, skills and closed flag when it is built, so callers
     * must call this before changing any of them. With no undo manager, or one that is not
     * recording, nothing is kept.
     */
    public void recordUndo() {
        if (ExtUndoManager.getInstance() != null && ExtUndoManager.getInstance().isRecording()) {
            // into the open undo sequence (addEdit would put it loose in the history, out of the sequence's reach)
            ExtUndoManager.getInstance().addUndo(new UndoLaborAsgnEdit());
        }
    }

    /**
     * Orders by task internal id, then by creation time, then by position in the task's assignment
     * list. A non-labor assignment on the same task always sorts after this one. For example, task
     * ids 7 and 9 give -1. If neither assignment is found in the list, diff is still 0 and the
     * result is -1.
     */
    @Override
    public int compareAssignment(Assignment assignment) {
        if (this == assignment) {
            return 0;
        }
        long diff = getTask().getInternalId() - assignment.getTask().getInternalId();
        if (diff == 0L) {
            if (!(assignment instanceof LaborAssignment)) {
                return -1;
            }
            diff = creationTime - ((LaborAssignment) assignment).creationTime;
            if (diff == 0L) {
                // Same creation time: fall back to the order within the task
                ExtIterator iterator = getTask().getAllAssignments();
                iterator.reset();
                while (iterator.hasNext()) {
                    Assignment other = (Assignment) iterator.next();
                    if (other == assignment) {
                        return 1;
                    }
                    if (other == this) {
                        return -1;
                    }
                }
            }
        }
        return diff > 0L ? 1 : -1;
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
        // In direct-edit projects the assignment itself serves the fields; otherwise a
        // LaborAssignmentHolder wraps it for the sandbox.
        if (getProject().isDirectEdit()) {
            return this;
        }
        return new FDPHolder.LaborAssignmentHolder(sandbox, this);
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    /**
     * Shows the resource's id field on the assignment row, with allowDuplicate false, so choosing
     * a resource already on the task is refused.
     */
    public static class IdField extends LaborAssignmentIndirectField {
        public static final long serialVersionUID = -2683762310361716925L;

        public IdField() {
            // Serialization only
        }

        public IdField(Sandbox sandbox) {
            super(1, 1, resources, "ID", resCodeItem,
                sandbox.getResources().idField,
                FieldDataOperator.none(), false);
        }
    }

    /**
     * Shows the resource's name. Rows of AddedLaborAssignment get the name wrapped in the
     * AddedAssignmentNameFormat pattern.
     */
    public static class NameField extends LaborAssignmentIndirectField
        implements FieldGridCellRendererProvider {
        public static final long serialVersionUID = -7387611326916404138L;

        public NameField() {
            // Serialization only
        }

        public NameField(Sandbox sandbox) {
            super(3, 1, resources, "Name", resourceNameItem,
                sandbox.getResources().nameField,
                FieldDataOperator.none(), false);
        }

        @Override
        public GridCellRenderer getCellRenderer(
            FieldCellRendererContainer container) {
            GridCellRenderer renderer = super.getCellRenderer(container);
            FieldDataProvider provider = container.getProvider();
            // The wrapper is used only when the base renderer exists. The renderer variable is
            // captured by the anonymous class, which the language allows because it is never
            // reassigned.
            if ((renderer != null) && (provider instanceof AddedLaborAssignment)) {
                return new GridCellRenderer() {
                    @Override
                    public Component prepareRenderer(
                        GridCellRendererInfo info, java.lang.Object value) {
                        java.lang.Object[] args = { value };
                        return renderer.prepareRenderer(
                            info,
                            MessageFormat.format(
                                resources.getString("AddedAssignmentNameFormat"), args));
                    }
                };
            }
            return renderer;
        }
    }

    /**
     * Row number column, mapped to the resources' number field.
     */
    protected static class NumField extends LaborAssignmentIndirectField {
        public static final long serialVersionUID = -4339443004047315736L;

        public NumField() {
            // Serialization only
        }

        public NumField(Sandbox sandbox) {
            super(0, 1, resources, "Num", numItem,
                sandbox.getResources().numberField,
                FieldDataOperator.none(), false);
        }
    }

    /**
     * Shows the resource's RBS code. Level and masking are delegated to the base field, and
     * mapProvider turns the assignment into its resource, or null.
     */
    protected static class RBSField extends LaborAssignmentIndirectField
        implements HierarchyMaskingField {
        public static final long serialVersionUID = 4661276190349862081L;

        public RBSField() {
            // Serialization only
        }

        public RBSField(Sandbox sandbox) {
            super(2, 1, resources, "RBS", rbsItem,
                sandbox.getResources().rbsField,
                FieldDataOperator.none(), false);
        }

        @Override
        public String maskLabel(FieldDataProvider fdp,
            int beforeLevel, int afterLevel) {
            return ((MinimalHierarchyMaskingField) baseField).maskLabel(
                mapProvider(fdp),
                beforeLevel, afterLevel);
        }

        @Override
        public int getLevel(FieldDataProvider fdp) {
            return ((HierarchyMaskingField) baseField).getLevel(
                mapProvider(fdp));
        }
    }

    /**
     * Read-only column for the effective job class, which is the resource's when there is one.
     * Masking, levels and data all go through getEffectiveJobClassification.
     */
    protected static class EffectiveJobClassNameField extends DefaultField
        implements HierarchyMaskingField, FieldGridCellRendererProvider {
        private static final long serialVersionUID = -4484724576880869247L;

        public EffectiveJobClassNameField() {
            // Serialization only
        }

        public EffectiveJobClassNameField(Sandbox sandbox) {
            super(5, 75, 1, resources,
                "JobClass_Name", new FieldStringData(sandbox),
                FieldDataOperator.none());
            setCalculated(true);
        }

        @Override
        public String maskLabel(FieldDataProvider fdp,
            int beforeLevel, int afterLevel) {
            JobClassification jobClassificationNn = ((LaborAssignment) fdp)
                .getEffectiveJobClassification();
            if (jobClassificationNn != null) {
                return jobClassificationNn.getMaskedCode(beforeLevel,
                    afterLevel);
            }
            // An empty label and level 0 stand for an assignment with no effective job class.
            return "";
        }

        @Override
        public int getLevel(FieldDataProvider fdp) {
            JobClassification jobClassificationNn = ((LaborAssignment) fdp)
                .getEffectiveJobClassification();
            if (jobClassificationNn != null) {
                return jobClassificationNn.getLevel();
            }
            return 0;
        }

        @Override
        public GridCellRenderer getCellRenderer(
            FieldCellRendererContainer container) {
            FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();
            FieldDataProvider provider = container.getProvider();
            // Timesheet and My Work tree rows get a plain label renderer. Any other provider is
            // cast to LaborAssignment.
            if (provider != null
                && (provider instanceof TimesheetTreeNode || provider instanceof MyTaskTreeNode))
            {
                return new GridCellLabelRenderer();
            }

            JobClassification jc = provider != null ? ((LaborAssignment) provider)
                .getEffectiveJobClassification() : null;
            textRenderer.setText(jc != null ? jc.getName() : "");
            return textRenderer;
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            if (fdp instanceof LaborAssignment) {
                JobClassification jobClz = ((LaborAssignment) fdp).getEffectiveJobClassification();
                if (jobClz != null) {
                    return new FieldHierarchyStringData(sandbox, jobClz);
                }
            }
            return new FieldStringData(sandbox, "");
        }
    }

    /**
     * Read-only list column of the effective skills. A resource's skills replace the wanted ones
     * whenever a labor resource is assigned.
     */
    protected static class EffectiveSkillsField extends DefaultField implements
        MinimalHierarchyMaskingField, FieldGridCellRendererProvider {
        private static final long serialVersionUID = -8102672491012826734L;

        public EffectiveSkillsField() {
            // Serialization only
        }

        public EffectiveSkillsField(Sandbox sandbox) {
            super(5, 71, 1, resources,
                "Effective_Skills", new FieldListData(sandbox,
                    new FieldStringData(sandbox)),
                FieldDataOperator.none());
            setCalculated(true);
        }

        @Override
        public String maskLabel(FieldDataProvider fdp,
            int beforeLevel, int afterLevel) {
            // Hierarchical representation of effective skills
            FieldListData val = new FieldListData(null, new FieldStringData());
            // Each skill's masked code becomes one list value, and the list's toString joins them.
            ExtIterator it = ((LaborAssignment) fdp).getEffectiveSkills().extIterator();
            for (it.reset(); it.hasNext();) {
                Skill currentSkill = (Skill) it.next();
                FieldStringData currentSkillCode = new FieldStringData(null,
                    currentSkill.getMaskedCode(beforeLevel, afterLevel));
                val.addValue(currentSkillCode);
            }
            return val.toString();
        }

        @Override
        public GridCellRenderer getCellRenderer(
            FieldCellRendererContainer container) {
            FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();
            // We have to display a list of values, separated by the spec'd
            // separator
            FieldDataProvider provider = container.getProvider();
            // Names are joined with FieldListData.SEPARATOR only between items. For example,
            // skills A and B give "A", the separator, then "B".
            StringBuffer text = new StringBuffer();

            if (provider != null) {
                if (provider != null
                    && (provider instanceof TimesheetTreeNode || provider instanceof MyTaskTreeNode))
                {
                    return new GridCellLabelRenderer();
                }

                ExtIterator i = ((LaborAssignment) provider)
                    .getEffectiveSkills().extIterator();
                for (i.reset(); i.hasNext();) {
                    Skill sk = (Skill) i.next();
                    if (text.length() > 0) {
                        text.append(FieldListData.SEPARATOR);
                    }
                    text.append(sk.getName());
                }
            }
            textRenderer.setText(text.toString());

            return textRenderer;
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            FieldListData fieldListData = new FieldListData(sandbox,
                new FieldStringData());

            if (fdp instanceof LaborAssignment) {
                ExtIterator it = ((LaborAssignment) fdp)
                    .getEffectiveSkills().extIterator();
                for (it.reset(); it.hasNext();) {
                    Skill sk = (Skill) it.next();
                    fieldListData.addValue(new FieldHierarchyStringData(sandbox, sk));
                }
            }

            return fieldListData;
        }
    }

    /**
     * Points at the assigned labor resource; the candidates are all of the sandbox's resources.
     */
    protected static class ResourceReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500387L;

        public ResourceReferenceField() {
            // Serialization only
        }

        public ResourceReferenceField(Sandbox sandbox) {
            super(5, 23, 16, resources,
                "Resource", new FieldReferenceData(sandbox),
                FieldDataOperator.none());
        }

        /**
         * isLoop is false because getReference returns a single object.
         */
        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[Resource]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof LaborAssignment) {
                return ((LaborAssignment) fdp).getResource();
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getResources().allItems();
            }
            return null;
        }
    }

    /**
     * Points at the effective skills, returned as an iterator, so isLoop is true. The candidates
     * are the whole skill tree.
     */
    protected static class SkillReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500389L;

        public SkillReferenceField() {
            // Serialization only
        }

        public SkillReferenceField(Sandbox sandbox) {
            super(5, 107, 16, resources, "SkillRef",
                null, new FieldReferenceData(sandbox),
                FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[Skill]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof LaborAssignment) {
                return ((LaborAssignment) fdp)
                    .getEffectiveSkills().extIterator();
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getSkills().getSubtreeIterator();
            }
            return null;
        }
    }

    /**
     * Points at the effective job class; the candidates are the whole job-class tree.
     */
    protected static class JobClassReferenceField extends ReferenceField
        implements ReferenceInterface.WithRelationships {
        public static final long serialVersionUID = 6805925807617500389L;

        /**
         * Replaced with a new empty list each time newRelationships runs.
         */
        public List items;

        public JobClassReferenceField() {
            // Serialization only
        }

        public JobClassReferenceField(Sandbox sandbox) {
            super(5, 102, 16, resources,
                "JobClassRef", null,
                new FieldReferenceData(sandbox),
                FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[JobClass]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof LaborAssignment) {
                return ((LaborAssignment) fdp).getEffectiveJobClassification();
            }
            return null;
        }

        @Override
        public java.lang.Object newRelationships(FieldSandbox sandbox) {
            // The field itself serves as the relationship holder, starting with an empty items
            // list.
            items = new LinkedNodeList<>();
            return this;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox)
                    .getJobClassifications().getSubtreeIterator();
            }
            return null;
        }

    }

    /**
     * Points at the assignment's organization: the resource's, or the task's when there is no
     * resource.
     */
    protected static class OrganizationReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500389L;

        public OrganizationReferenceField() {
            // Serialization only
        }

        public OrganizationReferenceField(Sandbox sandbox) {
            super(5, 108, 16, resources,
                "OrgRef", null, new FieldReferenceData(
                    sandbox),
                FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[Organization]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof LaborAssignment) {
                return ((LaborAssignment) fdp).getOrganization();
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox)
                    .getOrganizations().getSubtreeIterator();
            }
            return null;
        }
    }

    /**
     * Shows a field of the assigned resource on the assignment row, and lets the user pick a
     * resource. The candidates come from iterate, a chosen resource is applied in combineProvider,
     * and an empty value clears it in putData.
     */
    public static class LaborAssignmentIndirectField extends IndirectField
        implements FieldGridCellEditorProvider,
        FieldGridCellRendererProvider {
        public static final long serialVersionUID = -539238828291998248L;

        /**
         * When true, picking a resource that is already on the task returns that other assignment
         * instead of failing.
         */
        private boolean allowDuplicate;

        public LaborAssignmentIndirectField() {
            // Serialization only
        }

        public LaborAssignmentIndirectField(int id, int flags,
            ResourceBundle rb, String name, Field field,
            FieldDataOperator sumRollUp, boolean allowDuplicate) {
            super(5, id, flags, rb, name,
                field, sumRollUp);
            this.allowDuplicate = allowDuplicate;
        }

        public LaborAssignmentIndirectField(int id, int flags,
            ResourceBundle rb, String name, XMLFieldItem xmlInfo,
            Field field,
            FieldDataOperator sumRollUp, boolean allowDuplicate) {
            super(5, id, flags, rb, name,
                xmlInfo, field, sumRollUp);
            this.allowDuplicate = allowDuplicate;
        }

        /** The field the resource values of this field are shown with (in the resource combo): this field. */
        public Field getDisplayField() {
            return this;
        }

        /**
         * The candidates are the sandbox's labor resources that ValidResCriteria accepts for the
         * task's performing organizations.
         */
        @Override
        public ExtIterator iterate(FieldSandbox sandbox, FieldDataProvider fdp) {
            LaborAssignment la = (LaborAssignment) fdp;
            ExtIterator iterator = la.getSandbox().getLaborResources()
                .iterateAll();
            ValidResCriteria criteria = new ValidResCriteria(la.getTask()
                .getPerformingOrgs());
            return new CriteriaExtIterator(iterator, criteria);
        }

        /**
         * An assignment without a resource maps to null as well.
         */
        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp) {
            // a timesheet's assignment (a BasicAssignment, as My Work reads it) holds no resource object
            return fdp instanceof LaborAssignment ? (FieldDataProvider) ((LaborAssignment) fdp).getResource() : null;
        }

        /**
         * Applies a chosen resource. It rejects null, resources in state 2 (ResNotActiveMsg) and
         * resources outside the task's performing organizations. If no other assignment on the
         * task holds the resource, it is set and committed here and the same assignment is
         * returned. Otherwise allowDuplicate decides between returning the other assignment and
         * failing.
         */
        @Override
        public FieldDataProvider combineProvider(FieldDataProvider fdp,
            FieldDataProvider value) throws FieldPutDataException {
            if (value == null) {
                throw new FieldPutDataException(resources
                    .getString("Resource_does_not"));
            }
            LaborAssignment asg = (LaborAssignment) fdp;
            LaborResource res = (LaborResource) value;
            if (res.getState() == 2) {
                throw new FieldPutDataException(resources
                    .getString("ResNotActiveMsg"));
            }
            if (asg.getTask().getPerformingOrgs().containsResource(res)) {
                Assignment oldAsg;
                if ((oldAsg = asg.getTask().findOtherAssignment(
                    res, asg)) == null) {
                    asg.setResource(res);
                    asg.commitChange();
                    return fdp;
                } else if (allowDuplicate) {
                    return oldAsg;
                } else {
                    throw new FieldPutDataException(resources
                        .getString("Specified_resource_is"));
                }
            } else {
                throw new FieldPutDataException(resources
                    .getString("Specified_resource_is_not"));
            }
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {
            // An empty value leaves the assignment without a resource. Other values go to
            // IndirectField.putData.
            if (fd.isEmpty()) {
                LaborAssignment asg = (LaborAssignment) fdp;
                asg.setResource((Resource) null);
                asg.commitChange();
            } else {
                super.putData(sandbox, fdp, fd, slot, context);
            }
        }

        @Override
        public GridCellRenderer getCellRenderer(
            FieldCellRendererContainer container) {
            return new GridCellWithButtonRenderer(
                new GridCellComboBoxRenderer(new FieldGridTextRenderer()));
        }

        /**
         * Task editability is checked only after the inherited rules; a null provider counts as
         * editable.
         */
        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                return ((Assignment) fdp).getTask()
                    .isEditable();
            }
            return true;
        }

        /**
         * An editable combo of valid resources, with a button that opens SelectResourceDialog.
         */
        @Override
        public GridCellEditor getCellEditor(
            final FieldCellEditorContainer container) {
            class WithButtonEditor extends GridCellWithButtonEditor implements
                ActionListener {
                public WithButtonEditor() {
                    super(new ComboEditor(LaborAssignmentIndirectField.this, container));
                    getButton().addActionListener(this);
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Find out the original value selection:
                    ParentInfo parentInfo = new ParentInfo(LaborAssignmentIndirectField.this, container);
                    if (parentInfo.task != null) {
                        SelectResourceDialog dialog =
                            new SelectResourceDialog(container.getSandbox(),
                                parentInfo.task,
                                parentInfo.assignment,
                                true);
                        dialog.show();
                        Resource currentSelection = dialog.getSelectedResource();

                        if (currentSelection != null) {
                            // A resource already on another assignment of the task is refused with
                            // the Specified_resource_is message.
                            if (parentInfo.task.findOtherAssignment(currentSelection,
                                parentInfo.assignment) == null)
                            {
                                boolean addToModel = false;
                                FieldGrid grid = null;
                                // The resource change, the optional creation of the assignment and
                                // commitEdit run inside one named operation. end is called whether
                                // or not an assignment was found.
                                container.getSandbox().getTransactionManager().beginOperation(
                                    "Edit_LaborAssignment_Field",
                                    LaborAssignmentIndirectField.this.getName(),
                                    101);
                                // A cell with no assignment asks the model to create one (true). A
                                // created assignment is registered and then set as the cell's
                                // provider.
                                if (parentInfo.assignment == null
                                    && container.getComponent() instanceof FieldGrid) {
                                    grid = (FieldGrid) container.getComponent();
                                    if (parentInfo.gridDataModel != null) {
                                        parentInfo.assignment = (Assignment) parentInfo.gridDataModel
                                            .getProvider(grid.getEditingRow(), grid
                                                .getEditingColumn(), true);
                                        addToModel = parentInfo.assignment != null;
                                    }
                                }
                                if (parentInfo.assignment != null) {
                                    ((LaborAssignment) parentInfo.assignment)
                                        .setResource(currentSelection);
                                    ((LaborAssignment) parentInfo.assignment).commitChange();
                                    if (addToModel) {
                                        ((LaborAssignment) parentInfo.assignment)
                                            .register();
                                        parentInfo.gridDataModel.setProvider(grid.getEditingRow(),
                                            grid.getEditingColumn(), parentInfo.assignment);
                                    }
                                    commitEdit();
                                }
                                container.getSandbox().getTransactionManager()
                                    .end();
                            } else {
                                MessageDialog.showError(resources,
                                    "Specified_resource_is");
                            }
                        }
                    }
                    // The editor closes on every path, including a cancelled dialog or a cell with
                    // no task.
                    closeEditor();
                }
            }
            return new WithButtonEditor();
        }

        /**
         * Accepts a LaborResource whose state is not 2, provided it belongs to the eligible
         * organizations. Null organizations accept any such resource.
         */
        class ValidResCriteria implements Criteria {
            public PerformingOrgs eligibleOrgs;

            public ValidResCriteria(PerformingOrgs eligibleOrgs) {
                this.eligibleOrgs = eligibleOrgs;
            }

            @Override
            public boolean accepts(java.lang.Object obj) {
                if (obj instanceof LaborResource) {
                    LaborResource res = (LaborResource) obj;
                    if (res.getState() != 2
                        && (eligibleOrgs == null || eligibleOrgs.containsResource(res))) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public java.lang.Object clone() {
                return new ValidResCriteria(eligibleOrgs);
            }
        }
    }

    /**
     * Calculated effort column. The constructor's sum roll-up is replaced by aggregate at once, so
     * getDataOver's resource-wise branch is the default.
     */
    public static class AvailEffortField extends DefaultField {
        public static final long serialVersionUID = 2519052094012609307L;

        public AvailEffortField() {
            // Serialization only
        }

        public AvailEffortField(Sandbox sandbox) {
            super(5, 15, 1,
                resources, "Available_Effort", availableEffortItem,
                new FieldEffortData(sandbox),
                FieldDataOperator.sum());
            setCalculated(true);
            setOperator(FieldDataOperator.aggregate());
        }

        /**
         * The slot must not be null here. There is data when the slot overlaps either actual or
         * remaining work.
         */
        @Override
        public boolean hasData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return ((LaborAssignment) fdp).overlaps(slot.getStart(), slot
                .getEnd());
        }

        @Override
        public int getRangeKind() {
            return 1;
        }

        @Override
        public boolean supportsRollUp() {
            return true;
        }

        /**
         * Actual slots come first, followed by remaining slots.
         */
        @Override
        public ExtIterator getIterator(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            Assignment asg = (Assignment) fdp;
            ExtIterator[] iterators =
                { asg.getActualsIterator(), asg.remaining
                    .iterator() };
            return new SerialIterator(iterators);
        }

        /**
         * For the aggregate operator over an iterator, it sums each resource's available effort in
         * the slot once, using the HashMap as a set. For example, two assignments of R (10
         * available) and one of S (5) give 15, not 25. A null slot fails when calculating and
         * gives 0 otherwise. The result uses the default effort scale.
         */
        @Override
        public FieldData getDataOver(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot, ExtIterator iterator,
            FieldDataOperator operator, boolean calculate)
            throws FieldGetDataException {
            if (operator == null) {
                operator = getRollUpOperator();
            }
            if (iterator != null && operator == FieldDataOperator.aggregate()) {
                if (calculate) {
                    checkPermission(sandbox, fdp);
                }
                double totalEffort = 0.0;
                // Sum up effort during slot for all resources in the
                // aggregation,
                // counting each resource once.
                if (slot == null) {
                    if (calculate) {
                        throw new FieldContextException();
                    }
                } else {
                    HashMap counted = new HashMap<>();
                    for (iterator.reset(); iterator.hasNext();) {
                        LaborAssignment la = (LaborAssignment) iterator.next();
                        Resource res = la.getResource();
                        if (res != null && !counted.containsKey(res)) {
                            counted.put(res, null);
                            totalEffort += ((LaborResource) res).getAvailableEffort(slot);
                        }
                    }
                }
                return new FieldEffortData(sandbox, totalEffort,
                    TimeScale.DEFAULT_EFFORT_SCALE);
            } else {
                return super.getDataOver(sandbox, fdp, slot, iterator,
                    operator, calculate);
            }
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            // The values come from getAvailableEffort, over the whole assignment or the slot, in
            // the assignment's time scale.
            LaborAssignment la = (LaborAssignment) fdp;
            if (slot == null) {
                return new FieldEffortData(sandbox,
                    la.getAvailableEffort(), la.getTimeScale());
            } else {
                return new FieldEffortData(sandbox,
                    la.getAvailableEffort(slot.getStart(), slot
                        .getEnd()), la.getTimeScale());
            }
        }

        /**
         * Without an iterator, it falls back to hasData for a non-null provider. With an iterator,
         * any assignment with a resource counts as a match. Otherwise the result is false.
         */
        @Override
        public boolean hasAnyMatch(FieldSandbox sandbox, FieldDataProvider fdp,
            Slot slot, ExtIterator iterator, FieldDataOperator operator) {
            if (iterator == null) {
                if (fdp != null) {
                    return hasData(sandbox, fdp, slot);
                }
            } else {
                for (iterator.reset(); iterator.hasNext();) {
                    LaborAssignment la = (LaborAssignment) iterator.next();
                    if (la.getResource() != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The units (allocation) column. Writing sets units for the whole assignment or for a slot,
     * copies the non-uniform flag and time scale from the value, tells the project that units
     * changed, and commits.
     */
    public static class RateField extends RateDataField {
        public static final long serialVersionUID = 2859124415915943950L;

        public RateField() {
            // Serialization only
        }

        public RateField(Sandbox sandbox) {
            super(sandbox, 6, 1, resources, "Rate",
                unitsItem);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            // Also needs canEditRate; a null provider is never editable.
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                return ((Assignment) fdp).canEditRate(slot);
            }
            return false;
        }

        @Override
        public boolean hasData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            // Without a slot there is always data; with one, the remaining work must intersect it.
            if (slot != null) {
                return ((Assignment) fdp).remaining
                    .intersects(slot.getStart(), slot.getEnd());
            } else {
                return true;
            }
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            return ((Assignment) fdp).remaining.iterator();
        }

        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider fdp) {
            // The column's range is the assignment's units range.
            return ((Assignment) fdp).getUnitsRange();
        }

        @Override
        public int getRangeKind() {
            return 1;
        }

        @Override
        public boolean supportsRollUp() {
            return true;
        }

        @Override
        public FieldData getDataOver(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot, ExtIterator iterator,
            FieldDataOperator operator, boolean calculate)
            throws FieldGetDataException {
            if (operator == null) {
                operator = getRollUpOperator();
            }
            // An aggregate over an iterator sums units through Assignment.sumUnits into a new rate
            // value.
            if (iterator != null && operator == FieldDataOperator.aggregate()) {
                if (calculate) {
                    checkPermission(sandbox, fdp);
                }
                FieldRateData result = new FieldRateData(sandbox);
                Assignment.sumUnits(iterator, slot, result);
                return result;
            } else {
                return super.getDataOver(sandbox, fdp, slot, iterator,
                    operator, calculate);
            }
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {
            LaborAssignment la = (LaborAssignment) fdp;
            double value = ((FieldRateData) fd).getValue();
            // A null slot sets units for the whole assignment; otherwise it sets only the slot's
            // range.
            if (slot == null) {
                la.setUnits(value);
            } else {
                la.setUnits(slot.getStart(), slot.getEnd(),
                    value);
            }
            la.setAllowNonUniform(((FieldRateData) fd).isNonUniform());
            la.setTimeScale(((FieldRateData) fd).getTimeScale());
            la.getProject().unitsChanged();
            la.commitChange();
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            LaborAssignment la = (LaborAssignment) fdp;
            double units;
            if (slot == null) {
                units = la.getUnits();
            } else {
                units = la.getUnits(slot.getStart(), slot.getEnd());
            }
            return new FieldRateData(sandbox, units, la.getTimeScale(),
                la.getRateTimeScale());
        }
    }

    /**
     * Base for rate-typed fields. beforePut stamps the assignment's rate time scale and time scale
     * onto the incoming value; a null provider leaves the value untouched.
     */
    protected abstract static class RateDataField extends DefaultField {
        public static final long serialVersionUID = -4158639583489935215L;

        public RateDataField() {
            // Serialization only
        }

        public RateDataField(Sandbox sandbox, int fieldIndex, int flags,
            ResourceBundle resources, String name, XMLFieldItem xmlInfo) {
            super(5, fieldIndex, flags,
                resources, name, xmlInfo, new FieldRateData(
                    sandbox), FieldDataOperator.none());
        }

        @Override
        public void beforePut(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldFormat ff, FieldData fd) {
            LaborAssignment la = (LaborAssignment) fdp;
            if (la != null) {
                ((FieldRateData) fd).setRateTimeScale(la.getRateTimeScale());
                ((FieldRateData) fd).setTimeScale(la.getTimeScale());
            }
        }
    }

    /**
     * Shows the record id negated, so record 42 reads -42. Non-labor providers show 0.0, and the
     * field is never editable.
     */
    public static class RecordUniqueIDField extends DefaultField {
        public static final long serialVersionUID = -7066134949904337060L;

        public RecordUniqueIDField() {
            // Serialization only
        }

        public RecordUniqueIDField(Sandbox sandbox, int groupIndex,
            int fieldIndex) {
            super(groupIndex, fieldIndex, 1,
                resources, "RecordUniqueID", new FieldDoubleData(
                    sandbox), FieldDataOperator.none(),
                new FieldDoubleData.doubleFormat(0, false));
            setCalculated(true);
            setFieldItemName("fldLaborAssignment.RecordID");
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "RecordID";
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp,
            Slot slot, FieldContext context) {
            return false; // Never writable.
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            if (fdp instanceof LaborAssignment) {
                return new FieldDoubleData(sandbox,
                    -((LaborAssignment) fdp).getRecordId());
            }
            return new FieldDoubleData(sandbox, 0.0);
        }

    }

    /**
     * An expression field for the allocated percent that adds no behavior of its own.
     */
    protected static class AllocatedPercentField extends ExpressionField {
        public static final long serialVersionUID = -2705155846109831591L;

        public AllocatedPercentField() {
            // Serialization only
        }

        public AllocatedPercentField(Sandbox sandbox) {
            super(sandbox, 5, 28, 1, resources,
                "Allocated", allocatedPercentItem,
                FieldDataOperator.none());
        }
    }

    /**
     * Points at the resource commitment whose internal id equals getCommitmentId. It is null
     * without a labor resource, for a negative id, or when no commitment of the resource matches.
     */
    protected static class ResourceCommitmentReferenceField extends
        ReferenceField {
        public static final long serialVersionUID = 1L;

        public ResourceCommitmentReferenceField() {
            // Serialization Only
        }

        public ResourceCommitmentReferenceField(Sandbox sandbox) {
            super(5, 117, 16, resources,
                "CommitmentRefFld",
                new FieldReferenceData(sandbox),
                FieldDataOperator.none());
            this.setFieldItemName("refLaborAssignment.ResourceCommitment");
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[Resource Commitment]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            if (fdp instanceof LaborAssignment) {
                LaborAssignment labAsg = (LaborAssignment) fdp;
                if (labAsg.getResource() instanceof LaborResource) {
                    final long id = labAsg.getCommitmentId();
                    if (id >= 0L) {
                        for (ExtIterator it = ((Sandbox) sandbox).getResourceCommitmentHash()
                            .getResourceCommitments((LaborResource) labAsg.getResource()); it.hasNext();) {
                            ResourceCommitment commitment = (ResourceCommitment) it.next();
                            if (commitment.getInternalId() == id)
                                return commitment;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                // The candidates come from GatherIteratorProvider with kind 11 and the flags
                // shown.
                return new GatherIteratorProvider((Sandbox) sandbox, null, true, false, 0L)
                    .getIterator(null, 11);
            }
            return null;
        }
    }

    /**
     * Work performed column, backed by the BCWP data provider. It is editable only on editable
     * tasks whose earned value method is 1.
     */
    protected static class WorkPerformedEffortField extends
        EffortDataProviderField {
        public static final long serialVersionUID = 4960278022423638693L;

        public WorkPerformedEffortField() {
            // Serialization Only
        }

        public WorkPerformedEffortField(Sandbox sandbox) {
            super(sandbox, 72,
                1, resources, "WorkPerformedFld", null);
            setDataProvider(new Assignment.BCWPDataProvider());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                Assignment asg = (Assignment) fdp;
                if (!asg.getTask().isEditable()) {
                    return false;
                }
                return asg.getTask().getEarnedValueMethod() == 1;
            }
            return false;
        }

        /**
         * Rejects negative effort before any transaction starts. Otherwise it applies the value in
         * a transaction and compares total work performed with the current baseline's effort. If
         * performed work is greater, for example 45 hours against a 40-hour baseline, the
         * transaction is cancelled and ended and the put fails. The time scale is set inside the
         * same transaction.
         */
        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {

            Assignment asg = (Assignment) fdp;
            double effort = ((FieldEffortData) fd).getValue();
            if (effort >= 0) {
                ((Sandbox) sandbox).getTransactionManager().begin();
                if (slot == null) {
                    asg.setWorkPerformed(effort);
                } else {
                    asg.setWorkPerformed(slot.getStart(), slot.getEnd(),
                        effort);
                }
                asg.setTimeScale(((FieldEffortData) fd).getTimeScale());
                FieldData workPerfData = asg.getWorkPerformedData(true);
                FieldData baseEffortData = asg.getBaselineEffortData(asg.getCurrentBaselineIndex(),
                    true);
                if (workPerfData.toNumber("") > baseEffortData.toNumber("")) {
                    ((Sandbox) sandbox).getTransactionManager()
                        .cancel();
                    ((Sandbox) sandbox).getTransactionManager()
                        .end();
                    throw new FieldPutDataException(resources
                        .getString("CannotExceedBaseEffortMsg"));
                }
                ((Sandbox) sandbox).getTransactionManager()
                    .end();
                asg.commitChange();
            } else {
                throw new FieldPutDataException(resources
                    .getString("Effort_cannot_be_negative"));
            }
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            return ((Assignment) fdp).getWorkPerformedIterator();
        }
    }

    /**
     * The wanted skills column, which is the assignment's own list, not the resource's. It is
     * edited as text names or through the skill tree dialog.
     */
    protected static class DesiredSkillsField extends DefaultField implements
        FieldGridCellEditorProvider, MinimalHierarchyMaskingField,
        FieldGridCellRendererProvider {
        public static final long serialVersionUID = -2798126196892741346L;

        public DesiredSkillsField() {
            // Serialization only
        }

        @Override
        public String maskLabel(FieldDataProvider fdp,
            int beforeLevel, int afterLevel) {
            FieldListData val = new FieldListData(null, new FieldStringData());
            ExtIterator it = ((LaborAssignment) fdp).getSkills().extIterator();
            for (it.reset(); it.hasNext();) {
                Skill currentSkill = (Skill) it.next();
                val.addValue(new FieldStringData(null,
                    currentSkill.getMaskedCode(beforeLevel, afterLevel)));
            }
            return val.toString();
        }

        public DesiredSkillsField(Sandbox sandbox) {
            super(5, 5, 1,
                resources, "Skills",
                new FieldListData(sandbox,
                    new FieldStringData(sandbox)),
                FieldDataOperator.none());
        }

        /**
         * Every name must resolve through findSkill. The first unknown name throws before
         * setSkills, so a partly valid list changes nothing. For example, "Java" plus an unknown
         * "Foo" fails on "Foo".
         */
        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {
            FieldListData fieldListData = (FieldListData) fd;
            LinkedNodeList skillsList = new LinkedNodeList<>();
            ExtIterator it = fieldListData.valueIterator();
            for (it.reset(); it.hasNext();) {
                FieldStringData fieldStr = (FieldStringData) it.next();
                String skName = fieldStr.toString();
                Skill sk = ((Sandbox) sandbox)
                    .findSkill(skName);
                if (sk == null) {
                    java.lang.Object[] args =
                        { skName };
                    throw new FieldPutDataException(MessageFormat.format(
                        resources.getString("The_value_0"),
                        args));
                } else {
                    skillsList.add(sk);
                }
            }
            ((LaborAssignment) fdp).setSkills(skillsList);
            ((LaborAssignment) fdp).commitChange();
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            FieldListData fieldListData = new FieldListData(sandbox,
                new FieldStringData());

            if (fdp instanceof LaborAssignment) {
                ExtIterator it = (((LaborAssignment) fdp)
                    .getSkills()).extIterator();
                for (it.reset(); it.hasNext();) {
                    Skill sk = (Skill) it.next();
                    fieldListData.addValue(new FieldHierarchyStringData(sandbox, sk));
                }
            }
            return fieldListData;
        }

        @Override
        public GridCellRenderer getCellRenderer(
            FieldCellRendererContainer container) {
            FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();
            // We have to display a list of values, separated by the spec'd
            // separator
            FieldDataProvider fdp = container.getProvider();
            StringBuffer text = new StringBuffer();

            if (fdp != null) {

                if (fdp != null
                    && (fdp instanceof TimesheetTreeNode || fdp instanceof MyTaskTreeNode))
                {
                    return new GridCellLabelRenderer();
                }

                ExtIterator i = (((LaborAssignment) fdp)
                    .getSkills()).extIterator();
                for (i.reset(); i.hasNext();) {
                    Skill sk = (Skill) i.next();
                    if (text.length() > 0)
                        text.append(FieldListData.SEPARATOR);
                    text.append(sk.getName());
                }
            }
            textRenderer.setText(text.toString());

            // Unlike the effective-skills column, this renderer adds a button for the browse
            // dialog.
            return new GridCellWithButtonRenderer(textRenderer);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            // Task editability is checked only after the inherited rules; a null provider counts
            // as editable.
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                return ((Assignment) fdp).getTask()
                    .isEditable();
            }
            return true;
        }

        /**
         * A text editor with a button that opens a multi-select skill tree.
         */
        @Override
        public GridCellEditor getCellEditor(
            final FieldCellEditorContainer container) {
            final Sandbox sandbox = container.getSandbox();

            FieldGridTextEditor textEditor = new FieldGridTextEditor(sandbox);

            final GridCellWithButtonEditor gcwbe = new GridCellWithButtonEditor(
                textEditor);

            ActionListener l = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Edit existing...
                    FieldDataProvider fdp = container.getProvider();
                    LaborAssignment asg = null;
                    // The dialog starts from a clone of the current skills, so ticking boxes
                    // cannot change the assignment's own list before OK.
                    LinkedNodeList currentSkills = new LinkedNodeList<>();
                    if (fdp instanceof LaborAssignment) {
                        asg = (LaborAssignment) fdp;
                        if (asg.getSkills() != null) {
                            currentSkills = (LinkedNodeList) asg
                                .getSkills().clone();
                        }
                    }

                    CategoryTreeBrowseDialog cdb = new CategoryTreeBrowseDialog(
                        true, true, sandbox.getSkillTree(), currentSkills,
                        resources.getString("Skills1"),
                        2);
                    cdb.setHelpId("dlgSkills");
                    cdb.show();
                    if (!cdb.isCancelled()) {
                        boolean addToModel = false;
                        FieldGrid grid = null;
                        FieldGridDataModel model = null;

                        container.getSandbox().getTransactionManager().beginOperation(
                            "Edit_LaborAssignment_Field",
                            DesiredSkillsField.this.getName(),
                            101);
                        // A cell with no assignment gets one from the model (true), which is then
                        // set as the cell's provider.
                        if (asg == null && container.getComponent() instanceof FieldGrid) {
                            grid = (FieldGrid) container.getComponent();
                            GridDataModel gdm = grid.getDataModel();
                            if (gdm instanceof FieldGridDataModel) {
                                model = (FieldGridDataModel) gdm;
                                asg = (LaborAssignment) model.getProvider(
                                    grid.getEditingRow(),
                                    grid.getEditingColumn(),
                                    true);
                                addToModel = asg != null;
                            }
                        }

                        if (asg != null) {
                            // setSkills adopts the dialog's selection list as the new skills
                            // object and records undo.
                            asg.setSkills(cdb.getSelection());
                            asg.commitChange();
                            if (addToModel) {
                                model.setProvider(grid.getEditingRow(),
                                    grid.getEditingColumn(), asg);
                            }

                            gcwbe.commitEdit();
                        }
                        container.getSandbox().getTransactionManager()
                            .end();
                    }
                    // The editor closes on every path, including cancel.
                    gcwbe.closeEditor();
                }
            };
            gcwbe.getButton().addActionListener(l);
            return gcwbe;
        }

    }

    /**
     * The wanted job class column, which is the assignment's own, not the resource's. It is edited
     * as a name or through a single-select job class tree.
     */
    protected static class DesiredJobClassField extends DefaultField implements
        FieldGridCellEditorProvider, FieldGridCellRendererProvider,
        HierarchyMaskingField {
        public static final long serialVersionUID = 43477891941713625L;

        public DesiredJobClassField() {
            // Serialization only
        }

        public DesiredJobClassField(Sandbox sandbox) {
            super(5, 4, 1,
                resources, "Job_Classification",
                desiredJcItem, new FieldStringData(
                    sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                return ((Assignment) fdp).getTask()
                    .isEditable();
            }
            return true;
        }

        @Override
        public String maskLabel(FieldDataProvider fdp,
            int beforeLevel, int afterLevel) {
            JobClassification jobClassificationNn = ((LaborAssignment) fdp)
                .getJobClassification();
            if (jobClassificationNn != null) {
                return jobClassificationNn.getMaskedCode(beforeLevel,
                    afterLevel);
            }
            return "";
        }

        @Override
        public int getLevel(FieldDataProvider fdp) {
            JobClassification jobClassificationNn = ((LaborAssignment) fdp)
                .getJobClassification();
            if (jobClassificationNn != null) {
                return jobClassificationNn.getLevel();
            }
            return 0;
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {
            // A blank name after trimming clears the job class, while an unknown name fails with
            // Job_classification_does.
            String jobClassName = ((FieldStringData) fd)
                .toString().trim();
            if (jobClassName.length() == 0) {
                ((LaborAssignment) fdp)
                    .setJobClassification((JobClassification) null);
                ((LaborAssignment) fdp).commitChange();
                return;
            }
            JobClassification jc = ((Sandbox) sandbox)
                .findJobClassification(jobClassName);
            if (jc != null) {
                ((LaborAssignment) fdp).setJobClassification(jc);
                ((LaborAssignment) fdp).commitChange();
            } else {
                throw new FieldPutDataException(resources
                    .getString("Job_classification_does"));
            }
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            if (fdp instanceof LaborAssignment) {
                JobClassification jobClz = ((LaborAssignment) fdp)
                    .getJobClassification();
                if (jobClz != null) {
                    return new FieldHierarchyStringData(sandbox, jobClz);
                }
            }
            return new FieldStringData(sandbox, "");
        }

        @Override
        public GridCellRenderer getCellRenderer(
            FieldCellRendererContainer container) {
            FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();
            FieldDataProvider fdp = container.getProvider();
            if (fdp != null
                && (fdp instanceof TimesheetTreeNode || fdp instanceof MyTaskTreeNode)) {
                return new GridCellLabelRenderer();
            }

            JobClassification jc = fdp != null ? ((LaborAssignment) fdp)
                .getJobClassification() : null;
            textRenderer.setText(jc != null ? jc.getName() : "");

            return new GridCellWithButtonRenderer(textRenderer);
        }

        @Override
        public GridCellEditor getCellEditor(
            final FieldCellEditorContainer container) {
            final Sandbox sandbox = container.getSandbox();

            FieldGridTextEditor textEditor = new FieldGridTextEditor(sandbox);

            final GridCellWithButtonEditor gcwbe = new GridCellWithButtonEditor(
                textEditor);

            ActionListener l = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Edit existing...
                    FieldDataProvider fdp = container.getProvider();
                    LaborAssignment asg = null;
                    // The dialog is preselected with the current job class when there is one.
                    LinkedNodeList currentJobClasses = new LinkedNodeList<>();
                    if (fdp instanceof LaborAssignment) {
                        asg = (LaborAssignment) fdp;
                        JobClassification currentJC = asg
                            .getJobClassification();
                        if (currentJC != null) {
                            currentJobClasses.add(currentJC);
                        }
                    }

                    CategoryTreeBrowseDialog cdb = new CategoryTreeBrowseDialog(
                        false, false, sandbox.getJobClassificationTree(), currentJobClasses,
                        resources.getString("Job_Classification1"),
                        1);
                    cdb.setHelpId("dlgJobClassification");
                    cdb.show();
                    if (!cdb.isCancelled()) {
                        boolean addToModel = false;
                        FieldGrid grid = null;
                        FieldGridDataModel model = null;

                        container.getSandbox().getTransactionManager().beginOperation(
                            "Edit_LaborAssignment_Field",
                            DesiredJobClassField.this.getName(),
                            101);
                        if (asg == null && container.getComponent() instanceof FieldGrid) {
                            grid = (FieldGrid) container.getComponent();
                            GridDataModel gdm = grid.getDataModel();
                            if (gdm instanceof FieldGridDataModel) {
                                model = (FieldGridDataModel) gdm;
                                asg = (LaborAssignment) model.getProvider(
                                    grid.getEditingRow(),
                                    grid.getEditingColumn(),
                                    true);
                                addToModel = asg != null;
                            }
                        }

                        if (asg != null) {
                            // Only the first selected item is used. An empty selection leaves the
                            // assignment unchanged, but the operation is still begun and ended.
                            ExtIterator i = cdb.selectionIterator();
                            i.reset();
                            if (i.hasNext())
                            {
                                asg.setJobClassification((JobClassification) i.next());
                                asg.commitChange();
                                if (addToModel) {
                                    model.setProvider(grid.getEditingRow(),
                                        grid.getEditingColumn(), asg);
                                }

                                gcwbe.commitEdit();
                            }
                        }

                        container.getSandbox().getTransactionManager()
                            .end();
                    }
                    gcwbe.closeEditor();
                }
            };
            gcwbe.getButton().addActionListener(l);
            return gcwbe;
        }
    }

    /**
     * Points at the timesheet found for any Assignment. The candidates are the timesheets of every
     * resource in the pool, walked resource by resource.
     */
    protected static class TimesheetReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500388L;

        public TimesheetReferenceField() {
            // Serialization only
        }

        public TimesheetReferenceField(Sandbox sandbox) {
            super(5, 101, 16, resources, "Timesheet",
                null, new FieldReferenceData(sandbox),
                FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[Timesheet]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof Assignment) {
                return ((Sandbox) sandbox)
                    .getTimesheetHash().findObjectForAssignment((Assignment) fdp);
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                final Sandbox sb = (Sandbox) sandbox;
                return new NestedIterator(sb.getResourcePool().getIterator(),
                    new NestedIterator.IteratorProvider() {
                        public boolean isOuterKeyed() { return false; }
                        public ExtIterator getInnerIterator(Object owner) { return sb.getTimesheetHash().iteratorForResource((LaborResource) owner); }
                    });
            }
            return null;
        }
    }

    /**
     * Maps the assignment's work schedule to and from a numeric calendar UID for XML, using the
     * name and UID tables of StaticContainer.
     */
    public static class XMLCalendarUIDField extends DefaultField {
        public static final long serialVersionUID = 4215432333679814474L;

        public XMLCalendarUIDField() {
            // Serialization only
        }

        public XMLCalendarUIDField(Sandbox sandbox) {
            super(5, 1000, 1, null,
                "XMLCalendarUIDField", calendarUidItem,
                new FieldStringData(sandbox),
                FieldDataOperator.none());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {
            Assignment asg = (Assignment) fdp;
            // The task's dummy assignment never gets a calendar.
            if (asg.getTask().getDummyAssignment() != asg) {
                WorkSchedule cal = null;
                String s = ((FieldStringData) fd).getString();
                // Read the association UID
                int calUID = Integer.parseInt(s);

                // Look for the calendar name
                String calName =
                    (String) StaticContainer.getInstance().calendarNamesByUid.get(
                        new Integer(calUID));

                if (calName != null && calName.length() > 0) {
                    // Look for the calendar object
                    cal =
                        (WorkSchedule) StaticContainer.getInstance().calendarsByName
                            .get(calName);
                    if (cal == null) {
                        java.lang.Object[] args =
                            { calName };
                        throw new FieldPutDataException(MessageFormat
                            .format(resources.getString("XMLCalendar_Not_Found"),
                                args));
                    }
                    ((Assignment) fdp).setWorkSchedule(cal);
                    ((Assignment) fdp).commitChange();
                }
            } else {
                throw new FieldPutDataException(resources
                    .getString("Dummy_Assignment_has_no_cal"));
            }
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            // Reverse lookup from schedule to name to UID. The result is "" for the dummy
            // assignment, for no calendar, or for a name without a UID.
            if (((Assignment) fdp).getTask().getDummyAssignment() != ((Assignment) fdp)) {
                // Get the assigned calendar and return its UID
                WorkSchedule cal = ((Assignment) fdp).getWorkSchedule();
                if (cal != null) {
                    // Look for its name
                    String calName = cal.getName();

                    // Look for its UID
                    Integer uid =
                        (Integer) StaticContainer.getInstance().calendarUidsByName
                            .get(calName);
                    int assocUID = -1;
                    if (uid != null)
                        assocUID = uid.intValue();

                    if (assocUID > -1) {
                        return new FieldStringData(sandbox,
                            Integer.toString(assocUID));
                    }
                }
            }
            return new FieldStringData(sandbox, "");
        }
    }

    /**
     * Points at the project of the task found by findTask, or null when there is none.
     */
    protected static class ProjectReferenceField extends ReferenceField {
        public static final long serialVersionUID = 129876934596968874L;

        public ProjectReferenceField() {
            // Serialization only
        }

        public ProjectReferenceField(Sandbox sandbox) {
            super(5, 82, 16, resources, "ProjectFld",
                null, new FieldReferenceData(sandbox),
                FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[Project]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (fdp instanceof LaborAssignment) {
                Task task = ((LaborAssignment) fdp).findTask();
                if (task != null) {
                    return task.getProject();
                }
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox)
                    .getProjects();
            }
            return null;

        }
    }

    /**
     * Calculated from CHANGED_EFFORT_FLAG. In the client or web client, calculating throws, so
     * there the value is read only when calculate is false.
     */
    protected static class TotalEffortChangedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalEffortChangedField() {
            // Serialization Only
        }

        public TotalEffortChangedField(Sandbox sandbox) {
            super(5, 114, 1,
                resources, "TotalEffortChangedFld", new FieldBooleanData(
                    sandbox), FieldDataOperator.none());
            setCalculated(true);
        }

        @Override
        public FieldData getData(FieldSandbox sandbox, FieldDataProvider fdp,
            Slot slot, boolean calculate) throws FieldGetDataException {
            if (calculate
                && (Util.isClient() || Util
                    .isWebClient())) {
                throw new FieldGetDataException();
            }
            return super.getData(sandbox, fdp, slot, calculate);
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            LaborAssignment la = (LaborAssignment) fdp;
            return new FieldBooleanData(sandbox,
                la.hasFlag(CHANGED_EFFORT_FLAG));
        }
    }

    /**
     * Calculated from CHANGED_START_FLAG, with the same client and web client rule as
     * TotalEffortChangedField.
     */
    protected static class ScheduleChangedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduleChangedField() {
            // Serialization Only
        }

        public ScheduleChangedField(Sandbox sandbox) {
            super(5, 115,
                1, resources,
                "ScheduleChangedFld", new FieldBooleanData(
                    sandbox), FieldDataOperator.none());
            setCalculated(true);
        }

        @Override
        public FieldData getData(FieldSandbox sandbox, FieldDataProvider fdp,
            Slot slot, boolean calculate) throws FieldGetDataException {
            if (calculate
                && (Util.isClient() || Util
                    .isWebClient())) {
                throw new FieldGetDataException();
            }
            return super.getData(sandbox, fdp, slot, calculate);
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            LaborAssignment la = (LaborAssignment) fdp;
            return new FieldBooleanData(sandbox,
                la.hasFlag(CHANGED_START_FLAG));
        }
    }

    /**
     * Mirrors the closed flag and is tied to the closed column of AssignmentTableDef, with no XML
     * item.
     */
    public static class ClosedField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ClosedField() {
            // Serialization Only
        }

        public ClosedField(Sandbox sandbox) {
            super(5, 109, 1,
                resources, "ClosedFld", null,
                new FieldBooleanData(sandbox), FieldDataOperator.none());
            setFieldItem((XMLFieldItem) null);
            setColDef(AssignmentTableDef.closed);
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            return new FieldBooleanData(sandbox,
                ((LaborAssignment) fdp).isClosed());
        }

        @Override
        public void putData(FieldSandbox sandbox,
            FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {
            // The value must be boolean data; setClosed records undo only when the flag changes.
            FieldBooleanData bfd = (FieldBooleanData) fd;
            (((LaborAssignment) fdp)).setClosed(bfd.booleanValue());
            (((LaborAssignment) fdp)).commitChange();
        }
    }

    /**
     * Shows the creation time, rolling up to the latest date.
     */
    protected static class CreateDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CreateDateField() {
            // Serialization only
        }

        public CreateDateField(Sandbox sandbox) {
            super(5, 113, 1,
                resources, "CreateDateFld", new FieldDateData(
                    sandbox), FieldDataOperator.latest());
            setCalculated(true);
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            return new FieldDateData(sandbox,
                ((LaborAssignment) fdp).getCreationTime(), true);
        }
    }

    /**
     * The explicit rate column. Both editing and checkPermission require rate mode 1, so in any
     * other mode even reading this field is refused for a labor assignment.
     */
    protected static class CostRateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CostRateField() {
            // Serialization only
        }

        public CostRateField(Sandbox sandbox) {
            super(5, 111,
                1, resources, "CostRateFld", null,
                new FieldCostRateData(sandbox),
                FieldDataOperator.none());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                LaborAssignment asg = (LaborAssignment) fdp;
                if (!asg.getTask().isEditable()) {
                    return false;
                }
                return asg.getRateMode() == 1;
            }
            return false;
        }

        @Override
        public void beforePut(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldFormat ff, FieldData fd) {
            LaborAssignment la = (LaborAssignment) fdp;
            if (la != null) {
                ((FieldCostRateData) fd).setTimeScale(la.getTimeScale());
            }
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {
            LaborAssignment la = (LaborAssignment) fdp;
            // Sets rate and time scale from the value; setRate tells the project that rates
            // changed.
            la.setRate(((FieldCostRateData) fd).getRate());
            la.setTimeScale(((FieldCostRateData) fd).getTimeScale());
            la.commitChange();
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            LaborAssignment la = (LaborAssignment) fdp;
            return new FieldCostRateData(sandbox, la.getRate(), la.getTimeScale());
        }

        @Override
        public void checkPermission(FieldSandbox sandbox,
            java.lang.Object context) throws FieldSecurityException {
            super.checkPermission(sandbox, context);
            if (context instanceof LaborAssignment
                && ((LaborAssignment) context).getRateMode() != 1) {
                throw new FieldSecurityException();
            }
        }
    }

    /**
     * Has only the streaming constructor, and its computeData returns null.
     */
    protected static class CommitmentEffortField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CommitmentEffortField() {
            // Serialization only
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            return null;
        }
    }

    /**
     * A user-distributed effort field editable under the same rules as actual effort. The
     * assignment's time scale is stamped on values going in and coming out.
     */
    public static class ActAdjEffortField extends UserField.UserDistrEffortField {
        public static final long serialVersionUID = 1L;

        public ActAdjEffortField() {
            // Serialization only
        }

        public ActAdjEffortField(Sandbox sandbox) {
            super(5, 112,
                65, new FieldEffortData(sandbox),
                FieldDataOperator.none());
            setLabel(resources.getString("ActAdjFld"));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot, FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                Assignment asg = (Assignment) fdp;
                if (!asg.getTask().isEditable()) {
                    return false;
                }
                return asg.canEditActuals(slot, context);
            }
            return false;
        }

        @Override
        public void beforePut(FieldSandbox sandbox,
            FieldDataProvider fdp, FieldFormat ff, FieldData fd) {
            ((FieldEffortData) fd).setTimeScale(((Assignment) fdp).getTimeScale());
        }

        @Override
        public void putData(FieldSandbox sandbox,
            FieldDataProvider fdp, FieldData fd, Slot slot,
            FieldContext context) throws FieldPutDataException {
            super.putData(sandbox, fdp, fd, slot, context);
            ((Assignment) fdp)
                .setTimeScale(((FieldEffortData) fd).getTimeScale());
        }

        @Override
        public FieldData getData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            FieldData fd = super.getData(sandbox, fdp, slot);
            ((FieldEffortData) fd).setTimeScale(((Assignment) fdp).getTimeScale());
            return fd;
        }
    }

    /**
     * The total work column, which reads actual slots followed by remaining slots.
     */
    public static class TotalEffortField extends EffortDataProviderField {
        public static final long serialVersionUID = -343459226637461204L;

        public TotalEffortField() {
            // Serialization Only
        }

        public TotalEffortField(Sandbox sandbox) {
            super(sandbox, 11,
                1, resources, "Total_Effort", workItem);
            setDataProvider(new Assignment.TotalDataProvider());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                Assignment asg = (Assignment) fdp;
                if (!asg.getTask().isEditable()) {
                    return false;
                }

                if (slot != null) {
                    // Slot kinds route the check: -1 to the actual rules, 1 to the remaining
                    // rules, and 0 or any other kind is read-only.
                    switch (asg.getSlotKind(slot)) {
                        case -1:
                            return asg.canEditActuals(slot, context);
                        case 0:
                            return false;
                        case 1:
                            return asg.canEditRemaining(slot);
                        default:
                            return false;
                    }
                } else {
                    return asg.canEditRemaining(slot);
                }
            }
            return false;
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {

            LaborAssignment asg = (LaborAssignment) fdp;
            double effort = ((FieldEffortData) fd).getValue();
            if (effort >= 0) {
                // A whole-assignment total sets remaining to the total minus actual, floored at 0.
                // For example, actual 10 with 25 entered gives remaining 15, and 6 entered gives
                // 0.
                if (slot == null) {
                    final double actualWork = asg.getActualEffort();
                    asg.setRemainingEffort(Math.max(0.0, effort - actualWork));
                } else {
                    // In a slot the entry becomes actual effort (kind -1, using the client's
                    // distribution options when a client exists), is ignored (kind 0), or becomes
                    // remaining effort (kind 1).
                    switch (asg.getSlotKind(slot)) {
                        case -1:
                            ActEffortDistributionOptions options;
                            if (Util
                                .isClient()
                                && Client.getInstance() != null) {
                                options = Client.getInstance().getAssignmentOptions()
                                    .toActEffortDistributionOptions();
                            } else {
                                options = new ActEffortDistributionOptions();
                            }
                            asg.setActualEffort(slot.getStart(), slot.getEnd(), effort,
                                options, true);
                            break;
                        case 0:
                            break;
                        case 1:
                            asg.setRemainingEffort(slot.getStart(), slot.getEnd(),
                                effort);
                            break;
                    }
                }
                asg.setTimeScale(((FieldEffortData) fd).getTimeScale());
                asg.commitChange();
            } else {
                throw new FieldPutDataException(resources
                    .getString("Effort_cannot_be_negative"));
            }
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            Assignment asg = (Assignment) fdp;
            ExtIterator[] iterators =
                { asg.getActualsIterator(), asg.remaining
                    .iterator() };
            return new SerialIterator(iterators);
        }
    }

    /**
     * The remaining work column. Its user data carries the remaining rate slots together with a
     * resource id, for a single assignment or for all assignments in the iterator.
     */
    public static class RemainingEffortField extends EffortDataProviderField {
        public static final long serialVersionUID = -12777891341751751L;

        public RemainingEffortField() {
            // Serialization Only
        }

        public RemainingEffortField(Sandbox sandbox) {
            super(sandbox, 9,
                65, resources, "Remaining_Effort", remainingWorkItem);
            setDataProvider(new Assignment.RemainingDataProvider());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                Assignment asg = (Assignment) fdp;
                if (!asg.getTask().isEditable()) {
                    return false;
                }
                return asg.canEditRemaining(slot);
            }
            return false;
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {

            LaborAssignment asg = (LaborAssignment) fdp;
            double effort = ((FieldEffortData) fd).getValue();
            if (effort >= 0) {
                if (slot == null) {
                    asg.setRemainingEffort(effort);
                } else {
                    asg.setRemainingEffort(slot.getStart(),
                        slot.getEnd(), effort);
                }
                asg.setTimeScale(((FieldEffortData) fd).getTimeScale());
                asg.commitChange();
            } else {
                throw new FieldPutDataException(resources
                    .getString("Effort_cannot_be_negative"));
            }
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            return ((Assignment) fdp).remaining
                .iterator();
        }

        @Override
        public boolean hasUserData() {
            return true;
        }

        /**
         * The resource's id is returned only when the assignment runs on the resource's own
         * schedule, otherwise -1. For example, an assignment with a calendar of its own reports
         * -1.
         */
        private long resourceIdFor(Assignment asg) {
            Resource resource = asg.getResource();
            if ((resource != null) && (asg.getEffectiveSchedule() == resource.getWorkSchedule())) {
                return resource.getInternalID();
            } else {
                return -1L;
            }
        }

        @Override
        public UserData getUserData(FieldSandbox sandbox,
            FieldDataProvider fdp, ExtIterator iterator,
            FieldDataOperator operator) {
            // A single assignment yields null unless its remaining list is a
            // RemainingRateSlotList. With an iterator, non-matching assignments are skipped and an
            // empty RemainingUserData can result.
            if (iterator == null) {
                Assignment asg = (LaborAssignment) fdp;
                if (asg.remaining instanceof RemainingRateSlotList) {
                    return new RemainingUserData(resourceIdFor(asg),
                        (RemainingRateSlotList) asg.remaining);
                } else {
                    return null;
                }
            } else {
                RemainingUserData rud = new RemainingUserData();
                for (iterator.reset(); iterator.hasNext();) {
                    Assignment asg = (Assignment) iterator.next();
                    if (asg.remaining instanceof RemainingRateSlotList) {
                        rud.add(resourceIdFor(asg),
                            (RemainingRateSlotList)
                                asg.remaining);
                    }
                }
                return rud;
            }
        }
    }

    /**
     * The actual work column. A whole-assignment entry uses the lump options and a slot entry uses
     * the distribution options, both taken from the client when it exists.
     */
    public static class ActualEffortField extends EffortDataProviderField {
        public static final long serialVersionUID = -6571955460242056707L;

        public ActualEffortField() {
            // Serialization Only
        }

        public ActualEffortField(Sandbox sandbox) {
            super(sandbox, 7, 65,
                resources, "Actual_Effort", actualWorkItem);
            setDataProvider(new Assignment.ActualDataProvider());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                Assignment asg = (Assignment) fdp;
                if (!asg.getTask().isEditable()) {
                    return false;
                }
                return asg.canEditActuals(slot, context);
            }
            return false;
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {

            Assignment asg = (Assignment) fdp;
            double effort = ((FieldEffortData) fd).getValue();
            if (effort >= 0) {
                if (slot == null) {
                    Assignment.LumpActEffortOpts opts;
                    if (Util.isClient()
                        && Client.getInstance() != null) {
                        opts = Client.getInstance().getAssignmentOptions().toLumpEffortOpts();
                    } else {
                        opts = new Assignment.LumpActEffortOpts();
                    }
                    asg.setActualEffort(effort, opts);
                } else {
                    ActEffortDistributionOptions options;
                    if (Util.isClient()
                        && Client.getInstance() != null) {
                        final AssignmentOptions assignmentOpts = Client
                            .getInstance().getAssignmentOptions();
                        options = assignmentOpts.toActEffortDistributionOptions();
                        // When a map is being applied, the distribution mode follows the
                        // adjusting-actuals option, 1 or 0. The options object is a copy taken
                        // from the client's options.
                        if (context instanceof ApplyingMapProvider
                            && ((ApplyingMapProvider) context)
                                .isApplyingMap()) {
                            options.distributionMode = assignmentOpts
                                .isAdjustingActuals() ? 1 : 0;
                        }
                    } else {
                        options = new ActEffortDistributionOptions();
                    }
                    asg.setActualEffort(slot.getStart(), slot.getEnd(),
                        effort, options, true);
                }
                asg.setTimeScale(((FieldEffortData) fd).getTimeScale());
                asg.commitChange();
            } else {
                throw new FieldPutDataException(resources
                    .getString("Effort_cannot_be_negative"));
            }
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            return ((Assignment) fdp).getActualsIterator();
        }

        @Override
        public boolean hasUserData() {
            return true;
        }

        /**
         * A slot clear is clipped to the span of the actual work. For example, with actuals from 1
         * to 10, clearing 5 to 20 clears 5 to 10. With no actuals, or no overlap, nothing is
         * cleared.
         */
        @Override
        public void clearData(FieldSandbox sandbox, FieldDataProvider fdp,
            Slot slot, FieldContext context) throws FieldPutDataException {
            if (slot != null) {
                Assignment asg = (Assignment) fdp;
                if (!asg.actuals.isEmpty()) {
                    Slot intersection = slot.intersect(asg.actuals
                        .getStart(), asg.actuals
                        .getEnd());
                    if (intersection != null) {
                        super.clearData(sandbox, fdp, intersection, context);
                    }
                }
            } else {
                super.clearData(sandbox, fdp, slot, context);
            }
        }
    }

    /**
     * An effort field whose values, data presence and range come from a pluggable
     * Assignment.DataProvider, rolling up by sum. setDataProvider must run before computeData,
     * hasData or getSlot; each subclass here calls it in its constructor.
     */
    public static class EffortDataProviderField extends DefaultField {
        public static final long serialVersionUID = 6674903827262600553L;

        /**
         * Stays null after the streaming constructor until setDataProvider is called.
         */
        private Assignment.DataProvider dataProvider;

        public EffortDataProviderField() {
            // Serialization only
        }

        public void setDataProvider(Assignment.DataProvider dp) {
            dataProvider = dp;
        }

        public EffortDataProviderField(Sandbox sandbox, int fieldIndex,
            int flags, ResourceBundle rb, String name, XMLFieldItem item) {
            super(5, fieldIndex, flags, rb, name,
                item, new FieldEffortData(sandbox),
                FieldDataOperator.sum());
        }

        @Override
        public FieldData computeData(FieldSandbox sandbox,
            FieldDataProvider fdp, Slot slot) {
            Assignment asg = (Assignment) fdp;
            double effort;
            if (slot == null) {
                // A null slot asks the provider for the whole assignment; otherwise it asks for
                // the slot's range. The result is in the assignment's time scale.
                effort = dataProvider.getEffort(asg);
            } else {
                effort = dataProvider.getEffort(asg, slot.getStart(), slot
                    .getEnd());
            }
            return new FieldEffortData(sandbox, effort, asg.getTimeScale());
        }

        @Override
        public void beforePut(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldFormat ff, FieldData fd) {
            ((FieldEffortData) fd).setTimeScale(((Assignment) fdp).getTimeScale());
        }

        @Override
        public int getRangeKind() {
            return 1;
        }

        @Override
        public boolean hasData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            return dataProvider.hasData((Assignment) fdp, slot.getStart(), slot.getEnd());
        }

        @Override
        public Slot getSlot(FieldSandbox sandbox, FieldDataProvider fdp) {
            return dataProvider.getRange((Assignment) fdp);
        }
    }

    /**
     * Points at the assignment input found by findByAssignment. The candidates are the inputs of
     * every resource in the pool, walked resource by resource.
     */
    public static class MyAssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500387L;

        public MyAssignmentReferenceField() {
            // Serialization only
        }

        public MyAssignmentReferenceField(FieldSandbox sandbox) {
            super(5, 106,
                16, resources,
                "MyAssignment",
                null, new FieldReferenceData(sandbox),
                FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public String getLabelName(boolean genericCategoryName) {
            return "[MyAssignment]";
        }

        @Override
        public java.lang.Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (sandbox instanceof Sandbox
                && fdp instanceof Assignment) {
                Assignment asg = (Assignment) fdp;
                return ((Sandbox) sandbox).getAssignmentInputsIndex()
                    .findByAssignment(asg);
            }
            return null;
        }

        @Override
        public ExtIterator getReferenceCandidates(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                final Sandbox sb = (Sandbox) sandbox;
                return new NestedIterator(sb.getResourcePool().getIterator(),
                    new NestedIterator.IteratorProvider() {
                        public boolean isOuterKeyed() { return false; }
                        public ExtIterator getInnerIterator(Object owner) { return sb.getAssignmentInputsIndex().iterateByResource((LaborResource) owner); }
                    });
            }
            return null;
        }
    }

    /**
     * A class used to model No-Resource assignments (aka Soft Assignments or
     * non-concrete assignments). It only carries the record number.
     */
    static class NoResource implements Resource, Externalizable {
        /**
         * Carries only a number. Identity getters return it, bookkeeping methods do nothing or
         * return neutral values, and every method that needs real resource data throws a
         * RuntimeException.
         */
        public static final long serialVersionUID = 1L;

        public NoResource() {
        }

        public String label() {
            return "SOFT - ID " + java.lang.Long.toString(id);
        }

        @Override
        public String getDisplayName() {
            return label();
        }

        @Override
        public String toString() {
            return label();
        }

        /** @return the record number, the only thing a no-resource carries */
        @Override
        public long getResourceNumber() {
            return id;
        }

        @Override
        public long getInternalId() {
            return id;
        }

        @Override
        public long getInternalID() {
            return id;
        }

        @Override
        public java.lang.Object getSerialForm() {
            // Returns itself, so a LaborAssignment holding one writes it to the stream as it is,
            // and readExternal recognises it there.
            return this;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeLong(id);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
            id = in.readLong();
        }

        @Override
        public void load() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public ProjectHash.HashFinder getFinder(Sandbox sb) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }
        @Override
        public ResourceProfile getResourceProfile(Sandbox sb) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public UsedInTask.TableDef getTableDef2() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public String getCode() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean isSchedulable() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean matchesAssignment(Assignment assignment) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean isAvailable() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean matchesTask(Task task) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public double getCapacityBetween(long s, long e) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public double getLoadBetween(Assignment.DataProvider p, long s,
            long e) throws LoadInterruptedException {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public ExtListIterator getAssignmentIterator() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public TimeScale getEffortTimeScale() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public void setResourceProfile(ResourceProfile p) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public WorkSchedule getWorkSchedule() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public int getVersion() {
            return 0;
        }

        @Override
        public int getDBstate() {
            return 0;
        }

        @Override
        public boolean isPublished() {
            return false;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isModified() {
            return false;
        }

        @Override
        public OrganizedPO getOtherMe() {
            return null;
        }

        @Override
        public boolean isExternal() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean isProjectCollection() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public void setProjectCollection(boolean value) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public void prepareForSerialization() {
        }

        @Override
        public void saveMe(boolean newObject) throws Throwable {
        }

        @Override
        public OrganizedPO reloadMe(Sandbox reloadContext)
            throws Throwable {
            return this;
        }

        @Override
        public void removeMe(Sandbox reloadContext) throws Throwable {
        }

        @Override
        public void setInternalLock(long primaryKey) {
        }

        /**
         * The record number. It is set by readExternal and returned by every id getter and by
         * label.
         */
        private long id;

        @Override
        public boolean isVirtual() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean isConcrete() {
            return false;
        }

        @Override
        public void setOtherMe(OrganizedPO other) {
        }

        @Override
        public ExtListIterator getUnitsIterator() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public ExtListIterator capacityIterator() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        /** A soft assignment holds no capacity of its own. */
        @Override
        public boolean isCapacityLimited() {
            return false;
        }

        /** A soft assignment is never levelled. */
        @Override
        public boolean isLevelable() {
            return false;
        }

        @Override
        public void setLevelSelected(boolean levelSelected) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public int getState() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public void setDBstate(int state) {
        }

        @Override
        public void setDBstate(int state, boolean forTransient) {
        }

        @Override
        public Organization getOrganization() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public ProjectHash getHash(Sandbox sb) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public long getInternalId2() {
            return id;
        }

        /**
         * Counts as a resource but never as a concrete one.
         */
        @Override
        public boolean isResource() {
            return true;
        }

        @Override
        public void reset() {
            // A soft assignment keeps no profile to drop.
        }

        @Override
        public boolean isTemp() {
            return false;
        }

        @Override
        public String getFilter() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public void setEnabled(boolean enabled) {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean isUseCalendar() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public JobClassification getJobClassification() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public ExtIterator getRequestIterator() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean isDeleted() {
            return false;
        }

        @Override
        public int getType() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public Object getValue() {
            return this;
        }

        @Override
        public TimeScale getTimeScale() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public double getUnits() {
            // Always reports units of 1.0.
            return 1.0;
        }

        @Override
        public boolean isOverallocated() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

        @Override
        public boolean isGeneric() {
            throw new RuntimeException(
                "Trying to use the NonResource (Soft Assignment) for concrete processing.");
        }

    }

    /**
     * Effort column for one baseline, or for the project's active baseline when the number is
     * negative. Editing needs an editable task and permission 4.
     */
    protected static class BaselineEffortField extends EffortDataProviderField {
        public static final long serialVersionUID = -3836620131633708968L;

        /**
         * A fixed baseline index, or negative to follow the active baseline; BaselineDataProvider
         * gets the same number.
         */
        private int baselineNumber;

        public BaselineEffortField() {
            // Serialization only.
        }

        public BaselineEffortField(Sandbox sandbox, int fieldIndex,
            ResourceBundle rb, String fieldName, int blno,
            XMLFieldItem xmlInfo) {
            super(sandbox, fieldIndex, 1, rb, fieldName,
                xmlInfo);
            this.baselineNumber = blno;
            setDataProvider(new Assignment.BaselineDataProvider(blno));
        }

        // A negative baseline number stands for the project's active baseline
        private int baselineNo(Assignment asg) {
            return baselineNumber >= 0 ? baselineNumber : asg
                .getProject().getActiveBaseline();
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot,
            FieldContext context) {
            if (!super.isEditable(sandbox, fdp, slot, context)) {
                return false;
            }

            if (fdp != null) {
                Assignment asg = (Assignment) fdp;
                if (!asg.getTask().isEditable()) {
                    return false;
                }
                return asg.hasPermission(4);
            }
            return false;
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp,
            FieldData fd, Slot slot, FieldContext context)
            throws FieldPutDataException {

            Assignment asg = (Assignment) fdp;
            double effort = ((FieldEffortData) fd).getValue();
            // Negative effort fails. Otherwise it sets the baseline effort as a whole or for the
            // slot, then sets the time scale and commits.
            if (effort >= 0) {
                if (slot == null) {
                    asg.setBaselineEffort(baselineNo(asg), effort);
                } else {
                    asg.setBaselineEffort(baselineNo(asg), slot
                        .getStart(), slot.getEnd(), effort);
                }
                asg.setTimeScale(((FieldEffortData) fd).getTimeScale());
                asg.commitChange();
            } else {
                throw new FieldPutDataException(resources
                    .getString("Effort_cannot_be_negative"));
            }
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox,
            FieldDataProvider fdp) {
            Assignment asg = (Assignment) fdp;
            ExtIterator i = asg.getBaselineIterator(baselineNo(asg));
            // An assignment without that baseline gets an empty iterator instead of null.
            if (i == null) {
                i = new ExtIteratorAdapter();
            }
            return i;
        }

    }

    /**
     * Read-only view of a field of the effective job class. combineProvider and iterate return
     * null, so no value is ever chosen through it.
     */
    protected static class IndirectJobClassField extends IndirectField {
        public static final long serialVersionUID = -8834854535778739818L;

        public IndirectJobClassField() {
            // Serialization only
        }

        public IndirectJobClassField(int fieldIndex, Field field, ResourceBundle rb, String name) {
            super(5, fieldIndex, 1, rb, name, field, FieldDataOperator.none());
            setCalculated(true);
        }

        @Override
        public FieldDataProvider mapProvider(FieldDataProvider fdp) {
            return ((LaborAssignment) fdp).getEffectiveJobClassification();
        }

        @Override
        public FieldDataProvider combineProvider(FieldDataProvider fdp, FieldDataProvider value)
            throws FieldPutDataException {
            return null;
        }

        @Override
        public ExtIterator iterate(FieldSandbox sandbox, FieldDataProvider fdp) {
            return null;
        }
    }

    /**
     * Undo record for the resource, job class, skills and closed flag. Undo and redo both run the
     * superclass step first and then swap, which puts back the saved values and keeps the values
     * it replaced for the next call.
     */
    class UndoLaborAsgnEdit extends Assignment.UndoAssignmentEdit {
        public Resource resource;
        public JobClassification jobClassification;
        public LinkedNodeList skills;
        public boolean closed;

        public UndoLaborAsgnEdit() {
            super("LaborAssignment edit data");
            resource = LaborAssignment.this.assignedResource;
            jobClassification = LaborAssignment.this.jobClassification;
            // The list object is kept, not copied, so setSkills, which swaps objects, stays
            // undoable.
            skills = LaborAssignment.this.skills;
            closed = LaborAssignment.this.isClosed();
        }

        // Exchanges the saved values with the assignment's current ones
        private void swap() {
            // The project's caches are dropped before the exchange, so they are rebuilt against
            // the swapped-in values.
            if (LaborAssignment.this.getProject() != null) {
                LaborAssignment.this.getProject().assignmentCache.invalidate();
                // the resources' hashes drop the project's assignments, to be hashed again under the resource swapped in
                Sandbox sandbox = LaborAssignment.this.getProject().getSandbox();
                ProjectHash.invalidateProject(sandbox, 6, sandbox.getResourceSource().allItems(), LaborAssignment.this.getProject());
            }
            // Three-step exchange for each value. For example, resource R saved while S is current
            // leaves R current and S saved.
            Resource currentResource = LaborAssignment.this.assignedResource;
            LaborAssignment.this.assignedResource = resource;
            resource = currentResource;
            JobClassification currentClassification = LaborAssignment.this.jobClassification;
            LaborAssignment.this.jobClassification = jobClassification;
            jobClassification = currentClassification;
            LinkedNodeList currentSkills = LaborAssignment.this.skills;
            LaborAssignment.this.skills = skills;
            skills = currentSkills;
            boolean currentClosed = LaborAssignment.this.isClosed();
            // The closed flag goes through setClosed, while the other three values are assigned
            // directly to the fields.
            LaborAssignment.this.setClosed(closed);
            closed = currentClosed;
        }

        @Override
        public void undo() {
            super.undo();
            swap();
        }

        @Override
        public void redo() {
            super.redo();
            swap();
        }
    }

    /**
     * The editable combo of LaborAssignmentIndirectField, refilled each time the editor opens.
     */
    static class ComboEditor extends GridCellComboBoxEditor {
    	public final FieldCellEditorContainer container;
    	public final LaborAssignment.LaborAssignmentIndirectField field;

    	public ComboEditor(LaborAssignment.LaborAssignmentIndirectField laborAssignmentIndirectField, FieldCellEditorContainer container) {
    super();
    this.field = laborAssignmentIndirectField;
    this.container = container;
    setEditable(true);
    }

       /**
        * Fills the combo with the labor resources that are valid for the parent task.
        *
        * @param info
        * @param paramObject
        * @return the prepared component for the editor
        */
       @Override
       public Component prepareEditor(GridCellEditorInfo info, Object paramObject)  {
          Sandbox sbox = this.container.getSandbox();

          // Sorted by FieldDataComparator. As a TreeSet, it keeps only one of any entries the
          // comparator finds equal.
          TreeSet resourceList = new TreeSet(new FieldDataComparator(sbox, true));

          ParentInfo parentInfo = new ParentInfo( field, container );
          // With no task found, the combo is left empty.
          if (parentInfo.task != null) {
          	LaborAssignment.LaborAssignmentIndirectField.ValidResCriteria criteria = field.new ValidResCriteria( parentInfo.task.getPerformingOrgs() );

          	ExtIterator iterator = sbox.getLaborResources().iterator();
          	ExtIterator crit = new CriteriaExtIterator(iterator,criteria);

          	crit.reset();
          	while (crit.hasNext()) {
          		LaborResource resource = (LaborResource)crit.next();

          		// Each entry is the base field's value for the resource, displayed through the
          		// indirect field.
          		FieldData prov = field.getBaseField().fetchData((FieldSandbox)sbox,(FieldDataProvider)resource,(Slot)null);
          		prov.setDisplayField(field.getDisplayField());
          		resourceList.add(prov);
          	}
          }
          setModel(new IteratorListModel(new CollectionExtIterator(resourceList)));

          return super.prepareEditor(info, paramObject);
       }
    }

    /**
     * The task, assignment and grid model of the cell being edited, as worked out from the
     * container.
     */
    static class ParentInfo {
    	public Task task = null;
    	public Assignment assignment = null;

    	public FieldGridDataModel gridDataModel = null;
    	public final LaborAssignment.LaborAssignmentIndirectField field;
	
    	/**
    	 * The ParentInfo constructor extracts information about the parent data provider of the LaborAssignmentIndirectField.  This parent data provider may be the
    	 * assignment of the container or, if the container has no provider, ParentInfo uses the grid's data model
    	 * to get the assignment of the current cell and its task.
    	 */
    	public ParentInfo(LaborAssignment.LaborAssignmentIndirectField laborAssignmentIndirectField, FieldCellEditorContainer container) {
    field=laborAssignmentIndirectField;
    		FieldDataProvider provider = container.getDataProvider();
    		Grid grid;
    		GridDataModel temp;
	
    		if (provider == null) {
    			if ((grid = container.getGrid())!=null && ((temp = grid.getDataModel()) instanceof FieldGridDataModel)) {
    				FieldDataProvider assignmentProvider;
	
    				gridDataModel = (FieldGridDataModel)temp;
	
    				// Applies only when the cell has no provider yet (false) but the model can
    				// supply one (true). That provider is then set on the cell and its task is
    				// used. assignment stays null on this path, so WithButtonEditor asks the model
    				// for the assignment itself.
    				if ((gridDataModel.getDataProvider(grid.getEditingRow(), grid.getEditingColumn(), false) == null) && ((assignmentProvider = gridDataModel.getDataProvider(grid.getEditingRow(), grid.getEditingColumn(), true)) != null)) {
    					if (assignmentProvider instanceof Assignment) {
    						task = ((Assignment)assignmentProvider).getTask();
    					}
    					gridDataModel.setDataProvider(grid.getEditingRow(), grid.getEditingColumn(), assignmentProvider);
    				}
    			}
    		} else if (provider instanceof Assignment) {
    			assignment = (Assignment)provider;
    			task = assignment.getTask();
    		}
    	}
    }
}
