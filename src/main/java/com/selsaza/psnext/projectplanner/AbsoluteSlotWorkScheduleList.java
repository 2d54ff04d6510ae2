/*
 * Keeps a set of WorkSchedule objects for a group of absolute slots, deep-copied on cloning and
 * written as a versioned, count-prefixed stream. Schedules are matched by comparing working
 * ranges, either overall or within a time window, and a copy is added when nothing matches.
 * pruneSchedules trims each schedule's exceptions to those touching the slots that use it. It then
 * merges schedules that agree over consecutive usage extents and redirects the slots to the
 * survivor. collectSchedules and pruneSchedules take an iterator over AbsoluteDateSlot entries and
 * reset it themselves.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IdentityHashSet;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class AbsoluteSlotWorkScheduleList
{
    private IdentityHashSet schedules= new IdentityHashSet();

    public AbsoluteSlotWorkScheduleList()
    {
    }
    public AbsoluteSlotWorkScheduleList(AbsoluteSlotWorkScheduleList oldAswsl)
    {
        schedules= new IdentityHashSet(oldAswsl.schedules.size());
        for (Iterator it= oldAswsl.schedules.iterator(); it.hasNext();) {
            // Each schedule is cloned and re-added through addSchedule, so the copy's internal ids
            // are renumbered from 0.
            addSchedule((WorkSchedule)((WorkSchedule)it.next()).clone());
        }
    }
    @Override
    public Object clone()
    {
        return new AbsoluteSlotWorkScheduleList(this);
    }
    public void writeSchedules(ObjectOutput out) throws IOException
    {
        // Writes a version marker, then the count, then each schedule; readSchedules reads them
        // back in the same order.
        out.writeInt(0);
        out.writeInt(schedules.size());
        for (Iterator it= schedules.iterator(); it.hasNext(); ) {
            out.writeObject(it.next());
        }
    }
    public void readSchedules(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt();
        // Replaces the current content. Schedules read here keep whatever internal id they carry,
        // because addSchedule is bypassed.
        schedules.clear();
        for (int cnt= in.readInt(); cnt>0; cnt--)
            schedules.add((WorkSchedule)in.readObject());
    }
    public void loadFrom(WorkScheduleList sl)
    {
        schedules.clear();
        ExtIterator it= sl.elements();
        for (it.reset(); it.hasNext(); ) {
            addSchedule((WorkSchedule)it.next());
        }
    }
    
    // schedules methods
    public void addSchedule(WorkSchedule ws)
    {
        // The id is the set size before insertion, so schedules added to an empty set get 0, 1, 2
        // and so on. Re-adding a member that is already present still overwrites its id.
        ws.setInternalId(schedules.size());
        schedules.add(ws);
    }
    public void clearSchedules()
    {
        schedules.clear();
    }
    public void addAllSchedules(Collection sl)
    {
        schedules.addAll(sl);
    }
    /**
     * Performs the same test as containsSchedule.
     */
    public boolean contains(Object slotList)
    {
        return schedules.contains(slotList);
    }

    public boolean containsSchedule(Object ws)
    {
        return schedules.contains(ws);
    }

    /**
     * Returns the first schedule, in set iteration order, whose ranges match, or null if none
     * does.
     */
    public WorkSchedule findMatching(WorkSchedule ws)
    {
        for (Iterator it=schedules.iterator(); it.hasNext();) {
            WorkSchedule match= (WorkSchedule)it.next();
            if (match.hasSameRanges(ws))
                return match;
        }
        return null;
    }
    public WorkSchedule findMatchingInRange(WorkSchedule ws,long start,long end)
    {
        for (Iterator it=schedules.iterator(); it.hasNext();) {
            WorkSchedule match= (WorkSchedule)it.next();
            if (match.hasSameRangesIn(ws,start,end))
                return match;
        }
        return null;
    }

    public WorkSchedule getOrAddSchedule(WorkSchedule ws)
    {
        WorkSchedule match= findMatching(ws);
        if (match==null) {
            // The argument itself is never stored; a copy is added, so callers must use the
            // returned schedule.
            match= new WorkSchedule(ws);
            addSchedule(match);
        }
        return match;
    }

    public WorkSchedule getOrAddInRange(WorkSchedule ws,long start,long end)
    {
        WorkSchedule match= findMatchingInRange(ws,start,end);
        if (match==null) {
            match= new WorkSchedule(ws);
            addSchedule(match);
        }
        return match;
    }

    /**
     * Rebuilds the set from the schedules the slots use, without reassigning internal ids.
     */
    public void collectSchedules(ExtIterator it)
    {
        schedules.clear();
        for (it.reset();it.hasNext();) {
            AbsoluteDateSlot ds= (AbsoluteDateSlot)it.next();
            schedules.add(ds.getWorkSchedule());
        }
    }
    public void pruneSchedules(ExtIterator it)
    {

        IdentityHashSet ss;

        // keep only the exceptions that overlap slots using each schedule
        for (Iterator wsIt=schedules.iterator();wsIt.hasNext();) {
            WorkSchedule ws= (WorkSchedule)wsIt.next();
            ss= new IdentityHashSet();
            for (it.reset();it.hasNext();) {
                AbsoluteDateSlot gds= (AbsoluteDateSlot)it.next();
                if (gds.getWorkSchedule()==ws) {
                    ExtIterator eit= ws.getExceptions().iterator();
                    for (eit.reset();eit.hasNext();) {
                        Slot e= (Slot)eit.next();
                        // The break assumes exceptions are ordered by start. The end test is
                        // inclusive, so an exception ending exactly at the slot start is kept.
                        if (e.getStart()>=gds.getEnd())
                            break;
                        else if (e.getEnd()>=gds.getStart())
                            ss.add(e);
                    }
                }
            }
            // This second pass removes, through the iterator, every exception not collected above.
            ExtIterator eit= ws.getExceptions().iterator();
            for (eit.reset(); eit.hasNext();) {
                if (!ss.contains((Slot)eit.next()))
                    eit.remove();
            }
        }
        
        // collect extents of used Work schedules
        IdentityHashMap wsMap= new IdentityHashMap();
        for (it.reset();it.hasNext();) {
            AbsoluteDateSlot gds= (AbsoluteDateSlot)it.next();
            Slot range= (Slot)wsMap.get(gds.getWorkSchedule());
            if (range==null) {
                // Starts inverted (MAX, MIN) so that the first min and max steps take the slot's
                // own bounds.
                range= new Slot(Long.MAX_VALUE,Long.MIN_VALUE);
                wsMap.put(gds.getWorkSchedule(),range);
            }
            range.setStart(Math.min(range.getStart(),gds.getStart()));
            range.setEnd(Math.max(range.getEnd(),gds.getEnd()));
        }

        // sort ws range slot map
        ArrayList wsEntries= new ArrayList(wsMap.entrySet());
        // Orders the extents by start, then by end.
        Collections.sort(wsEntries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2)
            {
                Slot s1= (Slot) ((Map.Entry)o1).getValue();
                Slot s2= (Slot) ((Map.Entry)o2).getValue();
                if (s1.getStart()==s2.getStart()) {
                    if (s1.getEnd()==s2.getEnd()) {
                        return 0;
                    } else if (s1.getEnd()>s2.getEnd()) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else if (s1.getStart()>s2.getStart()) {
                    return 1;
                } else {
                    return -1;
                }
            }});

        WorkSchedule wsA=null;
        Slot rA=null;
        Iterator iterator=wsEntries.iterator();
        if( iterator.hasNext()){
            Map.Entry entry= (Map.Entry)iterator.next();
            wsA = (WorkSchedule)entry.getKey();
            rA=(Slot)entry.getValue();
        }
        while( iterator.hasNext()){
            Map.Entry entry= (Map.Entry)iterator.next();
            WorkSchedule wsB = (WorkSchedule)entry.getKey();
            Slot rB=(Slot)entry.getValue();
            
            // Neighbours in that order are compared only over the earlier schedule's extent. When
            // they agree, the earlier schedule's slots move to the later one, the later extent
            // grows to cover both, and the earlier schedule is dropped from the set.
            if (wsA.hasSameRangesIn(wsB,rA.getStart(),rA.getEnd())) {
                // redirect slots to the matching schedule
                for (it.reset();it.hasNext();) {
                    AbsoluteDateSlot gds= (AbsoluteDateSlot)it.next();
                    if (gds.getWorkSchedule()==wsA)
                        gds.setWorkSchedule(wsB);
                }

                rB.setStart(Math.min(rB.getStart(),rA.getStart()));
                rB.setEnd(Math.max(rB.getEnd(),rA.getEnd()));
                // remove the redundant schedule
                schedules.remove(wsA);
            }
            // The later schedule becomes the left side of the next comparison, so a chain of
            // matching schedules collapses into the last one.
            wsA = wsB;
            rA=rB;
        }    
    }          
}
