package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.AbsoluteSlotWorkScheduleList;
import com.selsaza.psnext.projectplanner.RateWSSlot;
import com.selsaza.psnext.projectplanner.RateWSSlotList;
import com.selsaza.psnext.util.ExtIterator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p/>
 * Class used to maintain a list of slot related to a work schedule.
 * </p>
 */

public class WorkScheduleSlotList extends RateWSSlotList {
    public static final long serialVersionUID = 1;
    private AbsoluteSlotWorkScheduleList absoluteSlots;
    /** True when the slots hold rates (amount per work millisecond) rather than totals. */
    private transient boolean rateMode;
    /** False for a read-only list: ranges are then not erased. */
    private transient boolean editable = true;

    public void setRateMode(boolean rateMode) {
        this.rateMode = rateMode;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** A read-only list keeps its slots. */
    @Override
    public void eraseRange(long s, long f, boolean doCoalesce) {
        if (!editable) {
            return;
        }
        super.eraseRange(s, f, doCoalesce);
    }


    /**
     * Default constructor.
     */
    public WorkScheduleSlotList() {
        super();
        // Schedules referenced by slots are collected here, and apply() hands them to the sandbox.
        absoluteSlots = new AbsoluteSlotWorkScheduleList();
    }


    /**
     * Copy constructor.
     *
     * @param source The source list.
     */
    public WorkScheduleSlotList(WorkScheduleSlotList source) {
        super(source);
        // The copy gets its own clone of the schedule list so the two lists do not share it.
        absoluteSlots = (AbsoluteSlotWorkScheduleList) source.absoluteSlots.clone();
        rateMode = source.rateMode;
        editable = source.editable;
    }


    /**
     * Returns the clone of this object.
     *
     * @return The new object that contains the copy of this object.
     */
    @Override
    public Object clone() {
        return new WorkScheduleSlotList(this);
    }


    /**
     * Writes the object to external storage.
     *
     * @param oos The external storage to write to.
     * @throws IOException when there's something wrong with the data or the
     *                     file.
     */
    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        // Insert version id.
        oos.writeInt(0);

        // The version int is written before the superclass data; readExternal depends on that
        // order.
        super.writeExternal(oos);
    }


    /**
     * Reads the data from external storage.
     *
     * @param ois The external storage to read from.
     * @throws IOException            when there's something wrong with the data or the
     *                                file.
     * @throws ClassNotFoundException when the class is not recognized.
     */
    @Override
    public void readExternal(ObjectInput ois)
            throws IOException, ClassNotFoundException {
        // Skip the version id.
        ois.readInt();

        super.readExternal(ois);
    }


    /**
     * Applies this data to the given sandbox.
     *
     * @param sb The destination sandbox.
     */
    public boolean apply(Sandbox sb) {
        // Always returns true.
        initialize(sb, absoluteSlots);
        return true;
    }


    /**
     * Get a schedule given a range and proposed schedule.
     *
     * @param start The start of the range we want the schedule to
     *              apply to.
     * @param end   The end of the range we want to apply the
     *              schedule to.
     * @param w     The work schedule we want to apply.
     * @return The work schedule from the list that corresponds to
     *         the specified schedule for the specified slot.
     */
    private WorkSchedule getScheduleFor(long start, long end, WorkSchedule w) {
        // An empty or reversed range, or one with no work in it, falls back to a default schedule
        // so rates are computed against that schedule.
        if ((end <= start) || !w.hasWorkBefore(start, end))
            return absoluteSlots.getOrAddSchedule(WorkSchedule.createDefault());

        return absoluteSlots.getOrAddInRange(w, start, end);
    }


    /**
     * Adds a slot to the list given a WorkSchedule and total amount.
     *
     * @param start The beginning of the slot.
     * @param end   The end of the slot.
     * @param w     The work schedule to apply to the slot.
     * @param v     The amount to put into the slot.
     */
    public void addTotalRate(long start, long end, WorkSchedule w, double v) {
        WorkSchedule wr = getScheduleFor(start, end, w);
        // The rate is per work millisecond: for example 8 units over a slot with 4 hours of work
        // gives 8 / 14,400,000.
        double rate = v / wr.workMillisBetweenDefault(start, end);

        add2(new RateWSSlot(start, end, wr, rate));
    }


    /**
     * Adds a slot to the list given a WorkSchedule and the rate per
     * work millisecond.
     *
     * @param start The beginning of the slot.
     * @param end   The end of the slot.
     * @param wr    The work schedule to apply to the slot.
     * @param r     The rate/work-millisecond amount to put into the slot.
     */
    public void addRateSlot(long start, long end, WorkSchedule wr, double r) {
        WorkSchedule ws = getScheduleFor(start, end, wr);

        add2(new RateWSSlot(start, end, ws, r));
    }


    /**
     * Recomputes each slot's schedule and rate against defSchedule, keeping each slot's total
     * amount unchanged.
     */
    public void recalculateRates(WorkSchedule defSchedule) {
        ExtIterator iter = iterator();
        RateWSSlot curSlot;
        double totalValue;
        WorkSchedule current;

        for (iter.reset(); iter.hasNext(); iter.next()) {
            curSlot = (RateWSSlot) iter.current();

            totalValue = curSlot.getAmount();
            // Uses defSchedule for every slot, replacing the schedule the slot had before.
            current = getScheduleFor(curSlot.getStart(), curSlot.getEnd(), defSchedule);
            curSlot.setWorkSchedule(current);

            curSlot.setRate(totalValue /
                    current.workMillisBetweenDefault(
                            curSlot.getStart(), curSlot.getEnd()));
        }

        // In case any adjacent slots now have identical rates.
        mergeAdjacent();
    }
}
