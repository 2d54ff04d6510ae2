package com.selsaza.psnext.api;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A CalDay represents the schedule for a day. It consists of a date and
 * a list of WorkPeriods.
 */
public class CalDay
{
  public static ResourceBundle res = ExtResourceBundle.getBundle("api.CalDay");

  private Date day;

  private List workPeriods;

  public CalDay()
  {
  }

  public CalDay(Date d, List w)
  {
    setDay(d);
    setWorkPeriods(w);
  }

  public CalDay(List periods)
  {
    setWorkPeriods(periods);
  }

  /**
   * Get the day that this CalDay represents.
   */
  public Date getDay()
  {
    return day;
  }

  public void addWorkPeriod(WorkPeriod workperiod)
  {
    // NonWorkPeriod is a WorkPeriod, so this check stops it entering through this method;
    // non-working time must use addNonWorkPeriod.
    if (workperiod instanceof NonWorkPeriod)
    {
      throw new InvalidParameterException(res.getString("NonWorkPeriod_passed_to_addWorkPeriod_"));
    }

    // The list is created lazily. A CalDay built with a null list gains one on its first add.
    if (getWorkPeriods() == null)
    {
      setWorkPeriods(new ArrayList());
    }
    getWorkPeriods().add(workperiod);
  }

  public void addNonWorkPeriod(NonWorkPeriod nonWorkPeriod)
  {
    if (getWorkPeriods() == null)
    {
      setWorkPeriods(new ArrayList());
    }
    // Non-work periods share the workPeriods list, so readers must check each element's type.
    getWorkPeriods().add(nonWorkPeriod);
  }

  /**
   * Get the work periods for this day.
   */
  public List getWorkPeriods()
  {
    return workPeriods;
  }

  /**
   * Set the day that this CalDay represents.
   */
  public void setDay(Date day)
  {
    this.day = day;
  }

  /**
   * Set the work periods for this day.
   */
  public void setWorkPeriods(List periods)
  {
    this.workPeriods = periods;
  }

}
