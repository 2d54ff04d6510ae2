package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.GappedWorkSlotList;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.undo.UndoSwapper;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Swapper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * An assignment of a resource (labor: {@link LaborAssignment}) or of a cost item (non-labor:
 * {@link NonLaborAssignment}) to a task: the work or units it takes, planned over time as
 * actual and remaining slots, with its baselines.
 */
public abstract class Assignment extends PersistentObject implements FieldDataProvider, Externalizable, Cloneable, AssignmentIDProvider {

    public static final long serialVersionUID = 1L;

    protected Task task;
    protected UserDataBlock userDataBlock = new UserDataBlock();

    protected Assignment() {
    }

    protected Assignment(Task task) {
        this(task, false);
    }

    protected Assignment(Task task, boolean loading) {
        this.task = task;
    }

    /** copy constructor */
    protected Assignment(Assignment other) {
        copyFrom(other);
    }

    public void copyFrom(Assignment other) {
        this.task = other.task;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Project getProject() {
        return task != null ? task.getProject() : null;
    }

    @Override
    public Sandbox getSandbox() {
        Project p = getProject();
        return p != null ? p.getSandbox() : null;
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return userDataBlock;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fs) {
        return ((Sandbox) fs).getAssignmentFieldListProvider();
    }

    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }

    @Override
    public boolean isUndoable() {
        return true;
    }


    // ---- work over time
    /** the actual work slots (work done) */
    protected RateSlotList actuals = new AbsoluteDateSlotList();
    /** the remaining work slots (work still planned) */
    protected RateSlotList remaining = new RateSlotList();
    /** saved baselines, by index */
    protected Baselines baselines = new Baselines();
    /** the work performed (earned value) */
    protected RateSlotList performed = new RateSlotList();
    /** the work of the metrics, by metric number */
    protected Baselines metrics = new Baselines();
    protected TimeScale rateTimeScale;
    protected TimeScale effortTimeScale;
    protected Resource resource;
    private long internalId;

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    @Override
    public abstract int getFieldDataProviderId();

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public TimeScale getTimeScale() {
        return effortTimeScale;
    }

    public void setTimeScale(TimeScale scale) {
        effortTimeScale = scale;
    }

    public TimeScale getWorkTimeScale() {
        return rateTimeScale;
    }

    public void setWorkTimeScale(TimeScale scale) {
        rateTimeScale = scale;
    }

    public ExtIterator getActualsIterator() {
        return actuals.iterator();
    }

    public ExtIterator getActualSlotIterator() {
        return actuals.iterator();
    }

    /** iterates the actual slots, then the remaining ones (the iterator stands on the first) */
    public ExtIterator slotIterator() {
        ExtIterator slots = new SerialIterator(new ExtIterator[] {actuals.iterator(), remaining.iterator()});
        slots.reset();
        return slots;
    }

    /** iterates the rate slots of the remaining work (the actual work has its own slots) */
    public ExtIterator rateSlotIterator() {
        return remaining.iterator();
    }

    public boolean hasActuals() {
        return !actuals.isEmpty2();
    }

    public double getActualEffort() {
        return actuals.getTotalWork();
    }

    public double getRemainingWork() {
        return remaining.getTotalWork();
    }

    public double getTotalWork() {
        return actuals.getTotalWork() + remaining.getTotalWork();
    }

    public double getWorkBetween(long start, long end) {
        return actuals.getWorkBetween(start, end) + remaining.getWorkBetween(start, end);
    }

    public double getAmount(long start, long end) {
        return getWorkBetween(start, end);
    }

    /** the first start of the assignment's work (-1 without work) */
    public long getStart() {
        if (!actuals.isEmpty2()) {
            return actuals.getStart();
        }
        return remaining.isEmpty2() ? -1 : remaining.getStart();
    }

    /** the last end of the assignment's work (-1 without work) */
    public long getFinish() {
        if (!remaining.isEmpty2()) {
            return remaining.getEnd();
        }
        return actuals.isEmpty2() ? -1 : actuals.getEnd();
    }

    public long getActualStart() {
        return actuals.isEmpty2() ? -1 : actuals.getStart();
    }

    public long getActualFinish() {
        return actuals.isEmpty2() ? -1 : actuals.getEnd();
    }

    public long getRemainingStart() {
        return remaining.isEmpty2() ? -1 : remaining.getStart();
    }

    public Slot getDates() {
        return new Slot(getStart(), getFinish());
    }

    public Slot getInterval() {
        return getDates();
    }

    public void clearActualWork() {
        actuals.clear();
    }

    public boolean clearRemainingWork() {
        boolean had = !remaining.isEmpty2();
        remaining.clear();
        return had;
    }

    public void clearWork() {
        remaining.clear();
    }

    public Baselines getBaselines() {
        return baselines;
    }

    public boolean hasBaseline() {
        return baselines.hasAny();
    }

    public boolean hasBaselines() {
        return baselines.hasAny();
    }

    public ExtIterator getBaselineIterator(int index) {
        RateSlotList l = baselines.getBaseline(index, false);
        return l == null ? new CollectionExtIterator(new ArrayList()) : l.iterator();
    }

    /** the saved baselines of an assignment: a slot list of absolute dates per baseline index */
    public static class Baselines implements Serializable {
        public static final long serialVersionUID = 1L;
        private final Map<Integer, AbsoluteDateSlotList> lists = new TreeMap<Integer, AbsoluteDateSlotList>();

        public AbsoluteDateSlotList getBaseline(int index, boolean create) {
            AbsoluteDateSlotList l = lists.get(index);
            if (l == null && create) {
                l = new AbsoluteDateSlotList();
                lists.put(index, l);
            }
            return l;
        }

        public void clear(int index) {
            lists.remove(index);
        }

