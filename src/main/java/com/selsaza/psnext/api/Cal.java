package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotArrayList;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * API view of a calendar: seven default weekdays and a list of dated special days, each kept both
 * as entered and as effective after merging with the base calendar. It also carries timesheet
 * status and reason.
 */
public class Cal
{
  public static ResourceBundle res = ExtResourceBundle.getBundle("api.Cal");

  /**
   * Status for working periods.
   */
  public static final int STATUS_WORKING = 0;

  /**
   * Status for periods needing rework.
   */
  public static final int STATUS_REWORK = 1;

  /**
   * Status for work submitted for approval.
   */
  public static final int STATUS_SUBMITTED = 2;

  /**
   * Status for approved work.
   */
  public static final int STATUS_APPROVED = 3;

  /**
   * Status display names.
   */
  public static final String[] StatusName = {res.getString("Working"), res.getString("Rework"),
                                             res.getString("Submitted"), res.getString("Approved")};

  private WorkSchedule workSchedule = null;

  private MergeWorkSchedule mergeWorkSchedule = null;

  private Cal baseCalendar = null;

  /**
   * Indexed 0..6 by day of week minus one; the public accessors take 1..7.
   */
  private CalDay[] defaultDay = new CalDay[] {null, null, null, null, null, null, null};

  private CalDay[] effectiveDefaultDay = new CalDay[] {null, null, null, null, null, null, null};

  private List specialDays = null;

  private List effectiveSpecialDays = null;

  private int status = STATUS_APPROVED;

  private String reason;

  /**
   * Creates a new Cal
   */
  public Cal()
  {
    // Only the no-argument constructor fills every weekday. The other constructors leave slots
    // null unless a schedule fills them.
    for (int i = 0; i < 7; ++i)
    {
      defaultDay[i] = new CalDay();
    }
  }

  public Cal(String calendarName)
  {
    setWorkSchedule(new WorkSchedule(Util.getInstance().getTimeZone(), calendarName));
  }

  public Cal(Cal baseCalendar)
  {
    setBaseCalendar(baseCalendar);
  }

  public Cal(WorkSchedule validWorkSchedule)
  {
    setWorkSchedule(validWorkSchedule);
    // The default days are filled before the special days, but neither depends on the other.
    setDefaultDays(validWorkSchedule);
    setSpecialDays(validWorkSchedule);
  }

  public Cal(MergeWorkSchedule mergeWorkSchedule)
  {
    setMergeWorkSchedule(mergeWorkSchedule);
    // The base schedule is wrapped in its own Cal, which gets default and special days but no
    // merge schedule.
    setBaseCalendar(new Cal(mergeWorkSchedule.getBaseSchedule()));
    setDefaultDays(mergeWorkSchedule.getSchedule());
    setSpecialDays(mergeWorkSchedule.getSchedule());
    setEffectiveDefaultDays(mergeWorkSchedule.getEffectiveSchedule());
    setEffectiveSpecialDays(mergeWorkSchedule.getEffectiveSchedule());
  }

