package com.selsaza.psnext.projectplanner;

/**
 * Lets a holder report and switch whether its date range comes from a timesheet or is generated.
 */
public interface UseTimesheetDateRange {
  /**
   * Returns {@code true} if date range is to be from timesheet, and {@code false} otherwise.
   */
  boolean getUseTimesheetDateRange();
  /**
   * Changes whether date range is from timesheet or generated.
   */
  void setUseTimesheetDateRange(boolean useRange);
}
