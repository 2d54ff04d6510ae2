/*
 * Carries the result of readTimesheetOp: the timesheet that was read and, separately, any failure
 * the service reports instead of throwing.
 */
package com.selsaza.webservices.timesheet;

import com.selsaza.webservices.common.SelsazaExceptionType;

/**
 * Read response of the timesheet service.
 */
public class ReadTimesheetResponseType {

    /**
     * Both fields start null; check this one before using timesheet.
     */
    protected SelsazaExceptionType exception;
    protected TimesheetType timesheet;

    public SelsazaExceptionType getException() {
        return exception;
    }

    public void setException(SelsazaExceptionType value) {
        this.exception = value;
    }

    public TimesheetType getTimesheet() {
        return timesheet;
    }

    public void setTimesheet(TimesheetType value) {
        this.timesheet = value;
    }
}
