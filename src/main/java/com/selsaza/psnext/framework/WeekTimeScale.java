/*
 * Week time scale: floor truncates the given PlainDate to its week, ceil moves it one week later
 * and roundToUnit one week earlier.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

/**
 * Represents a Week time scale
 */
public class WeekTimeScale extends BuiltInTimeScale
{
  public static final long serialVersionUID = -2923479128948922338L;

  /**
   * Constructs a Week time scale
   */
  public WeekTimeScale(int codeBit)
  {
    // The abbreviation "w" and the caller's code bit identify this scale to the base class.
    super(TimeScale.resources, "Week", "Weeks", "weekLabel", codeBit, "w");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void floor(PlainDate curDate)
  {
    curDate.truncateToWeek();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void ceil(PlainDate date)
  {
    date.add(Calendar.WEEK_OF_YEAR, 1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void roundToUnit(PlainDate date)
  {
    date.add(Calendar.WEEK_OF_YEAR, -1);
  }
}