  /**
   * Initialize the special days for this calendar.
   */
  @SuppressWarnings("unchecked")
  private void setSpecialDays(WorkSchedule validSchedule)
  {
    // The list is replaced, not appended to, so a second call drops days from an earlier load. An
    // empty schedule leaves an empty list, not null.
    setSpecialDays(new ArrayList());
    if (validSchedule.getExceptions().isEmpty())
    {
      return;
    }

    ExtIterator it = validSchedule.getExceptions().getIterator();
    it.reset();
    while (it.hasNext())
    {
      Slot s = (Slot) it.next();

      // now s represents a set of working hours
      if (validSchedule.getWorkingTime(s.getStart(), s.getEnd()) > 0)
      {
        // s is exception in one day
        Date day = new Date(s.getStart());
        // represent Slot s in a list of LongSlots bound by maxend
        SlotList gSpecialSlot = validSchedule.getWorkRangesAligned(Client.getTimeZone(), s.getStart(), s.getEnd(), false);
        // create a List of WorkPeriods; because of TZ: We dont know if s.getStart and s.getEnd
        // belong to the same day; Create a list of working hours only
        // for s.getStart.
        List wp = new ArrayList();
        ExtIterator it2 = gSpecialSlot.getIterator();

        while (it2.hasNext())
        {
          LongSlot z = (LongSlot) it2.next();
          WorkPeriod w = null;
          NonWorkPeriod n = null;

          try
          {
            // A positive value marks non-working time, and the value is kept as the non-work id.
            // Zero or less becomes a work period.
            if (z.getValue() > 0)
            { // got non working slot
              n = new NonWorkPeriod(getHours(getAdjustedTime(z.getStart())), getMinutes(getAdjustedTime(z.getStart())),
                                    getHours(getAdjustedTime(z.getEnd())), getMinutes(getAdjustedTime(z.getEnd())));
              n.setNonWorkId(z.getValue());
            }
            else
            {
              w = new WorkPeriod(getHours(getAdjustedTime(z.getStart())), getMinutes(getAdjustedTime(z.getStart())),
                                 getHours(getAdjustedTime(z.getEnd())), getMinutes(getAdjustedTime(z.getEnd())));
            }
          }
          catch (InvalidDataException e)
          {
            // An out-of-range hour or minute is only reported. A null period is then added to the
            // list.
            Verify.assertTrue(false, "Invalid hour or minute data in Calendar.setSpecialDays");
          }

          if (n != null)
          {
            wp.add(n);
          }
          else
          {
            wp.add(w);
          }
        }
        CalDay cd = new CalDay(day, wp);
        getSpecialDays().add(cd);
      }
      else
      {

        // A slot with no working time becomes one CalDay per calendar-day step from its start up to its
        // end. For example, a slot that starts at 00:00 and ends three days later gives three
        // days. Each step advances one calendar day in the client time zone.
        for (long jj = s.getStart(); jj < s.getEnd(); jj = nextDay(jj)) // 1 day
        {
          Date day = new Date(jj);
          CalDay cd = new CalDay(day, null);

          if (s instanceof LongSlot)
          {
            try
            {
              // An all-zero non-work period stands for the whole day being non-working, tagged
              // with the slot's id. This only happens for LongSlot. Any other slot gives a day
              // with null periods.
              NonWorkPeriod np = new NonWorkPeriod(0, 0, 0, 0);
              np.setNonWorkId(((LongSlot) s).getValue());
              cd.addNonWorkPeriod(np);
            }
            catch (InvalidDataException e)
            {
            }
          }
          getSpecialDays().add(cd);

        }

      }

    }
  }

  /**
   * Initialize the effective special days for this calendar.
   */
  @SuppressWarnings("unchecked")
  private void setEffectiveSpecialDays(WorkSchedule validSchedule)
  {
    // As in setSpecialDays, the list is replaced first, so an empty schedule leaves an empty list.
    // Initialize the list for the effective special days
    setEffectiveSpecialDays(new ArrayList());
    if (validSchedule.getExceptions().isEmpty())
    {
      // There are no effective special days - return
      return;
    }

    ExtIterator it = validSchedule.getExceptions().getIterator();
    it.reset();
    while (it.hasNext())
    {
      Slot s = (Slot) it.next();

      // now s represents a set of working hours
      if (validSchedule.getWorkingTime(s.getStart(), s.getEnd()) > 0)
      {
        // s is exception in one day
        Date day = new Date(s.getStart());
        // represent Slot s in a list of LongSlots bound by maxend
        SlotList gSpecialSlot = validSchedule.getWorkRangesAligned(Client.getTimeZone(), s.getStart(), s.getEnd(), false);
        // create a List of WorkPeriods; because of TZ: We dont know if s.getStart and s.getEnd
        // belong to the same day; Create a list of working hours only
        // for s.getStart.
        List wp = new ArrayList();
        ExtIterator it2 = gSpecialSlot.getIterator();

        while (it2.hasNext())
        {
          LongSlot z = (LongSlot) it2.next();
          WorkPeriod w = null;
          NonWorkPeriod n = null;

          try
          {
            if (z.getValue() > 0)
            { // got non working slot
              n = new NonWorkPeriod(getHours(getAdjustedTime(z.getStart())), getMinutes(getAdjustedTime(z.getStart())),
                                    getHours(getAdjustedTime(z.getEnd())), getMinutes(getAdjustedTime(z.getEnd())));
              n.setNonWorkId(z.getValue());
            }
            else
            {
              w = new WorkPeriod(getHours(getAdjustedTime(z.getStart())), getMinutes(getAdjustedTime(z.getStart())),
                                 getHours(getAdjustedTime(z.getEnd())), getMinutes(getAdjustedTime(z.getEnd())));
            }
          }
          catch (InvalidDataException e)
          {
            Verify.assertTrue(false, "Invalid hour or minute data in Calendar.setEffectiveSpecialDays");
          }

          if (n != null)
          {
            wp.add(n);
          }
          else
          {
            wp.add(w);
          }
        }
        CalDay cd = new CalDay(day, wp);
        getEffectiveSpecialDays().add(cd);
      }
      else
      {

        for (long jj = s.getStart(); jj < s.getEnd(); jj = nextDay(jj)) // 1 day
        {
          Date day = new Date(jj);
          CalDay cd = new CalDay(day, null);

          if (s instanceof LongSlot)
          {
            try
            {
              NonWorkPeriod np = new NonWorkPeriod(0, 0, 0, 0);
              np.setNonWorkId(((LongSlot) s).getValue());
              cd.addNonWorkPeriod(np);
            }
            catch (InvalidDataException e)
            {
            }
          }
          getEffectiveSpecialDays().add(cd);
        }
      }
    }

  }

