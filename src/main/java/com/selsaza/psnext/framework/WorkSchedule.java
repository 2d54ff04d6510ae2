package com.selsaza.psnext.framework;

import com.selsaza.psnext.api.Cal;
import com.selsaza.psnext.api.CalDay;
import com.selsaza.psnext.api.InvalidDataException;
import com.selsaza.psnext.api.NonWorkPeriod;
import com.selsaza.psnext.api.WorkPeriod;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotArrayList;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A <code>WorkSchedule</code> object defines a work pattern for tasks and resources:
 * the work ranges of each day of the week, plus exception days holding their own ranges.
 * <p>
 * <code>WorkSchedule</code> times are stored as UTC millisecond values rather than as an
 * hour/minute pair as in the <code>CalDay</code> object.
 */

public class WorkSchedule implements Externalizable, SolutionItem
{
    /**
     * The serial version of this class. 
     */
    public static final long serialVersionUID = -3255628327977641987L;
    
    /**
     * The default criteria is shared and has no state, so every schedule uses this one instance.
     */
    private static final WorkCriteria workCriteria = new WorkCriteria();
    
    /**
     * This holds the criteria and the matching work total for one week. The week-skipping code
     * divides by workTotal, so a workTotal of 0 must be handled by the callers.
     */
    class Context
    {
        public Criteria criteria;
        public long workTotal;
        public Context(Criteria c)
        {
            // A null criteria means the default work criteria.
            criteria = (c != null ? c : getWorkCriteria());
            // Only the default criteria can use the cached weekTotal. Any other criteria sums the
            // week slots on every construction, so a Context should be built once per search.
            workTotal = (criteria == getWorkCriteria() ? getWeekTotal(WorkSchedule.this) : getWeekSlotsOf(WorkSchedule.this).totalWorkMillis(criteria));
        }
    }
    
   // ----------------------------------------------------------------------
    /**
     * List of exception days, each one holding its own ranges.
     */

    private static class ExceptionList extends SlotArrayList
    {
        /**
         * The serial version of this class. 
         */
        public static final long serialVersionUID = -6692565058103845147L;
        
        public ExceptionList()
        {
        }

        public ExceptionList(ExceptionList list)
        {
            super(list);
        }

        /**
         * Durations and times are written in a compact form. The three most frequent values each
         * take a single reserved marker byte, and all other values go through
         * Util.writeCompactLong. readDuration must map exactly the same markers back, otherwise
         * the stream becomes misaligned.
         */
        private static void writeDuration(ObjectOutput out, long v) throws IOException
        {
            /* frequent values are written as a single marker byte */
            if (v == 2) {
                out.writeByte(-12);
            } else if (v == 86400000) {
                out.writeByte(-13);
            } else if (v == 5*60*60*1000) {
                out.writeByte(-14);
            } else {
                Util.writeCompactLong(out, v);
            }
        }
        
        /**
         * This must stay the exact inverse of writeDuration. A byte that is not a marker is passed
         * on as the first byte of the compact long.
         */
        private static long readDuration(ObjectInput in) throws IOException
        {
            byte b = in.readByte();
            if (b == -12) {
                return 2;
            } else if (b == -13) {
                return 86400000;
            } else if (b == -14) {
                return 5*60*60*1000;
            } else {
                return Util.readCompactLong(b, in);
            }
        }
        
        /**
         * The layout is the day count, then for each day its start, its length, its range count,
         * and each range's start, length and non-work id. End values are stored as lengths from
         * the start.
         */
        private void readExceptionList(ObjectInput in) throws IOException
        {
           // The count is stored as a long through the same encoding and is narrowed back to an
           // int here.
           int count = (int)readDuration(in);
           for (int i=0; i<count; i++) {
               long start = readDuration(in);
               long end = start + readDuration(in);
               ExceptionSlot slot = new ExceptionSlot(start, end);
               int rangeCount = (int)readDuration(in);
               for (int j=0; j<rangeCount; j++) {
                   start = readDuration(in);
                   end = start + readDuration(in);
                   slot.ranges.add3(new LongSlot(start, end, readDuration(in)));
               }
               add3(slot);
           }
        }
        
        private void writeExceptionList(ObjectOutput out) throws IOException
        {
            // The write order must match readExceptionList field by field.
            writeDuration(out, count());
            ExtIterator iterator = iterator();
            iterator.reset();
            while (iterator.hasNext()) {
                ExceptionSlot sd = (ExceptionSlot)iterator.next();
                writeDuration(out, sd.getStart());
                writeDuration(out, sd.getEnd()-sd.getStart());
                /*
                 * write the work periods that are associated with this day.
                 * (the exceptions subdays that are associated with this day)
                 */
                writeDuration(out, sd.ranges.count());
                ExtIterator it2 = sd.ranges.iterator();
                it2.reset();
                while (it2.hasNext()) {
                    LongSlot span = (LongSlot)it2.next();
                    writeDuration(out, span.getStart());
                    writeDuration(out, span.getEnd()-span.getStart());
                    writeDuration(out, span.getNonWorkId());
                }
            }
        }
        
        /**
         * Compatibility with previous version.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // This is format version 2. readExternal still accepts versions 0 and 1, so older
            // streams keep loading.
            out.writeInt(2);
            writeExceptionList(out);
        }

        /**
         * Compatibility with previous version.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            // Versions below 1 use the generic slot list format, version 1 uses per-slot
            // externalization, and version 2 and later use the compact layout.
            int vers = in.readInt();
            if (vers < 1) {
                // backward compatibility
                super.readExternal(in);
            } else if (vers == 1) {
                // backward compatibility
                int count = in.readInt();
                for (int i=0; i<count; i++) {
                    ExceptionSlot sd = new ExceptionSlot();
                    sd.readExternal(in);
                    add3(sd);
                }
            } else {
                readExceptionList(in);
            }
        }
        
        public void addRange(long start, long end, SlotList list)
        {
            add2(new ExceptionSlot(start, end, list));
        }
        
        /**
         * This flattens the ranges of all days into one linked list, and the day bounds are
         * dropped.
         */
        public SlotLinkedList toSlotList()
        {
            SlotLinkedList slots = new SlotLinkedList();
            ExtIterator iterator = iterator();
            iterator.reset();
            while (iterator.hasNext()) {
                ExceptionSlot e = (ExceptionSlot)iterator.next();
                slots.addSlots(e.ranges);
            }
            return slots;
        }
        
        @Override
        public Object clone()
        {
            return new ExceptionList(this);
        }
        
