package com.selsaza.psnext.mywork;

import com.selsaza.psnext.projectplanner.RateSlotList;
import com.selsaza.psnext.util.ExtIterator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.Date;

/**
 * A list of {@link com.selsaza.psnext.mywork.TimesheetSlot} objects that extends RateSlotList, and adds functionality specific to Timesheets.
 */
public class TimesheetSlotList extends RateSlotList
{
    /**
     * Perform versioning for serial I/O.
     */
    public static final long serialVersionUID = 7659606858519416437L;

    /**
     * Constructor for a TimesheetSlotList, does nothing beyond the superclass' constructor.
     */
    public TimesheetSlotList()
    {
        super();
    }


    /**
     * The "copy constructor" used by the clone method.
     */
    public TimesheetSlotList(TimesheetSlotList original)
    {
        super(original);
    }


    /**
     * Used for serial I/O - writes out a version number and then does the super.writeExternal() call.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(0);
        super.writeExternal(out);
    }


    /**
     * @see #writeExternal
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt();
        super.readExternal(in);
    }


    /**
     * Returns a copy of the TimesheetSlotList.
     */
    @Override
    public Object clone()
    {
        return new TimesheetSlotList(this);
    }


    /**
     * Tests whether this list overlaps (at least partially) the range specified by start and end.
     *
     * @return true if this list overlaps the range, false otherwise
     */
    @Override
    public boolean overlaps2(long start, long end)
    {
        return overlapLength(start, end) > 0;
    }


    /**
     * Check to see if any slot overlaps a range, searching from the given iterator.
     *
     * @param start
     * @param end
     * @param iter iterator to start looking through
     * @return true if the slots overlap the range between start and end
     */
    public boolean hasStatusInRange(long start, long end, ExtIterator iter)
    {
        return countInRangeFrom(start, end, iter) > 0;
    }


    /**
     * Find the lowest non-zero status of the slots overlapping a range (start to end).
     *
     * @param start
     * @param end
     * @return the minimum status between the two times, or 0 if there is none
     */
    public int getMinStatus(long start, long end)
    {
        int minStatus = 0;

        ExtIterator iter = iterator();
        iter.reset(); // Start at the beginning of the list in this case.
        while (iter.hasNext())
        {
            TimesheetSlot tslot = (TimesheetSlot) iter.current();
            if (tslot.overlapLength(start, end) > 0)
                if ((tslot.getStatus() < minStatus || minStatus == 0) && tslot.getStatus() != 0)
                {
                    minStatus = tslot.getStatus();
                }

            iter.next();

        }
        return minStatus;

    }


    /**
     * The time in the range (start to end) covered by slots still open to changes, that is with
     * status 1 or 2 (entered or saved, not yet submitted).
     *
     * @param start
     * @param end
     * @return the overlapping length of those slots, 0 if there is none
     */
    public long getModifiedEffort(long start, long end)
    {
        long modified = 0;

        ExtIterator iter = iterator();
        iter.reset();
        while (iter.hasNext())
        {
            TimesheetSlot tslot = (TimesheetSlot) iter.current();
            if (tslot.getStatus() == 1 || tslot.getStatus() == 2)
            {
                modified += tslot.overlapLength(start, end);
            }

            iter.next();
        }
        return modified;
    }


    /**
     * Whether the slots of the list cover the whole range (start to end) without a gap.
     *
     * @param start
     * @param end
     * @return true if every instant of the range lies in a slot
     */
    public boolean covers(long start, long end)
    {
        return end > start && overlapLength(start, end) >= end - start;
    }


    /**
     * Find the highest status of all the slots of the list.
     *
     * @return the maximum status, or 0 if the list has no slots
     */
    public int getMaxStatus()
    {
        int maxStatus = 0;

        ExtIterator iter = iterator();
        iter.reset();
        while (iter.hasNext())
        {
            TimesheetSlot tslot = (TimesheetSlot) iter.current();
            if (tslot.getStatus() > maxStatus)
            {
                maxStatus = tslot.getStatus();
            }

            iter.next();
        }
        return maxStatus;
    }


    /**
     * Find the "range status" between a start and end time.
     *
     * @param start
     * @param end
     * @return the combined status of the slots overlapping the range
     */
    public int getRangeStatus(long start, long end)
    {
        return computeRangeStatus(start, end, null);
    }


