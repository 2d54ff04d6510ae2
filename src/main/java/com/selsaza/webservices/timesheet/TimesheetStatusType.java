package com.selsaza.webservices.timesheet;

/**
 * Status of a timesheet.
 */
public enum TimesheetStatusType {

    NONE,
    WORKING,
    REWORK,
    SUBMITTED,
    REVIEWED,
    APPROVED,
    LOCKED;
}
