/*
 * Serves the timesheet read and update web service operations by converting between the API
 * timesheet and the web service types. Both operations validate the request first, then borrow a
 * session from SessionServiceImpl.sessionMaintainer by its key and hand it back in a finally block
 * on every path after borrowing. A read can store the API timesheet in the session as a
 * concurrency checkpoint under its period dates and resource id. A later update for the same
 * period and resource reuses that object, so its save or submit acts on the state the client read.
 * Failures go into the response's exception field instead of being thrown.
 */
package com.selsaza.psnext.webservices.timesheet;

import com.selsaza.psnext.api.DatedData;
import com.selsaza.psnext.api.FieldDefinitions;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.Project;
import com.selsaza.psnext.api.Resource;
import com.selsaza.psnext.api.Task;
import com.selsaza.psnext.api.Timesheet;
import com.selsaza.psnext.api.TimesheetAssignment;
import com.selsaza.psnext.mywork.SampleTimesheet;
import com.selsaza.psnext.mywork.TimesheetPlugin;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.webservices.CommonTypes;
import com.selsaza.psnext.webservices.FieldDataBuilder;
import com.selsaza.psnext.webservices.Util;
import com.selsaza.psnext.webservices.session.SessionMaintainer;
import com.selsaza.psnext.webservices.session.SessionServiceImpl;
import com.selsaza.psnext.webservices.session.WebServiceSession;
import com.selsaza.webservices.common.DistributionIntervalType;
import com.selsaza.webservices.common.ExceptionNameType;
import com.selsaza.webservices.common.ListUDFType;
import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.common.SimpleUDFType;
import com.selsaza.webservices.timesheet.ReadTimesheetResponseType;
import com.selsaza.webservices.timesheet.ReadTimesheetType;
import com.selsaza.webservices.timesheet.TimesheetAssignmentType;
import com.selsaza.webservices.timesheet.TimesheetPortType;
import com.selsaza.webservices.timesheet.TimesheetStatusType;
import com.selsaza.webservices.timesheet.TimesheetType;
import com.selsaza.webservices.timesheet.UpdateTimesheetResponseType;
import com.selsaza.webservices.timesheet.UpdateTimesheetType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.jws.WebService;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class contains the implementation of the operations defined in 
 * TimesheetPortType.   
 */
@WebService(endpointInterface = "com.selsaza.webservices.timesheet.TimesheetPortType")
public class TimesheetServiceImpl implements TimesheetPortType
{
  private static Log log = Log.getLoggerFor(TimesheetServiceImpl.class);
  /**
   * Its lock_date entry supplies the message of the LOCK exception set by updateTimesheetOp.
   */
  public static ResourceBundle res = ExtResourceBundle.forBaseName("mywork.SampleTimesheet");
  