    /**
     * Computes the range status. Status 1 or 2 in the range is returned directly; otherwise the minimum status is returned when the overlapping slots cover the
     * range without gaps, and 0 when they don't. A given iterator is used as the search start and is stepped back afterwards.
     */
    public int computeRangeStatus(long start, long end, ExtIterator searchIter)
    {
        ExtIterator iter;
        int minStatus = 0;
        long currPos = -1;
        boolean inRange = false;
        boolean coverage = false;
        boolean foundStatusOne = false;
        // optional iterator to resume the search from
        if (searchIter == null)
        {
            iter = iterator();
            iter.reset(); // Start at the beginning of the list in this case.
        }
        else
            iter = searchIter;

        while (iter.hasNext())
        {
            TimesheetSlot tslot = (TimesheetSlot) iter.current();
            if (currPos != -1)
            {
                // the previous slot does not end where this one starts
                if (tslot.getStart() != currPos)
                    coverage = true;
                currPos = -1;
            }

            // Check to see if the slot is in the range we're looking for.
            if (tslot.overlapLength(start, end) > 0)
            {
                if (!inRange && tslot.getStart() > start)
                    // there is a gap at the start of the slot list
                    coverage = true;
                inRange = true;
                if (tslot.getStatus() == 1)
                    foundStatusOne = true;

                if (tslot.getStatus() == 2)
                    return 2;
                if ((tslot.getStatus() < minStatus || minStatus == 0))
                {
                    minStatus = tslot.getStatus();
                }
                if (tslot.getEnd() >= end)
                    break;
                currPos = tslot.getEnd();
            }

            iter.next();
        }


        if (searchIter != null)
        {
            // step the caller's iterator back two positions
            if (searchIter.hasPrevious())
                searchIter.previous();
            if (searchIter.hasPrevious())
                searchIter.previous();
        }

        if (foundStatusOne)
            return 1;
        if (currPos == -1 && !coverage || currPos >= end && !coverage)
            return minStatus;
        return 0;
    }


    /**
     * Assign a status to every timesheet slot in the given date range, splitting slots that are only partly in the range. Compresses adjacent slots afterwards.
     */
    public boolean assignStatus(long start, long end, int status)
    {
        boolean assigned = false;
        ExtIterator iter = iterator();
        iter.reset(); // Start at the beginning of the list in this case.

        while (iter.hasNext())
        {
            TimesheetSlot tslot = (TimesheetSlot) iter.current();

            if (tslot.getStart() >= end)
                break;
            if (tslot.getEnd() <= start || tslot.getStatus() == status)
            {
                iter.next();
                continue;
            }
            // else the tslot needs to be split at start- end-
            long startOfNewSlot = Math.max(start, tslot.getStart());
            long endOfNewSlot = Math.min(end, tslot.getEnd());
            if (startOfNewSlot == tslot.getStart() && endOfNewSlot == tslot.getEnd())
            {
                // overlap is the whole slot, just modify the existing one
                tslot.setStatus(status);
                assigned = true;
                iter.next();
                continue;
            }

            // else a new slot is required to contain the value.
            TimesheetSlot newSlot = new TimesheetSlot(startOfNewSlot, endOfNewSlot, tslot.getRate());
            newSlot.setStatus(status);
            add2(newSlot);
            assigned = true;
            iter.reset();
        }
        mergeAdjacent();
        return assigned;
    }


    /**
     * Replace a status on every timesheet slot in the given date range with another status. Compresses adjacent slots afterwards.
     */
    public boolean replaceStatus(long start, long end, int searchStatus, int replaceStatus)
    {
        boolean assigned = false;
        if (searchStatus != replaceStatus)
        {
            ExtIterator iter = iterator();
            iter.reset(); // Start at the beginning of the list in this case.

            while (iter.hasNext())
            {
                TimesheetSlot tslot = (TimesheetSlot) iter.current();

                if (tslot.getStart() >= end)
                    break;
                if (tslot.getEnd() <= start || tslot.getStatus() != searchStatus)
                {
                    iter.next();
                    continue;
                }
                // else the tslot needs to be split at start- end-
                long startOfNewSlot = Math.max(start, tslot.getStart());
                long endOfNewSlot = Math.min(end, tslot.getEnd());
                if (startOfNewSlot == tslot.getStart() && endOfNewSlot == tslot.getEnd())
                {
                    // overlap is the whole slot, just modify the existing one
                    tslot.setStatus(replaceStatus);
                    assigned = true;
                    iter.next();
                    continue;
                }

                // else a new slot is required to contain the value.
                TimesheetSlot newSlot = new TimesheetSlot(startOfNewSlot, endOfNewSlot, tslot.getRate());
                newSlot.setStatus(replaceStatus);
                add2(newSlot);
                iter.reset();
                assigned = true;
            }
        }
        mergeAdjacent();
        return assigned;
    }

    /**
     * The time-rule record of a range as the slots alone can tell it: time entered in the range
     * (start to end) that is still open, with status 1 or 2 (Working, Rework: not submitted), is
     * a violation; the detail text names each such entry's status and dates. No entry gives a
     * record without violations.
     */
    public TimeRuleDisplayDialog.TimeRuleViolations getViolations(long start, long end)
    {
        TimeRuleDisplayDialog.TimeRuleViolations violations = new TimeRuleDisplayDialog.TimeRuleViolations();
        StringBuilder detail = new StringBuilder();
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);

        ExtIterator iter = iterator();
        iter.reset();
        while (iter.hasNext())
        {
            TimesheetSlot tslot = (TimesheetSlot) iter.current();
            iter.next();
            if (tslot.getStart() >= end)
                break;
            if (tslot.overlapLength(start, end) <= 0 || tslot.getRate() == 0)
                continue;
            if (tslot.getStatus() == 1 || tslot.getStatus() == 2)
            {
                violations.violated = true;
                detail.append(TimesheetSlot.getStatusName(tslot.getStatus())).append(": ")
                      .append(format.format(new Date(Math.max(start, tslot.getStart())))).append(" - ")
                      .append(format.format(new Date(Math.min(end, tslot.getEnd())))).append('\n');
            }
        }
        violations.setDetailText(detail.toString());
        violations.setSummaryText(detail.toString());
        return violations;
    }

}
