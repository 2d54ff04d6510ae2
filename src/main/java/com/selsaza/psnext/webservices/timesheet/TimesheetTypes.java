/*
 * Converts an API timesheet assignment into the web service TimesheetAssignmentType and maps
 * timesheet status between integer codes, display names and the web service enum.
 * newTimesheetAssignType reads scalar fields by name, then fills the effort, correction, planned
 * effort, note and status lists for the given interval and date range. Its useWSdates flag chooses
 * enum or display names for statuses and decides whether UDF lists are built.
 * getWebServiceStatusName and getStatusType map display text and codes to the same six constants,
 * WORKING through LOCKED.
 */
package com.selsaza.psnext.webservices.timesheet;

import com.selsaza.psnext.api.DatedData;
import com.selsaza.psnext.api.FieldDefinitions;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.TimesheetAssignment;
import com.selsaza.psnext.mywork.TimesheetSlot;
import com.selsaza.psnext.webservices.TypesBuilder;
import com.selsaza.psnext.webservices.Util;
import com.selsaza.webservices.common.DistrStringType;
import com.selsaza.webservices.timesheet.TimesheetAssignmentType;
import com.selsaza.webservices.timesheet.TimesheetStatusType;

import java.util.Date;
import java.util.List;

/**
 * This class translates PSNext API timesheet and timesheet assignment content 
 * into a webservices representation.
 */
public class TimesheetTypes
{
  /**
   * Every dated list is cut to startDate..endDate at the given interval; readTimesheetOp passes
   * the timesheet's period bounds. Any PSException from a field read propagates to the caller.
   */
  public static TimesheetAssignmentType newTimesheetAssignType(TimesheetAssignment timesheetAssign, 
                                                               int interval, 
                                                               Date startDate, 
                                                               Date endDate,
                                                               FieldDefinitions fieldDefinitions,
                                                               boolean useWSdates)
  throws PSException
  {
    TimesheetAssignmentType type = new TimesheetAssignmentType();
    type.setActualFinish(Util.getXMLDate(timesheetAssign.getDateField("actual finish")));
    type.setActualStart(Util.getXMLDate(timesheetAssign.getDateField("actual start")));
    type.setCompletedDate(Util.getXMLDate(timesheetAssign.getDateField("completed date")));
    type.setDescription(timesheetAssign.getStringField("description"));
    type.setDuration(timesheetAssign.getDoubleField("duration"));
    type.setFinish(Util.getXMLDate(timesheetAssign.getDateField("finish")));
    type.setID(timesheetAssign.getStringField("id"));
    type.setLastUpdate(Util.getXMLDate(timesheetAssign.getDateField("last update")));
    type.setName(timesheetAssign.getStringField("name"));
    type.setPercentCompleted(timesheetAssign.getDoubleField("% completed"));
    type.setPin(timesheetAssign.getBooleanField("pin"));
    type.setProjectID(timesheetAssign.getStringField("project id"));
    type.setProjectIID(timesheetAssign.getDoubleField("project iid"));
    type.setProjectName(timesheetAssign.getStringField("project name"));
    type.setRemainingEffort(timesheetAssign.getDoubleField("remaining effort"));
    // A null remaining estimate is sent as -1.0 so a client can tell "no estimate" from zero;
    // updateTimesheetOp turns -1 back into a null.
    if (timesheetAssign.isValueNull("remaining estimate"))
      type.setRemainingEstimate(-1.0);
    else
      type.setRemainingEstimate(timesheetAssign.getDoubleField("remaining estimate"));
    type.setStart(Util.getXMLDate(timesheetAssign.getDateField("start")));
    type.setTaskIID(timesheetAssign.getDoubleField("task iid"));
    type.setVarianceActuals(timesheetAssign.getDoubleField("Variance (actuals)"));
    type.setVariancePlan(timesheetAssign.getDoubleField("Variance (plan)"));
    type.setWBS(timesheetAssign.getStringField("wbs"));
    type.setWeekTotals(timesheetAssign.getStringField("week totals"));
    type.setWorkPackageID(timesheetAssign.getStringField("work package id"));
    type.setWorkPackageName(timesheetAssign.getStringField("work package name"));
    type.setWorkPackageTaskID(timesheetAssign.getStringField("work package task id"));
    
    // Effort, corrections and planned effort become distribution entries and daily notes become
    // dated entries. Planned effort flows only outward, because updateTimesheetOp writes no
    // planned effort.
    TypesBuilder.buildDistrTypeList(type.getActualEffort(), timesheetAssign.getDatedData("actual effort", interval, startDate, endDate));
    TypesBuilder.buildDistrTypeList(type.getCorrections(), timesheetAssign.getDatedData("corrections", interval, startDate, endDate));
    TypesBuilder.buildDistrTypeList(type.getPlannedEffort(), timesheetAssign.getDatedData("planned effort", interval, startDate, endDate));
    TypesBuilder.buildDatedTypeList(type.getDailyNotes(), timesheetAssign.getDatedData("daily notes", interval, startDate, endDate));
    
    // Status values are display names cast to String. With useWSdates true each is mapped by
    // getWebServiceStatusName: text equal to TimesheetSlot.getStatusName(3), ignoring case, is
    // sent as SUBMITTED, and text that matches no code is sent as an empty string.
    List<DatedData> statusList = timesheetAssign.getDatedData("status", interval, startDate, endDate);
    List<DistrStringType> destStatusList = type.getStatus();
    for (DatedData datedData : statusList) {
      // create a new distrtype
      DistrStringType distrStringType = new DistrStringType();
      // set the start date
      distrStringType.setStart(Util.getXMLDate(datedData.getStart()));
      // set the finish date
      distrStringType.setFinish(Util.getXMLDate(datedData.getFinish()));
      // set the status value
      distrStringType.setValue(useWSdates?getWebServiceStatusName((String) datedData.getValue()):(String) datedData.getValue());
      destStatusList.add(distrStringType);
      
    }

    String summarizeStatus;
    if(useWSdates) {
      // set Summarize status
      summarizeStatus = getStatusType(timesheetAssign.getStatus()).name();
    } else {
      // use the status display name, as the status list does
      int summarizeStatusInt = timesheetAssign.getStatus();
      // Codes of 0 or below give an empty string here, while the web service branch gives NONE for
      // them.
      if (summarizeStatusInt > 0 )
        summarizeStatus = TimesheetSlot.getStatusName(timesheetAssign.getStatus());
      else
        summarizeStatus = "";
    }
    type.setSummarizedStatus(summarizeStatus);
    
    // fieldDefinitions is read only in this branch, so with useWSdates false it is never
    // dereferenced.
    if(useWSdates) {
      // Build lists of UDF data 
      TypesBuilder.buildUDFListTypes(fieldDefinitions.getFieldList(14, 10), 
          timesheetAssign, interval, type.getSimpleUDFList(), type.getDatedUDFList(), 
          type.getDistrUDFList(), type.getListUDFList());
    }

    return type;

  }