	  /**
	   * Validation runs before any session is borrowed, so a malformed request gets INVALID_DATA
	   * without touching the session maintainer. If handing the session back fails, that failure
	   * is set on the response and replaces any earlier exception, even when a timesheet was
	   * already filled in.
	   */
	  public ReadTimesheetResponseType readTimesheetOp(ReadTimesheetType request) 
  {
    
    ReadTimesheetResponseType response = new ReadTimesheetResponseType();

    SelsazaExceptionType exception = validateReadRequest(request);
    if (exception != null) {
      response.setException(exception);
      return response;
    }
    
    WebServiceSession session = null;
    try
    {
      if (log.isDebugEnabled())
      {
        log.debug("readTimesheetOp sessionKey = " + request.getSessionKey());
      }
      // An unknown or expired key raises SessionMaintainer.SessionNotFound, handled below; session
      // then stays null, so the finally block has nothing to return.
      session = SessionServiceImpl.sessionMaintainer.getPSNextSession(
            request.getSessionKey());
      
      // Look up the labor resource by its ID code
      LaborResource resource = session.getClient().getServices().getResourceManager()
          .findByUniqueId(request.getResourceID());
      // This early return still passes through the finally block, so the borrowed session is
      // handed back.
      if (resource == null) {
        response.setException(
            CommonTypes.newExceptionType(
                ExceptionNameType.INVALID_DATA,
                "Unable to find the requested resource.  Resource ID = " + request.getResourceID()
                 ));
        return response;
      }
      XMLGregorianCalendar xmlStartDate = request.getStartDate();
      // validateReadRequest has already rejected a null startDate, so this conversion never sees
      // null.
      Date startDate = xmlStartDate.toGregorianCalendar().getTime();
      
      // endDate stays null when exactly one period is requested, and getTimesheet then receives
      // null as the end bound; the end date is required only when a range is requested.
      Date endDate = null;
      if (!request.isGetExactlyOnePeriod()) {
        XMLGregorianCalendar xmlEndDate = request.getEndDate();
        if (xmlEndDate == null) {
          response.setException(
              CommonTypes.newExceptionType(ExceptionNameType.INVALID_DATA,
                  "When getExactlyOnePeriod is set to false the endDate must be set." 
                  ));
          return response;
        }
        else 
          endDate = xmlEndDate.toGregorianCalendar().getTime();
      }
      
      // validateReadRequest guarantees this is not null; Util.getInterval converts it both for the
      // assignment distributions and for the checkpoint.
      DistributionIntervalType distributionInterval = request.getDistributionInterval();
      
      // Read the timesheet
      Timesheet timesheet = session.getTimesheet(new Resource(resource), startDate, endDate);
      TimesheetType timesheetType = new TimesheetType();
      timesheetType.setResource(resource.getResourceName());
      timesheetType.setResourceID(resource.getCode());
      timesheetType.setResourceIID(resource.getResourceIid());
      timesheetType.setResourceOrganization(resource.getOrganization().getName());
      
      // Codes outside 1 to 6 are reported as NONE by getStatusType.
      timesheetType.setStatus(TimesheetTypes.getStatusType(timesheet.getStatus()));

      // get the period start and period end of this timesheet
      Date periodStart = timesheet.getPeriodDate();
      // After the one-day extension below (86,400,000 ms = 24 × 60 × 60 × 1000), the extended
      // value is written to the response, bounds every assignment's distributions and forms the
      // checkpoint key. A client that sends this periodEnd back in an update therefore builds the
      // same key.
      Date periodEnd = timesheet.getPeriodEndDate();
      
      // Extend the periodEnd by one day if exactly one period was requested.
      if (request.isGetExactlyOnePeriod())
        periodEnd.setTime(periodEnd.getTime() + 86400000L);
      
      timesheetType.setPeriodStart(Util.getXMLDate(periodStart));
      timesheetType.setPeriodEnd(Util.getXMLDate(periodEnd));
      
      // Set the timesheet on the response
      response.setTimesheet(timesheetType);
      
      // Access the field definitions to fill in udf data if necessary
      FieldDefinitions fieldDefinitions = (FieldDefinitions)session.getSystemData(1);
      
      // Logged after the extension, so periodEnd here already includes the extra day when exactly
      // one period was requested.
      if (log.isDebugEnabled())
      {
        log.debug("start = " + xmlStartDate + " end =" + request.getEndDate());
        log.debug("periodStart = " + periodStart + " periodEnd = " + periodEnd);
      }
      // for each assignment
      for (TimesheetAssignment assignment : (List<TimesheetAssignment>) timesheet.getTimesheetAssignmentList()) {
        
        // add each assignment to the timesheet type
        TimesheetAssignmentType assignType = TimesheetTypes.newTimesheetAssignType(assignment, 
                                                                                   Util.getInterval(distributionInterval), 
                                                                                   periodStart, 
                                                                                   periodEnd, 
                                                                                   fieldDefinitions,
                                                                                   true);
        // Each assignment's distributions are cut to periodStart..periodEnd at the requested
        // interval. Passing true gives statuses as web service enum names and fills the UDF lists
        // from fieldDefinitions.
        timesheetType.getTimesheetAssignmentList().add(assignType);
      }
      
      // create a concurrency checkpoint to accept or reject the subsequent update
      if (request.isCreateConcurrencyCheckpoint()) {
        // The checkpoint holds this API timesheet and its interval under periodStart, the extended
        // periodEnd and the resource's internal id. updateTimesheetOp looks it up by the period
        // dates and resourceIID the client sends back.
        session.addApiTimesheet(periodStart, periodEnd, new Double(resource.getInternalId()), new WebServiceTimesheet(timesheet, Util.getInterval(distributionInterval)));
      }
      
    } 
    catch (SessionMaintainer.SessionNotFound exception2) {
      response.setException(
          CommonTypes.newExceptionType(
              ExceptionNameType.SESSION_NOT_FOUND,
              "Either the requested session has expired or it was never logged in."));
    } 
    catch (PSException exception2) {
      response.setException(CommonTypes.newExceptionType(exception2));
    } 
    finally {
      try
      {
        // Runs for every outcome, including the early returns inside the try, so a borrowed
        // session is always handed back under the same key.
        if (session != null)
          SessionServiceImpl.sessionMaintainer.returnPSNextSession(
              request.getSessionKey(), session);
      } catch (PSException exception2) {
        response.setException(CommonTypes.newExceptionType(exception2));
      }
    }
    return response;
  }

