/*
 * Collects the time-slotted effort and cost of several assignments into one profile that answers
 * AssignmentDataProvider queries. addAssignment copies each assignment's actual, remaining and
 * baseline slots into plannedSlots, adjustedSlots and overtimeSlots, all against the one shared
 * workSchedule. It also merges the assignment's user-entered effort into userEffortByProject,
 * keyed by project ID. removeProject strips one project's slots and rebuilds the schedules from
 * the slots that remain. The profile is written as version 3, and older stream layouts are
 * converted on read; queries read the three slot sets or the user effort map, and the rest answer
 * with fixed values.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DistrDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.UserDistrEffortData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ResourceProfile implements Externalizable, AssignmentDataProvider {

    public static final long serialVersionUID = 346243030666183351L;

    /**
     * An empty resource profile.
     */
    public static final ResourceProfile EMPTY = new ResourceProfile();
    
    /**
     * Absolute work schedules that all three slot sets are filled against; writeExternal prunes
     * it, and removeProject rebuilds it from the slots that are kept.
     */
    public AbsoluteSlotWorkScheduleList workSchedule;
    public SubProjectAbsoluteDateSlots plannedSlots;
    /**
     * Maps a project ID as Long to UserDistrEffortData. It is null until addAssignment finds user
     * effort, and removeProject sets it back to null when the last project is removed, so readers
     * test for null first.
     */
    public Map userEffortByProject;
    public SubProjectAbsoluteDateSlots adjustedSlots;
    public SubProjectAbsoluteDateSlots overtimeSlots;
    
    /**
     * Transient, so a profile read from a stream has none until setSandbox or getAdjEffortField
     * sets it.
     */
    public transient LaborAssignment.ActAdjEffortField adjEffortField = null;
    
    public ResourceProfile () {
        workSchedule = new AbsoluteSlotWorkScheduleList();
        plannedSlots = new SubProjectAbsoluteDateSlots();
        userEffortByProject = null;
        adjustedSlots = new SubProjectAbsoluteDateSlots();
        overtimeSlots = new SubProjectAbsoluteDateSlots();
    }
    
    public void resetCosts(Sandbox sb) {
        // Each planned and overtime slot value is converted from its own code to this single code,
        // and the code is then stored on both sets.
        String currencyCode = "";
        
        ExtIterator it = plannedSlots.slotIterator();
        for (it.reset(); it.hasNext(); it.next()) {
            Assignment.RPSlot rp = (Assignment.RPSlot)it.current();
            rp.setValue(FieldCostData.convertValue(sb, rp.getCode(), rp.getValue(), currencyCode));
        }
        plannedSlots.currencyCode = currencyCode;
        
        it = overtimeSlots.slotIterator();
        for (it.reset(); it.hasNext(); it.next()) {
            Assignment.RPSlot rp = (Assignment.RPSlot)it.current();
            rp.setValue(FieldCostData.convertValue(sb, rp.getCode(), rp.getValue(), currencyCode));
        }
        overtimeSlots.currencyCode = currencyCode;
    }
    
    public void addAssignment (Assignment assgnmt) {
        // Actual slots go into plannedSlots, remaining slots into adjustedSlots and baseline slots
        // into overtimeSlots, each using the shared workSchedule.
        assgnmt.copyActualSlots(workSchedule, plannedSlots);
        assgnmt.fillSlotsFromRemaining(workSchedule, null, false, adjustedSlots, true);
        assgnmt.copyBaselineSlots(workSchedule, overtimeSlots);
        
        // Add user effort, if any
        UserDistrEffortData userEffort = 
            (UserDistrEffortData) getAdjEffortField(assgnmt).getUserData(assgnmt);
        if (userEffort != null && !userEffort.isEmpty()) {
            if (userEffortByProject == null) {
                userEffortByProject = new HashMap();
            }
            // Boxed project ID; removeProject removes entries with the same Long key.
            Long key = new Long(assgnmt.getProjectID());
            UserDistrEffortData slots = 
                (UserDistrEffortData) userEffortByProject.get(key);
            // The first user effort for a project gets a new writable entry; later assignments of
            // the same project merge into that entry.
            if (slots == null) {
                slots = new UserDistrEffortData();
                slots.setReadOnly(false);
                userEffortByProject.put(key, slots);
            }
            ExtIterator it = userEffort.slotIterator();
            for (it.reset(); it.hasNext();) {
                DistrDoubleSlot delta = (DistrDoubleSlot)it.next();
                // Slots with zero or negative duration are skipped, which also keeps the rate
                // division below from dividing by zero.
                if (delta.getDuration() > 0) {
                    DistrDoubleSlot ds = (DistrDoubleSlot)delta.clone();
                    // The rate is chosen so that the clone covers the new amount plus what the
                    // project entry already holds in that span: 8 new over a duration of 4, with 4
                    // already there, gives (8 + 4) / 4 = 3.
                    ds.setRate(
                            (delta.getAmount() + slots.getAmountIn(delta)) / ds.getDuration());
                    slots.addSlot(ds);
                }
            }
        }
    }
    
    public LaborAssignment.ActAdjEffortField getAdjEffortField(Assignment assgnmt) {
        // Cached from the first assignment passed in; later calls use the cached field whatever
        // the sandbox of the argument.
        if (adjEffortField == null) {
            adjEffortField = assgnmt.getSandbox().getAssignmentFields().actAdjEffortField;
        }
        return adjEffortField;
    }

    /**
     * Binds a profile read from the server to a sandbox: the adjusted-effort field is taken from
     * that sandbox's assignment fields (null unbinds it).
     */
    public void setSandbox(Sandbox sandbox) {
        adjEffortField = sandbox != null ? sandbox.getAssignmentFields().actAdjEffortField : null;
    }

    // Remove slots belonging to the given project and also remember all distinct
    // date and duration entries from the remaining slots.
    private void removeSlots(SubProjectAbsoluteDateSlots slots, HashSet dateDurations, long projectID) {
        try {
            ExtListIterator it = slots.slotListIterator();
            for (it.reset(); it.hasNext();) {
                Assignment.RPSlot rp = (Assignment.RPSlot)it.next();
                if (rp.projectId == projectID) {
                    // Removal goes through the list iterator, so the walk continues over the slots
                    // that remain.
                    it.remove();
                }
                else {
                    // Each kept slot's date and duration goes into the set, which drops repeats
                    // across all three slot sets.
                    dateDurations.add(rp.getDateDuration());
                }
            }
        }
        catch (ClassCastException e) {
            // A slot of another type clears the whole set; date durations already gathered from
            // that set stay in dateDurations.
            slots.clear();
        } 
    }
    
    public void removeProject(long projectID) {
        HashSet dateDurations = new HashSet();

        removeSlots(plannedSlots, dateDurations, projectID);
        removeSlots(adjustedSlots, dateDurations, projectID);
        // The set now holds the date durations of every kept slot in all three sets, so the
        // schedules rebuilt below cover exactly those; a duration used only by the removed project
        // loses its schedule.
        removeSlots(overtimeSlots, dateDurations, projectID);

        // remove all previous instances of absolute work schedules
        workSchedule.clearSchedules();
        // add back only the ones that are needed by the remaining slots
        workSchedule.addAllSchedules(dateDurations);
        
        if (userEffortByProject != null) {
            // Dropping the last project empties the map, which is then replaced by null.
            userEffortByProject.remove(new Long(projectID));
            if (userEffortByProject.size() == 0) {
                userEffortByProject = null;
            }
        }
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version history:
        //   0 : old version
        //   1 : work schedule list version 1 (AbsoluteSlotWorkScheduleList)
        //   2 : userEffortByProject
        //   3 : separate work schedule lists per assignment
        out.writeInt(3);

        // wrap the slots in a single iterator for the work schedule list
        SerialIterator slotIter = new SerialIterator(
                new ExtIterator[] {
                        plannedSlots.slotIterator(),
                        adjustedSlots.slotIterator(),
                        overtimeSlots.slotIterator()
                });
        // SerialIterator chains all three sets, so the schedules are pruned to those the slots
        // still reference before anything is written.
        workSchedule.pruneSchedules(slotIter);
        
        plannedSlots.prepareForSerialization();
        adjustedSlots.prepareForSerialization();
        overtimeSlots.prepareForSerialization();

        // The write order must match readExternal: the version, the schedules, the planned,
        // adjusted and overtime sets, and then the user effort map, which may be null.
        workSchedule.writeSchedules(out);
        
        out.writeObject(plannedSlots);
        out.writeObject(adjustedSlots);
        out.writeObject(overtimeSlots);
        out.writeObject(userEffortByProject);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        int version = in.readInt();
        
        // Version 0 holds a WorkScheduleList object, converted with loadFrom; version 1 and later
        // read the schedule list format directly.
        if (version >= 1) {
            workSchedule.readSchedules(in);
        } else {
            // previous versions stored a WorkScheduleList, convert it
            WorkScheduleList list = (WorkScheduleList) in.readObject();
            workSchedule.loadFrom(list);
        }
        plannedSlots = (SubProjectAbsoluteDateSlots) in.readObject();
        adjustedSlots = (SubProjectAbsoluteDateSlots) in.readObject();
        overtimeSlots = (SubProjectAbsoluteDateSlots) in.readObject();
        
        // Before version 2 the map is not in the stream, so it stays null as set by the
        // no-argument constructor.
        if (version >= 2) {
            userEffortByProject = (HashMap) in.readObject();
            
            if (userEffortByProject != null) {
                for (Iterator it = userEffortByProject.values().iterator(); it.hasNext();) {
                    UserDistrEffortData pe = (UserDistrEffortData)it.next();
                    // Entries that are read back are made writable, as new ones are in
                    // addAssignment.
                    pe.setReadOnly(false);
                }
            }
        }

        if (version < 3) {
            // previous to version 3: build individual lists per assignment
            SerialIterator slotIter = new SerialIterator(
                    new ExtIterator[] {
                            plannedSlots.slotIterator(),
                            adjustedSlots.slotIterator(),
                            overtimeSlots.slotIterator()
                    });
            // For streams before version 3, collectSchedules runs over the three slot sets that
            // were just read.
            workSchedule.collectSchedules(slotIter);
        }
    }

    @Override
    public double getTotalWork() {
        // Total work and cost and the actual queries all read plannedSlots, which addAssignment
        // fills from the assignments' actual slots.
        return plannedSlots.getTotalEffort();
    }

    @Override
    public FieldCostData getTotalCost() {
        return plannedSlots.getTotalCost();
    }

    @Override
    public double getActualWork(long dateStart, long dateEnd) {
        return plannedSlots.getEffort(dateStart, dateEnd);
    }

    @Override
    public FieldCostData getActualCost(long dateStart, long dateEnd) {
        return plannedSlots.getCost(dateStart, dateEnd);
    }

    @Override
    public boolean hasActualWork(long dateStart, long dateEnd) {
        return plannedSlots.hasEffort(dateStart, dateEnd);
    }

    @Override
    public Slot getTotalSpan() {
        // Null when the set is empty, otherwise the span from the set's start to its end;
        // getRemainingSpan and getSpanFor do the same over adjustedSlots and overtimeSlots.
        if (!plannedSlots.isEmpty()) {
            return new Slot(plannedSlots.getStart(), plannedSlots.getEnd());
        }
        return null;
    }
    
    private double sumEffort(Slot sub) {
        double value = 0.0;
        if (userEffortByProject != null) {
            for (Iterator it = userEffortByProject.values().iterator(); it.hasNext();) {
                UserDistrEffortData pe = (UserDistrEffortData)it.next();
                value += pe.getAmountIn(sub);
            }
        }
        return value;
    }

    @Override
    public double getActualTotalWork() {
        // Actual total work and remaining work both sum the user effort map, the first over all
        // time and the second over the given range; with no map both are 0.
        return sumEffort(null /* all */);
    }

    @Override
    public double getRemainingWork(long dateStart, long dateEnd) {
        return sumEffort(new Slot(dateStart, dateEnd));
    }

    @Override
    public boolean hasRemainingWork(long dateStart, long dateEnd) {
        // True as soon as any project's user effort overlaps the range by a positive length.
        if (userEffortByProject != null) {
            for (Iterator it = userEffortByProject.values().iterator(); it.hasNext();) {
                UserDistrEffortData pe = (UserDistrEffortData)it.next();
                if (pe.overlapLength(dateStart, dateEnd) > 0) return true;
            }
        }
        return false;
    }

    @Override
    public Slot getActualSpan() {
        if (userEffortByProject != null) {
            // Starting at the extremes lets the first non-empty entry set both bounds; if every
            // entry is empty, max stays below min and null is returned.
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
            for (Iterator it = userEffortByProject.values().iterator(); it.hasNext();) {
                UserDistrEffortData pe = (UserDistrEffortData)it.next();
                if (!pe.isEmpty()) {
                    min = Math.min(min, pe.getStart());
                    max = Math.max(max, pe.getEnd());
                }
            }
            if (max >= min) {
                return new Slot(min, max);
            }
        }
        return null; // empty range
    }

    @Override
    public double getRemainingTotalWork() {
        // The remaining total and the overtime queries read adjustedSlots, which addAssignment
        // fills from the assignments' remaining slots.
        return adjustedSlots.getTotalEffort();
    }

    @Override
    public FieldCostData getRemainingTotalCost() {
        return adjustedSlots.getTotalCost();
    }

    @Override
    public double getOvertimeWork(long dateStart, long dateEnd) {
        return adjustedSlots.getEffort(dateStart, dateEnd);
    }

    @Override
    public FieldCostData getOvertimeCost(long dateStart, long dateEnd) {
        return adjustedSlots.getCost(dateStart, dateEnd);
    }

    @Override
    public boolean hasOvertimeWork(long dateStart, long dateEnd) {
        return adjustedSlots.hasEffort(dateStart, dateEnd);
    }

    @Override
    public Slot getRemainingSpan() {
        if (!adjustedSlots.isEmpty()) {
            return new Slot(adjustedSlots.getStart(), adjustedSlots.getEnd());
        }
        return null;
    }

    @Override
    public int getResourceCount() {
        // Reports 0 resources; the resource-indexed methods below ignore the index and answer from
        // overtimeSlots, which is filled from the baseline slots.
        return 0;
    }

    @Override
    public double getWorkFor(int resourceIndex) {
        return overtimeSlots.getTotalEffort();
    }

    @Override
    public FieldCostData getCostFor(int resourceIndex, boolean remaining) {
        return overtimeSlots.getTotalCost();
    }

    @Override
    public double getWorkFor(int resourceIndex, long dateStart, long dateEnd) {
        return overtimeSlots.getEffort(dateStart, dateEnd);
    }

    @Override
    public FieldCostData getCostFor(int resourceIndex, long dateStart,
            long dateEnd, boolean remaining) {
        return overtimeSlots.getCost(dateStart, dateEnd);
    }

    @Override
    public boolean hasWorkFor(int resourceIndex, long dateStart, long dateEnd) {
        return overtimeSlots.hasEffort(dateStart, dateEnd);
    }

    @Override
    public Slot getSpanFor(int resourceIndex) {
        if (!overtimeSlots.isEmpty()) {
            return new Slot(overtimeSlots.getStart(), overtimeSlots.getEnd());
        }
        return null;
    }

    /**
     * From here on, totals and ranges give 0.0, a new FieldCostData or a null span, and each has
     * check returns true, whatever dates are passed.
     */
    @Override
    public double getBaselineTotalWork() {
        return 0.0;
    }

    @Override
    public FieldCostData getBaselineTotalCost() {
        return new FieldCostData();
    }

    @Override
    public double getBaselineWork(long dateStart, long dateEnd) {
        return 0.0;
    }

    @Override
    public FieldCostData getBaselineCost(long dateStart, long dateEnd) {
        return new FieldCostData();
    }

    @Override
    public boolean hasBaselineWork(long dateStart, long dateEnd) {
        return true;
    }

    @Override
    public Slot getBaselineSpan() {
        return null;
    }

    @Override
    public double getOvertimeTotalWork() {
        return 0.0;
    }

    @Override
    public FieldCostData getTotalCost(boolean bWorkBased) {
        return new FieldCostData();
    }

    @Override
    public double getDeferredWork(long dateStart, long dateEnd) {
        return 0.0;
    }

    @Override
    public FieldCostData getDeferredCost(long dateStart, long dateEnd,
            boolean bWorkBased) {
        return new FieldCostData();
    }

    @Override
    public boolean hasDeferredWork(long dateStart, long dateEnd) {
        return true;
    }

    @Override
    public Slot getPlannedSpan() {
        return null;
    }

    @Override
    public double getPlannedTotalWork() {
        return 0.0;
    }

    @Override
    public FieldCostData getPlannedTotalCost() {
        return new FieldCostData();
    }

    @Override
    public double getProratedWork(long dateStart, long dateEnd) {
        return 0.0;
    }

    @Override
    public FieldCostData getProratedCost(long dateStart, long dateEnd) {
        return new FieldCostData();
    }

    @Override
    public boolean hasProratedWork(long dateStart, long dateEnd) {
        return true;
    }

    @Override
    public Slot getOvertimeSpan() {
        return null;
    }

}
