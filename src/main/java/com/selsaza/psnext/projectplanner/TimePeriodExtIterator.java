package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.util.TimeZone;

/**
 * Iterates endlessly over consecutive time periods defined by a TimeScale, starting at the period
 * that contains the start time.  reset() goes back to the first period, so the same periods can be
 * iterated over several times.
 */
public class TimePeriodExtIterator extends ExtIteratorAdapter
{
  private TimeScale timeScale;
  private TimeZone timeZone;
  private long startMillis;
  private PlainDate cursor;
  private Integer weekStartDay;

  public TimePeriodExtIterator(TimeScale timeScale, TimeZone timeZone, long startMillis)
  {
    this.timeScale = timeScale;
    this.timeZone = timeZone;
    this.startMillis = startMillis;
    cursor = new PlainDate(timeZone);
  }

  @Override
  public Object clone()
  {
    TimePeriodExtIterator clone =
        new TimePeriodExtIterator(timeScale, timeZone, startMillis);
    // The clone gets its own cursor at the same position, so the two iterators move independently.
    if (weekStartDay != null)
    {
      clone.setWeekStartDay(weekStartDay);
    }
    clone.cursor.setMillis(cursor.getMillis());
    return clone;
  }

  /**
   * This changes the first day of this iterator's cursor, which moves where week periods begin on the
   * next reset().
   */
  public void setWeekStartDay(int startDay)
  {
    weekStartDay = startDay;
    cursor.setFirstDayOfWeek(startDay);
  }


  @Override
  public void reset()
  {
    cursor.setMillis(startMillis);
    // Flooring puts the first period at the start of the unit containing startMillis, e.g. a start
    // on a Wednesday with a week scale goes back to the start of that week.
    timeScale.floor(cursor);
  }

  /**
   * Returns the current period without advancing the iterator.
   */
  @Override
  public Object peek()
  {
    // The period end is found by moving the cursor and then restoring it, so peek() leaves the
    // iterator where it was.
    long start = cursor.getMillis();
    timeScale.ceil(cursor);
    Slot slot = new Slot(start,cursor.getMillis());
    cursor.setMillis(start);
    return slot;
  }

  @Override
  public boolean hasNext()
  {
    // just iterate forever...
    return true;
  }

  @Override
  public Object next()
  {
    // The cursor is left at the end of the returned slot, which is the start of the next period.
    long start = cursor.getMillis();
    timeScale.ceil(cursor);
    return new Slot(start,cursor.getMillis());
  }

}