  private long nextDay(long time)
  {
    Calendar c = Calendar.getInstance(Client.getTimeZone());
    c.setTimeInMillis(time);
    c.add(Calendar.DAY_OF_MONTH, 1);
    return c.getTimeInMillis();
  }

  private long getAdjustedTime(long time)
  {
    // Only the raw offset is added, never the daylight-saving offset. During summer time the
    // computed hours can be off by one.
    return time + Client.getTimeZone().getRawOffset();
  }

  private int getHours(long timeInMillis)
  {
    // This gives the hour of day in 0..23, using ms per day and ms per hour. For example,
    // 90,000,000 ms (25 h) gives hour 1. A negative adjusted time gives a negative hour.
    return (int) ((timeInMillis % (24L * 60L * 60L * 1000)) / (60L * 60L * 1000));
  }

  private int getMinutes(long timeInMillis)
  {
    // This gives the minute within the hour, 0..59. For example, 5,400,000 ms (1.5 h) gives 30.
    return (int) ((timeInMillis % (60L * 60L * 1000)) / (60L * 1000));
  }

  /**
   * Initialize the default days for this calendar.
   */
  @SuppressWarnings("unchecked")
  private void setDefaultDays(WorkSchedule validSchedule)
  {
    // i is passed to getDayRanges as 0..6 and stored at the same index, so the accessors' dayOfWeek
    // 1 maps to this i=0.
    for (int i = 0; i < 7; ++i)
    {
      SlotLinkedList dayList = validSchedule.getDayRanges(Client.getTimeZone(), i);

      if (dayList.isEmpty())
      {
        // no working slots!
        // create a temporary slot array list shifted by the raw time zone offset.
        SlotArrayList dc = (SlotArrayList) validSchedule.getWeekSlots().clone();
        int tz = Util.getInstance().getTimeZone().getRawOffset();
        dc.shift(tz);

        // bounds of the matching weekday in the first week after the epoch
        long s = ((i + 3) % 7) * 86400000L;
        long e = s + 86400000L;

        // look for a slot of the default schedule covering the middle of that day
        ExtIterator it = dc.getIterator();
        boolean slotFound = false;
        Slot foundSlot = null;

        while (it.hasNext())
        {
          foundSlot = (Slot) it.next();
          if (foundSlot.contains((s + e) / 2))
          {
            slotFound = true;
            break;
          }
        }

        if (slotFound)
        {
          defaultDay[i] = new CalDay();
          if (foundSlot instanceof LongSlot)
          {
            try
            {
              NonWorkPeriod np = new NonWorkPeriod(0, 0, 0, 0);
              np.setNonWorkId(((LongSlot) foundSlot).getValue());
              defaultDay[i].addNonWorkPeriod(np);
            }
            catch (InvalidDataException e1)
            {
            }
          }
        }
        else
        {
          // No default slot covers the middle of the day, so the weekday is left null. Callers of
          // getDefaultDay must handle null.
          defaultDay[i] = null;
        }
      }
      else
      {
        CalDay cd = null;
        List periods = new ArrayList();
        ExtIterator it = dayList.getIterator();
        it.reset();

        while (it.hasNext())
        {
          LongSlot ls = (LongSlot) it.next();

          // Zero-length slots are skipped so they yield no empty periods.
          if (ls.getStart() == ls.getEnd())
          {
            continue;
          }

          WorkPeriod w = null;
          NonWorkPeriod n = null;

          try
          {
            if (ls.getValue() > 0)
            { // got non working slot
              n = new NonWorkPeriod(getHours(getAdjustedTime(ls.getStart())), getMinutes(getAdjustedTime(ls.getStart())),
                                    getHours(getAdjustedTime(ls.getEnd())), getMinutes(getAdjustedTime(ls.getEnd())));
              n.setNonWorkId(ls.getValue());
            }
            else
            {
              w = new WorkPeriod(getHours(getAdjustedTime(ls.getStart())), getMinutes(getAdjustedTime(ls.getStart())),
                                 getHours(getAdjustedTime(ls.getEnd())), getMinutes(getAdjustedTime(ls.getEnd())));
            }
          }
          catch (InvalidDataException e)
          {
            Verify.assertTrue(false, "Invalid hour or minute data in Calendar.setDefaultDays");
          }

          if (n != null)
          {
            periods.add(n);
          }
          else
          {
            periods.add(w);
          }
        }
        cd = new CalDay(periods);
        defaultDay[i] = cd;
      }
    }
  }

