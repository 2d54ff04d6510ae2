package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.SlotLinkedList;

import java.util.TimeZone;

import junit.framework.TestCase;

/**
 * Test fixture for the time axis: sets up a sandbox and a work schedule with one exception day
 * every week over 100 weeks.
 */

public class TimeAxisTest extends TestCase
{

  public Sandbox sandbox;
  public TimeZone timeZone;
  public WorkSchedule workSchedule;
  public long startMillis;
  public long endMillis;

  public void setUp()
  {
    // initialize the static container for tests
    if(StaticContainer.getCurrentContainer() == null)
    {
      StaticContainer.createExclusiveContainer();
    }

    sandbox = new Sandbox();
    // reset the work schedule list
    sandbox.getWorkScheduleList().clear();

    timeZone = new PlainTimeZone();
    workSchedule = new WorkSchedule(timeZone,"Test");

    // The cursor is floored to the day and then rounded to the year, so the exceptions start at a
    // year boundary in the plain time zone.
    PlainDate cursor = new PlainDate(timeZone);
    TimeScale.day.floor(cursor);
    TimeScale.year.roundToUnit(cursor);
    startMillis = cursor.getTimeInMillis();

    for(int i = 0; i < 100; i++)
    {
      long start = cursor.getTimeInMillis();
      // one day in milliseconds
      long end = start + 86400000L;

      workSchedule.addExceptionRanges(timeZone,start,end,new SlotLinkedList());
      cursor.addDays(7);
    }
    // After 100 steps of 7 days, endMillis is 700 days after startMillis; it is the start of the
    // week after the last exception, not the end of that exception day.
    endMillis = cursor.getTimeInMillis();
  }

  public void tearDown() throws Exception
  {
    StaticContainer.clearExclusiveContainer();
  }
}
