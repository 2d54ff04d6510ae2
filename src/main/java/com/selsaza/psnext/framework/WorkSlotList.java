/*
 * A list of time slots measured in a schedule's work time. Slots are added as plain start/end
 * ranges, and a schedule passed when adding is not stored. totalDuration, durationBetween and
 * findEndTime take a schedule at call time and add up each slot's work milliseconds under it. The
 * external form writes an int 0 ahead of the superclass data.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *    A list of work slots.
 */

public class WorkSlotList extends SlotLinkedList {
   public static final long serialVersionUID = 2713449292833131617L;

   public WorkSlotList() {
   }

   //----------------------------------------------------------------------
   // External format
   //

   @Override
   public void writeExternal(ObjectOutput oos)
      throws IOException
   {
      // readExternal reads and discards this int before the superclass data, so both methods must
      // keep the same order.
      oos.writeInt(0);
      super.writeExternal(oos);
   }

   @Override
   public void readExternal(ObjectInput ois)
      throws IOException, ClassNotFoundException
   {
      ois.readInt();
      super.readExternal(ois);
   }

   public void addRange(long start, long end) {

      super.add2(new Slot(start, end));
   }

   /**
    * ws is ignored; only the range is recorded.
    */
   public void addScheduledRange(long start, long end, WorkSchedule ws) {
      addRange(start, end);
   }

   public final void addScheduledSlot(Slot s, WorkSchedule ws) {
      addScheduledRange(s.getStart(), s.getEnd(), ws);
   }

   public long totalDuration(WorkSchedule ws) {
      long dur = 0;
      Slot curSlot;
      ExtIterator iter = iterator();

      for (iter.reset(); iter.hasNext();) {
         curSlot = (Slot)iter.next();
         dur += ws.workMillisBetweenDefault(curSlot.getStart(), curSlot.getEnd());

      }
      return dur;
   }

   public long durationBetween(WorkSchedule ws, long start, long end) {
      long dur = 0;
      Slot curSlot;
      ExtIterator iter = iterator();

      for (iter.reset(); iter.hasNext();) {
         curSlot = (Slot)iter.next();

         // The early return treats slots as ordered by start: once a slot begins at or after end,
         // no later slot is counted.
         if (start >= curSlot.getEnd())
            continue;
         else if (end <= curSlot.getStart())
            return dur;

         // Each slot is clipped to the query range; for example, slot 10..20 with range 15..30
         // counts only 15..20.
         long slotStart = Math.max(curSlot.getStart(), start);
         long slotEnd = Math.min(curSlot.getEnd(), end);

         dur += ws.workMillisBetweenDefault(slotStart, slotEnd);

      }
      return dur;
   }

   public long findEndTime(WorkSchedule ws, long remaining) {
      Slot s = null;
      ExtIterator iter = iterator();

      // Subtract each slot's work time until the remaining amount is used up.
      for (iter.reset(); iter.hasNext();) {
         s = (Slot)iter.next();
         // Example: with remaining at 5 hours and slots holding 3 and 4 hours of work, remaining
         // goes to 2 and then to -2, so the second branch gets the 2-hour overshoot as a negative
         // amount.
         remaining -= ws.workMillisBetweenDefault(s.getStart(), s.getEnd());

         if (remaining == 0)
            return s.getEnd();
         else if (remaining < 0)
            return ws.nextWorkStart(s.getEnd(), remaining, false);
      }

      // An empty list gives 0. If the slots hold less work than requested, the end of the last
      // slot is returned.
      return (s == null) ? 0 : s.getEnd();
   }
}
