/*
 * Pairs an API timesheet with the distribution interval it was read at; readTimesheetOp stores it
 * as a concurrency checkpoint and updateTimesheetOp reuses its timesheet.
 */
package com.selsaza.psnext.webservices.timesheet;

import com.selsaza.psnext.api.Timesheet;

public class WebServiceTimesheet {
  private Timesheet apiTimesheet;
  private int distributionType;

  public WebServiceTimesheet(Timesheet timesheet, int distributionType) {
    this.apiTimesheet = timesheet;
    this.distributionType = distributionType;
  }

  public Timesheet getApiTimesheet() {
    return apiTimesheet;
  }

  public int getDistributionType() {
    return distributionType;
  }

}
