/*
 * Gives access to a single work schedule through getWorkSchedule.
 */
package com.selsaza.psnext.framework;

public interface WorkScheduleProvider {
  public WorkSchedule getWorkSchedule();
}