  /**
   * Applies each assignment in the request to the API timesheet, then saves it when the requested
   * status is WORKING and submits it otherwise. Every API failure is reported in the response, not
   * thrown; a concurrency failure from the timesheet plugin becomes CONCURRENCY.
   */
  public UpdateTimesheetResponseType updateTimesheetOp(UpdateTimesheetType request) 
  {
    WebServiceSession session = null;
    UpdateTimesheetResponseType response = new UpdateTimesheetResponseType();
    SelsazaExceptionType exception = validateUpdateRequest(request);
    if (exception != null) {
      response.setException(exception);
      return response;
    }
    
    try
    {
      session = SessionServiceImpl.sessionMaintainer.getPSNextSession(
            request.getSessionKey());
      TimesheetType timesheetType = request.getTimesheet();
      // Used both for the checkpoint key and as the resource part of every assignment key below.
      double resourceIID = timesheetType.getResourceIID();
      // get the webservice timesheet from the concurrency check map
      XMLGregorianCalendar startDate = timesheetType.getPeriodStart();
      XMLGregorianCalendar endDate = timesheetType.getPeriodEnd();
      // The key must be built from the same dates and id that readTimesheetOp used when it stored
      // the checkpoint.
      WebServiceTimesheet webServiceTimesheet = session.getApiTimesheet(Util.timesheetHashKey(startDate.toGregorianCalendar().getTime(), endDate.toGregorianCalendar().getTime(), resourceIID));
      // Without a checkpoint the timesheet is looked up by the published resource named in the
      // request, for the period dates the client sent.
      Timesheet apiTimesheet;
      // verify that the concurrency check map contains the timesheet already
      if (webServiceTimesheet == null) {
        // Without a checkpoint the timesheet is read from the repository instead.
        apiTimesheet = session.getTimesheet(Resource.getPublishedResource(timesheetType.getResource(), session), startDate.toGregorianCalendar().getTime(), endDate.toGregorianCalendar().getTime());
      }
      else
        apiTimesheet = webServiceTimesheet.getApiTimesheet();
      
      
      // Index the existing assignments by their hash key
      Map<Object, TimesheetAssignment> timesheetAssignmentMap = new HashMap<Object, TimesheetAssignment>();
      // Keys come from Util.assignmentHashKey(assignment) here and from the overload taking
      // project IID, task IID and resource IID below. An incoming entry finds its assignment only
      // when both forms give equal keys for it.
      for (TimesheetAssignment assignment : (List<TimesheetAssignment>) apiTimesheet.getTimesheetAssignmentList())
        timesheetAssignmentMap.put(Util.assignmentHashKey(assignment), assignment);

      // Entries are applied in request order; a later entry for the same project and task finds
      // the assignment added for an earlier one, because new assignments are put in the map.
      for (TimesheetAssignmentType timesheetAssignmentType : timesheetType.getTimesheetAssignmentList()) {
        // Get the existing assignment type from the api timesheet
        TimesheetAssignment assignment = timesheetAssignmentMap.get(Util.assignmentHashKey(timesheetAssignmentType.getProjectIID(), timesheetAssignmentType.getTaskIID(), resourceIID));
        if (assignment == null)
        {
          // if the assignment doesn't exist, add it from the task of its project
          TimesheetAssignment tmpAssign;
          Project project = null;
          // A null or empty project name selects the non-project container for the task lookup.
          if (timesheetAssignmentType.getProjectName() == null || timesheetAssignmentType.getProjectName().isEmpty()) {
            project = Project.getNonProject();
          } else {
            project = new Project(timesheetAssignmentType.getProjectName(), timesheetAssignmentType.getProjectID(), 0);
          }
          try 
          {
            // The project is opened only to find the task by the entry's ID, and the finally block
            // closes it whether or not the lookup succeeds.
            project.open(true);
            Task task = project.getTask(timesheetAssignmentType.getID());
            // An entry whose task ID is not found is skipped without any message; none of its
            // fields are applied, and the finally block still closes the project.
            if (task == null)
              continue;
            tmpAssign = apiTimesheet.addAssignment(task);
            project.close();
            // Registered under its own key so later entries for the same task reuse it instead of
            // adding it again.
            timesheetAssignmentMap.put(Util.assignmentHashKey(tmpAssign), tmpAssign);
            assignment = tmpAssign;
          }
          finally
          {
            if (project != null)
              project.close();          
          }
        }

        // Pin is written only when it differs from the stored value.
        if (assignment.getBooleanField("pin") != timesheetAssignmentType.isPin())
          assignment.setBooleanField("pin", timesheetAssignmentType.isPin());
        
        // Set the actual effort field list
        try
        {
          List<DatedData> datedDataList = FieldDataBuilder.buildDatedDataList(timesheetAssignmentType.getActualEffort());
          assignment.setDatedData("actual effort", datedDataList);
        }
        catch (PSException e)
        {
        	// This is an expected exception if a locked timesheet is being updated. Since the timesheet is locked
        	// we return a WS locked message instead of the CommonTypes.newExceptionType(e)
          if(e.getCause() instanceof SampleTimesheet.LockException) {
        	  // A lock on the actual effort sets a LOCK exception but processing continues, so
        	  // other fields and the final save or submit are still attempted. Any other
        	  // PSException raised here is rethrown.
        	  response.setException(CommonTypes.newExceptionType(
        			  ExceptionNameType.LOCK,res.getString("lock_date"),"lockException"));
          }
          else
            throw e;
        }
        // Set the corrections field list
        List<DatedData> datedDataList = FieldDataBuilder.buildDatedDataList(timesheetAssignmentType.getCorrections());
        // Unlike actual effort, a PSException here is not caught per assignment. It ends the loop
        // and reaches the outer handler, so neither save nor submit runs.
        assignment.setDatedData("corrections", datedDataList);
        
        // Set the daily notes field list
        datedDataList = FieldDataBuilder.buildDatedDataList(timesheetAssignmentType.getDailyNotes());
        assignment.setDatedData("daily notes", datedDataList);
        
        // Set the remaining estimate value
        if (timesheetAssignmentType.getRemainingEstimate() == -1) {
          // -1 is the value newTimesheetAssignType sends for a missing remaining estimate, so a
          // client echoing it back clears the field rather than storing -1.
          assignment.setValue("remaining estimate", null);
        }
        else {
          assignment.setDoubleField("remaining estimate", timesheetAssignmentType.getRemainingEstimate());
        }
        
        // Set the datedUDF lists
        FieldDataBuilder.setDatedUDFLists(assignment, timesheetAssignmentType.getDatedUDFList());
        
        // Set the distrUDF lists
        FieldDataBuilder.setDistrUDFLists(assignment, timesheetAssignmentType.getDistrUDFList());
        
        // Set the simpleUDF list
        List<SimpleUDFType> simpleUDFList = timesheetAssignmentType.getSimpleUDFList();
        // Each simple UDF value is converted according to its XSD type before it is stored on the
        // named field.
        for (SimpleUDFType simpleUDFType : simpleUDFList)
          FieldDataBuilder.setSimpleUDFValue(simpleUDFType.getXSDType(), simpleUDFType.getFieldName(), simpleUDFType.getValue(), assignment);

        // Set the list UDF list
        List<ListUDFType> listUDFList = timesheetAssignmentType.getListUDFList();
        for (ListUDFType listUDFType : listUDFList) {
          // List UDF values are converted by their XSD type and the whole list replaces the
          // field's value.
          List listValues = FieldDataBuilder.buildListUDFList(listUDFType.getXSDType(), listUDFType.getValueList());
          assignment.setListField(listUDFType.getFieldName(), listValues);
        }
               
      }
        
      // perform save if working status, submit otherwise
      if (timesheetType.getStatus().compareTo(TimesheetStatusType.WORKING) == 0) {
        // validateUpdateRequest rejected a null status, so the comparison above never meets null.
        apiTimesheet.save();
      }
      else {
        // Reached for every status other than WORKING, NONE and REWORK included.
        apiTimesheet.submit();
      }
    }
    catch (SessionMaintainer.SessionNotFound exception2) {
      response.setException(
          CommonTypes.newExceptionType(
              ExceptionNameType.SESSION_NOT_FOUND,
              "Either the requested session has expired or it was never logged in."));
    }
    catch (PSException e) {
      // The plugin's concurrency failure arrives as the cause of a PSException and is turned into
      // CONCURRENCY with the cause's message. Any exception set here replaces a LOCK exception
      // recorded earlier in the loop.
      if (e.getCause() instanceof TimesheetPlugin.TSConcurrencyException) {
        response.setException(
            CommonTypes.newExceptionType(
                ExceptionNameType.CONCURRENCY,
                e.getCause().getMessage()));
      }
      else {
        response.setException(CommonTypes.newExceptionType(e));
      }
    } 
    finally {
      try
      {
        // Same hand-back as in readTimesheetOp; a failure here replaces any exception already in
        // the response.
        if (session != null)
          SessionServiceImpl.sessionMaintainer.returnPSNextSession(
              request.getSessionKey(), session);
      } 
      catch (PSException exception2) {
        response.setException(CommonTypes.newExceptionType(exception2));
      }
    }
    return response;
  }
  
