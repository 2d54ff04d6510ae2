/*
 * Holds one resource's timesheet for a period. It names the resource by name, text ID, a double
 * IID and organization, and holds the sheet's status, the start and end of the period, and the
 * assignment rows. ReadTimesheetResponseType returns it, and UpdateTimesheetType sends it back.
 */
package com.selsaza.webservices.timesheet;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A resource's timesheet for a period.
 */
public class TimesheetType {

    protected String resource;
    protected String resourceID;
    /**
     * A double that defaults to 0.0, set independently of the text resourceID.
     */
    protected double resourceIID;
    protected String resourceOrganization;
    /**
     * One of NONE through LOCKED; null means no status was given, which differs from NONE.
     */
    protected TimesheetStatusType status;
    /**
     * Nothing here checks that periodStart comes before periodEnd; both stay null until set.
     */
    protected XMLGregorianCalendar periodStart;
    protected XMLGregorianCalendar periodEnd;
    protected List<TimesheetAssignmentType> timesheetAssignmentList;

    public String getResource() {
        return resource;
    }

    public void setResource(String value) {
        this.resource = value;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String value) {
        this.resourceID = value;
    }

    public double getResourceIID() {
        return resourceIID;
    }

    public void setResourceIID(double value) {
        this.resourceIID = value;
    }

    public String getResourceOrganization() {
        return resourceOrganization;
    }

    public void setResourceOrganization(String value) {
        this.resourceOrganization = value;
    }

    public TimesheetStatusType getStatus() {
        return status;
    }

    public void setStatus(TimesheetStatusType value) {
        this.status = value;
    }

    public XMLGregorianCalendar getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(XMLGregorianCalendar value) {
        this.periodStart = value;
    }

    public XMLGregorianCalendar getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(XMLGregorianCalendar value) {
        this.periodEnd = value;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<TimesheetAssignmentType> getTimesheetAssignmentList() {
        // Built on first call, so this getter never returns null. Each later call returns the same
        // list, and with no setter, adding to that list is the only way to fill the rows.
        if (timesheetAssignmentList == null) {
            timesheetAssignmentList = new ArrayList<TimesheetAssignmentType>();
        }
        return timesheetAssignmentList;
    }
}
