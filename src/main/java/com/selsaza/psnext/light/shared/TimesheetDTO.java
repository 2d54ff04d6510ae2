/*
 * Holds one resource's timesheet for a period: who it is for, the period bounds, status, a
 * read-only flag and the ordered list of assignment rows. The list is created empty at
 * construction, rows can be looked up by task Iid, and shallowCopyFrom takes over every field of
 * another timesheet by reference.
 */
package com.selsaza.psnext.light.shared;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

public class TimesheetDTO implements Serializable {
    private static final long serialVersionUID = 3632049053495986528L;
    private String resourceId;
    private Double resourceIid;
    private String resource;
    private String resourceOrganization;
    private Date periodStart;
    private Date periodEnd;
    private String status;
    private boolean readOnly;
    /**
     * Starts empty, not null, so a new timesheet can be iterated at once. Replacing it with null
     * through the setter would make getTimesheetAssignment throw.
     */
    private LinkedList<TimesheetAssignmentDTO> timesheetAssignments = new LinkedList<TimesheetAssignmentDTO>();

    public void setTimesheetAssignments(LinkedList<TimesheetAssignmentDTO> timesheetAssignments) {
        this.timesheetAssignments = timesheetAssignments;
    }

    /**
     * Copies references only: afterwards both objects share the same assignment list and Date
     * objects, so adding a row through either one is seen by both.
     */
    public void shallowCopyFrom(TimesheetDTO timesheetDTO) {
        this.resourceId = timesheetDTO.resourceId;
        this.resourceIid = timesheetDTO.resourceIid;
        this.resource = timesheetDTO.resource;
        this.resourceOrganization = timesheetDTO.resourceOrganization;
        this.periodStart = timesheetDTO.periodStart;
        this.periodEnd = timesheetDTO.periodEnd;
        this.status = timesheetDTO.status;
        this.readOnly = timesheetDTO.readOnly;
        this.timesheetAssignments = timesheetDTO.timesheetAssignments;
    }


    public LinkedList<TimesheetAssignmentDTO> getTimesheetAssignments() {
        return timesheetAssignments;
    }

    /**
     * Linear scan that returns the first row whose task Iid equals the argument by value; for
     * example, 12.0 matches a row holding 12.0. A null argument, or no match, returns null.
     */
    public TimesheetAssignmentDTO getTimesheetAssignment(Double taskIid) {
        for (TimesheetAssignmentDTO tsa : getTimesheetAssignments()) {
            if (taskIid != null && taskIid.equals(tsa.getTaskIid())) {
                return tsa;
            }
        }
        return null;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Double getResourceIid() {
        return resourceIid;
    }

    public void setResourceIid(Double resourceIid) {
        this.resourceIid = resourceIid;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getResourceOrganization() {
        return resourceOrganization;
    }

    public void setResourceOrganization(String resourceOrganization) {
        this.resourceOrganization = resourceOrganization;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(Date periodStart) {
        this.periodStart = periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(Date periodEnd) {
        this.periodEnd = periodEnd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