  /**
   * Initialize the effective default days for this calendar.
   */
  @SuppressWarnings("unchecked")
  private void setEffectiveDefaultDays(WorkSchedule validSchedule)
  {
    // Unlike setDefaultDays, an empty day list gives a CalDay with an empty period list, never
    // null and with no default-slot lookup.
    for (int i = 0; i < 7; ++i)
    {
      SlotLinkedList dayList = validSchedule.getDayRanges(Client.getTimeZone(), i);

      CalDay cd = null;
      List periods = new ArrayList();
      ExtIterator it = dayList.getIterator();
      it.reset();

      while (it.hasNext())
      {
        LongSlot ls = (LongSlot) it.next();

        if (ls.getStart() == ls.getEnd())
        {
          continue;
        }

        WorkPeriod w = null;
        NonWorkPeriod n = null;

        try
        {
          if (ls.getValue() > 0)
          { // got non working slot
            n = new NonWorkPeriod(getHours(getAdjustedTime(ls.getStart())), getMinutes(getAdjustedTime(ls.getStart())),
                                  getHours(getAdjustedTime(ls.getEnd())), getMinutes(getAdjustedTime(ls.getEnd())));
            n.setNonWorkId(ls.getValue());
          }
          else
          {
            w = new WorkPeriod(getHours(getAdjustedTime(ls.getStart())), getMinutes(getAdjustedTime(ls.getStart())),
                               getHours(getAdjustedTime(ls.getEnd())), getMinutes(getAdjustedTime(ls.getEnd())));
          }
        }
        catch (InvalidDataException e)
        {
          Verify.assertTrue(false, "Invalid hour or minute data in Calendar.setDefaultDays");
        }

        if (n != null)
        {
          periods.add(n);
        }
        else
        {
          periods.add(w);
        }
      }
      cd = new CalDay(periods);
      effectiveDefaultDay[i] = cd;
    }

  }

  /**
   * Get the Name for this Calendar.
   */
  public String getName()
  {
    if (getWorkSchedule() != null)
    {
      return getWorkSchedule().getName();
    }
    return null;
  }

  /**
   * Get the BaseCalendar for this Calendar.
   */
  public Cal getBaseCalendar()
  {
    return baseCalendar;
  }

