package com.selsaza.webservices.timesheet;

import javax.jws.WebService;

/**
 * The timesheet service: read a resource's timesheet and update it.
 */
@WebService(name = "TimesheetPortType", targetNamespace = "http://www.selsaza.com/webservices/timesheet")
public interface TimesheetPortType {

    ReadTimesheetResponseType readTimesheetOp(ReadTimesheetType request);

    UpdateTimesheetResponseType updateTimesheetOp(UpdateTimesheetType request);
}
