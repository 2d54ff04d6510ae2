/*
 * Holds one person's data for a single approval period: a date window (startDate2 to endDate2),
 * the person's timesheet objects with their slot lists, status and hour figures, and a link to the
 * shared approval state. The status queries walk each timesheet object's slot list inside the
 * window. saveSlots first clips the requested range with buildSlot, which applies the timesheet
 * lock date and then the window, and hands the clipped range to ApprovalSaveProcessor for each
 * object. The sandbox is transient and is set only by loadTimesheet, so getSandbox returns null
 * until that has run. The nested filters pick which persons match a status choice or pass a
 * button.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.mywork.TimeRuleDisplayDialog;
import com.selsaza.psnext.mywork.TimesheetAssignment;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApprovalPerson extends Person implements Cloneable, Externalizable, FieldDataProvider {

    public static final long serialVersionUID = -1423646810372563031L;

    /**
     * Filled from the login id column in processColumns.
     */
    private String personName2 = "";
    private int regularHours = 0;
    private int overtimeHours = 0;
    private int status = 0;
    private int minStatus = 0;
    /**
     * findTimesheetObject and loadTimesheet cast each entry to ApprovalTimesheetObject. The copy
     * constructor shares this list, so a clone and its source see the same entries.
     */
    private List timesheetObjects = new ArrayList();
    /**
     * Together with endDate2, the period window in millis that hasTimesheetHours,
     * getPeriodMaxValue and buildSlot work inside; buildFilteredList sets both for each period.
     */
    private PlainDate startDate2;
    private PlainDate endDate2;
    private TimeRuleDisplayDialog.TimeRuleViolations timeRuleViolations;
    private ApprovalSharedData sharedData = null;
    /**
     * Both -1 defaults remain after reading a version 0 stream, which does not carry these two
     * values.
     */
    private int approvalLevel = -1;
    private int rowIndex = -1;
    private boolean selected = false;
    /**
     * Not written by writeExternal, so a deserialized person has no sandbox until loadTimesheet
     * runs.
     */
    private transient Sandbox sandbox;

    public ApprovalPerson() {
    }

    /**
     * Both dates of copy must be set, since they are cloned. The timesheet list, violations and
     * shared data are shared by reference. Status, hours, minStatus and selection start at their
     * defaults in the new object.
     */
    public ApprovalPerson(ApprovalPerson copy) {
        super.copyFrom(copy);
        this.personName2        = copy.personName2;
        this.timesheetObjects   = copy.timesheetObjects;
        this.startDate2         = (PlainDate)copy.startDate2.clone();
        this.endDate2           = (PlainDate)copy.endDate2.clone();
        this.timeRuleViolations = copy.timeRuleViolations;
        this.sharedData         = copy.sharedData;
        this.approvalLevel      = copy.approvalLevel;
        this.rowIndex           = copy.rowIndex;
    }

    public ApprovalPerson(Person person) {
        super.copyFrom(person);
    }

    @Override
	public Object clone() {
        return new ApprovalPerson(this);
    }

    public List getTimesheetObjects() {
        return timesheetObjects;
    }

    /**
     * Objects without a slot list are skipped. The first object with positive work between the
     * window dates returns true, and both window dates must be set.
     */
    public boolean hasTimesheetHours() {
        Iterator iter = getTimesheetObjects().iterator();
        while (iter.hasNext()) {
            TimesheetObject obj = (TimesheetObject)iter.next();
            TimesheetSlotList slotList = obj.getSlotList();
            if (slotList != null) {
                if (slotList.getWorkBetween(startDate2.getMillis(), endDate2.getMillis()) > 0.0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Despite its name, returns the smallest nonzero range status over all slot lists, or 0 when
     * none is nonzero. For example, statuses 4, 0, 3 give 4, then 0 is skipped, then 3 replaces 4.
     */
    public int getMaxSlotValue(long start, long end) {
        Iterator iter = getTimesheetObjects().iterator();
        int ret = 0;
        while (iter.hasNext()) {
            TimesheetObject obj = (TimesheetObject)iter.next();
            TimesheetSlotList list = obj.getSlotList();
            if (list != null) {
                int status = list.getRangeStatus(start, end);

                // ret == 0 lets the first nonzero status in, and status != 0 keeps a zero from
                // ever replacing a found value.
                if (ret==0 || status < ret ) {
                    if (status != 0)
                        ret = status;
                }

            }
        }
        return ret;
    }

    public int getPeriodMaxValue() {
        return getMaxSlotValue(startDate2.getMillis(), endDate2.getMillis());
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int index) {
        this.rowIndex = index;
    }

    /**
     * Uses the current sandbox from Util rather than the one set by loadTimesheet.
     */
    public void saveSlots(long start, long end, int slotData, boolean bV51TimesheetAPI) {
        Slot newSlot = buildSlot(Util.getCurrentSandbox(), start, end);
        // buildSlot returns null when buildSlotUntilLock finds the whole range locked.
        if (newSlot == null)
            return;

        // Apply the status to every timesheet object that has slots.
        Iterator iter = getTimesheetObjects().iterator();
        while (iter.hasNext()) {
            TimesheetObject tSObject = (TimesheetObject)iter.next();
            TimesheetSlotList tSlots = tSObject.getSlotList();

            if (tSlots != null) {
                // The clipped slot bounds are passed on, not the raw start and end.
                ApprovalSaveProcessor.setAssignmentStatus(newSlot.getStart(), newSlot.getEnd(), tSObject, slotData, bV51TimesheetAPI);
            }
        }
    }

    public String getPersonName2() {
        return personName2;
    }

    public void setStatus(int status_) {
        status = status_;
    }

    public static StatusFilter createCalendarStatusFilter() {
        return new CalendarStatusFilter();
    }

    /**
     * Mapping of statusValue to accepted person statuses: 0 accepts 0 or 2, 1 accepts all, 3
     * accepts 0, 4 accepts 2, 5 accepts 1, 6 accepts 3. Any other value, 2 included, matches
     * nobody.
     */
    public static class CalendarStatusFilter implements StatusFilter {

        @Override
        public boolean matches(ApprovalPerson person, int statusValue) {
            int status = person.getStatus();
            boolean ret = false;
            switch (statusValue) {
            case 0:
                if (status == 0 || status == 2)
                    ret = true;
                break;
            case 1:
                ret = true;
                break;
            case 3:
                if (status == 0)
                    ret = true;
                break;
            case 4:
                if (status == 2)
                    ret = true;
                break;
            case 5:
                if (status == 1)
                    ret = true;
                break;
            case 6:
                if (status == 3)
                    ret = true;
                break;
            }
            return ret;
        }

    }

    public interface StatusFilter {
        boolean matches(ApprovalPerson person, int statusValue);
    }

    public int getStatus() {
        return status;
    }

    /** The lowest timesheet status among the rows saved for this person (see TimesheetPlugin). */
    public int getMinStatus() {
        return minStatus;
    }

    public void setMinStatus(int minStatus) {
        this.minStatus = minStatus;
    }

    public PlainDate getStartDate2() {
        return startDate2;
    }

    public void setStartDate2(PlainDate pd) {
        this.startDate2 = (PlainDate)pd.clone();
    }

    public PlainDate getEndDate2() {
        return endDate2;
    }

    public void setEndDate2(PlainDate pd) {
        this.endDate2 = (PlainDate)pd.clone();
    }

    public TimeRuleDisplayDialog.TimeRuleViolations getTimeRuleViolations() {
        return timeRuleViolations;
    }

    public void setTimeRuleViolations(TimeRuleDisplayDialog.TimeRuleViolations tRV) {
        timeRuleViolations = tRV;
    }

    public int getRegularHours() {
        return regularHours;
    }

    public void setRegularHours(int hours) {
        regularHours = hours;
    }

    public int getOvertimeHours() {
        return overtimeHours;
    }

    public void setOvertimeHours(int hours) {
        overtimeHours = hours;
    }

    public int getApprovalLevel() {
        return approvalLevel;
    }

    public void setApprovalLevel(int level) {
        approvalLevel = level;
    }

    public void addTimesheetObject(ApprovalTimesheetObject obj) {
        timesheetObjects.add(obj);
    }

    public void setSharedData(ApprovalSharedData sharedData_){
        sharedData = sharedData_;
    }

    public ApprovalSharedData getSharedData(){
        return sharedData;
    }

    /**
     * Linear search for the first object whose project, default task and task ids all match.
     * Returns null if none match.
     */
    public ApprovalTimesheetObject findTimesheetObject(long projId, long defTaskId, long taskId) {
        Iterator iter = getTimesheetObjects().iterator();
        while (iter.hasNext()) {
            ApprovalTimesheetObject obj = (ApprovalTimesheetObject)iter.next();

            if (obj.projectId == projId &&
                obj.defaultTaskId == defTaskId &&
                obj.taskId == taskId) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Replaces the object with the same three ids with one built from ta. sharedData must be set,
     * since its sandbox builds the new object.
     */
    public void updateAssignment(TimesheetAssignment ta) {
        ApprovalTimesheetObject oldAto = findTimesheetObject(ta.projectId, ta.defaultTaskId, ta.taskId);
        ApprovalTimesheetObject newAto = new ApprovalTimesheetObject(sharedData.getSandbox(), ta);

        if (oldAto != null) {
            // Planned info survives the replacement only when normalizeSlots reports nonzero
            // planned effort.
            SummaryPlannedInfo spi = oldAto.normalizeSlots();
            if (spi != null && spi.getPlannedEffort() != 0L) {
                newAto.setPlannedInfo(spi);
            }
            getTimesheetObjects().remove(oldAto);
        }

        // The new object goes at the end of the list, so a replaced entry moves to the last
        // position.
        getTimesheetObjects().add(newAto);
    }

    public static ButtonFilter createTimesheetButtonFilter() {
        return new TimesheetButtonFilter();
    }

    /**
     * Button 0 accepts a period value of 3; button 1 accepts 3, 4 or 5; any other button is
     * refused. The period value is recomputed by each getPeriodMaxValue call.
     */
    public static class TimesheetButtonFilter implements ButtonFilter {

        @Override
        public boolean accepts(ApprovalPerson p, int button) {
            if (button == 0) {
                if (p.getPeriodMaxValue() == 3) {
                    return true;
                }
            } else if (button == 1) {
                if (p.getPeriodMaxValue() == 3 ||
                    p.getPeriodMaxValue() == 4 ||
                    p.getPeriodMaxValue() == 5) {
                    return true;
                }
            }
            return false;
        }
    }

    public static ButtonFilter createCalendarButtonFilter() {
        return new CalendarButtonFilter();
    }

    public static class CalendarButtonFilter implements ButtonFilter
    {
        @Override
        public boolean accepts(ApprovalPerson p, int button) {
            // The button is ignored here: any person with a nonzero status is accepted.
            if (p.getStatus() != 0) {
                return true;
            }
            return false;
        }
    }

    public interface ButtonFilter {
        boolean accepts(ApprovalPerson p, int button);
    }

    @Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
        super.processColumns(pcc);
        // Runs after the superclass columns so personName2 is processed in the same pass.
        personName2 = processColumn(pcc, UserTable.loginIdColumn, personName2, true);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream version written first. readExternal reads the fields back in exactly this order.
        // minStatus, violations, shared data and selection are not written.
        out.writeInt(1);
        super.writeExternal(out);
        out.writeObject(personName2);
        out.writeInt(regularHours);
        out.writeInt(overtimeHours);
        out.writeInt(status);
        out.writeObject(timesheetObjects);
        out.writeObject(startDate2);
        out.writeObject(endDate2);
        out.writeInt(approvalLevel);
        out.writeInt(rowIndex);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        super.readExternal(in);
        this.personName2 = (String)in.readObject();
        regularHours = in.readInt();
        overtimeHours = in.readInt();
        status = in.readInt();
        timesheetObjects = (List)in.readObject();
        startDate2 = (PlainDate)in.readObject();
        endDate2 = (PlainDate)in.readObject();
        // Only version 1 streams and later carry the approval level and row index.
        if (version >= 1) {
            approvalLevel = in.readInt();
            rowIndex = in.readInt();
        }
    }

    /**
     * Builds a slot for the given range with all days before the timesheet lock date
     * cut off. Returns null when the whole range lies before that date.
     */
    public static Slot buildSlotUntilLock(Sandbox sandbox, long start, long finish, long organizationId) {
        TimeTrackingObject timeTrackingObject = sandbox.getTimeTrackingObject();

        Slot newSlot = new Slot(start, finish);

        PlainDate lockDate = timeTrackingObject.getTimesheetLockDatePlusOneDay(sandbox, organizationId);
        // Example: range from day 1 to day 7. A lock date plus one day of day 7 or later returns
        // null; day 4 moves the start to day 4; a lock before day 1 leaves the range unchanged.
        if (lockDate != null) {
            if (lockDate.getMillis() >= finish)
                return null;

            if (lockDate.getMillis() >= start) {
                newSlot.setStart(lockDate.getMillis());
            }
        }

        return newSlot;
    }

    /**
     * After the lock clipping, the slot is intersected with this person's window, so both window
     * dates must be set. Example: lock-clipped 4 to 7 with window 2 to 6 gives 4 to 6.
     */
    public Slot buildSlot(Sandbox sandbox, long start, long finish) {
        Slot slot = buildSlotUntilLock(sandbox, start, finish, getOrganizationId());
        if (slot == null)
            return null;

        slot.setStart(Math.max(getStartDate2().getMillis(), slot.getStart()));
        slot.setEnd(Math.min(getEndDate2().getMillis(), slot.getEnd()));

        return slot;
    }

    /**
     * True when the whole window ends on or before the lock date plus one day; a missing lock date
     * or window date gives false. Uses the current sandbox, not the loaded one.
     */
    public boolean isLockedForPeriod() {
        TimeTrackingObject ttObj = Util.getCurrentSandbox().getTimeTrackingObject();
        PlainDate lockDate = ttObj.getTimesheetLockDatePlusOneDay(getOrganizationId());

        return (lockDate != null && getEndDate2() != null && getStartDate2() != null && getEndDate2().getMillis() <= lockDate.getMillis());
    }

    /**
     * Refreshes the person first, then attaches the sandbox to it and to each timesheet object. Entries must
     * be ApprovalTimesheetObject.
     */
    public void loadTimesheet(Sandbox sandbox, long timeStamp) {
        initFromSandbox(sandbox, timeStamp);
        this.sandbox = sandbox;

        // Each entry must be an ApprovalTimesheetObject, or the cast fails.
        for (Iterator iter=timesheetObjects.iterator(); iter.hasNext();) {
            ApprovalTimesheetObject ato = (ApprovalTimesheetObject)iter.next();
            ato.attachSandbox(sandbox);
        }
    }

    /** The sandbox the person's timesheet was loaded in (loadTimesheet). */
    @Override
    public Sandbox getSandbox() {
        return sandbox;
    }

    @Override
	public int getFieldDataProviderId() {
        return 23;
    }

    @Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
        return ((Sandbox)sandbox).getFieldListProvider();
    }

    @Override
	public UserDataBlock getUserDataBlock() {
        return null;
    }

    @Override
	public boolean isUndoable() {
        return false;
    }

    @Override
	public ExtIterator getSummaryIterator() {
        return null;
    }

    public void setSelected(boolean selected_) {
        selected = selected_;
    }

    public boolean isSelected() {
        return selected;
    }

}