  /**
   * Get the CalDay for a day of the week.
   *
   * @param dayOfWeek the day of the week to get the CalDay for
   */
  public CalDay getDefaultDay(int dayOfWeek)
  {
    // dayOfWeek must be 1..7. Other values throw ArrayIndexOutOfBoundsException, whereas
    // setDefaultDay ignores them.
    return defaultDay[dayOfWeek - 1];
  }

  /**
   * Get the special days for this Calendar.
   */
  public List getSpecialDays()
  {
    return specialDays;
  }

  /**
   * Get the effective CalDay for a day of the week.
   *
   * @param dayOfWeek the day of the week to get the CalDay for
   */
  public CalDay getEffectiveDefaultDay(int dayOfWeek)
  {
    // The array is all null unless it was built from a MergeWorkSchedule.
    return effectiveDefaultDay[dayOfWeek - 1];
  }

  /**
   * Get the effective special days for this Calendar.
   */
  public List getEffectiveSpecialDays()
  {
    return effectiveSpecialDays;
  }

  /**
   * Set the Name for this Calendar.
   */
  public void setName(String name)
  {
    if (getWorkSchedule() != null)
    {
      getWorkSchedule().setName(name);
    }
  }

  /**
   * Set the BaseCalendar for this Calendar.
   */
  public void setBaseCalendar(Cal baseCalendar)
  {
    this.baseCalendar = baseCalendar;
  }

  /**
   * Set the CalDay for a day of the week.
   *
   * @param dayOfWeek The id of the day of the week
   * @param calday    The new CalDay
   */
  public void setDefaultDay(int dayOfWeek, CalDay calday)
  {
    // Out-of-range days are silently ignored.
    if (dayOfWeek >= 1 && dayOfWeek <= 7)
    {
      defaultDay[dayOfWeek - 1] = calday;
    }
  }

  /**
   * Set the special days for this Calendar.
   */
  public void setSpecialDays(List specialDays)
  {
    this.specialDays = specialDays;
  }

  /**
   * Get the status for this timesheet calendar.
   *
   * @return the status
   */
  public int getStatus()
  {
    return status;
  }

  /**
   * Set the status for this timesheet calendar.
   *
   * @param status the status
   */
  public void setStatus(int status)
  {
    this.status = status;
  }

  /**
   * Get the reason for this timesheet calendar.
   *
   * @return the reason
   */
  public String getReason()
  {
    return reason;
  }

  /**
   * Set the reason for this timesheet calendar.
   *
   * @param reason the reason
   */
  public void setReason(String reason)
  {
    this.reason = reason;
  }

  private void setEffectiveSpecialDays(List list)
  {
    this.effectiveSpecialDays = list;
  }

  public MergeWorkSchedule getMergeWorkSchedule()
  {
    return mergeWorkSchedule;
  }

  public WorkSchedule getWorkSchedule()
  {
    return workSchedule;
  }

  public void setMergeWorkSchedule(MergeWorkSchedule mergeWorkSchedule)
  {
    this.mergeWorkSchedule = mergeWorkSchedule;
  }

  public void setWorkSchedule(WorkSchedule workSchedule)
  {
    this.workSchedule = workSchedule;
  }

  /**
   * Method that updates all the API specific members.
   *
   * @param x the calendar input. Use this parameter to fill-in the other members.
   */
  public void mergeFrom(CalendarInputs x)
  {
    setMergeWorkSchedule(x.getSchedule());
    // These steps mirror the MergeWorkSchedule constructor, but they also copy status and reason
    // from the inputs.
    setBaseCalendar(new Cal(getMergeWorkSchedule().getBaseSchedule()));
    setDefaultDays(getMergeWorkSchedule().getSchedule());
    setSpecialDays(getMergeWorkSchedule().getSchedule());
    setEffectiveDefaultDays(getMergeWorkSchedule().getEffectiveSchedule());
    setEffectiveSpecialDays(getMergeWorkSchedule().getEffectiveSchedule());
    setStatus(x.getStatus());
    setReason(x.getReason());
  }
}
