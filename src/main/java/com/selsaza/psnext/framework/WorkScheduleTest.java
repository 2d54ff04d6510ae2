package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.SlotLinkedList;

import java.util.TimeZone;

import junit.framework.TestCase;

/**
 * <B>WorkSchedule Unit Tester</B>
 *
 * @see WorkSchedule
 */
public class WorkScheduleTest extends TestCase {
   /**
    * Fixture: three calendars that all get identical exceptions, so only their base working time
    * differs.
    */
   public TimeZone tz;
   public WorkSchedule defWS;
   public WorkSchedule allhoursWS;
   public WorkSchedule emptyWS;
   public Criteria crit;
   public FieldDateData.StyleDateFormat df;
   public long sdate, edate;

   /**
    * The container is created only when none exists, but tearDown always clears it.
    */
   public void setUp() {
      // Set up a container for the test; it is cleared again in tearDown.
      if (StaticContainer.getCurrentContainer() == null)
         StaticContainer.createExclusiveContainer();

      tz = new PlainTimeZone();
      defWS = new WorkSchedule(tz, "Default");
      allhoursWS = WorkSchedule.createDefault();
      allhoursWS.setName("All");
      emptyWS = new WorkSchedule(tz, "Empty");
      // emptyWS starts with no working time at all.
      emptyWS.clear();

      crit = new WorkSchedule.WorkCriteria();

      df = new FieldDateData.StyleDateFormat(3, 3, true);

      final int    MILLIS_PER_DAY = (24 * 60 * 60 * 1000);
      final int    MILLIS_PER_HOUR = (60 * 60 * 1000);

      PlainDate start = new PlainDate(tz);

      // Floor to the start of the day.
      TimeScale.day.floor(start);

      sdate = start.getTimeInMillis();

      // 50 cycles of 8 days each: day 0 fully off, day 4 working 10:00 to 14:00; edate ends 400
      // days after sdate.
      for (int i = 0; i < 50; ++i) {
         // This day has all time off.
         long day1 = start.getTimeInMillis();
         long day2 = day1 + MILLIS_PER_DAY;

         // We're going to make this everything off.
         defWS.addExceptionRanges(tz, day1, day2, new SlotLinkedList());

         // Also do it for the other calendars.
         allhoursWS.addExceptionRanges(tz, day1, day2, new SlotLinkedList());
         emptyWS.addExceptionRanges(tz, day1, day2, new SlotLinkedList());

         // Skip ahead four days.
         start.addDays(4);

         // All three calendars: work from 10:00 to 14:00 on this day.

         final int FOURTEEN_HOURS = 14 * MILLIS_PER_HOUR;

         day1 = start.getTimeInMillis();
         day2 = day1 + MILLIS_PER_DAY;

         SlotLinkedList tempSlots = new SlotLinkedList();

         // The slot runs from day1 + 10h (14h - 4h) to day2 - 10h (24h - 14h), which is 10:00 to
         // 14:00 on that day.
         tempSlots.add2(new LongSlot(day1
                   + FOURTEEN_HOURS - (4 * MILLIS_PER_HOUR), day2
                   - (MILLIS_PER_DAY - FOURTEEN_HOURS),
                -1L));

         defWS.addExceptionRanges(tz, day1, day2, tempSlots);

         tempSlots = new SlotLinkedList();

         tempSlots.add2(new LongSlot(day1
                   + FOURTEEN_HOURS - (4 * MILLIS_PER_HOUR), day2
                   - (MILLIS_PER_DAY - FOURTEEN_HOURS),
                -1L));

         allhoursWS.addExceptionRanges(tz, day1, day2, tempSlots);

         tempSlots = new SlotLinkedList();

         tempSlots.add2(new LongSlot(day1
                   + FOURTEEN_HOURS - (4 * MILLIS_PER_HOUR), day2
                   - (MILLIS_PER_DAY - FOURTEEN_HOURS),
                -1L));

         emptyWS.addExceptionRanges(tz, day1, day2, tempSlots);

         // Skip ahead four days.
         start.addDays(4);
      }

      // The end of the range covered by the exceptions.
      edate = start.getTimeInMillis();
   }

   public void tearDown() {

      StaticContainer.clearExclusiveContainer();
   }
}
