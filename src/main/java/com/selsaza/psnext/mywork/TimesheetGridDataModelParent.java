package com.selsaza.psnext.mywork;

/**
 * Callback for the owner of a timesheet grid data model.
 */
public interface TimesheetGridDataModelParent {
  public void refreshData();

  public boolean isModified();

  /** True when the owner shows the timesheet without editing: every row is drawn locked. */
  public boolean isReadOnly();
}
