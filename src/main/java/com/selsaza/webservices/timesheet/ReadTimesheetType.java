/*
 * Asks readTimesheetOp for one resource's timesheet between a start date and an end date, using
 * the session key from a login. It also sets the interval for distributed values and two boolean
 * options.
 */
package com.selsaza.webservices.timesheet;

import com.selsaza.webservices.common.DistributionIntervalType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Read request of the timesheet service.
 */
public class ReadTimesheetType {

    protected String sessionKey;
    protected String resourceID;
    protected XMLGregorianCalendar startDate;
    protected XMLGregorianCalendar endDate;
    /**
     * Primitive boolean, so it defaults to false and an unset value cannot be told apart from an
     * explicit false.
     */
    protected boolean getExactlyOnePeriod;
    /**
     * One of HOUR through YEAR; null leaves the interval unset.
     */
    protected DistributionIntervalType distributionInterval;
    /**
     * Also defaults to false; UpdateTimesheetType carries the same flag for updates.
     */
    protected boolean createConcurrencyCheckpoint;

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String value) {
        this.sessionKey = value;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String value) {
        this.resourceID = value;
    }

    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

    public boolean isGetExactlyOnePeriod() {
        return getExactlyOnePeriod;
    }

    public void setGetExactlyOnePeriod(boolean value) {
        this.getExactlyOnePeriod = value;
    }

    public DistributionIntervalType getDistributionInterval() {
        return distributionInterval;
    }

    public void setDistributionInterval(DistributionIntervalType value) {
        this.distributionInterval = value;
    }

    public boolean isCreateConcurrencyCheckpoint() {
        return createConcurrencyCheckpoint;
    }

    public void setCreateConcurrencyCheckpoint(boolean value) {
        this.createConcurrencyCheckpoint = value;
    }
}
