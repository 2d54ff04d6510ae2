/*
 * Carries the outcome of updateTimesheetOp: only the failure, if any, which the service reports
 * here instead of throwing.
 */
package com.selsaza.webservices.timesheet;

import com.selsaza.webservices.common.SelsazaExceptionType;

/**
 * Update response of the timesheet service.
 */
public class UpdateTimesheetResponseType {

    protected SelsazaExceptionType exception;

    public SelsazaExceptionType getException() {
        return exception;
    }

    public void setException(SelsazaExceptionType value) {
        this.exception = value;
    }
}