  /**
   * Null or empty text gives NONE. Other text is compared, ignoring case, with the display names
   * of codes 1 to 6 in that order, and the first match wins. Text matching none gives an empty
   * string, not NONE.
   */
  public static String getWebServiceStatusName(String status) {
    if ((status == null) || (status.length() == 0))
        return TimesheetStatusType.NONE.name();
    
    // the status value is the display value of the constant rather than the constant itself.
    // match the status names to return the correct type name.
    if (status.equalsIgnoreCase(TimesheetSlot.getStatusName(1))) {
      return TimesheetStatusType.WORKING.name();
    } else if (status.equalsIgnoreCase(TimesheetSlot.getStatusName(2))) {
      return TimesheetStatusType.REWORK.name();
    } else if (status.equalsIgnoreCase(TimesheetSlot.getStatusName(3))) {
      return TimesheetStatusType.SUBMITTED.name();
    } else if (status.equalsIgnoreCase(TimesheetSlot.getStatusName(4))) {
      return TimesheetStatusType.REVIEWED.name();
    } else if (status.equalsIgnoreCase(TimesheetSlot.getStatusName(5))) {
      return TimesheetStatusType.APPROVED.name();
    } else if (status.equalsIgnoreCase(TimesheetSlot.getStatusName(6))) {
      return TimesheetStatusType.LOCKED.name();
    }
    
    return "";
  }

  /**
   * Return the web service timesheet status type. 
   */
  public static TimesheetStatusType getStatusType(int status)
  {
    // Codes 1 to 6 map to their constants; 0 and any other value, for example 7 or -1, leave this
    // NONE default.
    TimesheetStatusType type = TimesheetStatusType.NONE;
    
    switch (status)
    {
    case 1:
      type = TimesheetStatusType.WORKING;
      break;
    case 2:
      type = TimesheetStatusType.REWORK;
      break;
    case 3:
      type = TimesheetStatusType.SUBMITTED;
      break;
    case 4:
      type = TimesheetStatusType.REVIEWED;
      break;
    case 5:
      type = TimesheetStatusType.APPROVED;
      break;
    case 6:
      type = TimesheetStatusType.LOCKED;
      break;
    case 0:
      break;
    }
    return type;
  }

}