        /**
         * Both lists are walked in parallel. This relies on the counts being equal, which the
         * earlier check ensures, so it2.next() never runs out.
         */
        public boolean hasSameSlots(ExceptionList other)
        {
            if (this == other) {
                return true;
            }
            if (count() != other.count()) {
                return false;
            }
            ExtIterator it1 = iterator();
            ExtIterator it2 = other.iterator();
            it1.reset();
            it2.reset();
            while (it1.hasNext()) {
                if (!((ExceptionSlot)it1.next()).sameAs((ExceptionSlot)it2.next())) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Only the days that intersect [t1, t2] are compared. The underlying list iterator
         * (tmp[0]) is read to get the whole ExceptionSlot, not the clipped intersection.
         */
        public boolean hasSameSlotsIn(ExceptionList other, long t1, long t2)
        {
            if (this == other) {
                return true;
            }
            Slot range = new Slot(t1, t2);
            ExtIterator[] tmp1 = new ExtIterator[] { iterator(), new OneObjectExtIterator(range) };
            ExtIterator w1 = new SlotIntersectionIterator(tmp1);
            w1.reset();
            ExtIterator[] tmp2 = new ExtIterator[] { other.iterator(), new OneObjectExtIterator(range) };
            ExtIterator w2 = new SlotIntersectionIterator(tmp2);
            w2.reset();
            while (w1.hasNext()) {
                if (!w2.hasNext()) {
                    return false;
                }
                // current() of the first source iterator holds the exception day whose
                // intersection w1 is yielding now.
                ExceptionSlot e1 = (ExceptionSlot)tmp1[0].current();
                ExceptionSlot e2 = (ExceptionSlot)tmp2[0].current();
                if (!e1.sameAs(e2)) {
                    return false;
                }
                w1.next();
                w2.next();
            }
            // If the other list still has days in range, it has more exceptions there, so the two
            // lists differ.
            if (w2.hasNext()) {
                return false;
            }
            return true;
        }

        /**
         * Returns the work time of all the ranges in this list accepted by the criteria.
         * @param c the criteria the ranges must satisfy.
         * @return The work time of all the accepted ranges in this list.
         */
        public long totalWorkMillis(Criteria c)
        {
            long result = 0;
            Slot[] al = getElements();
            int size = count();
            for (int i = 0; i < size; i++) {
                result += ((ExceptionSlot)al[i]).totalWorkMillis(c); 
            }
            return result;
        }

        public long workMillisIn(Criteria c, long t1, long t2)
        {
            long result = 0;
            Slot[] al = getElements();
            int size = count();
            for (int i = 0; i < size; i++) {
                result += ((ExceptionSlot)al[i]).workMillisIn(c, t1, t2);
            }
            return result;
        }
        

        public long workMillisUpTo(Criteria c, long t, long firstEnd, long duration)
        {
            long result = 0;
            Slot[] al = getElements();
            int size = count();
            for (int i = 0; i < size; i++) {
                long diff = ((ExceptionSlot)al[i]).workMillisUpTo(c, t, firstEnd, duration);
                result += diff;
            }
            return result;
        }
        
        /**
         * This counts time not accepted by the criteria, from workStart up to firstEnd. The gaps
         * between exception days count as fully non-accepted. The walk stops early once the result
         * exceeds duration, so it then returns some value greater than duration rather than the
         * exact total.
         */
        public long workMillisUpToLimit(
                Criteria c, 
                long workStart, long firstEnd, long nextWorkStart, long duration)
        {
            long result = 0;
            Slot[] al = getElements();
            int size = count();
            for (int i = 0; i < size; i++) {
                ExceptionSlot exception = (ExceptionSlot)al[i];
                if (workStart < exception.getStart()) {
                    /* work (without exceptions) until the start of the exception day */
                    if (firstEnd <= exception.getStart()) {
                        // The limit falls before this day, so only the gap up to firstEnd counts.
                        return result + Math.max(0, firstEnd-workStart);
                    }
                    result += exception.getStart()-workStart;
                    if (result > duration) {
                        return result;
                    }
                    workStart = exception.getStart();
                }
                if (workStart < exception.getEnd()) {
                    /* work within the exception */
                    result += exception.ranges.workMillisUpToLimit(
                            c, workStart, firstEnd, exception.getEnd(), duration);
                    if (result > duration) {
                        return result;
                    }
                    workStart = exception.getEnd();
                }
            }
            /* remaining work time until next exception or next work time */
            return result + Math.max(0, Math.min(firstEnd, nextWorkStart)-workStart);
        }

        /**
         * This returns the time at which duration of accepted time has been used, starting at
         * time. The days must be sorted.
         */
        public long findEndForward(Criteria c, long time, long duration)
        {
            LongSlot range = null;
            Slot[] al = getElements();
            int size = count();
            for (int i = 0; i < size; i++) {
                ExceptionSlot e = (ExceptionSlot)al[i];
                Slot[] al2 = e.ranges.getElements();
                int size2 = e.ranges.count();
                for (int i2 = 0; i2 < size2; i2++) {
                    range = (LongSlot)al2[i2];
                    if (range.getEnd() <= time || !c.accepts(range)) {
                        continue;
                    }
                    // A range that started before time is charged only from time. This is done by
                    // adding back the part before time, then taking off the full length of the
                    // range.
                    if (range.getStart() < time) {
                        duration += time-range.getStart();
                    }
                    duration -= range.getDuration();
                    if (duration <= 0) {
                        // Here duration <= 0 is the overshoot, so the end of the range minus the
                        // overshoot is the exact point. For example, a range 10..20 with 3 left
                        // gives -7, and the result is 13.
                        return range.getEnd() + duration;
                    }
                }
            }
            // If the duration is not used up, the end of the last range visited is returned. If
            // the list is empty, time is returned unchanged.
            return (range != null ? range.getEnd() : time);
        }
        
        /**
         * This mirrors findEndForward, walking backward from time. A range that ends after time is
         * charged only up to time.
         */
        public long findStartBackward(Criteria c, long time, long duration)
        {
            LongSlot range = null;
            Slot[] al = getElements();
            for (int i = count() - 1; i >= 0; i--) {
                ExceptionSlot e = (ExceptionSlot)al[i];
                Slot[] al2 = e.ranges.getElements();
                for (int i2 = e.ranges.count() - 1; i2 >= 0; i2--) {
                    range = (LongSlot)al2[i2];
                    if (range.getStart() >= time || !c.accepts(range)) {
                        continue;
                    }
                    if (range.getEnd() > time) {
                        duration += range.getEnd()-time;
                    }
                    duration -= range.getDuration();
                    if (duration <= 0) {
                        // The overshoot is negative, so subtracting it moves the start forward.
                        // For example, a range 10..20 with 3 left gives -7, and the result is 17.
                        return range.getStart() - duration;
                    }
                }
            }
            return (range != null ? range.getStart() : time);
        }
        
        
        /**
         * This advances time by duration counted over time not accepted by the criteria. Gaps
         * between days and between ranges count in full, and accepted ranges are jumped over.
         */
        public long findEndForwardByWork(Criteria c, long time, long duration)
        {
            Slot range = null;
            Slot[] al = getElements();
            int size = count();
            for (int i = 0; i < size; i++) {
                ExceptionSlot e = (ExceptionSlot)al[i];
                if (time < e.getStart()) {
                    duration -= e.getStart()-time;
                    if (duration <= 0) {
                        return e.getStart() + duration;
                    }
                    time = e.getStart();
                }
                if (time < e.getEnd()) {
                    Slot[] al2 = e.ranges.getElements();
                    int size2 = e.ranges.count();
                    for (int i2 = 0; i2 < size2; i2++) {
                        range = (LongSlot)al2[i2];
                        if (time < range.getStart()) {
                            duration -= range.getStart()-time;
                            if (duration <= 0) {
                                return range.getStart() + duration;
                            }
                            time = range.getStart();
                        }
                        if (time < range.getEnd()) {
                            if (c.accepts(range)) {
                                time = range.getEnd();
                            } else {
                                if (range.getEnd() > time) {
                                    duration += range.getEnd()-time;
                                }
                                duration -= range.getDuration();
                                if (duration <= 0) {
                                    // In a range that is not accepted, the remaining duration ends
                                    // inside it, at the start of the range plus what was left
                                    // before it.
                                    return range.getStart() - duration;
                                }
                            }
                        }
                    }
                }
            }
            // If duration is still left after the last day, it is spent after the last point
            // reached, which is all non-accepted time.
            return time + duration;
        }
    }

    // ----------------------------------------------------------------------
    
    private static class RangesSlotList extends SlotArrayList
    {
        /**
         * The serial version of this class. 
         */
        public static final long serialVersionUID = 1L;
        
        public RangesSlotList()
        {
        }
        
        public RangesSlotList(RangesSlotList list)
        {
            super(list);
        }
        
        /**
         * Clones this list.
         * @see Object#clone()
         * @return The cloned object.
         */
        @Override
        public Object clone()
        {
            return new RangesSlotList(this);
        }
        
        /**
         * An extra int 0 follows the base list format. readExternal reads and discards it, so the
         * two must change together.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            super.writeExternal(out);
            out.writeInt(0);
        }
            
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            super.readExternal(in);
            in.readInt();
        }

        /**
         * Returns the work time of all the ranges in this list accepted by the criteria.
         * @param c the criteria the ranges must satisfy.
         * @return The work time of all the accepted ranges in this list.
         */
        public long totalWorkMillis(Criteria c)
        {
            long result = 0;
            int size = count();
            Slot[] al = getElements();
            for (int i = 0; i < size; i++) {
                Slot s = (Slot)al[i];
                if (c.accepts(s)) {
                    result += s.getDuration();
                }
            }
            return result;
        }

        public long workMillisIn(Criteria c, long t1, long t2)
        {
            long result = 0;
            int size = count();
            Slot[] al = getElements();
            // overlaps is checked once so that lists wholly outside [t1, t2] are skipped. The loop
            // also breaks at the first range starting at or after t2, which relies on the ranges
            // being sorted.
            if (overlaps(t1, t2)) {
                for (int i = 0; i < size; i++) {
                    Slot s = (Slot)al[i];
                    if (s.getStart() >= t2) {
                        break;
                    }
                    if (s.getEnd() >= t1 && c.accepts(s)) {
                        result += s.overlapLength(t1, t2);
                    }
                }
            }
            return result;
        }
        
        /**
         * Unlike workMillisIn, this stops as soon as the sum exceeds duration. The returned value
         * is then only known to be greater than duration.
         */
        public long workMillisUpTo(Criteria c, long t1, long t2, long duration)
        {
            long result = 0;
            int size = count();
            Slot[] al = getElements();
            if (overlaps(t1, t2)) {
                for (int i = 0; i < size; i++) {
                    Slot s = (Slot)al[i];
                    if (s.getStart() >= t2) {
                        break;
                    }
                    if (c.accepts(s)) {
                        result += s.overlapLength(t1, t2);
                        if (result > duration) {
                            return result;
                        }
                    }
                }
            }
            return result;
        }
        
        /**
         * This counts time not accepted by the criteria in [workStart, firstEnd). Gaps before
         * ranges count, accepted ranges are skipped, and rejected ranges count for their overlap.
         */
        public long workMillisUpToLimit(
                Criteria c, 
                long workStart, long firstEnd, long nextWorkStart, long duration)
        {
            long result = 0;
            int size = count();
            Slot[] al = getElements();
            for (int i = 0; i < size; i++) {
                Slot s = (Slot)al[i];
                if (workStart < s.getStart()) {
                    /* work until the start of the range */
                    if (firstEnd <= s.getStart()) {
                        return result + Math.max(0, firstEnd-workStart);
                    }
                    result += s.getStart()-workStart;
                    if (result > duration) {
                        return result;
                    }
                    workStart = s.getStart();
                }
                if (workStart < s.getEnd()) {
                    if (c.accepts(s)) {
                        workStart = s.getEnd();
                    } else {
                        // A rejected range counts only up to firstEnd. workStart then moves past
                        // it, so the next gap or the tail term does not count it again.
                        result += s.overlapLength(workStart, firstEnd);
                        if (result > duration) {
                            return result;
                        }
                        workStart = s.getEnd();
                    }
                }
            }
            /* remaining work time until next exception or next work time */
            return result + Math.max(0, Math.min(firstEnd, nextWorkStart)-workStart);
        }

        public long findEndForward(Criteria c, long time, long duration)
        {
            Slot range = null;
            int size = count();
            Slot[] al = getElements();
            for (int i = 0; i < size; i++) {
                range = (Slot)al[i];
                if (range.getEnd() <= time || !c.accepts(range)) {
                    continue;
                }
                if (range.getStart() < time) {
                    duration += time-range.getStart();
                }
                duration -= range.getDuration();
                if (duration <= 0) {
                    return range.getEnd() + duration;
                }
            }
            return (range != null ? range.getEnd() : time);
        }
        
        /**
         * This mirrors ExceptionList.findEndForwardByWork for a single day's ranges.
         */
        public long findEndForwardByWork(Criteria c, long time, long duration)
        {
            Slot range = null;
            int size = count();
            Slot[] al = getElements();
            for (int i = 0; i < size; i++) {
                range = (Slot)al[i];
                if (time < range.getStart()) {
                    duration -= range.getStart()-time;
                    if (duration <= 0) {
                        return range.getStart() + duration;
                    }
                    time = range.getStart();
                }
                if (time < range.getEnd()) {
                    if (c.accepts(range)) {
                        time = range.getEnd();
                    } else {
                        if (range.getEnd() > time) {
                            duration += range.getEnd()-time;
                        }
                        duration -= range.getDuration();
                        if (duration <= 0) {
                            return range.getStart() - duration;
                        }
                    }
                }
            }
            return time + duration;
        }
    }

    // ----------------------------------------------------------------------
    
    private static class ExceptionSlot extends Slot
    {
        /**
         * The serial version of this class. 
         */
        public static final long serialVersionUID = -2312943276397867887L;
        
        /**
         * These are the ranges of this day, in the same time base as the day bounds. readExternal
         * checks that each range lies within [start, end].
         */
        public RangesSlotList ranges;
        
        public ExceptionSlot()
        {
            ranges = new RangesSlotList();
        }
        
        public ExceptionSlot(long start, long finish)
        {
            super(start, finish);
            ranges = new RangesSlotList();
        }

        public ExceptionSlot(long start, long finish, SlotList slots)
        {
            this(start, finish);
            ranges.addAll(slots);
        }
        
        public ExceptionSlot(ExceptionSlot exception)
        {
            super(exception);
            ranges = (RangesSlotList)exception.ranges.clone();
        }
        
        /**
         * Compatibility with previous version.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // This is format version 2, in which ranges are written as LongSlot and so carry their
            // non-work id. Version 1 stored plain Slots, and version 0 stored a serialized
            // SlotLinkedList.
            out.writeInt(2);
            super.writeExternal(out);
            out.writeInt(ranges.count());
            ExtIterator iterator = ranges.iterator();
            iterator.reset();
            while (iterator.hasNext()) {
                ((LongSlot)iterator.next()).writeExternal(out);
            }
        }

        /**
         * Compatibility with previous version.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            int vers = in.readInt();
            super.readExternal(in);
            ranges = new RangesSlotList();
            if (vers < 1) {
                // backward compatibility
                ExtIterator iterator = ((SlotLinkedList)in.readObject()).iterator();
                iterator.reset();
                while (iterator.hasNext()) {
                    Slot slot = (Slot)iterator.next();
                    ranges.add2(new LongSlot(slot));
                }
            } else {
                int count = in.readInt();
                for (int i=0; i<count; i++) {
                    LongSlot slot = null;
                    if (vers < 2) {
                        // backward compatibility
                        Slot tmp = new Slot();
                        tmp.readExternal(in);
                        slot = new LongSlot(tmp);
                    } else {                    	
                        slot = new LongSlot();
                        slot.readExternal(in);
                    }
                    // A stored range outside its day makes the read fail here instead of loading
                    // an inconsistent day.
                    Verify.check(slot.getStart() >= getStart() && slot.getEnd() <= getEnd());
                    ranges.add2(slot);
                }
            }
        }
        
        /**
         * The duration of a day is the total length of its ranges, not end minus start. This
         * changes how the base list measures an exception day.
         */
        @Override
        public long getDuration()
        {
            return ranges.getTotalLength();
        }

        @Override
        public long overlapLength(long start, long end)
        {
            return ranges.overlapLength(start, end);
        }
        
        /**
         * Returns the work time of all the ranges of this day accepted by the criteria.
         * @param c the criteria the ranges must satisfy.
         * @return The work time of all the accepted ranges of this day.
         */
        public long totalWorkMillis(Criteria c)
        {
            return ranges.totalWorkMillis(c);
        }

        public long workMillisIn(Criteria c, long t1, long t2)
        {
            return ranges.workMillisIn(c, t1, t2);
        }
        
        /**
         * Returns the work time between the two specified times, stopping once it exceeds the duration.
         * @param t1 the start of the time between the two times specified.
         * @param t2 the end of the time between the two times specified.
         * @param duration the work time after which counting may stop.
         * @return The work time between the two times specified.
         */
        public long workMillisUpTo(Criteria c, long t1, long t2, long duration)
        {
            return ranges.workMillisUpTo(c, t1, t2, duration);
        }
        
        /**
         * Clones this day together with its ranges.
         * @see Object#clone()
         * @return The cloned object.
         */
        @Override
        public Object clone()
        {
            return new ExceptionSlot(this);
        }
        
        public boolean sameAs(ExceptionSlot slot)
        {
            if (this == slot) {
                return true;
            }
            if (super.sameAs(slot)) {
                return ranges.equals(slot.ranges);
            }
            return false;
        }

        @Override
        public boolean accepts4(Slot slot)
        {
            // Days merge only when both have no ranges. Merging days that have ranges would lose
            // one set of ranges.
            return (slot instanceof ExceptionSlot && 
                    ranges.count() == 0 && ((ExceptionSlot)slot).ranges.count() == 0);
        }
        
        /**
         * When the day bounds change, ranges that now fall outside the day are cut off at both
         * ends.
         */
        @Override
        public void onReset()
        {
            Slot range = ranges.first();
            if (range != null) {
                if (range.getStart() < getStart()) {
                    ranges.restrict(range.getStart(), getStart());
                }
                range = ranges.last();
                if (range != null && range.getEnd() > getEnd()) {
                    ranges.restrict(getEnd(), range.getEnd());
                }
            }
        }
        
        /**
         * The ranges move together with the day, so they stay inside its bounds.
         */
        @Override
        public void shift(long millis)
        {
            super.shift(millis);
            ranges.shift(millis);
        }
    }

    // ----------------------------------------------------------------------
    
    private long weekTotal; 
    private ExceptionList weekSlots;
    private ExceptionList exceptions;
    private long modifiedTime;
    private long internalId;
    private LocalizableString label;
    
    /**
     * Empty constructor, used for deserialization.
     */
    
    public WorkSchedule()
    {
    }

    /**
     * Constructs a workschedule object and
     * stores it in application memory; does not store it in database.
     *
     * @param label a String, specifying the name of the workschedule object.
     *
     * @see #WorkSchedule(WorkSchedule)
     * @see #getName()
     */
    public WorkSchedule(String label)
    {
        // -1 means no internal id, which writeRef and readRef also use for null.
        this.internalId = -1;
        this.label = new LocalizableString(label);
        this.weekSlots = new ExceptionList();
        this.exceptions = new ExceptionList();
        // This starts at 0, as no day is set yet. Anything that sets days calls
        // updateWeekTotal, which replaces this value.
        this.weekTotal = 0;
    }

    /**
     * Constructs a WorkSchedule working Monday to Friday, 8:00-12:00 and 13:00-17:00.
     * @param label a String, specifying the name of the <code>WorkSchedule</code> object.
     *
     * @see #WorkSchedule(WorkSchedule)
     * @see #getName()
     */
    public WorkSchedule(TimeZone timeZone, String label)
    {
        this(label);
        // These are hours local to timeZone, 8-12 and 13-17, and both ranges are work (-1 id).
        // Days 1..5 are Monday to Friday.
        int[] intervals = { 8, 12, 13, 17 };
        long[] ids = { -1, -1 };
        for (int i=1; i<=5; i++) {
            setDayHoursWithIds(timeZone, i, intervals, ids);
        }
    }
    
    /**
     * Constructs an object with the same characteristics
     * as a specified <code>WorkSchedule</code> object specified
     *
     * @param original   a <code>WorkSchedule</code> object, specifying
     * 	the original object you want to duplicate. The copied version inherits the
     * 	original name.
     *
     * @see #WorkSchedule(String)
     * @see #getName()
     */
    public WorkSchedule(WorkSchedule original)
    {
        this.internalId = -1;
        this.label = new LocalizableString(original.label);
        this.weekSlots = (ExceptionList)original.weekSlots.clone();
        this.exceptions = (ExceptionList)original.exceptions.clone();
        this.weekTotal = original.weekTotal;
        this.modifiedTime = original.getModifiedTime();
    }
    
    /**
     * Used when using internal IDs as references.
     */
    public WorkSchedule copy()
    {
        // This returns a reference holding only the id. Its week slots, exceptions and label are
        // null.
        return new WorkSchedule(internalId);
    }
    
    /**
     * @param internalID an internal identifier.
     */
    public WorkSchedule(long internalID)
    {
        this.internalId = internalID;
    }
    
    /**
     * A null schedule is written as id -1. readRef turns -1 back into null.
     */
    public static void writeRef(ObjectOutput out, WorkSchedule wsd) throws IOException
    {
        out.writeLong(wsd != null ? wsd.getInternalId() : -1);
    }
    
    public static WorkSchedule readRef(ObjectInput in) throws IOException
    {
        long id = in.readLong();
        return (id != -1 ? new WorkSchedule(id) : null);
    }

    /**
     * Compatibility with previous version.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(2);
        out.writeLong(internalId);
        out.writeObject(label);
        // A schedule without a name is written as a reference only. readExternal skips the same
        // fields for such a schedule, so the condition must match there.
        if (label != null && !label.isNull()) {
            weekSlots.writeExternal(out);
            exceptions.writeExternal(out);
            out.writeLong(weekTotal); 
            out.writeLong(modifiedTime); 
        }
    }
    
    /**
     * Compatibility with previous version.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        int v = in.readInt();
        internalId = in.readLong();
        // Before version 2 the label was a plain String.
        if (v < 2) {
        	String str = (String)in.readObject();
            label = (str != null ? new LocalizableString(str) : null);
        } else {
            label = (LocalizableString)in.readObject();
        }
        // Version 0 stored the lists as serialized objects. Later versions use the lists' own
        // compact form, and only for named schedules.
        if (v < 1) {
            // backward compatibility
            weekSlots = (ExceptionList)in.readObject();
            exceptions = (ExceptionList)in.readObject();
            weekTotal = in.readLong();  
            modifiedTime = in.readLong();        
        } else if (label != null && !label.isNull()) {
            weekSlots = new ExceptionList();
            weekSlots.readExternal(in);
            exceptions = new ExceptionList();
            exceptions.readExternal(in);
            weekTotal = in.readLong();  
            modifiedTime = in.readLong();        
        }
    }
    
    /**
     * Returns the internal ID of this solution item.
     */
    @Override
    public long getInternalId()
    {
        return internalId;
    }
    
    /**
     * Should NOT be used by clients of the API. Sets the internal ID of this solution item.
     */
    @Override
    public void setInternalId(long id)
    {
        internalId = id;
    }
    
    /**
     * Returns the exceptions from this work schedule.
     */
    public SlotArrayList getExceptions()
    {
        return exceptions;
    }
    
    /**
     * Returns the weekSlots from this work schedule.
     */
    public SlotArrayList getWeekSlots()
    {
        return weekSlots;
    }
    
	@Override
	public LocalizableString getLocalizableString()
	{
		return label;
	}
	
	@Override
	public void getLocalizableItems(Object itemHolder, long itemId, String itemType, List<LocalizableItem> result)
	{
		result.add(new LocalizableItem(this, itemId, itemType + ".Name", getLocalizableString()));
	}
	
	/**
	 * Creates a default cal that works from 00:00 am to midnight each day of the week.
	 * 
	 * @return A default cal.
	 */
	public static WorkSchedule createDefault()
	{
		// The name is empty and the time zone is plain. clear() removes the Monday-to-Friday days
		// that the constructor added.
		WorkSchedule s = new WorkSchedule(new PlainTimeZone(), "");
		s.clear();
		// A single day covers the whole week (0..604800000 ms = 7 days), and all of it is work
		// time.
		ExceptionSlot day = new ExceptionSlot(0, 604800000L);
		day.ranges.add2(new LongSlot(0, 604800000L));
		s.weekSlots.add2(day);
		s.updateWeekTotal();
		return s;
	}

    // ----------------------------------------------------------------------

    /**
     * Clones this work schedule.  
     * @return The cloned object.
     */
    @Override
    public Object clone()
    {
        return new WorkSchedule(this);
    }

    // ----------------------------------------------------------------------

    /**
     * Sets the name of this work schedule.
     *
     * @param value  a String object, specifying the name of the work schedule.
     *
     * @see #getName()
     */
    @Override
    public void setName(String value)
    {
        if (label == null) {
            label = new LocalizableString();
        }
        label.setValue(value);
    }

    /**
     * Gets the name of this work schedule.
     *
     * @return  a String object specifying the name of this <code>WorkSchedule</code> object.
     *
     * @see #setName(String)
     */
    @Override
    public String getName()
    {
        // This throws if label is null, as it is in a reference built with the internal id
        // constructor.
        return label.getLocalized();
    }

    /**
     * Returns a <code>String</code> object
     * representing this <code>WorkSchedule</code> object. 
     * The String object returned is the Schedule name.
     *
     * @return   a String object representing this <code>WorkSchedule</code> entity.
     *
     * @see #getName()
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Clears the week slots and all the exceptions of this Work Schedule.
     */
    public void clear()
    {
        weekSlots.clear();
        clearExceptions();
        updateWeekTotal();
    }

    /**
     * Puts back the standard week (the one isStandard() compares with) and drops all the
     * exceptions, as a calendar read without its own week days has it.
     */
    public void reset()
    {
        weekSlots = new WorkSchedule(Client.getTimeZone(), "").weekSlots;
        clearExceptions();
        updateWeekTotal();
    }

    /**
     * returns true if this schedule has no weekslots and no exceptions.
     */
    public boolean isEmpty()
    {
        return weekSlots.count() == 0 && exceptions.count() == 0; 
    }

    /**
     * returns true if this schedule is the standard one: the week a new schedule is given
     * (Monday to Friday, 8:00-12:00 and 13:00-17:00 in the client's time zone) and no exceptions,
     * so nothing of it is custom.
     */
    public boolean isStandard()
    {
        return exceptions.count() == 0
                && weekSlots.hasSameSlots(new WorkSchedule(Client.getTimeZone(), "").weekSlots);
    }
    
    /**
     * Compares this <code>WorkSchedule</code> object to the specified object in order
     * to determine whether the internalIDs are the same.
     * Equality requires identical attributes for the work days and same name.
     *
     * @param other  a <code>WorkSchedule</code> object to be tested for equality.
     *
     * @return     <b>true</b> if equal; <b>false</b> otherwise.
     */
    public boolean isSameAs(WorkSchedule other)
    {
        // The id and the name must match as well as the ranges.
        return getInternalId() == other.getInternalId() &&
               getName().equals(other.getName()) &&
               hasSameRanges(other);
    }

    /**
     * Compares this <code>WorkSchedule</code> object to the specified object in order
     * to determine whether the work hours are the same.
     * Equality requires identical week slots and exceptions.
     *
     * @param other  a <code>WorkSchedule</code> object to be tested for equality.
     *
     * @return     <b>true</b> if equal; <b>false</b> otherwise.
     */
    public boolean hasSameRanges(WorkSchedule other)
    {
        if (this == other) {
            return true;
        }
        if (!weekSlots.hasSameSlots(other.weekSlots)) {
            return false;
        }
        if (!exceptions.hasSameSlots(other.exceptions)) {
            return false;
        }
        return true;
    }
    
    /**
     * Compares this <code>WorkSchedule</code> object to the specified object in order
     * to determine whether the work hours are the same between the two arguments.
     * Equality requires identical week slots and identical exceptions within the interval.
     *
     * @param t1 Start of the time interval to be checked for equality.
     * @param t2 End of the time interval to be checked for equality.
     * @param other  a <code>WorkSchedule</code> object to be tested for equality.
     *
     * @return     <b>true</b> if equal; <b>false</b> otherwise.
     */
    public boolean hasSameRangesIn(WorkSchedule other, long t1, long t2)
    {
        if (this == other) {
            return true;
        }
        if (!weekSlots.hasSameSlots(other.weekSlots)) {
            return false;
        }
        return exceptions.hasSameSlotsIn(other.exceptions, t1, t2);
    }
    
    /**
     * Copies all the data from the specified workschedule to this object:
     * the ID, the name, the work days and the exceptions.
     *
     * @param other  the WorkSchedule to be copied from.
     */
    public void copyFrom(WorkSchedule other)
    {
        internalId = other.internalId;
        // The label is copied, so a later setName affects only one schedule.
        label = (other.label != null ? new LocalizableString(other.label) : null);
        weekSlots = (ExceptionList)other.weekSlots.clone();
        exceptions = (ExceptionList)other.exceptions.clone();
        weekTotal = other.weekTotal;
        modifiedTime = other.getModifiedTime();        
    }

    /**
     * Merges the work days and exceptions of the specified workschedule into this object.  
     * It does not copy the ID nor the name. 
     *
     * @param original  the WorkSchedule to be merged from.
     */
    public void mergeFrom(WorkSchedule original)
    {
        // The slots are added on top of the existing ones. Where they overlap, the result depends
        // on SlotArrayList.addSlots.
        weekSlots.addAll((SlotList)original.weekSlots);
        exceptions.addAll((SlotList)original.exceptions);
        updateWeekTotal();
        modifiedTime = original.getModifiedTime();        
    }
    

    /**
     * Copies the data from the specified Cal to this object.
     *
     * @param cal  the <code>Cal</code> to be copied from.
     * @param timeZone  the TimeZone in which should be interpretted the data in the <code>Cal</code>.
     */
    public void loadFromCal(Cal cal, TimeZone timeZone) throws InvalidDataException
    {
        // Cal day numbers 1..7 are stored as 0..6 for setDayRanges.
        for (int i=1; i<=7; i++) {
            CalDay day = cal.getDefaultDay(i);
            if (day != null) {
                SlotLinkedList intervals = new SlotLinkedList();
                if (day.getWorkPeriods() != null) {
                    for (WorkPeriod wp : (List<WorkPeriod>)day.getWorkPeriods()) {
                        long start = 0;
                        long finish = 0;
                        if (wp.allDay()) {
                            // An all-day period covers 24 hours from its start hour. Here the
                            // offset is subtracted, and setDaySlots (local=true) adds it back.
                            start = wp.getStartHour()*3600000L - timeZone.getRawOffset();
                            finish = start + 86400000L;
                        } else {
                            start = wp.getStartHour()*3600000L + wp.getStartMinute()*60000L - timeZone.getRawOffset();
                            finish = wp.getFinishHour()*3600000L + wp.getFinishMinute()*60000L - timeZone.getRawOffset();
                        }
                        LongSlot range = new LongSlot(start, finish);
                        if (wp instanceof NonWorkPeriod) {
                            range.setNonWorkId(((NonWorkPeriod)wp).getNonWorkId());
                        }
                        intervals.addSlot(range);
                    }
                }
                setDayRanges(timeZone, i-1, intervals);
            }
        }
        clearExceptions();
        // The special days are cleared and rebuilt, and all-day periods are skipped in them.
        if (cal.getSpecialDays() != null && !cal.getSpecialDays().isEmpty()) {
            for (CalDay day : (List<CalDay>)cal.getSpecialDays()) {
                // This shifts to local time in timeZone and truncates to a day boundary. The
                // raw offset of timeZone is then subtracted, which gives local midnight in UTC.
                long dayTime = day.getDay().getTime()+timeZone.getRawOffset();
                // For example, with a timeZone offset of +1h, 03:00 local (02:00 UTC)
                // gives dayTime 03:00. The truncation gives 00:00, and baseDay becomes 23:00 UTC
                // of the previous day, which is local midnight.
                long baseDay = dayTime - (dayTime % 86400000L) - timeZone.getRawOffset();
                SlotLinkedList intervals = new SlotLinkedList();
                if (day.getWorkPeriods() != null) {
                    for (WorkPeriod wp : (List<WorkPeriod>)day.getWorkPeriods()) {
                        if (wp.allDay()) {
                            continue;
                        }
                        long start = baseDay + wp.getStartHour()*3600000L  + wp.getStartMinute()*60000L;
                        long finish = baseDay + wp.getFinishHour()*3600000L + wp.getFinishMinute()*60000L;
                        LongSlot range = new LongSlot(start, finish);
                        if (wp instanceof NonWorkPeriod) {
                            range.setNonWorkId(((NonWorkPeriod)wp).getNonWorkId());
                        }
                        intervals.addSlot(range);
                    }
                }
                addExceptionRanges(timeZone, baseDay, baseDay+86400000L, intervals);
            }
        }
        // modifiedTime marks that the schedule was reloaded.
        touch();
    }

    /**
     * set the working hours for each day using a millisecond interval array.
     * the timeZone is used in order to convert local times to GMT 
     * in which COOL calendars dates are expressed.
     * 
     * @param timeZone The timezone in which ranges are defined.
     * @param day Day week number from 0 (Sunday) to 6 (Saturday) 
     * @param ranges Array of pairs (start,end) intervals.
     */
    public void setDayRangesMillis(TimeZone timeZone, int day, long ranges[], boolean local)
    {
        // The ranges are taken in pairs. A trailing odd element is ignored.
        LongSlot[] intervals = new LongSlot[ranges.length/2];
        for (int i=0; i<ranges.length/2; i++) {
            intervals[i] = new LongSlot(ranges[2*i], ranges[2*i+1]);
        }
        setDaySlots(timeZone, day, intervals, local);
    }
    
    /**
     * set the working hours for each day using a slot array.
     * the timeZone is used in order to convert local times to GMT 
     * in which COOL calendars dates are expressed.
     * 
     * @param timeZone The timezone in which ranges are defined.
     * @param inDay Day week number from 0 (Sunday) to 6 (Saturday) 
     * @param ranges Array of (start,end) intervals.
     */
    public void setDaySlots(TimeZone timeZone, int inDay, LongSlot[] ranges, boolean local)
    {
        // Week offsets count from the epoch, which fell on a Thursday, so the Sunday-based day
        // number is rotated to make Thursday 0. For example Monday (1) becomes 4 and Sunday (0)
        // becomes 3.
        inDay -= 4; // Sunday=0 .. Saturday=6 becomes Thursday=0 ...
        if (inDay < 0) {
            inDay += 7;
        }
        // The local day start is turned into a UTC offset within the week by subtracting the raw
        // offset. With Monday (4) and a +1h zone this gives 4*86400000-3600000 = 342000000. The
        // result is then folded into [0, 604800000).
        long start = inDay*86400000L - timeZone.getRawOffset();
        start %= 604800000L;
        if (start < 0) {
            start += 604800000L;
        }
        // A day that starts in the last 24 hours of the week wraps, so finish can be smaller than
        // start. In that case the day is split into two exception slots, one at each end of the
        // week.
        long finish = (start + 86400000L) % 604800000L;
        if (finish < 0) {
            finish += 604800000L;
        }
        ExceptionSlot outDay = null;
        ExceptionSlot nextDay = null;
        // The old ranges of the day are removed before the new slots are added. Without this the
        // old and new ranges would both remain in the week slots.
        if (start < finish) {
            weekSlots.restrict(start, finish);
            outDay = new ExceptionSlot(start, finish);
        } else {
            weekSlots.restrict(0, finish);
            weekSlots.restrict(start, 604800000L);
            outDay = new ExceptionSlot(0, finish);
            nextDay = new ExceptionSlot(start, 604800000L);
        }
        // When local is set, the range times are taken as local, and the raw offset added here
        // cancels the one subtracted from start. When local is not set, the range times are
        // already relative to the UTC-shifted day start.
        long localTimeOffset = (local ? timeZone.getRawOffset() : 0);
        for (int i = 0; i < ranges.length; i++) {
            // An empty or reversed pair ends the list. This is how setDayHoursWithIds marks unused
            // entries: an hour of -1 becomes -1 for both bounds, so start equals end.
            if (ranges[i].getStart() >= ranges[i].getEnd()) {
                break;
            }
            // The range bounds are folded into the week. A range that crosses the week end gives e
            // < s, and it is then split between the start and the end of the week.
            long s = (start + localTimeOffset + ranges[i].getStart())%604800000L;
            long e = (start + localTimeOffset + ranges[i].getEnd())%604800000L;
            long nonWorkPeriodId = ranges[i].getNonWorkId();
            if (s < e) {
                LongSlot nwp = new LongSlot(s, e, nonWorkPeriodId);
                // If s lies past finish, it falls in the tail part of a wrapped day, which is held
                // by nextDay. That slot is non-null only when start >= finish.
                if (s > finish) {
                    nextDay.ranges.add2(nwp);
                } else {
                    outDay.ranges.add2(nwp);
                }
            } else {
                if (e > 0) {
                    outDay.ranges.add2(new LongSlot(0, e, nonWorkPeriodId));
                }
                nextDay.ranges.add2(new LongSlot(s, 604800000L, nonWorkPeriodId));
            }
        }
        weekSlots.add2(outDay);
        if (nextDay != null) {
            weekSlots.add2(nextDay);
        }
        // weekTotal caches the default-criteria work per week. Every change to weekSlots must
        // recompute it, because Context and the week-skipping arithmetic read it instead of
        // summing the slots again.
        updateWeekTotal();
    }
    
    /**
     * set the working hours for each day using an hour interval array.
     * the timeZone is used in order to convert local times to GMT 
     * in which SP dates are expressed.
     * 
     * @param timeZone The timezone in which ranges are defined.
     * @param day Day week number from 0 (Sunday) to 6 (Saturday) 
     * @param intervals Integer array of pairs (start,end) intervals.
     */
    public void setDayHours(TimeZone timeZone, int day, int intervals[])
    {
        long[] ids = new long[intervals.length/2];
        for (int i=0; i<ids.length; i++) {
            ids[i] = -1;
        }
        setDayHoursWithIds(timeZone, day, intervals, ids);
    }
    
    /**
     * set the working hours for each day using an hour interval array.
     * the timeZone is used in order to convert local times to GMT 
     * in which SP dates are expressed.
     * 
     * @param timeZone The timezone in which ranges are defined.
     * @param day Day week number from 0 (Sunday) to 6 (Saturday) 
     * @param intervals Integer array of pairs (start,end) intervals.
     * @param ids The non work ids of the intervals.
     */
    public void setDayHoursWithIds(TimeZone timeZone, int day, int intervals[], long[] ids)
    {
        LongSlot[] ranges = new LongSlot[intervals.length/2];
        for (int i=0; i<ranges.length; i++) {
            ranges[i] = new LongSlot();
            // A negative hour is stored as -1. Both bounds then become -1, which is an empty
            // range, and setDaySlots stops at the first such range.
            if (intervals[2*i] >= 0) {
                ranges[i].setStart(intervals[2*i]*3600000L);
            } else {
                ranges[i].setStart(-1);
            }
            if (intervals[2*i+1] >= 0) {
                ranges[i].setEnd(intervals[2*i+1]*3600000L);
            } else {
                ranges[i].setEnd(-1);
            }
            ranges[i].setNonWorkId(ids[i]);
        }
        setDaySlots(timeZone, day, ranges, false);
    }

    /**
     * set the working hours for each day using a slot list.
     * the timeZone is used in order to convert local times to GMT 
     * in which COOL calendars dates are expressed.
     * 
     * @param timeZone The timezone in which ranges are defined.
     * @param day Day week number from 0 (Sunday) to 6 (Saturday) 
     * @param ranges List of (start,end) intervals.
     */
    public void setDayRanges(TimeZone timeZone, int day, SlotLinkedList ranges)
    {
        // This assumes slotCount matches the number of elements the iterator returns.
        LongSlot[] intervals = new LongSlot[ranges.slotCount()];
        int i=0;
        ExtIterator it = ranges.iterator();
        it.reset();
        while (it.hasNext()) {
            Slot range = (Slot)it.next();
            intervals[i] = new LongSlot(range);
            if (range instanceof LongSlot) {
                intervals[i].setNonWorkId(((LongSlot)range).getNonWorkId());
            }
            i += 1;
        }
        setDaySlots(timeZone, day, intervals, true);
    }
    
    /**
     * Return a slot list of the working time intervals for each hours of a specified day.
     * 
     * 
     * @param timeZone The timezone 
     * @param day Day week number from 0 (Sunday) to 6 (Saturday) 
     * 
     * @return A slot list of the working time intervals for each hours of a specified day.
     */
    public SlotLinkedList getDayRanges(TimeZone timeZone, int day)
    {
        // Days are rotated so that Thursday is 0, as in setDaySlots.
        day -= 4;
        if (day < 0) {
            day += 7;
        }
        SlotLinkedList r = weekSlots.toSlotList();
        long t1 = day*86400000L - timeZone.getRawOffset();
        if (t1 < 0) {
            t1 += 604800000L;
        }
        t1 %= 604800000L;
        long t2 = (t1 + 86400000L) % 604800000L;
        // A day that crosses the week end takes its tail from a copy of the week shifted one week
        // on. Then one contiguous window [t1, t2) can be cut out.
        if (t2 < t1) {
            // the day runs past the week end: add the ranges of the next week
            ExceptionList tmp2 = (ExceptionList)weekSlots.clone();
            tmp2.shift(604800000L);
            ExtIterator it = tmp2.iterator();
            it.reset();
            while (it.hasNext()) {
                r.addSlots(((ExceptionSlot)it.next()).ranges);
            }
            t2 += 604800000L; 
        }
        r.restrict(0, t1);
        r.restrict(t2, 1209600000L);
        // The ranges are moved so that local midnight of the day is 0. The extra restrict keeps
        // only the result that lies before -rawOffset.
        r.shift(-t1-timeZone.getRawOffset());
        r.restrict(-86400000L, -timeZone.getRawOffset());
        return r;
    }
    
    /**
     * Returns the total working time in the specified day (1 week).
     * 
     * @param timeZone The timezone to use when evaluating the hours for each day.
     * @param day Day week number from 0 (Sunday) to 6 (Saturday).
     * 
     * @return The total working time in the specified day (1 week).
     */
    public long getDayWorkMillis(TimeZone timeZone, int day)
    {
        // This uses the same day window as setDaySlots. A wrapped day is summed as its two pieces.
        day -= 4;
        if (day < 0) {
            day += 7;
        }
        long t1 = day*86400000L - timeZone.getRawOffset();
        if (t1 < 0) {
            t1 += 604800000L;
        }
        t1 %= 604800000L;
        long t2 = (t1 + 86400000L) % 604800000L;
        if (t1 < t2) {
            return weekSlots.workMillisIn(workCriteria, t1, t2);
        } else {
            return weekSlots.workMillisIn(workCriteria, 0, t2) + weekSlots.workMillisIn(workCriteria, t1, 604800000L);
        }
    }
    
    /**
     * Clears one day of the week.
     * 
     * @param timeZone The timezone in which the workday should be erased.
     * @param day Day week number from 0 (Sunday) to 6 (Saturday).
     */
    public void clearDay(TimeZone timeZone, int day)
    {
        // This uses the same day window as setDaySlots, so only that day's slots are removed.
        day -= 4;
        if (day < 0) {
            day += 7;
        }
        long t1 = day*86400000L - timeZone.getRawOffset();
        if (t1 < 0) {
            t1 += 604800000L;
        }
        t1 %= 604800000L;
        long t2 = (t1 + 86400000L) % 604800000L;
        if (t1 < t2) {
            weekSlots.restrict(t1, t2);
        } else {
            weekSlots.restrict(0, t2);
            weekSlots.restrict(t1, 604800000L);
        }
        updateWeekTotal();
    }
    
    
    // ----------------------------------------------------------------------
    /* exceptions */

    /**
     * Add subdays to specified exception day (whether or not there were 
     * subdays previously set).
     * WARNING: intervals must be between start and end days times.
     * 
     * @param timeZone The timezone in which intervals should be computed.
     * @param start The start day time
     * @param finish The finish day time
     * @param intervals The working hours, useful for defining extra shifts.
     */
    public void addExceptionRanges(TimeZone timeZone, long start, long finish, SlotLinkedList intervals)
    {
        // The time zone is not used. The intervals are taken as absolute times inside [start,
        // finish].
        exceptions.addRange(start, finish, intervals);
    }
        
    /**
     * Erases the current Exceptions for this Work Schedule.
     */
    public void clearExceptions()
    {
        exceptions.clear();
    }

    
    /**
     * Erases the Exceptions for this Work Schedule between the specified times.
     * 
     * @param from The start time of the zone.
     * @param to The finish time of the zone.
     */
    public void addException(long from, long to)
    {
        // This removes the exceptions inside [from, to], and whole days are cut where they cross
        // the limits. It does not add anything.
        exceptions.restrict(from, to);
    }

    /**
     * Returns the length of the Exceptions in this Work Schedule overlapping the specified times.
     * @param from The start time of the zone.
     * @param to The finish time of the zone.
     * @return The length of the Exceptions overlapping the specified times.
     */
    public long getExceptionMillis(long from, long to)
    {
        return exceptions.overlapLength(from, to);
    }

    /**
     * Returns the working time ranges in this Work Schedule between the specified times.
     * @param from The start time of the zone.
     * @param to The finish time of the zone.
     * @return the working time ranges between start and finish.
     */
    public SlotLinkedList getWorkRanges(TimeZone timeZone, long from, long to)
    {
        return getWorkRangesAligned(timeZone, from, to, true);
    }
    
    
    /**
     * Returns the working time intervals between two dates, useful for printing reports.
     * The week slots are included only when shiftRanges is set; the exceptions
     * always replace them. The result is shifted so that "from" becomes local time zero.
     * 
     * @param from The start time of the zone.
     * @param to The finish time of the zone.
     * @return the working time ranges between start and finish.
     */
    public SlotLinkedList getWorkRangesAligned(final TimeZone timeZone, final long from, final long to, boolean shiftRanges)
    {
        SlotLinkedList result = new SlotLinkedList();
        if (shiftRanges) {
            /* 
             * Repeats the week slots over every week touching the interval.
             */
            long t = from - (from % 604800000L);
            while (true) {
                ExceptionList allSlots = (ExceptionList)weekSlots.clone();
                allSlots.shift(t);
                ExtIterator w1 = allSlots.iterator();
                w1.reset();
                while (w1.hasNext()) {
                    result.addSlots(((ExceptionSlot)w1.next()).ranges);
                }
                t += 604800000L;
                if (t >= to) {
                    break;
                }
            }
            result.restrict(0, from);                           // drop what lies before from
            result.restrict(to, Long.MAX_VALUE);                // drop what lies after to
        }
        final ExtIterator iterator = exceptions.iterator();
        iterator.reset();
        while (iterator.hasNext()) {
            // current() is read before next(), so the advance at the end of the loop must stay.
            ExceptionSlot day = (ExceptionSlot)iterator.current(); 
            if (day.getStart() < to && day.getEnd() > from) {
                // Within an exception day, the week ranges are dropped first and the day's own
                // ranges are added. An exception day with no ranges therefore means no work.
                result.restrict(
                        Math.max(from, day.getStart()),
                        Math.min(day.getEnd(), to));
                ExtIterator it2 = day.ranges.iterator();
                it2.reset();
                while (it2.hasNext()) {
                    LongSlot range = (LongSlot)it2.current();
                    if (range.getStart() < to && range.getEnd() > from) {
                        result.addSlot(new LongSlot(
                                Math.max(from, range.getStart()),
                                Math.min(range.getEnd(), to),
                                range.getNonWorkId()));
                    }
                    it2.next();
                }
            }
            iterator.next();
        }
        // The result is moved so that from becomes local time zero.
        result.shift(-from-timeZone.getRawOffset());
        result.restrict(Long.MIN_VALUE, -timeZone.getRawOffset());
        return result; 
    }
    
    /**
     * Returns the work time of the week slots between the two times, ignoring the exceptions.
     * 
     * @param from The start date/time for the range.
     * @param to The finish date/time for the range.	
     * 
     * @return The work time of the week slots between the two times.
     */
    private long workMillisIn(Context c, long from, long to)
    {
        long duration = to - from;
        if (duration > 0) {
            long result = 0;
            // Each whole week adds workTotal. The remainder is taken from the offsets, so both
            // from and to must be non-negative for % to give offsets within the week.
            if (duration >= 604800000L) {
                result += (duration/604800000L)*c.workTotal;
            }
            long offset1 = from%604800000L;
            long offset2 = to%604800000L;
            // The remainder crosses the week boundary, so it is counted in two pieces.
            if (offset1 > offset2) {
                result += weekSlots.workMillisIn(c.criteria, offset1, 604800000L);
                result += weekSlots.workMillisIn(c.criteria, 0, offset2);
            } else if (offset1 < offset2) {
                result += weekSlots.workMillisIn(c.criteria, offset1, offset2);
            }
            return result;
        }
        return 0;
    }
    
    private long workMillisUpTo(Context c, long from, long to, long duration)
    {
        /* if duration is exceeded, returned value is undetermined and will be > duration */
        long testduration = to-from;
        if (testduration > 0) {
            long result = 0;
            if (testduration >= 604800000L) {
                // Whole weeks alone may already exceed the limit, and then the method returns at
                // once with the coarse value.
                result += (testduration/604800000L)*c.workTotal;
                if (result > duration) {
                    return result;
                }
            }
            long offset1 = from%604800000L;
            long offset2 = to%604800000L;
            if (offset1 > offset2) {
                result += weekSlots.workMillisUpTo(c.criteria, 0, offset2, duration-result);
                if (result > duration) {
                    return result;
                }
                result += weekSlots.workMillisUpTo(c.criteria, offset1, 604800000L, duration-result);
            } else if (offset1 < offset2) {
                result += weekSlots.workMillisUpTo(c.criteria, offset1, offset2, duration-result);
            }
            return result;
        }
        return 0;
    }

    private long workMillisUpToLimited(Context c, long from, long to, long duration)
    {
        /* if duration is exceeded, returned value is undetermined and will be > duration */
        long testduration = to-from;
        if (testduration > 0) {
            long result = 0;
            if (testduration >= 604800000L) {
                // The counted quantity is time that is not work, so a whole week gives 604800000
                // minus workTotal.
                result += (testduration/604800000L)*(604800000L-c.workTotal);
                if (result > duration) {
                    return result;
                }
            }
            long offset1 = from%604800000L;
            long offset2 = to%604800000L;
            if (offset1 > offset2) {
                result += weekSlots.workMillisUpToLimit(c.criteria, 0, offset2, 604800000L, duration-result);
                if (result > duration) {
                    return result;
                }
                result += weekSlots.workMillisUpToLimit(c.criteria, offset1, 604800000L, 604800000L, duration-result);
            } else if (offset1 < offset2) {
                result += weekSlots.workMillisUpToLimit(c.criteria, offset1, offset2, 
                        604800000L, duration-result);
            }
            return result;
        }
        return 0;
    }
    
    /**
     * Moves the time by the given work duration using the week slots only;
     * a negative duration moves backward.
     */
    private long findWorkTimeForward(Context c, long time, long duration)
    {
        if (duration > 0) {
            long weeksToSkip = 0;
            if (c.workTotal > 0) {
                // Whole weeks are skipped, but at least some duration is left in the final partial
                // week. With a workTotal of 40h and a duration of 80h, (80h-1)/40h gives 1 week,
                // and 40h remains.
                weeksToSkip = (duration-1)/c.workTotal;
            }
            if (weeksToSkip > 0) {
                time += weeksToSkip*604800000L;
                duration -= weeksToSkip*c.workTotal;
            }
            long offset = time%604800000L;
            long work2WeekEnd = weekSlots.workMillisUpTo(c.criteria, offset, 604800000L, duration);
            // If the rest fits before the week end, the end is searched from the offset. Otherwise
            // the time moves to the next week start and the search continues there.
            if (work2WeekEnd >= duration) {
                time += (weekSlots.findEndForward(c.criteria, offset, duration)-offset);
            } else {
                time += (604800000L-offset) + weekSlots.findEndForward(c.criteria, 0, duration-work2WeekEnd);
            }
        } else if (duration < 0) {
            duration = -duration;
            long weeksToSkip = 0;
            if (c.workTotal > 0) {
                weeksToSkip = (duration-1)/c.workTotal;
            }
            if (weeksToSkip > 0) {
                time -= weeksToSkip*604800000L;
                duration -= weeksToSkip*c.workTotal;
            }
            long offset = time%604800000L;
            long work2WeekStart = weekSlots.workMillisUpTo(c.criteria, 0, offset, duration);
            if (work2WeekStart >= duration) {
                time -= (offset-weekSlots.findStartBackward(c.criteria, offset, duration));
            } else {
                // Searching back from the week end of the previous week gives the point counted
                // from that week's start. Subtracting offset plus one week converts it back.
                time -= (offset + 604800000L)-weekSlots.findStartBackward(c.criteria, 604800000L, duration-work2WeekStart);
            }
        }
        
        return time;
    }

    /**
     * Moves the time forward as long as the specified amount of time stays
     * on the areas not accepted by the criteria, using the week slots only.
     */
    private long findWorkTimeBackward(Context c, long time, long duration)
    {
        Verify.require(duration >= 0);
        if (duration > 0) {
            long weeksToSkip = 0;
            // The non-accepted time per week works as the unit for skipping whole weeks. This is
            // the mirror image of findWorkTimeForward.
            long excluded = 604800000L - c.workTotal;
            if (excluded > 0) {
                weeksToSkip = (duration-1)/excluded;
            }
            if (weeksToSkip > 0) {
                time += weeksToSkip*604800000L;
                duration -= weeksToSkip*excluded;
            }
            long offset = time%604800000L;
            long work2WeekEnd = weekSlots.workMillisUpToLimit(
                    c.criteria, offset, 604800000L, 604800000L, duration);
            if (work2WeekEnd >= duration) {
                time += (weekSlots.findEndForwardByWork(c.criteria, offset, duration)-offset);
            } else {
                time += (604800000L-offset) + weekSlots.findEndForwardByWork(c.criteria, 0, duration-work2WeekEnd);
            }
        }
        return time;
    }

    /**
     * Gets the number of milliseconds. 
     * @param criteria The criteria which the slots should satisfy to be accounted for this operation.
     * @param start Time from which the slots should satisfy the criteria to be accounted for this operation.
     * @param finish Time until which the slots should satisfy the criteria to be accounted for this operation.
     * @return The number of milliseconds.
     */
    public long workMillisBetween(Criteria criteria, long start, long finish)
    {
        if (start < finish) {
            long result = 0;
            Slot[] allSlots = exceptions.getElements();
            int numSlots = exceptions.count();
            int currentSlot = 0;
            Context c = new Context(criteria);
            // Time is split between exception days, whose own ranges count, and the gaps between
            // them, which use the week slots. The exceptions must be sorted and must not overlap.
            while (start < finish) {
                if (currentSlot >= numSlots) {
                    result += workMillisIn(c, start, finish);
                    break;
                }
                ExceptionSlot day = (ExceptionSlot)allSlots[currentSlot];
                if (start < day.getStart()) {
                    long exceptionIdx = Math.min(finish, day.getStart());
                    result += workMillisIn(c, start, exceptionIdx); 
                    start = exceptionIdx;
                } else if (start < day.getEnd()) {
                    long exceptionIdx = Math.min(finish, day.getEnd());
                    result += day.workMillisIn(c.criteria, start, exceptionIdx); 
                    start = exceptionIdx;
                    currentSlot += 1;
                } else {
                    currentSlot += 1;
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Gets the number of work milliseconds using the default work criteria. 
     * @param from Time from which the work is accounted.
     * @param to Time until which the work is accounted.
     * @return The number of milliseconds.
     */
    public long workMillisBetweenDefault(long from, long to)
    {
        return workMillisBetween(workCriteria, from, to);
    }

    /**
     * Returns the ranges accepted by the criteria between the two times, cut to them, in time
     * order: within an exception day its own ranges, between exception days the week ranges
     * (walked as workMillisBetween walks them). Each range keeps its non-work id.
     */
    public SlotLinkedList workMillisIn(Criteria criteria, long start, long finish)
    {
        SlotLinkedList result = new SlotLinkedList();
        Slot[] allSlots = exceptions.getElements();
        int numSlots = exceptions.count();
        int currentSlot = 0;
        while (start < finish) {
            if (currentSlot >= numSlots) {
                addWeekRanges(result, criteria, start, finish);
                break;
            }
            ExceptionSlot day = (ExceptionSlot)allSlots[currentSlot];
            if (start < day.getStart()) {
                long exceptionIdx = Math.min(finish, day.getStart());
                addWeekRanges(result, criteria, start, exceptionIdx);
                start = exceptionIdx;
            } else if (start < day.getEnd()) {
                long exceptionIdx = Math.min(finish, day.getEnd());
                addRanges(result, criteria, day.ranges, 0, start, exceptionIdx);
                start = exceptionIdx;
                currentSlot += 1;
            } else {
                currentSlot += 1;
            }
        }
        return result;
    }

    /** Adds the week ranges accepted by the criteria between the two times, week by week. */
    private void addWeekRanges(SlotLinkedList result, Criteria criteria, long from, long to)
    {
        Slot[] days = weekSlots.getElements();
        int numDays = weekSlots.count();
        for (long base = from - from%604800000L; base < to; base += 604800000L) {
            for (int i = 0; i < numDays; i++) {
                addRanges(result, criteria, ((ExceptionSlot)days[i]).ranges, base, from, to);
            }
        }
    }

    /** Adds the ranges (shifted by base) accepted by the criteria, cut to [from, to]. */
    private static void addRanges(SlotLinkedList result, Criteria criteria, RangesSlotList ranges, long base, long from, long to)
    {
        Slot[] al = ranges.getElements();
        int size = ranges.count();
        for (int i = 0; i < size; i++) {
            LongSlot range = (LongSlot)al[i];
            long s = Math.max(from, base + range.getStart());
            long e = Math.min(to, base + range.getEnd());
            if (s < e && criteria.accepts(range)) {
                result.add2(new LongSlot(s, e, range.getNonWorkId()));
            }
        }
    }
    
    /**
     * Returns true if there is some work time between start date and finish date.
     * 
     * @param start The start time.
     * @param finish The finish time.
     * 
     * @return True if there is some work time between start date and finish date.
     */
    public boolean hasWorkBefore(long start, long finish)
    {
        if (start < finish) {
            // There is work in [start, finish) if the first work time at or after start begins
            // before finish.
            long dayBefore = dayStartBefore(workCriteria, start);
            return dayBefore < finish;
        }
        return false;
    }
    
    /**
     * Finds the time reached after the given amount of time accepted by the criteria;
     * a negative duration searches backward.
     * 
     * @param time The start time.
     * @param duration The duration in milliseconds.
     * 
     * @return The time reached after the given duration.
     */
    public long findWorkEndAfter(Criteria c, long time, long duration)
    {
        if (duration > 0) {
            Slot[] allSlots = exceptions.getElements();
            int numSlots = exceptions.count();
            int currentSlot = 0;
            Context ctx = new Context(c);
            while (duration > 0) {
                if (currentSlot >= numSlots) {
                    // Without exceptions ahead and with no accepted week time, no end exists. A
                    // fixed sentinel past the iterators' limit (4102488000000) is returned.
                    if (ctx.workTotal == 0) {
                        return 4102488000001L; 
                    }
                    return findWorkTimeForward(ctx, time, duration); 
                }
                ExceptionSlot day = (ExceptionSlot)allSlots[currentSlot];
                if (time < day.getStart()) {
                    long work = workMillisUpTo(ctx, time, day.getStart(), duration); 
                    // The remaining duration fits before the next exception, so only the week
                    // slots are needed.
                    if (work >= duration) {
                        time = findWorkTimeForward(ctx, time, duration);
                        break;
                    }
                    duration -= work;
                    time = day.getStart();
                } else if (time < day.getEnd()) {
                    long work = day.workMillisUpTo(ctx.criteria, time, day.getEnd(), duration); 
                    if (work >= duration) {
                        time = day.ranges.findEndForward(ctx.criteria, time, duration);
                        break;
                    }
                    duration -= work;
                    time = day.getEnd();
                    currentSlot += 1;
                } else {
                    currentSlot += 1;
                }
            }
        } else if (duration < 0) {
            duration = -duration;
            Slot[] allSlots = exceptions.getElements();
            int currentSlot = exceptions.count()-1;
            Context ctx = new Context(c);
            while (duration > 0) {
                if (currentSlot < 0) {
                    if (ctx.workTotal == 0) {
                        // Searching backward with no accepted week time gives 0.
                        return 0; 
                    }
                    return findWorkTimeForward(ctx, time, -duration); 
                }
                ExceptionSlot day = (ExceptionSlot)allSlots[currentSlot];
                if (time > day.getEnd()) {
                    long work = workMillisUpTo(ctx, day.getEnd(), time, duration); 
                    if (work >= duration) {
                        time = findWorkTimeForward(ctx, time, -duration);
                        break;
                    }
                    duration -= work;
                    time = day.getEnd();
                } else if (time > day.getStart()) {
                    long work = day.workMillisIn(ctx.criteria, day.getStart(), time); 
                    if (work >= duration) {
                        // The end is found forward from the start of the day by the work left
                        // after removing duration. For example, 5h of work before time and a
                        // duration of 2h gives the point after 3h of work.
                        time = day.ranges.findEndForward(ctx.criteria, 0, work-duration);
                        break;
                    }
                    duration -= work;
                    time = day.getStart();
                    currentSlot -= 1;
                } else {
                    currentSlot -= 1;
                }
            }
        }
        return time;
    }
    
    /**
     * Same as {@link #findWorkEndAfter(Criteria, long, long)} using the default work criteria.
     * 
     * @param time The start time.
     * @param duration The duration in milliseconds.
     * 
     * @return The time reached after the given duration.
     */
    public long findWorkEndDefault(long time, long duration)
    {
        return findWorkEndAfter(workCriteria, time, duration);
    }

    /**
     * Finds the time reached after the given amount of time not accepted by the criteria.
     * 
     * @param time  the start of the search time range, inclusive.  
     * @param duration  the time to be found, not negative.
     */
    public long findWorkTimeSkipping(Criteria c, long time, long duration)
    {
        Verify.require(duration >= 0);
        if (duration > 0) {
            Slot[] allSlots = exceptions.getElements();
            int numSlots = exceptions.count();
            int currentSlot = 0;
            Context ctx = new Context(c);
            while (duration > 0) {
                if (currentSlot >= numSlots) {
                    // If the whole week is accepted, there is no skippable time, so the same
                    // sentinel is returned.
                    if (ctx.workTotal == 604800000L) {
                        return 4102488000001L; 
                    }
                    return findWorkTimeBackward(ctx, time, duration); 
                }
                ExceptionSlot day = (ExceptionSlot)allSlots[currentSlot];
                if (time < day.getStart()) {
                    long work = workMillisUpToLimited(ctx, time, day.getStart(), duration); 
                    if (work >= duration) {
                        time = findWorkTimeBackward(ctx, time, duration);
                        break;
                    }
                    duration -= work;
                    time = day.getStart();
                } else if (time < day.getEnd()) {
                    long work = day.ranges.workMillisUpToLimit(ctx.criteria, time, day.getEnd(), day.getEnd(), duration); 
                    if (work >= duration) {
                        time = day.ranges.findEndForwardByWork(ctx.criteria, time, duration);
                        break;
                    }
                    duration -= work;
                    time = day.getEnd();
                    currentSlot += 1;
                } else {
                    currentSlot += 1;
                }
            }
        }
        return time;
    }

    /**
     * Finds the next date when some work time is possible after the given date.
     * 
     * @param time The start time.
     * @param duration The work duration to move by.
     * @param nonWorkDay If set, moves to the start of the next work time.
     * 
     * @return The next work start.
     */
    public long nextWorkStart(long time, long duration, boolean nonWorkDay)
    {
        long result;
        if (duration == 0) {
            if (nonWorkDay) {
                result = dayStartBefore(workCriteria, time);
            } else {
                result = startOfDay(time);
            }
        } else {
            result = findWorkEndDefault(time, duration);
            if (nonWorkDay) {
                result = dayStartBefore(workCriteria, result);
            }
        }
        return result;
    }

    
    /**
     * Gets the previous work end.
     * 
     * @param time The start time.
     * @param duration The work duration to move by.
     * @param nonWorkDay If set, moves to the end of the previous work time.
     * 
     * @return The previous work end.
     */
    public long prevWorkEnd(long time, long duration, boolean nonWorkDay)
    {
        long result;
        if (duration == 0) {
            if (nonWorkDay) {
                result = endOfDay(time);
            } else {
                result = startOfWorkDay(time);
            }
        } else {
            result = findWorkEndDefault(time, duration);
            if (nonWorkDay) {
                result = endOfDay(result);
            }
        }
        return result;
    }
    

    /**
     * Returns the start of the first time accepted by the given criteria,
     * at or after the specified time.
     * 
     * @param c The criteria to determine if a time is work time.
     * @param time The time to start.
     * 
     * @return The start of the next accepted time.
     */
    public long dayStartBefore(Criteria c, long time)
    {
        // After one ms of accepted time, stepping back one ms gives the first accepted ms at or
        // after time.
        return findWorkEndAfter(c, time, 1)-1;
    }
    
    /**
     * Returns the start of the first work time at or after the specified time.
     * 
     * @param time The time to start.
     * 
     * @return The start of the next work time.
     */
    public long dayStartBefore(long time)
    {
        return findWorkEndAfter(workCriteria, time, 1)-1;
    }
    
    /**
     * Returns the given date if it lies in work time, otherwise the start of the next work time.
     *  
     * @param date The date to look from.
     * 
     * @return The given date or the start of the next work time.
     */
    public long startOfDay(long date)
    {
        long result = endOfDay(date);
        // If date is before the end of the previous work, it lies inside work time and is kept.
        if (result < date) {
            result = dayStartBefore(workCriteria, date);
        }
        return result;
    }

    /**
     * Returns the end of the last work time at or before the given date.
     *  
     * @param date The date to look from.
     * 
     * @return The end of the previous work time.
     */
    public long endOfDay(long date)
    {
        // Stepping one ms of work backward and then forward one ms gives the end of the previous
        // work period.
        return findWorkEndDefault(date, -1)+1;
    }

    /**
     * Returns the given date if it lies in work time, otherwise the end of the previous work time.
     *  
     * @param date The date to look from.
     * 
     * @return The given date or the end of the previous work time.
     */
    public long startOfWorkDay(long date)
    {
        long result = dayStartBefore(workCriteria, date);
        if (result > date) {
            result = endOfDay(date);
        }
        return result;
    }
    
    
    /**
     * Returns the slot between start and finish bounds of an operation (for instance of a task, etc).
     *  
     * @param start The wk start date.
     * @param finish The wk finish date.
     * 
     * @return The interval between start and finish bounds of a task.
     */
    public Slot rangeBetween(PlainDate start, PlainDate finish, TimeScale scale)
    {
        long startInMillis = start.getMillis();
        long finishInMillis = finish.getMillis();
        // A zero-length range is grown to the first scale step that holds work.
        if (startInMillis == finishInMillis) {
            long tmp2 = 0;
            scale.ceil(finish);
            tmp2 = finish.getTimeInMillis();
            long dayStart = startInMillis;
            while (!hasWorkBefore(dayStart, tmp2)) {
                dayStart = tmp2;
                scale.ceil(finish); // next day
                tmp2 = finish.getMillis();
            }
            finishInMillis = tmp2;
        }
        long previousFinishInMillis = 0;
        // finish is pushed on one scale step at a time until the next step holds no work.
        do {
            start.setTimeInMillis(finishInMillis);
            previousFinishInMillis = finishInMillis;
            scale.ceil(finish); // next day
            finishInMillis = finish.getMillis();
        } while (!hasWorkBefore(previousFinishInMillis, finishInMillis));
        return new Slot(startInMillis, previousFinishInMillis);
    }
    
    /**
     * Returns a reference copy of this work schedule holding only its name
     * and internal id, with empty week slots and exceptions.
     */
    @Override
    public SerializableReferenceProvider getSerializableReference()
    {
        WorkSchedule star = new WorkSchedule();
        star.label = label;
        star.internalId = internalId;
        star.weekSlots = new ExceptionList();
        star.exceptions = new ExceptionList();
        return star;
    }

    

    /**
     * Resolves this reference in the sandbox, by id or by name depending on the
     * resolve mode. Returns this when nothing is found, unless unresolvable
     * items are dropped, in which case null is returned.
     */
    @Override
    public SerializableReferenceProvider resolve(Sandbox sandbox)
    {
        WorkSchedule p = null;
        // With no label a name lookup is impossible, so the id is used.
        if (sandbox.getResolveMode() == ResolveMode.BY_ID || label == null) {
            p = (WorkSchedule)sandbox.getCalendars().findByInternalId(internalId);
        } else if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
            p = (WorkSchedule)sandbox.getCalendars().getByName(getName());
        }
        if (p != null || sandbox.getUnresolvableMode() == UnresolvableMode.DROP) {
            return p;
        }
        return this;
    }

    /**
     * This method should return true if this item contains the argument in 
     * its serializable field subgraph.
     */
    @Override
    public boolean referencesItem(Object item)
    {
        // items do not contain any other types of items as fields
        return false;
    }
    
    /**
     * Returns the default work criteria.
     */
    public static WorkCriteria getWorkCriteria()
    {
        return workCriteria; 
    }
    
    /**
     * Returns the week total of the given work schedule.
     */
    public static long getWeekTotal(WorkSchedule ws)
    {
        return ws.weekTotal;
    }

    /**
     * Returns the week slots of the given work schedule.
     */
    public static ExceptionList getWeekSlotsOf(WorkSchedule ws)
    {
        return ws.weekSlots;
    }

    public void updateWeekTotal()
    {
        weekTotal = weekSlots.totalWorkMillis(workCriteria);
    }

    public long getModifiedTime()
    {
    	return modifiedTime;
    }
    
    public void setModifiedTime(long newTime)
    {
    	modifiedTime = newTime;
    }
 
    public void touch()
    {
    	modifiedTime = new Date().getTime();
    }
    
    
    // ----------------------------------------------------------------------

    /**
     * Iterates the time slots to which a different criteria is applied.
     * This iterator is used to model things like task calendars where work time
     * is the criteria on which we want to use the calendar start/end dates as a basis.  
     */
    public static class CriteriaTimeIterator extends ExtIteratorAdapter
    {
        public Criteria criteria;
        public WorkSchedule schedule;
        public long start;

        public long sliceStart;
        public long sliceEnd;
        
        /**
         * Initializes the iterator above the given calendar, boundaries and criteria.
         */
        @Override
        public void reset()
        {
            // The slice runs from the first accepted ms to the ms before the next non-accepted
            // one.
            sliceStart = schedule.findWorkEndAfter(criteria, start, 1) - 1;
            sliceEnd = schedule.findWorkTimeSkipping(criteria, sliceStart, 1) - 1;
        }


        /**
         * @return  The current time slot on which the criteria are applied.
         */
        @Override
        public Object current()
        {
            return new Slot(sliceStart, sliceEnd);
        }


        /**
         * @return  <b>true</b> if it can return one more time slot; <b>false</b> otherwise.
         */
        @Override
        public boolean hasNext()
        {
            // The iteration stops at the sentinel that findWorkEndAfter returns when there is no
            // more accepted time.
            return sliceStart < 4102488000000L;
        }


        /**
         * Iterates to the next time slot on which the criteria are applied.
         */
        @Override
        public Object next()
        {
            Object result = new Slot(sliceStart, sliceEnd);
            sliceStart = schedule.findWorkEndAfter(criteria, sliceEnd, 1) - 1;
            sliceEnd = schedule.findWorkTimeSkipping(criteria, sliceStart, 1) - 1;
            return result;
        }
    }

    // ----------------------------------------------------------------------


    /**
     * Iterates the time slots not accepted by the criteria.
     */
    public static class NonCriteriaTimeIterator extends ExtIteratorAdapter
    {
        public Criteria criteria;
        public WorkSchedule schedule;
        public long start;

        public long sliceStart;
        public long sliceEnd;
        
        /**
         * Initializes the iterator above the given calendar, boundaries and criteria.
         */
        @Override
        public void reset()
        {
            sliceStart = schedule.findWorkTimeSkipping(criteria, start, 1) - 1;
            sliceEnd = schedule.findWorkEndAfter(criteria, sliceStart, 1) - 1;
        }


        /**
         * @return  The current time slot.
         */
        @Override
        public Object current()
        {
            return new Slot(sliceStart, sliceEnd);
        }


        /**
         * @return  <b>true</b> if it can return one more time slot; <b>false</b> otherwise.
         */
        @Override
        public boolean hasNext()
        {
            return sliceStart < 4102488000000L;
        }


        /**
         * Iterates to the next time slot.
         */
        @Override
        public Object next()
        {
            Object result = new Slot(sliceStart, sliceEnd);
            sliceStart = schedule.findWorkTimeSkipping(criteria, sliceEnd, 1) - 1;
            sliceEnd = schedule.findWorkEndAfter(criteria, sliceStart, 1) - 1;
            return result;
        }
    }

    // ----------------------------------------------------------------------


    /**
     * Iterates over the work weeks.
     */
    public static class WorkWeekExtIterator extends ExtIteratorAdapter
    {
        private long start;
        
        private long weekStart;
        private ExtIterator slots;
        private boolean hasMore;
        private LongSlot slot;
        
        /**
         * Sets the iteration start time.
         * @param time the iteration start time.
         */
        public WorkWeekExtIterator(final WorkSchedule schedule, long time)
        {
            start = time;
            slots = 
                new BasicNestedIterator(
                    schedule.getWeekSlots().iterator(),
                    new ExtIteratorProvider() {
                        @Override
                        public ExtIterator iteratorFor(Object container)
                        {
                            ExceptionSlot s = (ExceptionSlot)container;
                            return s.ranges.iterator();
                        }
                    });
            slot = new LongSlot();
        }


        /**
         * Positions the iterator at the week of the start time.
         */
        @Override
        public void reset()
        {
            // The iteration starts one week early, then moves forward a week if the first slot of
            // that week already ends before start.
            weekStart = start - (start % 604800000L) - 604800000L; // one week before
            slots.reset();
            if (slots.hasNext()) {
                hasMore = true;
                Slot s = (Slot)slots.current();
                if ((weekStart + s.getStart() + 604800000L) < start) {
                    weekStart += 604800000L;
                }
            }
        }


        /**
         * @return <b>true</b> if it has more slots; <b>false</b> otherwise.
         */
        @Override
        public boolean hasNext()
        {
            return hasMore;
        }
        

        /**
         * Returns the current slot.
         */
        @Override
        public Object current()
        {
            // The same LongSlot is reused for every result, so callers must copy it if they keep
            // it.
            slot.copyFrom((LongSlot)slots.current());
            slot.shift(weekStart);
            return slot;
        }


        /**
         * Iterate over the slots.
         */
        @Override
        public Object next()
        {
            slot.copyFrom((LongSlot)slots.next());
            slot.shift(weekStart);
            if (!slots.hasNext()) {
                weekStart += 604800000L;
                slots.reset();
            }
            return slot;
        }
        
    }

    // ----------------------------------------------------------------------

    /**
     * Iterates the time slots accepted by the criteria, combining the
     * week slots with the exceptions.
     */
    public static class TrackingCriteriaTimeIterator extends ExtIteratorAdapter
    {
        private Criteria criteria;
        private ExtIterator weekIterator;
        private ExtIterator exceptionIterator;
        private ExtIterator rangeIterator;
        
        private Slot weekSlot;
        private ExceptionSlot exceptionSlot;
        private Slot resultSlot;

        private long start;
        private long cursor;
        private long end;

        /**
         * These sentinels lie past the iteration limit, so an exhausted source never wins a
         * comparison in advance().
         */
        public static final ExceptionSlot noException = new ExceptionSlot(4102488000001L, 4102488000002L);
        public static final Slot noSlot = new Slot(4102488000000L, 4102488000001L);
        public static final ExtIterator noIterator = new ExtIteratorAdapter();
        
        /**
         * Initializes the iterator above the given calendar, boundaries and criteria.
         */
        public TrackingCriteriaTimeIterator(WorkSchedule ws, Criteria c, long time)
        {
            start = time;
            criteria = c;
            weekIterator = new WorkWeekExtIterator(ws, time); 
            exceptionIterator = ws.getExceptions().iterator();
            resultSlot = new Slot();
        }


        private void advanceExceptionTo(long time)
        {
            while (exceptionIterator.hasNext()) {
                exceptionSlot = (ExceptionSlot)exceptionIterator.next();
                if (exceptionSlot.getEnd() > time) {
                    rangeIterator = exceptionSlot.ranges.iterator();
                    rangeIterator.reset();
                    while (rangeIterator.hasNext()) {
                        Slot slot = (Slot)rangeIterator.current();
                        if (criteria.accepts(slot) && slot.getEnd() > time) {
                            break;
                        }
                        rangeIterator.next();
                    }
                    return;
                }
            }
            exceptionSlot = noException;
        }

        private void advanceWeekTo(long time)
        {
            while (weekIterator.hasNext()) {
                weekSlot = (Slot)weekIterator.next();
                if (criteria.accepts(weekSlot) && weekSlot.getEnd() > time) {
                    return;
                }
            }
            weekSlot = noSlot;
        }

        /**
         * Positions the iterator at the start time.
         */
        @Override
        public void reset()
        {
            weekIterator.reset();
            advanceWeekTo(start);
            exceptionIterator.reset();
            advanceExceptionTo(start);
            end = start;
            advance();
        }


        /**
         * @return <b>true</b> if hasNext slots; <b>false</b> otherwise.
         */
        @Override
        public boolean hasNext()
        {
            return cursor < 4102488000000L;
        }


        /**
         * @return The current slot.
         */
        @Override
        public Object current()
        {
            // resultSlot is reused, so each call overwrites the previous result.
            resultSlot.setRange(cursor, end);
            return resultSlot;
        }


        /**
         * Iterates to the next time slot on which the criteria are applied.
         */
        @Override
        public Object next()
        {
            resultSlot.setRange(cursor, end);
            advance();
            return resultSlot;
        }
        
        
        /**
         * Moves the cursor to the next time slot accepted by the criteria,
         * taken from the exception ranges where an exception applies and
         * from the week slots elsewhere.
         */
        public void advance()
        {
            cursor = end;
            while (true) {
                // Inside an exception day only its accepted ranges count, and week slots are
                // ignored until the day ends.
                if (exceptionSlot.getStart() <= cursor) {
                    while (rangeIterator.hasNext()) {
                        Slot slot = (Slot)rangeIterator.next();
                        if (criteria.accepts(slot)) {
                            cursor = Math.max(cursor, slot.getStart());
                            end = slot.getEnd();
                            return;
                        }
                    }
                    cursor = exceptionSlot.getEnd();
                    advanceExceptionTo(cursor);
                    if (weekSlot.getEnd() <= cursor) {
                        advanceWeekTo(cursor);
                    }
                    continue;
                }
                if (weekSlot.getStart() <= cursor) {
                    // A week slot is cut where the next exception starts, so that the exception's
                    // ranges replace the week slots from there.
                    end = Math.min(weekSlot.getEnd(), exceptionSlot.getStart());
                    if (weekSlot.getEnd() <= end) {
                        advanceWeekTo(end);
                    }
                    return;
                }
                if (exceptionSlot.getStart() < weekSlot.getStart()) {
                    cursor = exceptionSlot.getStart();
                    continue;
                }
                cursor = weekSlot.getStart();
            }
        }
    }
    
    // ----------------------------------------------------------------------

    
    /** Accepts the ranges that carry a non-work id (the counterpart of WorkCriteria). */
    public static class NonWorkCriteria implements Criteria
    {
        @Override
        public boolean accepts(Object slot)
        {
            return ((LongSlot)slot).getNonWorkId() != -1;
        }

        @Override
        public Object clone()
        {
            return new NonWorkCriteria();
        }
    }

    public static class WorkCriteria implements Criteria
    {
        /**
         * returns true if the given slot is a work date.
         */
        @Override
        public boolean accepts(Object slot)
        {
            // A range is work only when it carries no non-work id (-1).
            return ((LongSlot)slot).getNonWorkId() == -1;
        }

        /**
         * Returns a clone of the criteria.
         */
        @Override
        public Object clone()
        {
            return new WorkCriteria();
        }
    }
    

    /** The work milliseconds between the two times, by the default work criteria. */
    public long getWorkBetween(long from, long to)
    {
        return workMillisBetweenDefault(from, to);
    }

    public long getWorkingTime(long from, long to)
    {
        return workMillisBetweenDefault(from, to);
    }

    public long workingTimeBetween(long from, long to)
    {
        return workMillisBetweenDefault(from, to);
    }
}