        public boolean hasAny() {
            for (RateSlotList l : lists.values()) {
                if (!l.isEmpty2()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Gives fields one kind of the assignment's work (actual, remaining, total, baseline, BCWP):
     * the whole of it, over a period, whether there is some in a period and its range.
     */
    public abstract static class DataProvider implements Serializable {
        public static final long serialVersionUID = 1L;

        /** the slots holding this kind of work */
        protected abstract ExtIterator slots(Assignment a);

        public double getEffort(Assignment a) {
            double total = 0;
            ExtIterator i = slots(a);
            while (i.hasNext()) {
                total += ((RateSlot) i.next()).getAmount();
            }
            return total;
        }

        public double getEffort(Assignment a, long start, long end) {
            double total = 0;
            ExtIterator i = slots(a);
            while (i.hasNext()) {
                RateSlot r = (RateSlot) i.next();
                total += r.getAmountBetween(start, end);
            }
            return total;
        }

        public boolean hasData(Assignment a, long start, long end) {
            ExtIterator i = slots(a);
            while (i.hasNext()) {
                Slot r = (Slot) i.next();
                if (r.getStart() < end && r.getEnd() > start) {
                    return true;
                }
            }
            return false;
        }

        /** the range from the first slot's start to the last slot's end, null without slots */
        public Slot getRange(Assignment a) {
            long s = Long.MAX_VALUE;
            long e = Long.MIN_VALUE;
            ExtIterator i = slots(a);
            while (i.hasNext()) {
                Slot r = (Slot) i.next();
                s = Math.min(s, r.getStart());
                e = Math.max(e, r.getEnd());
            }
            return s > e ? null : new Slot(s, e);
        }

        /** this kind of work stored in a resource's profile (the planned work for the total kind) */
        public double profileValue(ResourceProfile profile) {
            return profile.getTotalWork();
        }

        public double profileValueInRange(ResourceProfile profile, long start, long end) {
            return profile.getActualWork(start, end);
        }

        public boolean profileHasValueInRange(ResourceProfile profile, long start, long end) {
            return profile.hasActualWork(start, end);
        }

        /** the cost of this kind of work stored in a resource's profile */
        public FieldCostData profileCost(ResourceProfile profile) {
            return profile.getTotalCost();
        }

        public FieldCostData profileCostInRange(ResourceProfile profile, long start, long end) {
            return profile.getActualCost(start, end);
        }

        /** the assignment's cost in the share this kind of work has of all its work */
        public FieldCostData assignmentCost(Assignment a) {
            return costShare(a, getEffort(a));
        }

        public FieldCostData assignmentCostInRange(Assignment a, long start, long end) {
            return costShare(a, getEffort(a, start, end));
        }

        private FieldCostData costShare(Assignment a, double work) {
            FieldCostData cost = a.getCostData();
            if (cost == null)
                return new FieldCostData();
            double all = 0;
            ExtIterator i = a.slotIterator();
            while (i.hasNext()) {
                all += ((RateSlot) i.next()).getAmount();
            }
            if (all == 0 || work == all)
                return new FieldCostData(cost);
            return new FieldCostData(cost.getSandbox2(), cost.getValue() * work / all,
                    cost.getCurrencyCode());
        }
    }

    public static class ActualDataProvider extends DataProvider {
        public static final long serialVersionUID = 1L;

        @Override
        protected ExtIterator slots(Assignment a) {
            return a.actuals.iterator();
        }

        @Override
        public double profileValue(ResourceProfile profile) {
            return profile.getActualTotalWork();
        }
    }

    public static class RemainingDataProvider extends DataProvider {
        public static final long serialVersionUID = 1L;

        @Override
        protected ExtIterator slots(Assignment a) {
            return a.remaining.iterator();
        }

        @Override
        public double profileValue(ResourceProfile profile) {
            return profile.getRemainingTotalWork();
        }

        @Override
        public double profileValueInRange(ResourceProfile profile, long start, long end) {
            return profile.getOvertimeWork(start, end);
        }

        @Override
        public boolean profileHasValueInRange(ResourceProfile profile, long start, long end) {
            return profile.hasOvertimeWork(start, end);
        }

        @Override
        public FieldCostData profileCost(ResourceProfile profile) {
            return profile.getRemainingTotalCost();
        }

        @Override
        public FieldCostData profileCostInRange(ResourceProfile profile, long start, long end) {
            return profile.getOvertimeCost(start, end);
        }
    }

    public static class TotalDataProvider extends DataProvider {
        public static final long serialVersionUID = 1L;

        @Override
        protected ExtIterator slots(Assignment a) {
            return a.slotIterator();
        }
    }

    public static class BaselineDataProvider extends DataProvider {
        public static final long serialVersionUID = 1L;
        private final int baseline;

        public BaselineDataProvider(int baseline) {
            this.baseline = baseline;
        }

        @Override
        protected ExtIterator slots(Assignment a) {
            return a.getBaselineIterator(baseline);
        }

        @Override
        public double profileValue(ResourceProfile profile) {
            return profile.getBaselineTotalWork();
        }

        @Override
        public double profileValueInRange(ResourceProfile profile, long start, long end) {
            return profile.getBaselineWork(start, end);
        }

        @Override
        public boolean profileHasValueInRange(ResourceProfile profile, long start, long end) {
            return profile.hasBaselineWork(start, end);
        }

        @Override
        public FieldCostData profileCost(ResourceProfile profile) {
            return profile.getBaselineTotalCost();
        }

        @Override
        public FieldCostData profileCostInRange(ResourceProfile profile, long start, long end) {
            return profile.getBaselineCost(start, end);
        }
    }

    /** the budgeted cost of work performed: the work done, valued at the baseline's rate */
    public static class BCWPDataProvider extends DataProvider {
        public static final long serialVersionUID = 1L;

        @Override
        protected ExtIterator slots(Assignment a) {
            return a.performed.iterator();
        }
    }

    /** the options used when actual effort is entered as one lump sum */
    public static class LumpActEffortOpts implements Serializable {
        public static final long serialVersionUID = 1L;
        public boolean laborOption = true;
        public boolean nonLaborOption = true;
        public boolean showLabor = true;
        public boolean showNonLabor = true;
        public boolean lumpEnabled = false;
    }

    /** an undoable edit of an assignment's own data; subclasses swap their values on undo/redo */
    public static class UndoAssignmentEdit extends ExtUndo {
        public UndoAssignmentEdit(String name) {
            super(name);
        }
    }

    /** thrown when timesheet entries cannot be applied to an assignment */
    public static class ApplyException extends Exception {
        public static final long serialVersionUID = 1L;

        public ApplyException(String message) {
            super(message);
        }
    }

    /** swaps an assignment's remaining slots with a saved copy (for simulations and undo) */
    public static class RemSlotsSwapper implements Swapper {
        private final Assignment assignment;
        private RateSlotList saved;
        private final RateSlotList original;

        public RemSlotsSwapper(Assignment assignment) {
            this.assignment = assignment;
            this.saved = new RateSlotList(assignment.remaining);
            this.original = new RateSlotList(assignment.remaining);
        }

        public Assignment getAssignment() {
            return assignment;
        }

        @Override
        public void swap() {
            RateSlotList current = assignment.remaining;
            assignment.remaining = saved;
            saved = current;
        }

        /** puts back the remaining slots the assignment had when this swapper was made */
        public void restoreSlots() {
            assignment.remaining = new RateSlotList(original);
        }
    }


    /** a slot of a resource profile: dated work of one project with its value in a currency */
    public static class RPSlot extends AbsoluteDateSlot {
        public static final long serialVersionUID = 1L;
        /** the internal id of the project the work belongs to */
        public long projectId;
        private double value;
        private String code = "";

        public RPSlot() {
        }

        public RPSlot(long projectId, long start, long end, WorkSchedule ws, double rate,
            double value, String code) {
            super(start, end, ws, rate, 0.0);
            this.projectId = projectId;
            this.value = value;
            this.code = code;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        /** the currency code of the value */
        public String getCode() {
            return code;
        }

        /** the work schedule the slot's dates and duration are measured with */
        public WorkSchedule getDateDuration() {
            return getWorkSchedule();
        }

        // a stored profile keeps each slot's project, so a publish's removeProject finds them again
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            out.writeLong(projectId);
            out.writeDouble(value);
            out.writeObject(code);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            projectId = in.readLong();
            value = in.readDouble();
            code = (String) in.readObject();
        }

        @Override
        public Object clone() {
            RPSlot c = new RPSlot(projectId, getStart(), getEnd(), getWorkSchedule(), getRate(), value, code);
            return c;
        }
    }

    private void copySlots(ExtIterator from, AbsoluteSlotWorkScheduleList ws, SubProjectAbsoluteDateSlots to) {
        WorkSchedule schedule = ws.getOrAddSchedule(resolveWorkSchedule());
        long projectId = getProjectID();
        for (from.reset(); from.hasNext();) {
            RateSlot r = (RateSlot) from.next();
            to.addSlot(new RPSlot(projectId, r.getStart(), r.getEnd(), schedule, r.getRate(), r.getAmount() * getRateAt(r.getStart()),
                to.currencyCode));
        }
    }

    // adds the actual work to a resource profile's slots
    public void copyActualSlots(AbsoluteSlotWorkScheduleList ws, SubProjectAbsoluteDateSlots to) {
        copySlots(actuals.iterator(), ws, to);
    }

    // adds the current baseline's work to a resource profile's slots
    public void copyBaselineSlots(AbsoluteSlotWorkScheduleList ws, SubProjectAbsoluteDateSlots to) {
        copySlots(getBaselineIterator(getCurrentBaselineIndex()), ws, to);
    }

    // adds the remaining work to a resource profile's slots
    public void fillSlotsFromRemaining(AbsoluteSlotWorkScheduleList ws, Object from, boolean unused, SubProjectAbsoluteDateSlots to,
        boolean unused2) {
        copySlots(remaining.iterator(), ws, to);
    }





    // ---- what each kind of assignment defines
    /** orders assignments of the same task (labor before non-labor, then by resource) */
    public abstract int compareAssignment(Assignment other);

    /** links the assignment again to the live resource objects of a sandbox (after loading) */
    public abstract boolean relink(Sandbox sandbox, SoftAssignmentStatus status);

    /** the rate (units or cost per time) of the assignment at a date */
    public abstract double getRateAt(long date);

    /** the internal id of the assigned resource or cost item */
    public abstract long getResourceId();

    /** the cost of the assignment */
    public abstract FieldCostData getCostData();


    protected int rateMode;

    public int getRateMode() {
        return rateMode;
    }

    public void setRateMode(int rateMode) {
        this.rateMode = rateMode;
    }

    /** who the work is assigned to: the resource */
    public Object getAssignee() {
        return resource;
    }

    /** the skills in effect for the assignment; none unless a subclass has some */
    public LinkedNodeList getEffectiveSkills() {
        return new LinkedNodeList();
    }

    /** the job classification in effect for the assignment; none unless a subclass has one */
    public JobClassification getEffectiveJobClassification() {
        return null;
    }

    /** adds what the assignment needs loaded; the assignment itself needs nothing more */
    public void collectRequirements(Sandbox sandbox, ValidateRequirements requirements) {
    }


    // ---- state shared by both kinds of assignment
    public int getFlags() {
        return flags;
    }

    public boolean bindToSandbox(Sandbox sandbox, boolean force) {
        return updateForSandbox(sandbox, force);
    }

    public Task findTask() {
        return task;
    }

    public double getTotalEffort() {
        return getTotalWork();
    }

    public double getEffort() {
        return getTotalWork();
    }

    /** the work lying between start and end, done or still to do (as ResourceProfile answers it) */
    public double getActualWork(long start, long end) {
        return getWorkBetween(start, end);
    }

    public TimeScale getRateTimeScale() {
        return rateTimeScale;
    }

    /** the units (rate) of the remaining work */
    public double getUnits() {
        return remaining.getAverageRate();
    }

    public double getUnits(long start, long end) {
        return remaining.getAverageRateBetween(start, end);
    }

    public void setUnits(double units) {
        remaining.setRate(units);
    }

    /** sets the units (rate) of the remaining work over a period */
    public void setUnits(long start, long end, double units) {
        if (end <= start) {
            return;
        }
        remaining.eraseRange(start, end, true);
        WorkSchedule schedule = resolveWorkSchedule();
        if (units > 0 && schedule == null) {
            remaining.add2(createSlot(start, end, units));
        } else if (units > 0) {
            // the work lies in the working time of the schedule only
            ExtIterator ranges = schedule.workMillisIn(WorkSchedule.getWorkCriteria(), start, end).iterator();
            for (ranges.reset(); ranges.hasNext();) {
                Slot range = (Slot) ranges.next();
                remaining.add2(createSlot(range.getStart(), range.getEnd(), units));
            }
        }
        commitChange();
    }

    /** the span of the assignment's work (0 without work) */
    public long getDuration() {
        return getStart() < 0 ? 0L : getFinish() - getStart();
    }

    /** the share of the work done (0 to 1) */
    public double getPercentComplete() {
        double total = getTotalWork();
        return total > 0 ? getActualEffort() / total : 0.0;
    }

    /** where the remaining work resumes (-1 none) */
    public long getResumeDate() {
        return getRemainingStart();
    }

    public boolean overlapsActuals(long start, long end) {
        return actuals.overlaps2(start, end);
    }

    public boolean overlapsRemaining(long start, long end) {
        return remaining.overlaps2(start, end);
    }

    /** binds the assignment (and its task) to a sandbox; false without a task */
    public boolean updateForSandbox(Sandbox sandbox, boolean force) {
        if (task == null || sandbox == null) {
            return false;
        }
        task.bindToSandbox(sandbox);
        return true;
    }

    /** the organization of the project the assignment belongs to */
    public Organization getDefaultOrganization() {
        Project p = getProject();
        return p != null ? p.getProjectOrganization() : null;
    }

    /** tells the task that one of its assignments changed */
    public void notifyTaskChanged() {
        if (task != null) {
            task.markModified();
        }
    }

    public boolean hasActualWork(long start, long end) {
        return actuals.getWorkBetween(start, end) > 0;
    }

    /** the work done beyond the planned work (overtime) */
    protected RateSlotList overtime = new RateSlotList();

    public boolean hasOvertimeWork(long start, long end) {
        return overtime.getWorkBetween(start, end) > 0;
    }

    /** The overtime work between start and end. */
    public double getOvertimeWork(long start, long end) {
        return overtime.getWorkBetween(start, end);
    }

    /** the task, or null for an assignment not yet attached */
    public Task getTask2() {
        return task;
    }


    /**
     * The assignment's row of the Assignment table: its keys and its summary values (the work
     * itself travels with the project). Read values are not taken back: the project's data holds
     * them.
     */
    @Override
    public void processColumns(ProcessColControl pc)
        throws DBInterfaceException {
        processColumn(pc, AssignmentTableDef.projectId, getProjectID(), true);
        processColumn(pc, AssignmentTableDef.taskId, task != null ? task.getInternalId() : 0L, true);
        processColumn(pc, AssignmentTableDef.resourceId, getResourceId(), true);
        processDateColumn(pc, AssignmentTableDef.start, getStart(), false);
        processDateColumn(pc, AssignmentTableDef.finish, getFinish(), false);
        processDateColumn(pc, AssignmentTableDef.actualStart, getActualStart(), false);
        processDateColumn(pc, AssignmentTableDef.actualFinish, getActualFinish(), false);
        processColumn(pc, AssignmentTableDef.actualEffort, getActualEffort(), false);
        processColumn(pc, AssignmentTableDef.remainingEffort, getRemainingWork(), false);
    }


    /** marks the assignment's task (and so its project) as changed */
    public void markDirty() {
        if (task != null) {
            task.markModified();
        }
    }

    /** the organization of the assignment's task, or else the project's */
    public Organization getTaskOrganization() {
        if (task != null && task.getOrganization() != null) {
            return task.getOrganization();
        }
        return getDefaultOrganization();
    }


    /** the schedule of the work slots: every hour is working time, so a slot's work is its rate times its length */
    private static final WorkSchedule SLOT_SCHEDULE = WorkSchedule.createDefault();

    /** a dated work slot at a rate over its whole period */
    private static AbsoluteDateSlot createSlot(long start, long end, double rate) {
        return new AbsoluteDateSlot(start, end, SLOT_SCHEDULE, rate, 0.0);
    }

    /** puts an amount of work spread evenly over a period into a slot list, in place of what was there */
    private void putWork(RateSlotList list, long start, long end, double amount) {
        if (end <= start) {
            return;
        }
        list.eraseRange(start, end, true);
        if (amount > 0) {
            list.add2(createSlot(start, end, amount / (end - start)));
        }
        commitChange();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(task);
        out.writeLong(getInternalId());
        out.writeLong(recordId);
        // the work: a saved project (and its published copy) keeps its assignments' slots
        out.writeObject(actuals);
        out.writeObject(remaining);
        out.writeDouble(rate);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        task = (Task) in.readObject();
        setInternalId(in.readLong());
        recordId = in.readLong();
        actuals = (RateSlotList) in.readObject();
        remaining = (RateSlotList) in.readObject();
        rate = in.readDouble();
    }

    // ---- fields
    private double actualEffort;
    private long actualFinish;
    private ExtIterator actualSlotIterator;
    private long actualStart;
    private ExtIterator actualsIterator;
    private long completedFinish;
    private Cost cost;
    private TimeScale costTimeScale;
    private long currentBaselineIndex;
    private Slot dates;
    private int distributionType;
    private boolean fieldDataProviderId;
    private long finish;
    private Slot interval;
    private Organization organization;
    private Object owner;
    private Project ownerProject;
    private Project project;
    private Object projectID;
    private double rate;
    private long recordId;
    private long remainingEffort;
    private Object remainingStart;
    private Assignment resourceId;
    public LinkedNodeList skills;
    private long start;
    private long taskID;
    private TimeScale timeScale;
    private double totalWork;
    private Object unit;
    private long work;
    private WorkSchedule workSchedule;
    private Object workTimeScale;
    private boolean completed;
    private boolean locked;
    private boolean taskMarked;
    private FieldCostData costData;
    private Object enabled;
    private int flags;
    private JobClassification jobClassification;
    private long millis;
    private boolean modified;
    private Object remainingBeyondActual;
    private double remainingUnits;
    private double workPerformed;

    public ExtIterator actualSlotIterator() {
        return actuals.iterator();
    }

    public void addActualSlots(WorkSlotList list) {
        for (ExtIterator i = actuals.iterator(); i.hasNext();) {
            Slot s = (Slot) i.next();
            list.add2(new Slot(s.getStart(), s.getEnd()));
        }
    }

    public void addRemainingSlots(WorkSlotList list) {
        for (ExtIterator i = remaining.iterator(); i.hasNext();) {
            Slot s = (Slot) i.next();
            list.add2(new Slot(s.getStart(), s.getEnd()));
        }
    }

    /** adds work ahead of the existing work so that it starts at from: the work missing to reach
        the given total is put between from and until */
    public void addWork(long until, long work, long from) {
        double extra = work - getTotalWork();
        if (until <= from || extra <= 0) {
            return;
        }
        remaining.add2(createSlot(from, until, extra / (until - from)));
        commitChange();
    }

    /**
     * Applies a timesheet's data of a period to the assignment: its hours become the actual work of
     * the period, its remaining estimates the remaining work from the period's start on. Field
     * mapping alone is applied by the task, not here. Throws when the period still needs review.
     */
    public boolean apply(TimesheetObject timesheet, Slot period,
            boolean applyActuals, boolean applyRemaining, boolean mappingOnly) throws ApplyException {
        if (mappingOnly) {
            return false;
        }
        if (!canApply(timesheet, period)) {
            throw new ApplyException("The timesheet period needs review before it is applied.");
        }
        boolean applied = false;
        if (applyActuals && timesheet.getSlotList() != null) {
            actuals.eraseRange(period.getStart(), period.getEnd(), true);
            applied |= copyWork(timesheet.getSlotList(), actuals, period.getStart(), period.getEnd());
        }
        if (applyRemaining && timesheet.getSecondSlotList() != null) {
            remaining.eraseRange(period.getStart(), Long.MAX_VALUE, true);
            applied |= copyWork(timesheet.getSecondSlotList(), remaining, period.getStart(), Long.MAX_VALUE);
        }
        if (applied) {
            commitChange();
        }
        return applied;
    }

    /** copies the work of the slots within [start, end) into a slot list; true when some was copied */
    private static boolean copyWork(RateSlotList from, RateSlotList to, long start, long end) {
        boolean copied = false;
        for (ExtIterator i = from.iterator(); i.hasNext();) {
            RateSlot slot = (RateSlot) i.next();
            long s = Math.max(slot.getStart(), start);
            long e = Math.min(slot.getEnd(), end);
            if (e <= s) {
                continue;
            }
            double amount = slot.getAmountBetween(s, e);
            if (amount > 0) {
                to.add2(createSlot(s, e, amount / (e - s)));
                copied = true;
            }
        }
        return copied;
    }


    /** a timesheet period is applied once it has been reviewed (slot status 4) or approved */
    public boolean canApply(TimesheetObject timesheet, Slot period) {
        return timesheet.getSlotList() != null
            && timesheet.getStatus(period.getStart(), period.getEnd()) >= 4;
    }

    /** actual work is entered on tasks that may be changed, not on completed ones */
    public boolean canEditActuals(Slot slot, FieldContext context) {
        return task != null && !task.isReadOnly() && !task.isCompleted();
    }

    /** the rate is set for remaining work only */
    public boolean canEditRate(Slot slot) {
        return canEditRemaining(slot) && (slot == null || getSlotKind(slot) == 1);
    }

    /** remaining work is planned on tasks not finished */
    public boolean canEditRemaining(Slot slot) {
        return task != null && !task.isReadOnly() && !task.isFinished();
    }

    public void clearPrimaryRange(long start, long end) {
        actuals.eraseRange(start, end, true);
        commitChange();
    }

    public void clearSecondaryRange(long start, long end) {
        overtime.eraseRange(start, end, true);
        commitChange();
    }

    @Override
    public Object clone() {
        try {
            Assignment copy = (Assignment) super.clone();
            copy.actuals = (RateSlotList) actuals.clone();
            copy.remaining = (RateSlotList) remaining.clone();
            copy.performed = (RateSlotList) performed.clone();
            copy.overtime = (RateSlotList) overtime.clone();
            copy.baselines = copyBaselines(baselines);
            copy.metrics = copyBaselines(metrics);
            if (skills != null) {
                copy.skills = new LinkedNodeList(skills);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** a copy of saved baselines (or metrics), each slot list copied */
    private static Baselines copyBaselines(Baselines from) {
        Baselines to = new Baselines();
        for (Map.Entry<Integer, AbsoluteDateSlotList> e : from.lists.entrySet()) {
            to.lists.put(e.getKey(), (AbsoluteDateSlotList) e.getValue().clone());
        }
        return to;
    }

    /** adds an assignment made in a grid to its task, which then holds it like its others */
    public void register() {
        if (task != null) {
            task.addAssignment(this);
            commitChange();
        }
    }

    public void commitChange() {
        if (task != null) {
            task.markModified();
        }
    }


    public boolean containsAllSkills(ExtIterator wanted) {
        for (wanted.reset(); wanted.hasNext(); ) {
            if (skills == null || !skills.contains(wanted.next())) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAnySkill(ExtIterator wanted) {
        if (skills == null) {
            return false;
        }
        for (wanted.reset(); wanted.hasNext(); ) {
            if (skills.contains(wanted.next())) {
                return true;
            }
        }
        return false;
    }



    public void distributeActualEffort(long start, long end, double effort, ActEffortDistributionOptions options, boolean record) {
        putWork(actuals, start, end, effort);
    }





    public void fireDataChanged() {
        if (task != null) {
            task.markModified();
        }
    }

    /** the end of the actual work (-1 without actuals) */
    public long getActualThrough() {
        return getActualFinish();
    }

    public long getActualUnits() {
        return Math.round(getActualEffort());
    }

    /** the units allocated (actual and remaining) between two times */
    public double getAllocatedBetween(long start, long end) {
        return getWorkBetween(start, end);
    }

    /** the organization a resource-less assignment was made for (AssignDialog's setOrganization) */
    public Organization getAssignedOrganization() {
        return organization;
    }

    /** the work of a baseline: the whole of it, or (total false) that up to the status date */
    public FieldData getBaselineEffortData(int baseline, boolean total) {
        RateSlotList list = baselines.getBaseline(baseline, false);
        return new FieldEffortData(getSandbox(), sumWork(list, total), getTimeScale());
    }

    /** the work of a slot list: all of it, or (total false) that up to the project's status date */
    private double sumWork(RateSlotList list, boolean total) {
        if (list == null) {
            return 0.0;
        }
        Project p = getProject();
        if (total || p == null || p.getStatusDate() <= 0) {
            return list.getTotalWork();
        }
        return list.getWorkBetween(Long.MIN_VALUE, p.getStatusDate());
    }


    /** the id of the resource commitment the assignment stands for (-1 none) */
    public long getCommitmentId() {
        if (getSandbox() != null && getResource() instanceof LaborResource) {
            for (ExtIterator it = getSandbox().getResourceCommitmentHash().getResourceCommitments(getResource()); it.hasNext();) {
                ResourceCommitment c = (ResourceCommitment) it.next();
                if (c.findLaborAssignment() == this) {
                    return c.getInternalId();
                }
            }
        }
        return -1L;
    }

    public long getCompletedFinish() {
        return completedFinish;
    }

    public Cost getCost() {
        return cost;
    }

    /**
     * The factor that turns the assignment's slot costs (kept in the currency of its cost data)
     * into the sandbox's default currency (1 when they are the same).
     */
    public double getCostFactor(Sandbox sb) {
        FieldCostData cost = getCostData();
        String from = cost == null ? "" : cost.getCurrencyCode();
        FieldCostData.costFormat def = sb.getDefaultCostFormat();
        String to = def == null || def.currencyCode == null ? "" : def.currencyCode;
        return FieldCostData.convertValue(sb, from, 1.0, to);
    }

    public TimeScale getCostTimeScale() {
        return costTimeScale;
    }

    public int getCurrentBaselineIndex() {
        Project p = getProject();
        return p != null ? p.getCurrentBaselineIndex() : 0;
    }

    public int getDistributionType() {
        return distributionType;
    }

    public WorkSchedule getEffectiveSchedule() {
        return resolveWorkSchedule();
    }

    /** the keys that tell the assignments of a project apart: the task, then the resource (or cost item) */
    public long getFirstKey() {
        return getTaskInternalId();
    }

    /** the job classification asked of the assignment (a labor assignment's own, not its resource's) */
    public JobClassification getJobClassification2() {
        return getJobClassification();
    }

    public JobClassification getJobClassification() {
        return jobClassification;
    }

    /** the end of the last actual work (-1 none); with the task's status date when asked */
    public long getLastActualDate(boolean withStatusDate) {
        long last = getActualFinish();
        if (withStatusDate && getProject() != null && last >= 0) {
            last = Math.max(last, getProject().getStatusDate());
        }
        return last;
    }

    public Organization getOrganization() {
        return organization;
    }

    /** the resource the assignment draws on (a labor assignment keeps its own) */
    public Object getOwner() {
        return getResource();
    }

    public Project getOwnerProject() {
        return getProject();
    }

    public double getPlannedEffort(long start, long end) {
        return getWorkBetween(start, end);
    }

    public long getProjectID() {
        Project p = getProject();
        return p != null ? p.getInternalId() : 0L;
    }

    public double getRate() {
        return rate;
    }

    public abstract ExtIterator getRateIterator();


    public long getRecordId() {
        return recordId;
    }

    /** Sets the record number that identifies an assignment with no concrete resource. */
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    /** the cost of the remaining work at the assignment's rate */
    public double getRemainingCost() {
        return costOf(remaining);
    }

    /** the rate the work costs at on a date: the assignment's own (a labor assignment's follows its rate mode) */
    protected double costRateAt(long date) {
        return getRate();
    }

    /** the cost of a slot list's work, each slot at the rate of its start */
    private double costOf(RateSlotList list) {
        double cost = 0.0;
        ExtIterator i = list.iterator();
        for (i.reset(); i.hasNext();) {
            RateSlot slot = (RateSlot) i.next();
            cost += slot.getAmount() * costRateAt(slot.getStart());
        }
        return cost;
    }

    public long getRemainingEffort() {
        return (long) remaining.getTotalWork();
    }

    public double getRemainingEffort(long start, long end) {
        return remaining.getWorkBetween(start, end);
    }

    public double getRemainingTotalWork() {
        return getRemainingWork();
    }


    public long getScheduledFinish() {
        return getFinish();
    }

    public long getScheduledStart() {
        return getStart();
    }

    public long getSecondKey() {
        return getResourceId();
    }

    public LinkedNodeList getSkills() {
        return skills;
    }

    public long getSlotEnd(int i) {
        Slot s = slotAt(i);
        return s == null ? -1L : s.getEnd();
    }

    /** where a period lies against the status date: -1 before it (actual), 1 after it (remaining),
        0 across it */
    public int getSlotKind(Slot slot) {
        Project p = getProject();
        long boundary = p != null && p.getStatusDate() > 0 ? p.getStatusDate() : Math.max(getActualFinish(), getTaskStart());
        if (slot.getEnd() <= boundary) {
            return -1;
        }
        if (slot.getStart() >= boundary) {
            return 1;
        }
        return 0;
    }

    /** the start of the i-th work slot (actual slots, then remaining ones; -1 past the end) */
    public long getSlotStart(int i) {
        Slot s = slotAt(i);
        return s == null ? -1L : s.getStart();
    }

    private Slot slotAt(int i) {
        ExtIterator it = slotIterator();
        for (int n = 0; it.hasNext(); n++) {
            Object o = it.next();
            if (n == i) {
                return (Slot) o;
            }
        }
        return null;
    }

    public int getSlotType(Slot slot) {
        return getSlotKind(slot);
    }

    public long getStartDate() {
        return getStart();
    }

    public long getTaskFinish() {
        return task != null ? task.getFinish() : -1L;
    }

    public long getTaskInternalId() {
        return task != null ? task.getInternalId() : taskID;
    }

    public long getTaskID() {
        return getTaskInternalId();
    }

    public long getTaskId() {
        return getTaskInternalId();
    }

    public long getTaskVersion() {
        return getVersion();
    }

    /** the key of the task the assignment's identity (LaborAssignment.equals) compares */
    public long getTaskKey() {
        return getTaskInternalId();
    }

    public long getTaskStart() {
        return task != null ? task.getStart() : -1L;
    }

    /** the working time of the task's calendar the assignment's work spans (as its row's duration is stored) */
    public long getTotalDuration() {
        WorkSlotList list = new GappedWorkSlotList();
        addActualSlots(list);
        addRemainingSlots(list);
        return list.totalDuration(getTask().getWorkCalendar());
    }

    /** the work planned in all (the timesheet's variance measures the actuals against it) */
    public double getTotalPlannedEffort() {
        return getTotalWork();
    }

    /** the work still planned after the actuals */
    public double getTotalRemainingEffort() {
        return getRemainingWork();
    }

    public Object getUnit() {
        return unit;
    }


    /** the span the units (rate) of the remaining work cover, null without remaining work */
    public Slot getUnitsRange() {
        return remaining.isEmpty2() ? null : new Slot(remaining.getStart(), remaining.getEnd());
    }

    public int getVersion() {
        Project p = getProject();
        return p != null ? p.getVersion() : 0;
    }

    public long getWork() {
        return work;
    }

    /** the work performed (earned): the whole of it, or (total false) that up to the status date */
    public FieldData getWorkPerformedData(boolean total) {
        return new FieldEffortData(getSandbox(), sumWork(performed, total), getTimeScale());
    }

    public ExtIterator getWorkPerformedIterator() {
        return performed.iterator();
    }


    public WorkSchedule getWorkSchedule() {
        return workSchedule;
    }

    public boolean hasPermission(int type) {
        return task == null || task.hasPermission(type);
    }

    public boolean hasWorkBetween(long start, long end) {
        return getWorkBetween(start, end) > 0;
    }

    public boolean isActualWritable(Slot slot, FieldContext context) {
        return canEditActuals(slot, context);
    }

    public boolean isCompleted() {
        return remaining.isEmpty2() && !actuals.isEmpty2();
    }

    public boolean isLocked() {
        return task != null && task.isLocked();
    }

    public boolean isRemainingWritable(Slot slot) {
        return canEditRemaining(slot);
    }

    public boolean isTaskMarked() {
        return taskMarked;
    }

    /** removes the gaps of the remaining work and spreads it evenly */
    public void normalizeAssignment() {
        // the step's undo puts the remaining work back as it was
        if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoSwapper("Assignment normalize", new RemSlotsSwapper(this)));
        }
        removeDelay();
        resetDistribution();
    }


    /**
     * Moves the remaining work lying between from and finish so that it starts at to (the work
     * before from stays where it is); true when some work moved.
     */
    public boolean moveRemaining(long from, long finish, long to) {
        long shift = to - from;
        if (shift == 0 || finish <= from) {
            return false;
        }
        List<RateSlot> moved = new ArrayList<RateSlot>();
        for (ExtIterator i = remaining.iterator(); i.hasNext();) {
            RateSlot slot = (RateSlot) i.next();
            long s = Math.max(slot.getStart(), from);
            long e = Math.min(slot.getEnd(), finish);
            if (e > s) {
                moved.add(createSlot(s + shift, e + shift, slot.getRate()));
            }
        }
        if (moved.isEmpty()) {
            return false;
        }
        remaining.eraseRange(from, finish, true);
        for (RateSlot slot : moved) {
            remaining.add2(slot);
        }
        commitChange();
        return true;
    }

    /** the remaining work planned before a date becomes actual work; true when some did */
    public boolean completeThrough(long date) {
        long from = getRemainingStart();
        if (from < 0 || from >= date) {
            return false;
        }
        List<RateSlot> done = new ArrayList<RateSlot>();
        for (ExtIterator i = remaining.iterator(); i.hasNext();) {
            RateSlot slot = (RateSlot) i.next();
            long e = Math.min(slot.getEnd(), date);
            if (e > slot.getStart()) {
                done.add(createSlot(slot.getStart(), e, slot.getRate()));
            }
        }
        remaining.eraseRange(from, date, true);
        for (RateSlot slot : done) {
            actuals.add2(slot);
        }
        commitChange();
        return !done.isEmpty();
    }

    /** the remaining work starts right after the actual work (or at the task's start) */
    public void removeDelay() {
        long start = hasActuals() ? getActualFinish() : getTaskStart();
        long from = getRemainingStart();
        if (from < 0 || start < 0 || from <= start) {
            return;
        }
        long shift = from - start;
        for (ExtIterator slots = remaining.iterator(); slots.hasNext(); ) {
            Object o = slots.next();
            RateSlot slot = (RateSlot) o;
            slot.setStart(slot.getStart() - shift);
            slot.setEnd(slot.getEnd() - shift);
        }
    }

    /**
     * Removes the actual work from the given date on (-1: all of it). When the options apply to this
     * assignment, the work removed goes back to the remaining work, spread from the given start by
     * the distribution type (0: evenly, else as the remaining work already lies).
     */
    public void resetActuals(long from, long start, boolean keepWork, int distribution) {
        recordSlotsForUndo();
        double removed = from < 0 ? actuals.getTotalWork() : actuals.getWorkBetween(from, Long.MAX_VALUE);
        long end = getFinish();
        if (from < 0) {
            actuals.clear();
        } else {
            actuals.eraseRange(from, Long.MAX_VALUE, true);
        }
        if (keepWork && removed > 0) {
            if (remaining.isEmpty2()) {
                // over the span the work had, in the working time of its schedule (as resetDistribution)
                long finish = Math.max(end, start + 1);
                WorkSchedule schedule = resolveWorkSchedule();
                long span = schedule != null ? schedule.workMillisBetweenDefault(start, finish) : finish - start;
                setUnits(start, finish, removed / Math.max(span, 1L));
            } else {
                remaining.setTotalAmount(remaining.getTotalWork() + removed);
                if (distribution == 0) {
                    resetDistribution();
                }
            }
        }
        commitChange();
    }

    /** records the actual and remaining work, before they change, in the open undo sequence */
    void recordSlotsForUndo() {
        ExtUndoManager um = ExtUndoManager.getActiveManager();
        if (um != null && um.isSequenceActive())
            um.addUndo(new UndoObjectEdit(new UndoObjectEdit.ObjectChanger() {
                public Object get(int index) {
                    return new RateSlotList[] { (RateSlotList) actuals.clone(), (RateSlotList) remaining.clone() };
                }
                public void set(int index, Object value) {
                    actuals = ((RateSlotList[]) value)[0];
                    remaining = ((RateSlotList[]) value)[1];
                    commitChange();
                }
            }, "Assignment actuals"));
    }

    /** spreads the remaining work evenly (uniform rate) again */
    public void resetDistribution() {
        double work = remaining.getTotalWork();
        long start = getRemainingStart();
        long finish = remaining.isEmpty2() ? -1 : remaining.getEnd();
        if (start < 0 || finish <= start) {
            return;
        }
        remaining.clear();
        // evenly over the working time of its schedule, as setUnits lays the work
        WorkSchedule schedule = resolveWorkSchedule();
        long span = schedule != null ? schedule.workMillisBetweenDefault(start, finish) : finish - start;
        setUnits(start, finish, work / Math.max(span, 1L));
        distributionType = 0;
    }

    /** puts the given remaining work over a period in place of what was there; answers the new finish */
    public long resetWorkRange(long start, long finish, double work) {
        if (work > 0) {
            putWork(remaining, start, finish, work);
        } else if (finish > start) {
            remaining.eraseRange(start, finish, true);
            commitChange();
        }
        return getFinish();
    }

    public WorkSchedule resolveWorkSchedule() {
        if (getWorkSchedule() != null) {
            return getWorkSchedule();
        }
        return task != null ? task.getCalendar() : null;
    }

    /** puts actual work over a period from its cost (the cost divided by the rate); the actual work
        read wins where there is some */
    public void setActualCostRange(long start, long finish, FieldCostData cost) {
        if (actuals.getWorkBetween(start, finish) <= 0) {
            putWork(actuals, start, finish, workOfCost(cost, start));
        }
    }

    /** the work a cost stands for at the assignment's rate (the cost itself without a rate) */
    private double workOfCost(FieldCostData cost, long start) {
        double value = cost != null ? cost.getValue() : 0.0;
        double rate = costRateAt(start);
        return rate > 0 ? value / rate : value;
    }

    /** sets the whole actual effort: spread over the actual work there is, else from the task's
        start to the status date */
    public void setActualEffort(double effort, Assignment.LumpActEffortOpts options) {
        if (!actuals.isEmpty2()) {
            actuals.setTotalAmount(effort);
            return;
        }
        Project p = getProject();
        long start = getTaskStart();
        long end = p != null && p.getStatusDate() > start ? p.getStatusDate() : getTaskFinish();
        putWork(actuals, start, end, effort);
    }

    public void setActualEffort(long start, long end, double effort, ActEffortDistributionOptions options, boolean record) {
        putWork(actuals, start, end, effort);
    }

    /** puts actual work over a period */
    public void setActualWorkRange(long start, long finish, double work, ActEffortDistributionOptions options, boolean record) {
        putWork(actuals, start, finish, work);
    }

    /** puts baseline work over a period of a baseline */
    public void setBaseline(int baseline, long start, long finish, double work, boolean record) {
        putWork(baselines.getBaseline(baseline, true), start, finish, work);
    }

    /** puts baseline work over a period of a baseline from its cost; the work read with the
        baseline wins where there is some */
    public void setBaselineCost(int baseline, long start, long finish, FieldCostData cost) {
        RateSlotList list = baselines.getBaseline(baseline, true);
        if (list.getWorkBetween(start, finish) <= 0) {
            putWork(list, start, finish, workOfCost(cost, start));
        }
    }

    /** sets a baseline's total effort (spread over its slots) */
    public void setBaselineEffort(int index, double effort) {
        baselines.getBaseline(index, true).setTotalAmount(effort);
    }

    /** puts a baseline's effort over a period */
    public void setBaselineEffort(int index, long start, long end, double effort) {
        putWork(baselines.getBaseline(index, true), start, end, effort);
    }

    public void setBaselineUnits(int index, double units) {
        setBaselineEffort(index, units);
    }

    public void setBaselineUnitsBetween(int index, long start, long end, double units) {
        setBaselineEffort(index, start, end, units);
    }

    public void setCost(Cost aCost) {
        this.cost = aCost;
    }

    public void setCostData(FieldCostData fixedCostData) {
        this.costData = fixedCostData;
    }

    public void setCostTimeScale(TimeScale timeScale) {
        this.costTimeScale = timeScale;
    }

    public void setDistributionType(int type) {
        distributionType = type;
    }

    public void setEnabled(Object enable) {
        this.enabled = enable;
    }

    public void setFlags(int index) {
        this.flags = index;
    }

    public void setJobClassification(JobClassification jobClassification2) {
        this.jobClassification = jobClassification2;
    }

    public void setLumpEffort(double units, Assignment.LumpActEffortOpts options) {
        setActualEffort(units, options);
    }

    /** puts a metric's work over a period from its cost; answers the end of the metric's work */
    public long setMetricCostRange(int metric, long start, long finish, FieldCostData cost) {
        RateSlotList list = metrics.getBaseline(metric, true);
        putWork(list, start, finish, workOfCost(cost, start));
        return list.isEmpty2() ? -1 : list.getEnd();
    }

    /** puts a metric's work over a period; answers the end of the metric's work */
    public long setMetricWorkRange(int metric, long start, long finish, double work, boolean distribute) {
        RateSlotList list = metrics.getBaseline(metric, true);
        putWork(list, start, finish, work);
        return list.isEmpty2() ? -1 : list.getEnd();
    }

    public void setMillis(long id) {
        this.millis = id;
    }

    public void setModified(boolean flag) {
        this.modified = flag;
    }

    public void setOrganization(Organization organization2) {
        this.organization = organization2;
    }

    public void setRate(double rate) {
        this.rate = rate;
        remaining.setRate(rate);
    }

    public void setRemainingBeyondActual(Object value) {
        this.remainingBeyondActual = value;
    }

    /** sets the remaining work: spread as the remaining work there is, else over the task's working time */
    public void setRemainingEffort(double effort) {
        if (remaining.isEmpty2() && effort > 0) {
            setUnits(getTaskStart(), getTaskFinish(), 1.0);
        }
        remaining.setTotalAmount(effort);
    }

    public void setRemainingEffort(long start, long end, double effort) {
        putWork(remaining, start, end, effort);
    }

    public void setRemainingUnits(double value) {
        this.remainingUnits = value;
    }

    public void setRemainingUnitsBetween(long start, long end, double units) {
        putWork(remaining, start, end, units);
    }

    public void setSkills(LinkedNodeList skills) {
        this.skills = skills;
    }

    public void setUnit(Object baseUnit) {
        this.unit = baseUnit;
    }

    /** sets the whole work performed: spread over the work performed there is, else over the actual work */
    public void setWorkPerformed(double work) {
        this.workPerformed = work;
        if (!performed.isEmpty2()) {
            performed.setTotalAmount(work);
        } else {
            long start = getActualStart() >= 0 ? getActualStart() : getTaskStart();
            long end = getActualFinish() > start ? getActualFinish() : getTaskFinish();
            putWork(performed, start, end, work);
        }
    }

    public void setWorkPerformed(long start, long end, double effort) {
        putWork(performed, start, end, effort);
    }

    public void setWorkPerformedBetween(long start, long end, double units) {
        putWork(performed, start, end, units);
    }

    /** puts remaining work over a period */
    public void setWorkRange(long start, long finish, double work, boolean record) {
        putWork(remaining, start, finish, work);
    }

    public void setWorkSchedule(WorkSchedule schedule) {
        workSchedule = schedule;
    }

    /** sums the units (rate of remaining work) of the assignments of an iterator, over a slot or in all */
    public static void sumUnits(ExtIterator assignments, Slot slot, FieldRateData result) {
        double total = 0.0;
        TimeScale effortScale = null;
        TimeScale rateScale = null;
        for (assignments.reset(); assignments.hasNext();) {
            Object o = assignments.next();
            if (!(o instanceof Assignment)) {
                continue;
            }
            Assignment a = (Assignment) o;
            total += slot == null ? a.getUnits() : a.getUnits(slot.getStart(), slot.getEnd());
            if (effortScale == null) {
                effortScale = a.getTimeScale();
                rateScale = a.getRateTimeScale();
            }
        }
        result.setValues(total, effortScale, rateScale);
    }

    public Slot toSlot(RateSlot slot) {
        return new Slot(slot.getStart(), slot.getEnd());
    }

    /** drops the remaining work planned after the given date */
    public void trimRemainingTo(long date) {
        if (!remaining.isEmpty2() && remaining.getEnd() > date) {
            remaining.eraseRange(date, Long.MAX_VALUE, true);
            commitChange();
        }
    }

    public void unwrapTask() {
        if (wrappedTask != null) {
            task = wrappedTask;
            wrappedTask = null;
        }
    }

    /** while the assignment is stored on its own, its task is held aside (only its id goes along) */
    private transient Task wrappedTask;
    private long wrappedTaskId;

    public void wrapTask() {
        if (task != null) {
            wrappedTask = task;
            wrappedTaskId = task.getInternalId();
            task = null;
        }
    }


    /** The bundle of an assignment field of the given provider (non-labor assignments: 12, labor: 5). */
    static ResourceBundle fieldBundle(int providerId) {
        return providerId == 12 ? SampleNonLaborAssignment.resourceBundle : SampleLaborAssignment.resourceBundle;
    }

    /* Values of the assignment fields (Assignment.*Field) that nothing else keeps. */
    /** the cost of the actual work at the assignment's rate */
    public double getActualCost() {
        return costOf(actuals);
    }

    /** the actual work, kept whole, is spread again so that it ends at the date given */
    public void setActualFinish(long value) {
        this.actualFinish = value;
        if (hasActuals()) {
            spreadActuals(getActualStart(), value);
        }
    }

    /** the actual work, kept whole, is spread again so that it starts at the date given */
    public void setActualStart(long value) {
        this.actualStart = value;
        if (hasActuals()) {
            spreadActuals(value, getActualFinish());
        }
    }

    private void spreadActuals(long start, long end) {
        if (start >= 0 && end > start && (start != getActualStart() || end != getActualFinish())) {
            double work = getActualEffort();
            actuals.clear();
            putWork(actuals, start, end, work);
        }
    }

    private boolean allowNonUniform;

    public boolean isAllowNonUniform() {
        return allowNonUniform;
    }

    public void setAllowNonUniform(boolean value) {
        this.allowNonUniform = value;
    }

    /** the budgeted cost of work performed: the work performed at the assignment's rate */
    public double getBcwp() {
        return sumWork(performed, true) * costRateAt(getStart());
    }

    /** the budgeted cost of work scheduled: the current baseline's work up to the status date, at the rate */
    public double getBcws() {
        return sumWork(baselines.getBaseline(getCurrentBaselineIndex(), false), false) * costRateAt(getStart());
    }

    public void setCompletedFinish(long value) {
        this.completedFinish = value;
    }

    private double physicalPercentComplete;

    public double getPhysicalPercentComplete() {
        return physicalPercentComplete;
    }

    public void setPhysicalPercentComplete(double value) {
        this.physicalPercentComplete = value;
    }

    private long remainingDelay;

    public long getRemainingDelay() {
        return remainingDelay;
    }

    public void setRemainingDelay(long value) {
        this.remainingDelay = value;
    }

    public static class ACWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ACWPField() {
            // Serialization only
        }

        public ACWPField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "ACWPFld", item, new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        public ACWPField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldCostData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldCostData(sandbox, o.getActualCost());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // the actual cost of the work performed
        }
    }

    public static class ActualCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualCostField() {
            // Serialization only
        }

        public ActualCostField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "ActualCostFld", item, new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        public ActualCostField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldCostData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldCostData(sandbox, o.getActualCost());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // follows the actual work and the rate
        }
    }


    public static class ActualFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualFinishField() {
            // Serialization only
        }

        public ActualFinishField(Sandbox sandbox, int providerId, int fieldId, String key) {
            super(providerId, fieldId, 1, fieldBundle(providerId), key != null ? key : "ActualFinishFld", new XMLFieldItem("ActualFinish", false, false), new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDateData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDateData(sandbox, o.getActualFinish());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setActualFinish(data.getLongValue());
            o.setModified(true);
        }
    }

    public static class ActualStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ActualStartField() {
            // Serialization only
        }

        public ActualStartField(Sandbox sandbox, int providerId, int fieldId, String key) {
            super(providerId, fieldId, 1, fieldBundle(providerId), key != null ? key : "ActualStartFld", new XMLFieldItem("ActualStart", false, false), new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDateData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDateData(sandbox, o.getActualStart());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setActualStart(data.getLongValue());
            o.setModified(true);
        }
    }

    public static class AllowNonUniformField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public AllowNonUniformField() {
            // Serialization only
        }

        public AllowNonUniformField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "AllowNonUniformFld", item, new FieldBooleanData(sandbox), FieldDataOperator.none());
        }

