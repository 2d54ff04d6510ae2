/*
 * Converts between the API's interval codes and framework TimeScale values. Codes 1 to 6 run from
 * hour to year. Each direction throws PSException for a value it does not map, and neither
 * direction maps NONE (0).
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class TimeIntervals {
  public static ResourceBundle res = ExtResourceBundle.forBaseName("api.TimeIntervals");

  public static final int NONE = 0;
  public static final int HOUR = 1;
  public static final int DAY = 2;
  public static final int WEEK = 3;
  public static final int MONTH = 4;
  public static final int QUARTER = 5;
  public static final int YEAR = 6;

  /**
   * Tests each scale's ordinal in turn: passing TimeScale.week.getOrdinal() yields WEEK, which is
   * 3. Any other value throws.
   */
  public static int convertTimeScaleToInterval(int scale) throws PSException {
    int interval;
    if (scale == TimeScale.hour.getOrdinal())
      interval = HOUR;
    else if (scale == TimeScale.day.getOrdinal())
      interval = DAY;
    else if (scale == TimeScale.week.getOrdinal())
      interval = WEEK;
    else if (scale == TimeScale.month.getOrdinal())
      interval = MONTH;
    else if (scale == TimeScale.quarter.getOrdinal())
      interval = QUARTER;
    else if (scale == TimeScale.year.getOrdinal())
      interval = YEAR;
    else
      throw new PSException(res.getString("There_is_not_an_API_TimeIntervals"));

    return interval;
  }

  public static TimeScale convertIntervalToTimeScale(int interval) throws PSException {
    // The day start value never survives to the return for an unknown code, because every case
    // sets its own scale and the default throws. So NONE (0) raises PSException rather than
    // returning day.
    TimeScale scale = TimeScale.day;
    switch (interval) {
      case HOUR:
        scale = TimeScale.hour;
        break;
      case DAY:
        scale = TimeScale.day;
        break;
      case WEEK:
        scale = TimeScale.week;
        break;
      case MONTH:
        scale = TimeScale.month;
        break;
      case QUARTER:
        scale = TimeScale.quarter;
        break;
      case YEAR:
        scale = TimeScale.year;
        break;
      default:
        throw new PSException(res.getString("This_is_not_a_valid_API_TimeIntervals"));
    }

    return scale;
  }
}
