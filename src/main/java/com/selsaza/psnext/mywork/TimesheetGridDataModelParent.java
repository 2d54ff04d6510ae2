package com.selsaza.psnext.mywork;

/**
 * Callback for the owner of a timesheet grid data model.
 */
public interface TimesheetGridDataModelParent {
  public void refreshData();

  public boolean isModified();
}