        public AllowNonUniformField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldBooleanData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldBooleanData(sandbox, o.isAllowNonUniform());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setAllowNonUniform(((FieldBooleanData) data).booleanValue());
            o.setModified(true);
        }
    }



    public static class BCWPField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BCWPField() {
            // Serialization only
        }

        public BCWPField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "BCWPFld", item, new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        public BCWPField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldCostData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldCostData(sandbox, o.getBcwp());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // computed by the earned value analysis
        }
    }

    public static class BCWSField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public BCWSField() {
            // Serialization only
        }

        public BCWSField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "BCWSFld", item, new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        public BCWSField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldCostData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldCostData(sandbox, o.getBcws());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // computed by the earned value analysis
        }
    }

    /** the cost of the assignment's work in a baseline (index -1: the current baseline): its work at the assignment's rate */
    public static class BaselineCostField extends DefaultField {
        public static final long serialVersionUID = 1L;
        private int baselineIndex = -1;

        public BaselineCostField() {
            // Serialization only
        }

        public BaselineCostField(Sandbox sandbox, Object providerId, int fieldId, ResourceBundle bundle, String key, long baselineIndex) {
            this(sandbox, ((Number) providerId).intValue(), fieldId, bundle, key, baselineIndex, null);
        }

        public BaselineCostField(Sandbox sandbox, int providerId, int fieldId, ResourceBundle bundle, String key, long baselineIndex, XMLFieldItem item) {
            super(providerId, fieldId, 1, bundle, key, item, new FieldCostData(sandbox),
                    FieldDataOperator.getSumOperator(), null);
            this.baselineIndex = (int) baselineIndex;
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldCostData(sandbox);
            }
            Assignment a = (Assignment) fdp;
            RateSlotList list = a.baselines.getBaseline(baselineIndex >= 0 ? baselineIndex : a.getCurrentBaselineIndex(), false);
            double work = list == null ? 0.0 : list.getTotalWork();
            return new FieldCostData(sandbox, work * a.costRateAt(a.getStart()));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // set when the baseline is saved
        }
    }


    /** the finish of the assignment's work in a baseline (index -1: the current baseline) */
    public static class BaselineFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;
        private int baselineIndex = -1;

        public BaselineFinishField() {
            /* for deserialization */
        }

        public BaselineFinishField(Sandbox sandbox, Object providerId, int fieldId, ResourceBundle bundle, String key, long baselineIndex) {
            this(sandbox, ((Number) providerId).intValue(), fieldId, bundle, key, baselineIndex, null);
        }

        public BaselineFinishField(Sandbox sandbox, int providerId, int fieldId, ResourceBundle bundle, String key, long baselineIndex, XMLFieldItem item) {
            super(providerId, fieldId, 1, bundle, key, item, new FieldDateData(sandbox),
                    FieldDataOperator.getMaxOperator(), null);
            this.baselineIndex = (int) baselineIndex;
        }

        @Override
        public FieldData fetchData(FieldSandbox fs,
                FieldDataProvider fdp, Slot slot) {
            Assignment a = (Assignment) fdp;
            RateSlotList list = a.baselines.getBaseline(baselineIndex >= 0 ? baselineIndex : a.getCurrentBaselineIndex(), false);
            long value = list == null || list.isEmpty2() ? -1L : list.getEnd();
            return new FieldDateData(fs, value);
        }

        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp,
                FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            // the baseline's work moves (its slots shifted) so that it ends at the date given
            Assignment a = (Assignment) fdp;
            RateSlotList list = a.baselines.getBaseline(baselineIndex >= 0 ? baselineIndex : a.getCurrentBaselineIndex(), false);
            if (list == null || list.isEmpty2() || data.getLongValue() < 0) {
                return;
            }
            long shift = data.getLongValue() - list.getEnd();
            for (ExtIterator slots = list.iterator(); slots.hasNext(); ) {
            Object o = slots.next();
                RateSlot rs = (RateSlot) o;
                rs.setStart(rs.getStart() + shift);
                rs.setEnd(rs.getEnd() + shift);
            }
        }
    }

    /** the start of the assignment's work in a baseline (index -1: the current baseline) */
    public static class BaselineStartField extends DefaultField {
        public static final long serialVersionUID = 1L;
        private int baselineIndex = -1;

        public BaselineStartField() {
            /* for deserialization */
        }

        public BaselineStartField(Sandbox sandbox, Object providerId, int fieldId, ResourceBundle bundle, String key, long baselineIndex) {
            this(sandbox, ((Number) providerId).intValue(), fieldId, bundle, key, baselineIndex, null);
        }

        public BaselineStartField(Sandbox sandbox, int providerId, int fieldId, ResourceBundle bundle, String key, long baselineIndex, XMLFieldItem item) {
            super(providerId, fieldId, 1, bundle, key, item, new FieldDateData(sandbox),
                    FieldDataOperator.getMinOperator(), null);
            this.baselineIndex = (int) baselineIndex;
        }

        @Override
        public FieldData fetchData(FieldSandbox fs,
                FieldDataProvider fdp, Slot slot) {
            Assignment a = (Assignment) fdp;
            RateSlotList list = a.baselines.getBaseline(baselineIndex >= 0 ? baselineIndex : a.getCurrentBaselineIndex(), false);
            long value = list == null || list.isEmpty2() ? -1L : list.getStart();
            return new FieldDateData(fs, value);
        }

        @Override
        public void storeData(FieldSandbox fs, FieldDataProvider fdp,
                FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            // the baseline's work moves (its slots shifted) so that it starts at the date given
            Assignment a = (Assignment) fdp;
            RateSlotList list = a.baselines.getBaseline(baselineIndex >= 0 ? baselineIndex : a.getCurrentBaselineIndex(), false);
            if (list == null || list.isEmpty2() || data.getLongValue() < 0) {
                return;
            }
            long shift = data.getLongValue() - list.getStart();
            for (ExtIterator slots = list.iterator(); slots.hasNext(); ) {
            Object o = slots.next();
                RateSlot rs = (RateSlot) o;
                rs.setStart(rs.getStart() + shift);
                rs.setEnd(rs.getEnd() + shift);
            }
        }
    }


    public static class CompletedDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CompletedDateField() {
            // Serialization only
        }

        public CompletedDateField(Sandbox sandbox, int providerId, int fieldId, String key) {
            super(providerId, fieldId, 1, fieldBundle(providerId), key != null ? key : "CompletedDateFld", new XMLFieldItem("CompletedDate", false, false), new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDateData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDateData(sandbox, o.getCompletedFinish());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setCompletedFinish(data.getLongValue());
            o.setModified(true);
        }
    }


    public static class DesiredOrganizationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public DesiredOrganizationField() {
            // Serialization only
        }

        public DesiredOrganizationField(Sandbox sandbox, int providerId, int fieldId, boolean labor) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "DesiredOrganizationFld", new XMLFieldItem("DesiredOrganization", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldStringData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldStringData(sandbox, o.getOrganization() == null ? "" : o.getOrganization().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // chosen through the organization reference
        }
    }

    public static class DistributionTypeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public DistributionTypeField() {
            // Serialization only
        }

        public DistributionTypeField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "DistributionTypeFld", item, new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        public DistributionTypeField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldIntegerData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldIntegerData(sandbox, o.getDistributionType());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setDistributionType((int) data.getLongValue());
            o.setModified(true);
        }
    }

    public static class EffectiveOrganizationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public EffectiveOrganizationField() {
            // Serialization only
        }

        public EffectiveOrganizationField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "EffectiveOrganizationFld", new XMLFieldItem("EffectiveOrganization", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldStringData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldStringData(sandbox, o.getOrganization() != null ? o.getOrganization().toString() : o.getDefaultOrganization() == null ? "" : o.getDefaultOrganization().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class EffortPercentCompleteField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public EffortPercentCompleteField() {
            // Serialization only
        }

        public EffortPercentCompleteField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "EffortPercentCompleteFld", new XMLFieldItem("EffortPercentComplete", false, false), new FieldDoubleData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDoubleData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDoubleData(sandbox, o.getPercentComplete() * 100.0);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }


    public static class PhysicalPercentCompleteField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public PhysicalPercentCompleteField() {
            // Serialization only
        }

        public PhysicalPercentCompleteField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "PhysicalPercentCompleteFld", new XMLFieldItem("PhysicalPercentComplete", false, false), new FieldDoubleData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDoubleData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDoubleData(sandbox, o.getPhysicalPercentComplete());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setPhysicalPercentComplete(data.getDoubleValue());
            o.setModified(true);
        }
    }

    public static class ProjectInternalIdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ProjectInternalIdField() {
            // Serialization only
        }

        public ProjectInternalIdField(Sandbox sandbox, int providerId, ResourceBundle bundle, String key, int fieldId, ColDef col) {
            super(providerId, fieldId, 1, bundle, key, null, new FieldIntegerData(sandbox), FieldDataOperator.none());
            setColDef(col);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldIntegerData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldIntegerData(sandbox, (int) o.getProjectID());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }



    public static class RemainingCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingCostField() {
            // Serialization only
        }

        public RemainingCostField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "RemainingCostFld", item, new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        public RemainingCostField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldCostData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldCostData(sandbox, o.getRemainingCost());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // follows the remaining work and the rate
        }
    }


    public static class RemainingDelayField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingDelayField() {
            // Serialization only
        }

        public RemainingDelayField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "RemainingDelayFld", item, new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        public RemainingDelayField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDurationData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDurationData(sandbox, o.getRemainingDelay(), TimeScale.day);
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setRemainingDelay(((FieldDurationData) data).getDuration());
            o.setModified(true);
        }
    }

    public static class RemainingDurationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingDurationField() {
            // Serialization only
        }

        public RemainingDurationField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "RemainingDurationFld", new XMLFieldItem("RemainingDuration", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDurationData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDurationData(sandbox, o.getRemainingStart() < 0 ? 0L : Math.max(0L, o.getFinish() - o.getRemainingStart()), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class RemainingStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RemainingStartField() {
            // Serialization only
        }

        public RemainingStartField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "RemainingStartFld", item, new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        public RemainingStartField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDateData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDateData(sandbox, o.getRemainingStart());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class ResourceInternalIdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ResourceInternalIdField() {
            // Serialization only
        }

        public ResourceInternalIdField(Sandbox sandbox, int providerId, ResourceBundle bundle, String key, int fieldId, ColDef col) {
            super(providerId, fieldId, 1, bundle, key, null, new FieldIntegerData(sandbox), FieldDataOperator.none());
            setColDef(col);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldIntegerData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldIntegerData(sandbox, (int) (o.getResource() == null ? 0L : o.getResource().getInternalId()));
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class ScheduledFinishField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduledFinishField() {
            // Serialization only
        }

        public ScheduledFinishField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "ScheduledFinishFld", item, new FieldDateData(sandbox), FieldDataOperator.getMaxOperator());
        }

        public ScheduledFinishField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDateData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDateData(sandbox, o.getFinish());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // set by the scheduler
        }
    }

    public static class ScheduledStartField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ScheduledStartField() {
            // Serialization only
        }

        public ScheduledStartField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "ScheduledStartFld", item, new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
        }

        public ScheduledStartField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDateData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDateData(sandbox, o.getStart());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // set by the scheduler
        }
    }

    public static class TaskInternalIdField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TaskInternalIdField() {
            // Serialization only
        }

        public TaskInternalIdField(Sandbox sandbox, int providerId, ResourceBundle bundle, String key, int fieldId, ColDef col) {
            super(providerId, fieldId, 1, bundle, key, null, new FieldIntegerData(sandbox), FieldDataOperator.none());
            setColDef(col);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldIntegerData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldIntegerData(sandbox, (int) o.getTaskInternalId());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }

    public static class TaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public TaskReferenceField() {
            // Serialization only
        }

        public TaskReferenceField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 16, fieldBundle(providerId), "TaskReferenceFld", null, new FieldReferenceData(sandbox), FieldDataOperator.none());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object getReference(FieldSandbox sandbox, FieldDataProvider fdp) {
            if (!(fdp instanceof Assignment)) {
                return null;
            }
            Assignment o = (Assignment) fdp;
            return o.getTask();
        }
    }

    public static class TotalCostField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalCostField() {
            // Serialization only
        }

        public TotalCostField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "TotalCostFld", item, new FieldCostData(sandbox), FieldDataOperator.getSumOperator());
        }

        public TotalCostField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldCostData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldCostData(sandbox, o.getActualCost() + o.getRemainingCost());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // actual plus remaining cost
        }
    }


    public static class TotalDurationField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TotalDurationField() {
            // Serialization only
        }

        public TotalDurationField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "TotalDurationFld", new XMLFieldItem("TotalDuration", false, false), new FieldDurationData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldDurationData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldDurationData(sandbox, o.getTotalDuration(), TimeScale.day);
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // calculated
        }
    }


    public static class WorkScheduleField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public WorkScheduleField() {
            // Serialization only
        }

        public WorkScheduleField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "WorkScheduleFld", new XMLFieldItem("WorkSchedule", false, false), new FieldStringData(sandbox), FieldDataOperator.none());
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldStringData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldStringData(sandbox, o.getWorkSchedule() == null ? "" : o.getWorkSchedule().toString());
        }

        @Override
        public boolean isEditable(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return false; // the resource's or task's work schedule
        }
    }

    public static class XMLDistributionTypeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public XMLDistributionTypeField() {
            // Serialization only
        }

        public XMLDistributionTypeField(Sandbox sandbox, int providerId, int fieldId, XMLFieldItem item) {
            super(providerId, fieldId, 1, fieldBundle(providerId), "XMLDistributionTypeFld", item, new FieldIntegerData(sandbox), FieldDataOperator.none());
        }

        public XMLDistributionTypeField(Sandbox sandbox, int providerId, int fieldId) {
            this(sandbox, providerId, fieldId, null);
        }

        @Override
        public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider fdp, Slot slot) {
            if (!(fdp instanceof Assignment)) {
                return new FieldIntegerData(sandbox);
            }
            Assignment o = (Assignment) fdp;
            return new FieldIntegerData(sandbox, o.getDistributionType());
        }

        @Override
        public void putData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
            Assignment o = (Assignment) fdp;
            o.setDistributionType((int) data.getLongValue());
            o.setModified(true);
        }
    }

}