  /**
   * Checks run in a fixed order and only the first failure is reported; an empty session key or
   * resource ID counts as missing. Returns null when the request may proceed. The end date is
   * checked later, in readTimesheetOp, because it is needed only when getExactlyOnePeriod is
   * false.
   */
  private SelsazaExceptionType validateReadRequest(ReadTimesheetType request)
  {
    String exceptionDetails = null;
    
    if (request.getSessionKey() == null || request.getSessionKey().length() == 0)
      exceptionDetails = 
          "The sessionKey in the request must be set to the sessionKey " +
          "returned by the LoginResponseType received in response to a login request.";
    else if (request.getResourceID() == null || request.getResourceID().length() == 0)
      exceptionDetails = "The resourceID in this request must be set to a valid resource ID.";
    else if (request.getStartDate() == null)
      exceptionDetails = "The startDate in this request can not be null.";
    else if (request.getDistributionInterval() == null)
      exceptionDetails = "The distributionInterval in this request can not be null";
   
    return exceptionDetails == null ? null : 
      CommonTypes.newExceptionType(ExceptionNameType.INVALID_DATA, exceptionDetails);
  }
  
  /**
   * Only the session key, the timesheet, its period start and end, and its status are checked.
   */
  private SelsazaExceptionType validateUpdateRequest(UpdateTimesheetType request)
  {
    // As in validateReadRequest, only the first failure is reported; the timesheet null check must
    // come before the checks that call methods on it.
    String exceptionDetails = null;
    TimesheetType timesheet = request.getTimesheet();
    if (request.getSessionKey() == null || request.getSessionKey().length() == 0)
      exceptionDetails = 
          "The sessionKey in the request must be set to the sessionKey " +
          "returned by the LoginResponseType received in response to a login request.";  
    else if (timesheet == null)
      exceptionDetails = "The timesheet in this request can not be null.";
    else if (timesheet.getPeriodStart() == null)
      exceptionDetails = "The period start in this request can not be null.";
    else if (timesheet.getPeriodEnd() == null)
      exceptionDetails = "The period end in this request can not be null.";
    else if (timesheet.getStatus() == null)
      exceptionDetails = "The status in this request can not be null.";
   
    return exceptionDetails == null ? null : 
      CommonTypes.newExceptionType(ExceptionNameType.INVALID_DATA, exceptionDetails);
  }

}
