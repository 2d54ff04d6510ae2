/*
 * Sends a changed timesheet to updateTimesheetOp under the session key from a login, with a
 * boolean option.
 */
package com.selsaza.webservices.timesheet;

/**
 * Update request of the timesheet service.
 */
public class UpdateTimesheetType {

    protected String sessionKey;
    /**
     * Defaults to false; ReadTimesheetType carries the same flag for reads.
     */
    protected boolean createConcurrencyCheckpoint;
    /**
     * A TimesheetType of the shape readTimesheetOp returns; null until set.
     */
    protected TimesheetType timesheet;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String value) {
        this.sessionKey = value;
    }

    public boolean isCreateConcurrencyCheckpoint() {
        return createConcurrencyCheckpoint;
    }

    public void setCreateConcurrencyCheckpoint(boolean value) {
        this.createConcurrencyCheckpoint = value;
    }

    public TimesheetType getTimesheet() {
        return timesheet;
    }

    public void setTimesheet(TimesheetType value) {
        this.timesheet = value;
    }
}
