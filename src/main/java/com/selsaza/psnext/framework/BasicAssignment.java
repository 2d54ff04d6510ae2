package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadProvider;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldCacher;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserDistrEffortData;
import com.selsaza.psnext.fieldengine.UserFieldData;
import com.selsaza.psnext.fieldengine.UserStringData;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyWorkProject;
import com.selsaza.psnext.mywork.SampleTimesheet;
import com.selsaza.psnext.mywork.TimesheetAssignment;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.TimePeriodExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * An assignment of a resource to a task in a given project.<p>
 *
 * The Assignment contains details of a user assignment to
 * a task in a given project, together with its timesheet data,
 * forum thread and user field data.
 *
 * @see com.selsaza.psnext.mywork.MyAssignmentInputs
 * @see com.selsaza.psnext.util.PersonName
 */
public class BasicAssignment extends PersistentObject
        implements FieldDataProvider, SampleTimesheet.TimesheetMiniblobProvider,
        Comparable, ForumThreadProvider, FieldCacher {
    /**
     * Extended field data of the assignment itself. It is read from the extended fields column,
     * and getPlannedEffort and getRemainingEffort read from it. When set, saveUserFields refreshes
     * it and merges its fields into dataBlock.
     */
    public UserDataBlock userData;
    /**
     * Task-level field data. It comes from the task in the task constructor or from raw data in
     * processColumns. getCachedValue and putCachedValue work on it, and getUserDataBlock creates
     * it lazily.
     */
    private UserDataBlock dataBlock;
    private static Log log = Log.getLoggerFor(BasicAssignment.class);
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("framework.BasicAssignment");
    public static final long serialVersionUID = 4626286547507820830L;
    public long assignmentUid;
    public long taskUid;
    public long resourceUid;
    public long projectUid;
    public transient boolean locked = false;
    public transient boolean scheduled = false;
    public transient boolean modified = false;
    private transient boolean fromTask = false;
    private transient boolean linked = false;
    private transient boolean assigned = false;
    private PersonName personName = new PersonName();
    private Date startDate;
    private Date finishDate;
    private int rank;
    private String taskName;
    /** The ID and WBS of the assignment's task and the remaining work (ms) of the assignment, as its row holds them. */
    private String taskId;
    private String wbs;
    private double remainingWork;
    private ForumThread forumThread = null;
    private MyAssignmentInputs inputs;
    private long extraValueA;
    private long extraValueB;
    private long extraValueC;
    private TimesheetAssignment timesheetAssignment;
    /**
     * Copy made in setTimesheetAssignment, so edits made later through timesheetAssignment leave
     * this snapshot unchanged. It is null whenever the live assignment was set to null.
     */
    private transient TimesheetAssignment cachedTimesheetAssignment;
    private transient MyWorkProject project = null;
    private transient String lookupKey = null;

    /** Set when the assignment was made for the user here and is not stored yet. */
    private transient boolean created = false;
    /** The sandbox the assignment works in (attachSandbox). */
    private transient Sandbox attachedSandbox;

    /** Marks the assignment as made here for the user (not stored yet). */
    public void setCreated(boolean created) {
        this.created = created;
    }

    /** True for an assignment made here for the user and not stored yet. */
    public boolean isNew() {
        return created;
    }

    /** True when effort is tracked on the assignment: it has timesheet data. */
    public boolean isTracked() {
        return timesheetAssignment != null;
    }

    /** The date the assignment was completed: its actual finish once no effort remains, else null. */
    public Date getCompletedDate() {
        return getRemainingEffort() <= 0.0 ? getActualFinish() : null;
    }

    /** True when the assignment is complete (see getCompletedDate). */
    public boolean isComplete() {
        return getCompletedDate() != null;
    }

    /** Binds the assignment to the sandbox whose fields and data it is read with. */
    public void attachSandbox(Sandbox sandbox) {
        this.attachedSandbox = sandbox;
    }

    @Override
    public Sandbox getSandbox() {
        return attachedSandbox;
    }

    public BasicAssignment() {
        super();
    }

    /**
     * Sets the timesheet assignment and keeps a copy of it.
     *
     * @param t timesheet assignment object containing fields/value slots.
     */
    public void setTimesheetAssignment(TimesheetAssignment t) {
        // The live object and its snapshot are always set together here. Assigning the field
        // directly elsewhere, as getSlots does, leaves the snapshot stale.
        timesheetAssignment = t;
        if (t == null) {
            cachedTimesheetAssignment = null;
        } else {
            cachedTimesheetAssignment = t.copy();
        }
    }

    public boolean isLinked() {
        return linked;
    }

    /**
     * Returns the timesheet assignment of this assignment.
     *
     * @return attribute containing fields/value slots.
     */
    public TimesheetAssignment getTimesheetAssignment() {
        return timesheetAssignment;
    }

    /**
     * Sets the mywork project of this assignment's task.
     *
     * @param project the mywork project of this assignment's task.
     */
    public void setProject(MyWorkProject project) {
        this.project = project;
        projectEnriched = project != null;
    }

    /** True once the assignment carries its mywork project's data (see setProject). */
    public transient boolean projectEnriched = false;
    /** True once the assignment carries its resource's (asset's) data. */
    public transient boolean assetEnriched = false;
    /** True when time may not be tracked against this assignment. */
    private transient boolean trackingDisabled = false;

    public boolean isTrackingDisabled() {
        return trackingDisabled;
    }

    /** The WBS of the assignment's task. */
    public String getWbs() {
        return wbs;
    }

    /** The key of the assignment's task in the project hierarchy: its lookup key, else its task's name. */
    public String getHierarchyKey() {
        return lookupKey != null ? lookupKey : getTaskName();
    }


    /**
     * Returns the mywork project of this assignment's task.
     *
     * @return the mywork project of this assignment's task.
     */
    public MyWorkProject getProject() {
        return project;
    }

    /**
     * @return the copy of the timesheet assignment made when it was set.
     */
    public TimesheetAssignment getCachedTimesheetAssignment() {
        return cachedTimesheetAssignment;
    }

    /**
     * Refreshes userData, then writes the three manager names into dataBlock and refreshes it. The
     * result is true only if every refresh that ran succeeded. When both blocks are null nothing
     * runs, and true is returned.
     */
    public boolean saveUserFields(Sandbox sb) {

        boolean result = true;
        if (userData != null) {
            // Uses &= rather than && so that a false result here does not skip the dataBlock work
            // below.
            result &= userData.refresh(sb, this);
        }

        if (dataBlock != null) {
            // The three extra ids are turned into names through the sandbox, and each is stored as
            // a string value in its manager field before dataBlock is refreshed.
            UserStringData data = new UserStringData(new FieldStringData(sb, sb.getPersonName(extraValueA)));
            dataBlock.setUserData(sb.getTaskFields().manager1, data);

            data = new UserStringData(new FieldStringData(sb, sb.getPersonName(extraValueB)));
            dataBlock.setUserData(sb.getTaskFields().manager2, data);

            data = new UserStringData(new FieldStringData(sb, sb.getPersonName(extraValueC)));
            dataBlock.setUserData(sb.getTaskFields().manager3, data);

            // The && short-circuits, so dataBlock is not refreshed when the userData refresh
            // already failed. The copy step below still runs in that case.
            result = result && dataBlock.refresh(sb, this);

            // Copies every userData field into dataBlock after the refresh, so dataBlock also
            // carries the assignment-level values. The list's capacity of 3 is only an initial
            // size.
            if (userData != null) {
                List fields = new ArrayList(3);
                userData.mergeFieldList(fields);
                for (Iterator fi = fields.iterator(); fi.hasNext(); ) {
                    Field f = (Field) fi.next();
                    dataBlock.setUserData(f, userData.getUserData(f));
                }

            }
        }

        return result;
    }

    /**
     * Puts the values of the assignment's row into its data block, under the fields its timesheet
     * and task rows read: its task's name and ID, whether it is read-only (locked), its scheduled
     * start and finish, its duration (the working time between them) and its remaining effort.
     */
    public void loadTaskFields(Sandbox sb) {
        UserDataBlock block = getUserDataBlock();
        block.setUserData(sb.getTaskFields().nameField, new UserStringData(new FieldStringData(sb, getTaskName())));
        block.setUserData(sb.getTaskFields().idField, new UserStringData(new FieldStringData(sb, taskId)));
        block.setUserData(sb.getGeneralFieldList().readOnlyField, new UserFieldData.Lump(new FieldBooleanData(sb, locked)));
        if (startDate != null && finishDate != null) {
            block.setUserData(sb.getAssignmentFields().scheduledStartField, new UserFieldData.Lump(new FieldDateData(sb, startDate.getTime())));
            block.setUserData(sb.getAssignmentFields().scheduledFinishField, new UserFieldData.Lump(new FieldDateData(sb, finishDate.getTime())));
            block.setUserData(sb.getAssignmentFields().totalDurationField, new UserFieldData.Lump(new FieldDurationData(sb,
                    sb.getDefaultSchedule().getWorkingTime(startDate.getTime(), finishDate.getTime()), TimeScale.day)));
        }
        loadRemainingEffort(sb);
    }

    /**
     * Puts the remaining effort into the data block, spread over the working days between the
     * scheduled start and finish, each day's share following its working time (the Planned row of
     * a timesheet reads it by day); one lump when the dates are not known.
     */
    public void loadRemainingEffort(Sandbox sb) {
        getUserDataBlock().setUserData(sb.getAssignmentFields().remainingEffortField, createRemainingEffort(sb));
    }

    private UserData createRemainingEffort(Sandbox sb) {
        FieldEffortData total = new FieldEffortData(sb, remainingWork, TimeScale.hour);
        long work = startDate != null && finishDate != null ? sb.getDefaultSchedule().getWorkingTime(startDate.getTime(), finishDate.getTime()) : 0L;
        if (work <= 0)
            return new UserFieldData.Lump(total);
        UserDistrEffortData remaining = new UserDistrEffortData();
        ExtIterator days = new SlotIntersectionIterator(new ExtIterator[] {
                new TimePeriodExtIterator(TimeScale.day, sb.getTimeZone(), startDate.getTime()),
                new OneObjectExtIterator(new Slot(startDate.getTime(), finishDate.getTime())) });
        try {
            for (days.reset(); days.hasNext();) {
                Slot day = (Slot) days.next();
                long dayWork = sb.getDefaultSchedule().getWorkingTime(day.getStart(), day.getEnd());
                if (dayWork > 0)
                    remaining.putData(sb, new FieldEffortData(sb, total.getHours() * dayWork / work, TimeScale.hour), day);
            }
        } catch (FieldPutDataException e) {
            return new UserFieldData.Lump(total);
        }
        return remaining;
    }

    /**
     * Builds an assignment from a task row. It shares the task's user data block rather than
     * copying it, so changes made through either object are seen by both. The project argument may
     * be null, and the task must not be null.
     */
    public BasicAssignment(MyWorkProject project, MyWorkTask task) {
        this.fromTask = true;
        this.dataBlock = task.getUserDataBlock();
        // a task id other than -99 links this assignment to the task
        if (task.getUniqueId() != -99) {
            this.linked = true;
        }
        if (project != null) {
            setProject(project);
        }
        // the uids as processColumns reads a stored row: the project id in taskUid, the task id in
        // projectUid and the work package id in resourceUid; the task's ID (its row's idCol) in taskId
        setTaskUid(task.projectId);
        setResourceUid(task.getEarlyFinish());
        setProjectUid(task.getUniqueId());
        setRank(task.getSequence());
        setTaskName(task.getTitle());
        taskId = task.outlineCode;
    }

    /**
     * The key format is taskUid:projectUid:assignmentUid. For example, 12:3:45 means task 12,
     * project 3, assignment 45.
     */
    @Override
    public String toString() {
        return Long.toString(taskUid) + ":" + Long.toString(projectUid) + ":" + Long.toString(assignmentUid);
    }

    public boolean isFromTask() {
        return this.fromTask;
    }

    public void setFromTask(boolean fromTask) {
        this.fromTask = fromTask;
    }

    public boolean isAssigned() {
        return this.assigned;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {

        // Every column is processed in a fixed order on both load and save. Each getter passes in
        // the current value, so it is kept when the column is not read. A reorder changes the
        // column order, so keep both sides in step.
        setTaskName(processColumn(pc, TaskTableDef.nameCol, getTaskName(), true));
        setRank(processColumn(pc, TaskTableDef.outlineIndexCol, getRank(), true));
        setTaskUid(processColumn(pc, AssignmentTableDef.projectId, getTaskUid(), true));
        setProjectUid(processColumn(pc, AssignmentTableDef.taskId, getProjectUid(), true));
        setAssignmentUid(processColumn(pc, AssignmentTableDef.resourceId, getAssignmentUid(), true));
        setResourceUid(processColumn(pc, AssignmentTableDef.workPackageId, getResourceUid(), false));
        setStartDate(processColumn(pc, AssignmentTableDef.start, getStartDate(), false));
        setFinishDate(processColumn(pc, AssignmentTableDef.finish, finishDate, false));
        remainingWork = processColumn(pc, AssignmentTableDef.remainingEffort, remainingWork, false);
        taskId = processColumn(pc, TaskTableDef.idCol, taskId, true);
        wbs = processColumn(pc, TaskTableDef.wbsCol, wbs, true);

        getPersonName().setFirst(processColumn(pc, PersonTable.firstName, getPersonName().getFirst(), true));
        getPersonName().setMiddle(processColumn(pc, PersonTable.middleName, getPersonName().getMiddle(), true));
        getPersonName().setLast(processColumn(pc, PersonTable.lastName, getPersonName().getLast(), true));

        extraValueA = processColumn(pc, TaskTableDef.manager1IdCol, extraValueA, true);
        extraValueB = processColumn(pc, TaskTableDef.manager2IdCol, extraValueB, true);
        extraValueC = processColumn(pc, TaskTableDef.manager3IdCol, extraValueC, true);

        // The cast assumes the column holds a UserDataBlock or null. The raw data is processed
        // last, after every named column.
        userData = (UserDataBlock) processColumn(pc, AssignmentTableDef.extendedFields, userData, false);
        dataBlock = (UserDataBlock) processRawData(pc, dataBlock);
    }


    /**
     * Returns the timesheet assignment object associated with this assignment.
     *
     * @return timesheet assignment object associated with this assignment.
     * @param create defines whether a timesheet assignment will be lazily built.
     */
    public TimesheetAssignment ensureTimesheetAssignment(boolean create) {
        // With create set to false this never builds anything and may return null.
        if (timesheetAssignment == null && create) {
            getSlots(create);
        }
        return timesheetAssignment;
    }

    /**
     * Returns the timesheet slots associated with this assignment.
     *
     * @return the timesheet slots associated with this assignment.
     * @param create defines whether a timesheet assignment will be lazily built.
     */
    public TimesheetSlotList getSlots(boolean create) {
        // With create set to true, an assignment without timesheet data gets an empty
        // TimesheetAssignment first, then the slot list is fetched from it. This direct assignment
        // does not update cachedTimesheetAssignment. With create set to false and no timesheet
        // data, it returns null.
        if (timesheetAssignment == null && create) {
            timesheetAssignment = new TimesheetAssignment(this);
        }
        if (timesheetAssignment != null) {
            return timesheetAssignment.ensureSlotList(create);
        }
        return null;
    }


    /**
     * Returns the timesheet slot list associated with this assignment.
     *
     * @return the timesheet slot list associated with this assignment.
     * @param create defines whether a timesheet assignment will lazily be built.
     */
    public TimesheetSlotList getSlotList(boolean create) {
        if (timesheetAssignment == null && create) {
            timesheetAssignment = new TimesheetAssignment(this);
        }
        if (timesheetAssignment != null) {
            return timesheetAssignment.ensureSlotList(create);
        }
        return null;
    }

    /**
     * Returns formatted string version of the display name
     *
     * @return value, or an empty string
     */
    public String getDisplayName() {

        // The value is formatted through the current sandbox's assignment fields. When the field
        // yields no value (a My Work assignment holds no resource), the assignment's task name is
        // returned, else an empty string, so callers never see null. The three methods below
        // return an empty string when their field yields no value.
        String result = Util.getSandbox().getAssignmentFields().nameField.formatData((FieldSandbox) Util.getSandbox(),
                (FieldDataProvider) this, (Slot) null, (ExtIterator) null, (FieldFormat) null);
        if (result != null && result.length() > 0) {
            return result;
        }
        return getTaskName() != null ? getTaskName() : "";
    }

    /**
     * Returns formatted string version of the display description.
     *
     * @return value, or an empty string
     */
    public String getDisplayDescription() {

        String result = Util.getSandbox().getAssignmentFields().descriptionField.formatData((FieldSandbox) Util.getSandbox(),
                (FieldDataProvider) this, (Slot) null, (ExtIterator) null, (FieldFormat) null);
        if (result != null) {
            return result;
        }
        return "";
    }

    /**
     * Returns formatted string version of the display notes.
     *
     * @return value, or an empty string
     */
    public String getDisplayNotes() {

        String result = Util.getSandbox().getAssignmentFields().notesField.formatData((FieldSandbox) Util.getSandbox(),
                (FieldDataProvider) this, (Slot) null, (ExtIterator) null, (FieldFormat) null);
        if (result != null) {
            return result;
        }
        return "";
    }

    /**
     * Returns formatted string version of the display state.
     *
     * @return value, or an empty string
     */
    public String getDisplayState() {

        String result = Util.getSandbox().getAssignmentFields().stateField.formatData((FieldSandbox) Util.getSandbox(),
                (FieldDataProvider) this, (Slot) null, (ExtIterator) null, (FieldFormat) null);
        if (result != null) {
            return result;
        }
        return "";
    }

    /**
     * Returns the resource_id associated with this assignment.
     *
     * @return the resource_id associated with this assignment.
     * @see #getAssignmentUid()
     * @see #getProjectUid()
     * @see #getTaskUid()
     */
    public long getResourceUid() {
        return this.resourceUid;
    }

    /**
     * Returns the task_id associated with this assignment.
     *
     * @return the task_id associated with this assignment.
     * @see #getAssignmentUid()
     * @see #getProjectUid()
     * @see #getResourceUid()
     */
    public long getTaskUid() {
        return this.taskUid;
    }

    /**
     * Returns the project_id associated with this assignment.
     *
     * @return the project_id associated with this assignment.
     * @see #getAssignmentUid()
     * @see #getResourceUid()
     * @see #getTaskUid()
     */
    public long getProjectUid() {
        return this.projectUid;
    }

    /**
     * Returns the assignment_id associated with this assignment.
     *
     * @return the assignment_id associated with this assignment.
     * @see #getResourceUid()
     * @see #getProjectUid()
     * @see #getTaskUid()
     */
    public long getAssignmentUid() {
        return this.assignmentUid;
    }

    /**
     * Returns the planned start date associated with this assignment.
     *
     * @return the planned start date associated with this assignment.
     * @see #getStart()
     */
    public Date getPlannedStart() {

        // When the field has no data, this returns null rather than a default date. A new Date is
        // built each time, so callers may change it freely.
        FieldDateData fdd = (FieldDateData) Util.getSandbox().getAssignmentFields().scheduledStartField.getDataSafe(Util.getSandbox(), this, null, null, null);
        if (fdd != null) {
            return new Date(fdd.getLongValue());
        }
        return null;
    }

    /**
     * Returns the planned finish date associated with this assignment.
     *
     * @return the planned finish date associated with this assignment.
     * @see #getFinish()
     */
    public Date getPlannedFinish() {

        FieldDateData fdd = (FieldDateData) Util.getSandbox().getAssignmentFields().scheduledFinishField.getDataSafe(Util.getSandbox(), this, null, null, null);
        if (fdd != null) {
            return new Date(fdd.getLongValue());
        }
        return null;
    }

    /**
     * Returns the generic rank associated with this assignment.
     *
     * @return the generic rank associated with this assignment.
     */
    public int getRank() {
        return this.rank;
    }

    /**
     * Returns the generic task_name associated with this assignment.
     *
     * @return the generic task_name associated with this assignment.
     */
    public String getTaskName() {
        return this.taskName;
    }

    /**
     * Returns the task flag for this assignment.
     *
     * @return true if the task is flagged.
     */
    public boolean isFlagged() {
        // Defaults to false when there is no task data block or the flagged field has no value.
        boolean flagged = false;
        if (dataBlock != null) {
            FieldBooleanData fbd = (FieldBooleanData) dataBlock.getFieldData(Util.getSandbox(), Util.getSandbox().getTaskFields().flaggedField, null);
            if (fbd != null) {
                flagged = fbd.getValue();
            }
        }

        return flagged;
    }

    /**
     * Returns the planned start date for the assignment.
     *
     * @return the planned start date for the assignment.
     * @see #getFinish()
     * @see #getPlannedStart()
     */
    public Date getStart() {
        return getPlannedStart();
    }

    /**
     * Returns the planned finish date for the assignment.
     *
     * @return the planned finish date for the assignment.
     * @see #getStart()
     * @see #getPlannedFinish()
     */
    public Date getFinish() {
        return getPlannedFinish();
    }

    /**
     * Returns the actual start date for the assignment.
     *
     * @return the actual start date for the assignment.
     */
    public Date getActualStart() {

        FieldDateData fdd = (FieldDateData) Util.getSandbox().getAssignmentFields().actualStartField.getDataSafe(Util.getSandbox(), this, null, null, null);
        // Only non-editable data is reported as an actual date. Editable data gives null, just as
        // missing data does. The custom and constraint date getters below use the same test.
        if (fdd != null && !fdd.isEditable()) {
            return new Date(fdd.getLongValue());
        }
        return null;
    }

    /**
     * Returns the actual finish date for the assignment.
     *
     * @return the actual finish date for the assignment.
     */
    public Date getActualFinish() {

        FieldDateData fdd = (FieldDateData) Util.getSandbox().getAssignmentFields().actualFinishField.getDataSafe(Util.getSandbox(), this, null, null, null);
        if (fdd != null && !fdd.isEditable()) {
            return new Date(fdd.getLongValue());
        }
        return null;
    }

    /**
     * Returns the custom start date for the assignment field.
     *
     * @return the custom start date for the assignment field.
     */
    public Date getCustomStart() {
        if (dataBlock != null) {
            FieldDateData fdd = (FieldDateData) dataBlock.getFieldData(Util.getSandbox(), Util.getSandbox().getTaskFields().customStartField, null);
            if (fdd != null && !fdd.isEditable()) {
                return new Date(fdd.getLongValue());
            }
        }
        return null;
    }

    /**
     * Returns the custom finish date for the assignment field.
     *
     * @return the custom finish date for the assignment field.
     */
    public Date getCustomFinish() {
        if (dataBlock != null) {
            FieldDateData fdd = (FieldDateData) dataBlock.getFieldData(Util.getSandbox(), Util.getSandbox().getTaskFields().customFinishField, null);
            if (fdd != null && !fdd.isEditable()) {
                return new Date(fdd.getLongValue());
            }
        }
        return null;
    }

    /**
     * Returns the constraint date for the assignment field.
     *
     * @return the constraint date for the assignment field.
     */
    public Date getConstraintDate() {
        FieldDateData fdd = (FieldDateData) Util.getSandbox().getAssignmentFields().constraintDateField.getDataSafe(Util.getSandbox(), this, null, null, null);
        if (fdd != null && !fdd.isEditable()) {
            return new Date(fdd.getLongValue());
        }
        return null;
    }

    /**
     * Returns the duration of the task assigned to this object.
     *
     * @return the duration of the task assigned to this object.
     */
    public double getDuration() {
        FieldDurationData fdd = (FieldDurationData) Util.getSandbox().getAssignmentFields().totalDurationField.getDataSafe(Util.getSandbox(), this, null, null, null);
        if (fdd != null) {
            return fdd.getDuration();
        }
        // Returns 0 when the field has no data, so a missing duration cannot be told apart from a
        // zero one.
        return 0;
    }

    /**
     * Returns the custom number value of the task assigned to this object.
     *
     * @return the custom number value of the task assigned to this object.
     */
    public double getCustomNumber() {
        FieldDoubleData fdd = (FieldDoubleData) Util.getSandbox().getAssignmentFields().customNumberField.getDataSafe(Util.getSandbox(), this, null, null, null);
        if (fdd != null) {
            return fdd.getDoubleValue();
        }
        return 0;
    }

    /**
     * Returns the planned effort of the assignment, or 0 when there is no user data.
     *
     * @return the planned effort of the task assigned to this object for the assignment.
     */
    public double getPlannedEffort() {
        if (userData != null) {
            FieldEffortData fdd = (FieldEffortData) userData.getFieldData(Util.getSandbox(), Util.getSandbox().getAssignmentFieldListProvider().totalEffortField, null);
            if (fdd != null) {
                return fdd.getDoubleValue();
            }
        }
        return 0;
    }

    /**
     * Returns the actual effort of the assignment, or 0 when there is no user data.
     */
    public double getActualEffort() {
        if (userData != null) {
            FieldData fd = userData.getFieldData(Util.getSandbox(), Util.getSandbox().getAssignmentFieldListProvider().actualEffortField, null);
            if (fd != null) {
                return fd.getDoubleValue();
            }
        }
        return 0;
    }

    /**
     * Returns the effort percent complete of the assignment, or 0 when there is no user data.
     */
    public double getPercentComplete() {
        if (userData != null) {
            FieldData fd = userData.getFieldData(Util.getSandbox(), Util.getSandbox().getAssignmentFieldListProvider().effortPercentCompleteField, null);
            if (fd != null) {
                return fd.getDoubleValue();
            }
        }
        return 0;
    }

    /**
     * Returns the ID of the assignment's task, as its row holds it, or an empty string when it has
     * none.
     */
    public String getId() {
        return taskId != null ? taskId : "";
    }

    /**
     * Returns the remaining effort of the assignment, or 0 when there is no user data.
     *
     * @return the remaining effort of the task assigned to this object for the assignment.
     */
    public double getRemainingEffort() {
        if (userData != null) {
            FieldEffortData fdd = (FieldEffortData) userData.getFieldData(Util.getSandbox(), Util.getSandbox().getAssignmentFieldListProvider().remainingEffortField, null);
            if (fdd != null) {
                return fdd.getDoubleValue();
            }
        }
        return 0;
    }

    /**
     * Sets the assignment_id associated with this object.
     *
     * @param uid the assignment_id associated with this object.
     * @see #getAssignmentUid()
     * @see #setProjectUid(long)
     * @see #setTaskUid(long)
     */
    public void setAssignmentUid(long uid) {
        this.assignmentUid = uid;
    }

    /**
     * Sets the resource_id associated with this object.
     *
     * @param uid the resource_id associated with this object.
     * @see #getResourceUid()
     * @see #setProjectUid(long)
     * @see #setTaskUid(long)
     */
    public void setResourceUid(long uid) {
        this.resourceUid = uid;
    }

    /**
     * Sets the task_id associated with this object.
     *
     * @param uid the task_id associated with this object.
     * @see #getTaskUid()
     * @see #setProjectUid(long)
     * @see #setAssignmentUid(long)
     */
    public void setTaskUid(long uid) {
        this.taskUid = uid;
    }

    /**
     * Sets the project_id associated with this object.
     *
     * @param uid the id associated with this object.
     * @see #getProjectUid()
     * @see #setTaskUid(long)
     * @see #setAssignmentUid(long)
     */
    public void setProjectUid(long uid) {
        this.projectUid = uid;
    }

    /**
     * Sets the the generic 'rank' for this assignment object.
     *
     * @param rank the generic 'rank' for this assignment object.
     * @see #getRank()
     * @see #setTaskName(String)
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Sets the the generic 'task name' for this assignment object.
     *
     * @param taskName the generic 'task name' for this assignment object.
     * @see #getTaskName()
     * @see #setRank(int)
     */
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Sets the start date of the assigned task.
     *
     * @param startDate the start date of the assigned task.
     * @see #getStartDate()
     * @see #setFinishDate(Date)
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Sets the finish date of the assigned task.
     *
     * @param finishDate the finish date of the assigned task.
     * @see #setStartDate(Date)
     */
    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    /**
     * Returns the start date of the assigned task.
     *
     * @return the start date of the assigned task.
     * @see #setStartDate(Date)
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Sets the {@link ForumThread} of this assignment.
     *
     * @param thread the forum thread object.
     * @see #getThread(Sandbox,boolean)
     */
    public void setForumThread(ForumThread thread) {
        forumThread = thread;
    }

    /**
     * Returns the {@link ForumThread} of this assignment.
     *
     * @return the {@link ForumThread} of this assignment, may be null.
     * @see #getThread(Sandbox,boolean)
     */
    public ForumThread getForumThread() {
        return forumThread;
    }

    /**
     * Implements the forum thread provider interface.
     * When no thread is set and checkCreate is true, a new thread is built
     * from the ids of this assignment.
     *
     * @param db the sandbox.
     * @param checkCreate if true, the thread is forced to exist.
     *
     * @return the forum thread of this assignment.
     */
    @Override
    public ForumThread getThread(Sandbox db, boolean checkCreate) {
        ForumThread thrd = getForumThread();

        if (thrd == null && checkCreate) {
            // A missing thread is built but not stored in forumThread, so each call with
            // checkCreate set to true returns a new, unsaved object. The four ids are mapped to
            // the thread's parent, forum, task and last reply ids in the order shown.
            thrd = new ForumThread();
            thrd.setParentId(getTaskUid());
            thrd.setForumId(getResourceUid());
            thrd.setTaskId(getProjectUid());
            thrd.setLastReplyId(getAssignmentUid());
        }

        return thrd;
    }

    /**
     * A PersonName container with access
     * to the FirstName, MiddleName, and LastName columns in the database.
     *
     * @return name the PersonName container with access to database
     */
    public PersonName getPersonName() {
        return personName;
    }

    /**
     * Sets the inputs of this assignment.
     *
     * @param inputs the inputs.
     * @see MyAssignmentInputs
     * @see #getInputs()
     * @see #updateInputs(MyAssignmentInputs,boolean)
     */
    public void setInputs(MyAssignmentInputs inputs) {
        this.inputs = inputs;
    }

    /**
     * A convenience method for updating the inputs associated with the assignment.
     *
     * If the second parameter is true, the current inputs are kept when they are newer
     * than the given ones. Otherwise the given inputs replace the current ones.
     *
     * @param inputs where to update the inputs from.
     * @param useDateSpecs newest wins if true, otherwise replace values.
     *
     * @see MyAssignmentInputs
     * @see #setInputs(MyAssignmentInputs)
     * @see #getInputs()
     */
    public void updateInputs(MyAssignmentInputs inputs, boolean useDateSpecs) {
        // With date checks on, the current inputs are kept only when their date is strictly after
        // the given date. Equal dates replace them. The given inputs and their date must not be
        // null in that case. Without date checks, the given inputs always replace the current
        // ones, even when null.
        if (useDateSpecs) {
            if ((this.inputs != null) && this.inputs.scheduledDate.after(inputs.scheduledDate)) {
                return;
            }
        }
        setInputs(inputs);
    }

    /**
     * Returns the inputs of this assignment.
     *
     * @return the inputs of this assignment.
     * @see MyAssignmentInputs
     * @see #setInputs(MyAssignmentInputs)
     * @see #updateInputs(MyAssignmentInputs,boolean)
     */
    public MyAssignmentInputs getInputs() {
        return inputs;
    }

    @Override
    public int getFieldDataProviderId() {
        return 5;
    }

    /**
     * Returns the user data block, creating it if needed.
     *
     * @return the user data block, cached or new.
     */
    @Override
    public UserDataBlock getUserDataBlock() {
        // Creates the block lazily, so this method never returns null. After the first call, null
        // checks on dataBlock elsewhere always pass.
        if (dataBlock == null) {
            dataBlock = new UserDataBlock();
        }
        return dataBlock;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox db) {
        return ((Sandbox) db).getAssignmentFieldListProvider();
    }

    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }

    @Override
    public long getInternalId() {
        return -1;
    }

    @Override
    public boolean isUndoable() {
        return false;
    }

    /**
     * Delegates to getUserDataBlock(), whatever the index.
     *
     * @param i the index of the user data block to retrieve.
     *
     * @return the user data block.
     */
    @Override
    public UserDataBlock getUserDataBlock2(int i) {
        // The index is ignored, because an assignment has only the one block.
        return getUserDataBlock();
    }

    /**
     * Assignments are equal if they have the same project and assignment ids.
     * Otherwise they are ordered by rank, then by the last name of the person,
     * then by assignment id.
     *
     * @return 0 if both are equal, -1 if the other object is not an assignment.
     */
    @Override
    public int compareTo(Object o) {
        // The ordering is by rank first, then by last name, with null names treated as empty, then
        // by assignment id. A non-assignment argument always gives -1. Two objects compare as
        // equal only when both projectUid and assignmentUid match. This means the ordering is not
        // symmetric for unequal objects with the same assignment id.
        int result = -1;

        if (o instanceof BasicAssignment) {
            BasicAssignment that = (BasicAssignment) o;

            if (this.projectUid == that.projectUid &&
                    this.assignmentUid == that.assignmentUid) {
                result = 0;
            } else if (this.rank < that.rank) {
                result = -1;
            } else if (this.rank > that.rank) {
                result = 1;
            } else {
                String thisLast = "";
                String thatLast = "";

                if (personName != null && personName.getLast() != null) {
                    thisLast = personName.getLast();
                }

                if (that.personName != null && that.personName.getLast() != null) {
                    thatLast = that.personName.getLast();
                }

                result = thisLast.compareTo(thatLast);

                if (result == 0) {
                    // Ties never return 0 at this point. When the assignment ids are equal but the
                    // projects differ, both directions give 1.
                    result = (this.assignmentUid < that.assignmentUid) ? -1 : 1;
                }
            }
        }

        return result;
    }

    /**
     * Returns the lookup key of this assignment.
     *
     * @return the lookup key, may be null.
     */
    public String getLookupKey() {
        return this.lookupKey;
    }

    /**
     * Sets the lookup key of this assignment.
     *
     * @param key the lookup key.
     */
    public void setLookupKey(String key) {
        this.lookupKey = key;
    }

    /**
     * Returns the cached value of a field, or its default value.
     *
     * @param db the sandbox.
     * @param df the field used to locate the value.
     * @param slot the slot used to locate the value.
     * @return field the data value.
     */
    @Override
    public FieldData getCachedValue(FieldSandbox db, Field df, Slot slot) {

        FieldData fd = null;
        if (dataBlock != null) {
            fd = dataBlock.getFieldData(db, df, slot);
        }

        // Falls back to the field's default value when there is no block or no stored value.
        if (fd == null) {
            fd = df.getDefaultValue(db, (FieldDataOperator) null);
        }

        return fd;
    }

    /**
     * Stores the cached value of a field; errors are ignored.
     *
     * @param db the sandbox.
     * @param df the field used to locate the value.
     * @param fd the field data value.
     * @param slot the slot used to locate the value.
     */
    @Override
    public void putCachedValue(FieldSandbox db, Field df, FieldData fd, Slot slot) {
        // Does nothing when there is no data block. A FieldPutDataException is dropped, so a
        // failed store leaves no trace for the caller.
        if (dataBlock != null) {
            try {
                dataBlock.putFieldData(db, df, this, fd, slot);
            } catch (FieldPutDataException fpdE) {

            }
        }
    }

}
