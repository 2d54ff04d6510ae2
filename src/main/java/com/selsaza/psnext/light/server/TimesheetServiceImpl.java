/*
 * Serves a light GWT client by turning its calls into calls on the Selsaza web-service layer and
 * shaping the replies into serializable DTOs. Login builds a web-service session, registers it
 * with SessionServiceImpl.sessionMaintainer and reads company timesheet defaults into instance
 * fields, which are returned to the client. Later calls pass the session key, borrow the
 * registered session and hand it back in a finally block. readTimesheet converts a stored
 * timesheet into DTOs whose daily efforts are formatted strings, and saveTimesheet and
 * submitTimesheet parse those strings back into web-service types. The add-task calls depend on
 * call order: getAddTaskProjects needs the timesheet that readTimesheet stored on the session, and
 * getAddTaskTasks needs the tree that getAddTaskProjects stored.
 */
package com.selsaza.psnext.light.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.selsaza.psnext.api.FieldDefinitions;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.Resource;
import com.selsaza.psnext.api.Timesheet;
import com.selsaza.psnext.api.TimesheetAssignment;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LightClientSession;
import com.selsaza.psnext.client.PersistentClientSession;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.light.client.TimesheetService;
import com.selsaza.psnext.light.shared.AddTaskData;
import com.selsaza.psnext.light.shared.AddTaskDialogData;
import com.selsaza.psnext.light.shared.AddTaskFilterSet;
import com.selsaza.psnext.light.shared.FilterInfo;
import com.selsaza.psnext.light.shared.LightException;
import com.selsaza.psnext.light.shared.LoginResponse;
import com.selsaza.psnext.light.shared.TimesheetAssignmentDTO;
import com.selsaza.psnext.light.shared.TimesheetDTO;
import com.selsaza.psnext.mywork.AddTaskDlg;
import com.selsaza.psnext.mywork.AddTaskTree;
import com.selsaza.psnext.mywork.AddTaskTreeNode;
import com.selsaza.psnext.mywork.TimeRuleDisplayDialog;
import com.selsaza.psnext.mywork.TimesheetGridDataModel;
import com.selsaza.psnext.mywork.TimesheetPlugin;
import com.selsaza.psnext.mywork.TimesheetSlot;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.webservices.CommonTypes;
import com.selsaza.psnext.webservices.session.SessionServiceImpl;
import com.selsaza.psnext.webservices.session.SessionTypes;
import com.selsaza.psnext.webservices.session.WebServiceSession;
import com.selsaza.psnext.webservices.timesheet.TimesheetTypes;
import com.selsaza.psnext.webservices.timesheet.WebServiceTimesheet;
import com.selsaza.webservices.common.DatedStringType;
import com.selsaza.webservices.common.DistrDoubleType;
import com.selsaza.webservices.common.DistrStringType;
import com.selsaza.webservices.common.ExceptionNameType;
import com.selsaza.webservices.common.RightsFilterType;
import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.common.SimpleUDFType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;
import com.selsaza.webservices.session.LogoutResponseType;
import com.selsaza.webservices.session.LogoutType;
import com.selsaza.webservices.timesheet.ReadTimesheetResponseType;
import com.selsaza.webservices.timesheet.TimesheetAssignmentType;
import com.selsaza.webservices.timesheet.TimesheetStatusType;
import com.selsaza.webservices.timesheet.TimesheetType;
import com.selsaza.webservices.timesheet.UpdateTimesheetType;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.log4j.Logger;

public class TimesheetServiceImpl extends RemoteServiceServlet implements TimesheetService  {
	/**
	 * Supplies the localized message that readTimesheet sends when the logged-in user has no labor
	 * resource.
	 */
	public static ResourceBundle res = ExtResourceBundle.forBaseName("mywork.NotAResourcePlugin"); // i18n
    private static Logger log = Log.getLoggerFor(TimesheetServiceImpl.class);

    
    // Session data "user prefs"
    private int startDayOfWeek = GregorianCalendar.SUNDAY;
    /**
     * Overwritten by every login: 0 when the company's timesheet range scale is a week, 1 for any
     * other scale.
     */
    private int mode = 0;
    /**
     * Stays null until the first login sets it to "h" for hour-based effort entry or "d"
     * otherwise.
     */
    private String units;
    /**
     * Indexed by the decimal count of the company's effort format, so a count of 0, 1 or 2 picks a
     * pattern with that many decimals.
     */
    private String[] numFormats = { "#0", "#0.0", "#0.00" };
    /**
     * Only the default until a login replaces it; it starts with one decimal.
     */
    private String numFormat = numFormats[1];
    
	/**
	 * Logs in through loginOpForLightClient and copies the key, user ID, server time zone offset
	 * and the defaults that call just stored in the fields into a client-side LoginResponse. A
	 * login failure is mapped to a LightException code by getLightExceptionType.
	 */
	@Override
	public synchronized LoginResponse authentificate(String loginId, String pass, String locale) throws LightException {
		String loginUrl;
		
		// By default the login goes to the same URL that the client used to reach this servlet.
		String callingUrl = Util.getRequestUrl(this.getThreadLocalRequest());
		loginUrl = callingUrl;
        try
        {
        	URL url = new URL(callingUrl);
        	DomainConfig config = PSServlet.getConfigData(url);

        	// If the domain configuration asks for login through the local application server,
        	// only the host changes to localhost over plain HTTP.
        	if (config != null && config.authenticateWithLocalAppServer())
            {
                // we redirect the login to localhost

                String protocol = "http://localhost";
                // The port is appended only when the configured value is non-null and non-empty;
                // otherwise the default HTTP port applies.
                if (config.getAuthenticateWithLocalAppServerPort() != null && config.getAuthenticateWithLocalAppServerPort().length() > 0)
                    protocol += (":" + config.getAuthenticateWithLocalAppServerPort());
                // URL.getFile returns the path together with any query string, so both are kept
                // after the localhost prefix.
                loginUrl = protocol + url.getFile();
            }
        }
        catch (MalformedURLException mue)
        {
        	// Code 3 is also the default that getLightExceptionType returns for exception names it
        	// does not list.
        	throw new LightException(3, mue.getMessage(), ExtException.getStackTraceString(mue));
        }
        
        // Create Selsaza login type.
        LoginType lt = new LoginType();
        lt.setLoginID(loginId);
        lt.setPassword(pass);
        lt.setClientLanguageCode(locale);
        lt.setRightsFilter(RightsFilterType.NONE);
        
        // Login to the web services server.
        LoginResponseType loginResponse = loginOpForLightClient(lt, loginUrl);
        // loginOpForLightClient reports failures inside the response instead of throwing them, so
        // a null exception is the only sign of success.
        SelsazaExceptionType selsazaException = loginResponse.getException();
        if (selsazaException == null) {
        	// Create light client login response (serializable)
			LoginResponse lResponse = new LoginResponse();
			lResponse.setSessionKey(loginResponse.getSessionKey());
			lResponse.setUserID(loginResponse.getUserID());

			lResponse.setServerGMTOffset(loginResponse.getServerTimeZoneOffset());

			// Set user prefs data
			lResponse.setStartDayOfWeek(startDayOfWeek);
			// These four values are read only after loginOpForLightClient has overwritten them
			// with the current company's defaults. Because they are instance fields, they hold
			// whatever the latest login set.
			lResponse.setMode(mode);
			lResponse.setUnits(units);
			lResponse.setNumberFormat(numFormat);
			
			return lResponse;
		} else
			throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
	}
	
	/**
	 * Validates the login, opens a WebServiceSession against serverUrl and logs in. It then copies
	 * the company time-tracking defaults into the shared fields and registers the session under
	 * the login ID and session key. Every failure is returned in the response's exception field
	 * rather than thrown, so callers must check it.
	 */
	public synchronized LoginResponseType loginOpForLightClient(LoginType login, String serverUrl) throws LightException {
		SessionServiceImpl ss = new SessionServiceImpl();
        // A validation failure returns at once, before any session is created.
        SelsazaExceptionType exception = ss.validateRequest(login);
        LoginResponseType lrt = new LoginResponseType();
        
        if (exception != null) {
            lrt.setException(exception);
            return lrt;
        }

        WebServiceSession session = null;

        try {
			session = new WebServiceSession(serverUrl, login.getClientLanguageCode(), login.getRightsFilter());
			// The session API takes the password as a char array, so the string is converted here.
			session.login(login.getLoginID(), login.getPassword().toCharArray());
		} catch (PSException e) { 
			lrt.setException(CommonTypes.newExceptionType(e));
			return lrt;
		}

		// Runs only after a successful login. Any PSException in this block logs the new session
		// out again, so a half-initialized session is not left open.
		try { 
			// Set the companies time sheet and start day of week defaults
			TimeTrackingObject ttobj = session.getClient().getPersistentSession().getSandbox().getTimeTrackingObject();
			startDayOfWeek = ttobj.getTimeSheetStartDay();
			TimeScale scale = ttobj.getTimesheetRangeTimeScale(0);
			// Only a week scale gives mode 0; a month or any other scale gives mode 1.
			if (scale == TimeScale.week)
				mode = 0;
			else
				mode = 1;
			
			// Set the companies defaults for effort units and number format
			
			FieldFormat format = (FieldFormat) TimesheetGridDataModel.effortFormats
					.get(ttobj.getActualTimeEntryUnits(0));
			// The effort format chosen by the company's entry units decides the unit letter: an
			// hour time scale gives "h", and every other scale gives "d".
			units = TimeScale.forOrdinal(format.getTimeScaleOrdinal()) == TimeScale.hour ? "h" : "d";
			// The decimal count indexes numFormats. For example, a count of 2 selects "#0.00".
			// Counts outside 0 to 2 have no entry.
			numFormat = numFormats[format.getDecimalCount()];

			
			// Registration must happen before the response is built, because every later call
			// finds the session through sessionMaintainer by this key.
			SessionServiceImpl.sessionMaintainer.addPSNextSession(login.getLoginID(), session.getSKey(), session);
			lrt = SessionTypes.newLoginResponseType(session);
		} catch (PSException e) {
			// Login already succeeded at this point, so the server-side session is closed through
			// the same path the client uses to log out.
			logout(session.getSKey());
			lrt.setException(CommonTypes.newExceptionType(e));
		}
		return lrt;
	}
	
	/**
	 * Logs the fields of a Selsaza exception at error level.
	 * 
	 * @param exception
	 */
	private void logSelsazaExceptionType(SelsazaExceptionType exception)
	{
		log.error("Class " + exception.getClass());
		log.error("FieldCategory " + exception.getFieldCategory());
		log.error("FieldName " + exception.getFieldName());
		log.error("FieldValue " + exception.getFieldValue());
		log.error("Message " + exception.getMessage());
		log.error("Name " + exception.getName());
		log.error("StackTrace " + exception.getStackTrace());
	}
	
    /**
     * return an exception type as defined in light client
     * 
     * @param selsazaException
     * @return
     */
    public int getLightExceptionType(SelsazaExceptionType selsazaException) {
    	// Logs the exception first, then maps its name to the client's numeric code. For example,
    	// CONCURRENCY gives 1 and SESSION_NOT_FOUND gives 8.
    	logSelsazaExceptionType(selsazaException);
    	
        // ExceptionNameType values are compared by identity, which works because each name is a
        // single enum constant.
        if (selsazaException.getName() == ExceptionNameType.EXTERNAL_FAILURE) {
            return 2;
        } else if (selsazaException.getName() == ExceptionNameType.CONCURRENCY) {
            return 1;
        } else if (selsazaException.getName() == ExceptionNameType.INVALID_DATA) {
            return 4;
        } else if (selsazaException.getName() == ExceptionNameType.PERMISSION) {
            return 6;
        } else if (selsazaException.getName() == ExceptionNameType.LOCK) {
            return 5;
        } else if (selsazaException.getName() == ExceptionNameType.RIGHT) {
            return 7;
        } else if (selsazaException.getName() == ExceptionNameType.SESSION_NOT_FOUND) {
            return 8;
        } 
        // Any other name, and a null name, falls through to 3.
        return 3;
    }

    /**
     * Parses the two period dates, finds the caller's labor resource and loads its timesheet for
     * that range. It converts every assignment into a TimesheetAssignmentDTO, then stores the
     * timesheet on the session for the add-task calls. If no timesheet exists in the range, an
     * empty DTO with no resource or period fields is returned.
     */
    @Override
    public TimesheetDTO readTimesheet(String spd, String epd, String sKey, String resType, HashSet<Long> privileges)  throws LightException  {
    Date pd=null;
    Date pdd=null;
    try {
         // The start date must be a month, a day and a four-digit year separated by spaces; any
         // other text raises ParseException, which becomes code 3.
         pd=new SimpleDateFormat("MM dd yyyy", Locale.ENGLISH).parse(spd);
         pdd=new SimpleDateFormat("MM dd yyy",Locale.ENGLISH).parse(epd);
     } catch (ParseException e) {
         throw new LightException(3, e.getMessage(), ExtException.getStackTraceString(e));
     }
		TimesheetDTO timesheetDto = new TimesheetDTO();

		WebServiceSession session = null;
		Sandbox userSandbox = null;
		LaborResource laborResource = null;

		FieldEffortData.effortFormat actualsFormat = null;
		try {
			// The session is borrowed from the maintainer, and the finally block below returns it
			// on every path, including the LightException thrown when no labor resource is found.
			session = SessionServiceImpl.sessionMaintainer.getPSNextSession(sKey);
			LightClientSession lClient = (LightClientSession) session.getClient().getPersistentSession();
			// The client's privilege set is stored on the persistent session before any data is
			// read for this request.
			lClient.setPrivileges(privileges);
			BasicUser locator = lClient.getBasicUser();
			// The logged-in user's internal ID is looked up among the sandbox's labor resources; a
			// user who is not a labor resource gets null.
			laborResource = lClient.getSandbox().getLaborResources().findResource(locator.getInternalId());
			userSandbox = lClient.getSandbox();
			// setLocale on the next line is applied to this clone, not to the object returned by
			// getFieldFormat. The clone then formats every effort map of this response in the
			// current locale.
			actualsFormat = (FieldEffortData.effortFormat) ((FieldEffortData.effortFormat) lClient.getSandbox().getSampleTimesheet().actualEffortField.getFieldFormat(lClient.getSandbox(), 0)).clone();
			actualsFormat.setLocale(ExtResourceBundle.getCurrentLocale());
			
			if (laborResource == null) {
				throw new LightException(4, res.getString("This_view_only_displays_data"));
			}

				Timesheet ts = session.getTimesheet(new Resource(laborResource),
						pd, pdd, true);
				if (ts != null) { // user may not have a timesheet in the date
									// range
					Date st = ts.getPeriodDate();
					Date ed = ts.getPeriodEndDate();

					// Set resource fields that are stored with
					// a time sheet.
					timesheetDto.setResourceId(laborResource.getCode());
					// Resource identity is copied into the DTO because updateTimesheet later sends
					// these same values back to the server.
					timesheetDto.setResourceIid(new Double(laborResource.getIid()));
					timesheetDto.setResource(laborResource.getResourceName());
					timesheetDto.setResourceOrganization(laborResource.getOrganization().getName());

					timesheetDto.setPeriodStart(st);
					timesheetDto.setPeriodEnd(ed);
					// The timesheet starts as read-only whenever the client does not allow
					// editing.
					boolean readOnly = !Client.isEditingAllowed();
					// A status of 0 or below is sent as an empty string. A status of 3 or more
					// also forces read-only; for example, 2 stays editable and 3 does not.
					if (ts.getStatus() > 0) {
						timesheetDto.setStatus(TimesheetSlot.getStatusName(ts
								.getStatus()));
						if (ts.getStatus() >= 3) {
							readOnly = true;
						}
					} else {
						timesheetDto.setStatus("");
					}
					timesheetDto.setReadOnly(readOnly);
				

					/**
					 * process timesheet assignments
					 */
					FieldDefinitions systemDefs = (FieldDefinitions) session
							.getSystemData(1);
					// Each assignment is first converted into the web-service
					// TimesheetAssignmentType for the period, then copied field by field into a
					// DTO.
					List<TimesheetAssignment> assignments = (List<TimesheetAssignment>) ts.getTimesheetAssignmentList();
					for (TimesheetAssignment assignment : assignments) {
						TimesheetAssignmentType timesheetAssignmentType = TimesheetTypes
								.newTimesheetAssignType(assignment,
										2, st, ed,
										systemDefs, false);
						
						TimesheetAssignmentDTO timesheetAssignmentDto = new TimesheetAssignmentDTO();
						// Planned effort and corrections are converted the same way as the actual
						// effort here, so all three maps hold strings in the same format.
						timesheetAssignmentDto
								.setActualEffort(createMapDateStringFromArrayDistrDouble(
										userSandbox, actualsFormat, timesheetAssignmentType
												.getActualEffort()));
						// The actual start and finish, completion and last-update dates are
						// optional, and a missing one stays null in the DTO. Start and finish are
						// converted without a check.
						if (timesheetAssignmentType.getActualFinish() != null)
							timesheetAssignmentDto.setActualFinish(timesheetAssignmentType
									.getActualFinish().toGregorianCalendar().getTime());
						if (timesheetAssignmentType.getActualStart() != null)
							timesheetAssignmentDto.setActualStart(timesheetAssignmentType
									.getActualStart().toGregorianCalendar()
									.getTime());
						if (timesheetAssignmentType.getCompletedDate() != null)
							timesheetAssignmentDto.setCompletedDate(timesheetAssignmentType
									.getCompletedDate().toGregorianCalendar()
									.getTime());
						timesheetAssignmentDto
								.setCorrections(createMapDateStringFromArrayDistrDouble(
										userSandbox, actualsFormat, timesheetAssignmentType
												.getCorrections()));
						// Daily notes keep their raw text, keyed by the date of each note.
						timesheetAssignmentDto
								.setDailyNotes(createMapDateStringFromArrayDatedString(timesheetAssignmentType
										.getDailyNotes()));
						timesheetAssignmentDto.setDescription(timesheetAssignmentType
								.getDescription());
						timesheetAssignmentDto.setDuration(new Double(
								timesheetAssignmentType.getDuration()));
						timesheetAssignmentDto.setFinish(timesheetAssignmentType.getFinish()
								.toGregorianCalendar().getTime());
						timesheetAssignmentDto.setTaskId(timesheetAssignmentType.getID());

						timesheetAssignmentDto.setLastUpdate((timesheetAssignmentType
								.getLastUpdate() == null) ? null : timesheetAssignmentType
								.getLastUpdate().toGregorianCalendar().getTime());

						timesheetAssignmentDto.setTaskName(timesheetAssignmentType.getName());
						timesheetAssignmentDto.setPercentComplete(new Double(
								timesheetAssignmentType.getPercentCompleted()));
						timesheetAssignmentDto.setPin(timesheetAssignmentType.isPin());
						timesheetAssignmentDto.setPlannedEffort(createMapDateStringFromArrayDistrDouble(
										userSandbox, actualsFormat, timesheetAssignmentType
												.getPlannedEffort()));

						timesheetAssignmentDto.setProjectId(timesheetAssignmentType.getProjectID());
						timesheetAssignmentDto.setProjectIid(new Double(
								timesheetAssignmentType.getProjectIID()));
						timesheetAssignmentDto.setProjectName(timesheetAssignmentType
								.getProjectName());
						timesheetAssignmentDto.setRemainingEffort(new Double(
								timesheetAssignmentType.getRemainingEffort()));
						timesheetAssignmentDto.setRemainingEstimate(new Double(
								timesheetAssignmentType.getRemainingEstimate()));
						timesheetAssignmentDto.setStart(timesheetAssignmentType.getStart()
								.toGregorianCalendar().getTime());
					
						// The status map gives one status string for each distribution interval,
						// keyed by the interval's start.
						timesheetAssignmentDto.setStatus(createMapDateStringFromArrayDistrString(timesheetAssignmentType.getStatus()));
						timesheetAssignmentDto.setSummarizedStatus(timesheetAssignmentType.getSummarizedStatus());
						timesheetAssignmentDto.setTaskIid(new Double(timesheetAssignmentType.getTaskIID()));
						timesheetAssignmentDto.setVarianceActuals(new Double(timesheetAssignmentType.getVarianceActuals()));
						timesheetAssignmentDto.setVariancePlan(new Double(timesheetAssignmentType.getVariancePlan()));
						timesheetAssignmentDto.setWbs(timesheetAssignmentType.getWBS());
						timesheetAssignmentDto.setWeekTotals(timesheetAssignmentType.getWeekTotals());
						timesheetAssignmentDto.setWorkPackageId(timesheetAssignmentType.getWorkPackageID());
						timesheetAssignmentDto.setWorkPackageName(timesheetAssignmentType.getWorkPackageName());
						timesheetAssignmentDto.setWorkPackageTaskId(timesheetAssignmentType.getWorkPackageTaskID());
						
						// Each assignment is read-only by itself when its project or task is
						// closed, whatever the read-only state of the whole sheet.
						timesheetAssignmentDto.setReadOnly(assignment.isProjectOrTaskClosed());
						
						timesheetDto.getTimesheetAssignments().add(timesheetAssignmentDto);
					}

					
					// The timesheet is stored on the session under its period start, period end
					// and the resource's internal ID. getAddTaskProjects later finds it with the
					// same three values to exclude tasks already on the sheet.
					session.addApiTimesheet(st, ed,
							new Double(laborResource.getInternalId()),
							new WebServiceTimesheet(ts, 2));

				}
			
		} catch (PSException e) {
			// Server failures are turned into the client's LightException with the mapped code,
			// message and stack trace text.
			SelsazaExceptionType selsazaException = CommonTypes.newExceptionType(e);
			throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
		} finally {
			// Returning the session can fail too, and that failure is thrown in the same way,
			// replacing any exception already raised in the try block.
			try {
				if (session != null) {
					SessionServiceImpl.sessionMaintainer.returnPSNextSession(sKey, session);
				}
			} catch (PSException e) {
				SelsazaExceptionType selsazaException = CommonTypes.newExceptionType(e);
				throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
			}
		}

		return timesheetDto;
	}

	/** 
	 * Returns the value of the named field, typed as the caller expects.
	 * 
	 * @param sudfArray
	 * @param fieldName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T> T createTypeFromSimpleUDFTypeAndFieldName(SimpleUDFType[] sudfArray, String fieldName) {
		// The first entry whose field name matches wins, and its value is cast to whatever type
		// the caller expects. A null name throws IllegalArgumentException, and no match throws
		// RuntimeException.
		if (fieldName == null) {
			throw new IllegalArgumentException("fieldName must not be null.");
		}

		for (SimpleUDFType sudf : sudfArray) {
			if (fieldName.equals(sudf.getFieldName())) {
				return (T) sudf.getValue();
			}
		}
		throw new RuntimeException("Field <" + fieldName + "> do not exist");
	}
	
	private <T> void updateSimpleUDFTypeFromFieldNameAndString(SimpleUDFType[] sudfArray, String fieldName, T txt) {
		if (fieldName == null) {
			throw new IllegalArgumentException("FieldName must not be null.");
		}

		for (SimpleUDFType sudf : sudfArray) {
			if (fieldName.equals(sudf.getFieldName())) {
				sudf.setValue((String) txt);
			}
		}
		throw new RuntimeException("Field <" + fieldName
				+ "> do not exist");
	}
	
	/**
     * Creates a date map of formatted efforts from distributed DistrDoubleType values
     *
     * @param sBox sandbox
     * @param actualsFormat effort format
     * @param effortArray effortArray
     * @return
     */
	private LinkedHashMap<Date, String> createMapDateStringFromArrayDistrDouble(Sandbox sBox, FieldEffortData.effortFormat actualsFormat, List<DistrDoubleType> effortArray) {
		// Each web-service value is in hours. It is multiplied by the hour tick length to build
		// FieldEffortData in ticks and then formatted in the time scale of actualsFormat. A null
		// list gives an empty map, and a repeated start date keeps only the last value.
		LinkedHashMap<Date, String> dateMap = new LinkedHashMap<Date, String>();

		if (effortArray != null) {
			for (int index = 0; index < effortArray.size(); index++) {
				DistrDoubleType distributedDouble = effortArray.get(index);

				FieldEffortData value = new FieldEffortData(sBox, distributedDouble.getValue() * TimeScale.hour.getTickLength(), TimeScale.hour);
			
				// LinkedHashMap keeps the server's interval order, which is also the order that
				// updateTimesheet sends the entries back in.
				dateMap.put(distributedDouble.getStart().toGregorianCalendar().getTime(), 
						actualsFormat.formatWith(value.getDoubleValue(), TimeScale.forOrdinal(actualsFormat.getTimeScaleOrdinal()), false));
			}
		}
		return dateMap;
	}
	
	private LinkedHashMap<Date, Double> createMapDateDoubleFromArrayDistrDouble(List<DistrDoubleType> effortArray) {
		LinkedHashMap<Date, Double> dateMap = new LinkedHashMap<Date, Double>();

		if (effortArray != null) {
			for (int index = 0; index < effortArray.size(); index++) {
				DistrDoubleType distributedDouble = effortArray.get(index);
				dateMap.put(distributedDouble.getStart().toGregorianCalendar().getTime(), new Double(distributedDouble.getValue()));
			}
		}
		return dateMap;
	}
	
	private LinkedHashMap<Date, String> createMapDateStringFromArrayDatedString(List<DatedStringType> datedStringArray) {
		// A null list gives an empty map. Each note is keyed by its item date, so two notes on the
		// same date keep only the last.
		LinkedHashMap<Date, String> dateMap = new LinkedHashMap<Date, String>();

		if (datedStringArray != null) {
			for (int index = 0; index < datedStringArray.size(); index++) {
				DatedStringType datedString = datedStringArray.get(index);
				dateMap.put(datedString.getItemDate().toGregorianCalendar()
						.getTime(), datedString.getValue());
			}
		}
		return dateMap;
	}
	
	private LinkedHashMap<Date, String> createMapDateStringFromArrayDistrString(List<DistrStringType> distrStringArray) {
		// A null list gives an empty map. Each status value is keyed by the start of its interval;
		// the finish is dropped and is rebuilt later as one day.
		LinkedHashMap<Date, String> dateMap = new LinkedHashMap<Date, String>();

		if (distrStringArray != null) {
			for (int index = 0; index < distrStringArray.size(); index++) {
				DistrStringType distrString = distrStringArray.get(index);
				dateMap.put(distrString.getStart().toGregorianCalendar().getTime(), distrString.getValue());
			}
		}
		return dateMap;
	}
	
	
	@Override
	public void saveTimesheet(TimesheetDTO timesheet, String sKey) throws LightException {
		// Saving is an update with status WORKING and no time-rule check, and it returns nothing.
		updateTimesheet(timesheet, sKey, false, false);
	}
	
	@Override
	public ArrayList<String> submitTimesheet(TimesheetDTO timesheet, String sKey, boolean ignoreTimeRules, boolean isSaveFirst) throws LightException {
		// With isSaveFirst, the sheet is saved once as WORKING and then sent a second time as
		// SUBMITTED. The second send returns the time-rule result.
		if (isSaveFirst)
			saveTimesheet(timesheet, sKey);
		
		return updateTimesheet(timesheet, sKey, true, ignoreTimeRules);
	}
	
	private ArrayList<String> updateTimesheet(TimesheetDTO timesheet, String sKey, boolean submit, boolean ignoreTimeRules) throws LightException {
		// Builds a TimesheetType from the DTO, checks time rules when submitting, and then
		// converts every assignment back to web-service types. It sends the result through the
		// web-service update operation with a concurrency checkpoint. It returns null after a
		// successful send, or the time-rule list without sending anything.
		ArrayList<String> checkTimeRules = null;
		TimesheetType timesheetType = new TimesheetType();
		try {
			// The read response only wraps timesheetType here, so that the assignment loop can
			// read the period dates back from it.
			ReadTimesheetResponseType readTsr = new ReadTimesheetResponseType();
			timesheetType.setResource(timesheet.getResource());
			timesheetType.setResourceID(timesheet.getResourceId());
			timesheetType.setResourceIID(timesheet.getResourceIid());
			timesheetType.setResourceOrganization(timesheet.getResourceOrganization());

			// One calendar object is reused for every date conversion in this method. Each setTime
			// replaces the previous value before it is converted.
			GregorianCalendar pd = new GregorianCalendar();

			pd.setTime(timesheet.getPeriodStart());
			timesheetType.setPeriodStart(DatatypeFactory.newInstance().newXMLGregorianCalendar(pd));
			pd.setTime(timesheet.getPeriodEnd());
			timesheetType.setPeriodEnd(DatatypeFactory.newInstance().newXMLGregorianCalendar(pd));
			readTsr.setTimesheet(timesheetType);

			// The status decides the kind of update: SUBMITTED when submitting, WORKING when
			// saving.
			timesheetType.setStatus(submit ? TimesheetStatusType.SUBMITTED : TimesheetStatusType.WORKING);
			// Time rules are evaluated only for a submit that does not ignore them. Any violation
			// returns at once, so nothing is sent to the server.
			if (submit && !ignoreTimeRules) {
				checkTimeRules = checkTimeRules(sKey, new Double(timesheetType.getResourceIID()), timesheet.getPeriodStart(), timesheet.getPeriodEnd()); 
				if (checkTimeRules != null)
					return checkTimeRules;
			}
			
			WebServiceSession session = null;
			Sandbox userSandbox = null;
			FieldEffortData.effortFormat actualsFormat = null;
			// The session is held only long enough to read the sandbox and the effort format. It
			// is returned before the conversion loop, which uses only those two values.
			try {
				session = SessionServiceImpl.sessionMaintainer.getPSNextSession(sKey);
				PersistentClientSession pClient = session.getClient().getPersistentSession();
				userSandbox = pClient.getSandbox();
			    // This is the same cloned, locale-set format that readTimesheet used for display,
			    // so the strings the client sends back parse in the same format.
			    actualsFormat = (FieldEffortData.effortFormat) ((FieldEffortData.effortFormat) pClient.getSandbox().getSampleTimesheet().actualEffortField.getFieldFormat(pClient.getSandbox(), 0)).clone();
			    actualsFormat.setLocale(ExtResourceBundle.getCurrentLocale());
				
			} catch (PSException e) {
				SelsazaExceptionType ex = CommonTypes.newExceptionType(e);
				throw new LightException(getLightExceptionType(ex), ex.getMessage(), ex.getStackTrace());
				
			} finally {
				try {
					if (session != null) {
						SessionServiceImpl.sessionMaintainer.returnPSNextSession(sKey, session);
					}
				} catch (PSException e) {
					SelsazaExceptionType ex = CommonTypes.newExceptionType(e);
					throw new LightException(getLightExceptionType(ex), ex.getMessage(), ex.getStackTrace());
				}
			}				

			// Only the fields the client can edit, plus the identifiers, are sent back. Effort,
			// corrections, notes and status are rebuilt from the DTO maps.
			for (TimesheetAssignmentDTO timesheetAssignment : timesheet.getTimesheetAssignments()) {
				TimesheetAssignmentType timesheetAssignmentType = new TimesheetAssignmentType();
				timesheetAssignmentType.setProjectID(timesheetAssignment.getProjectId());
				timesheetAssignmentType.setProjectIID(timesheetAssignment.getProjectIid());
				timesheetAssignmentType.setProjectName(timesheetAssignment.getProjectName());
				timesheetAssignmentType.setTaskIID(timesheetAssignment.getTaskIid());
				timesheetAssignmentType.setID(timesheetAssignment.getTaskId());
				timesheetAssignmentType.setName(timesheetAssignment.getTaskName());
				// Each list is cleared before it is filled, so the converted entries are the only
				// contents.
				timesheetAssignmentType.getActualEffort().clear();
				timesheetAssignmentType.getActualEffort().addAll(createArrayDistrDoubleFromMapDateString(userSandbox, actualsFormat, timesheetAssignment.getActualEffort()));
				timesheetAssignmentType.getCorrections().clear();
				timesheetAssignmentType.getCorrections().addAll(createArrayDistrDoubleFromMapDateString(userSandbox, actualsFormat, timesheetAssignment.getCorrections()));
				timesheetAssignmentType.getDailyNotes().clear();
				timesheetAssignmentType.getDailyNotes().addAll(createArrayDatedStringFromMapDateString(timesheetAssignment.getDailyNotes()));
				timesheetAssignmentType.setPin(timesheetAssignment.isPin());
				timesheetAssignmentType.setRemainingEstimate(timesheetAssignment.getRemainingEstimate());
				DistrStringType dst = new DistrStringType();
				dst.setStart(readTsr.getTimesheet().getPeriodStart());
				dst.setFinish(readTsr.getTimesheet().getPeriodEnd());
				dst.setValue(TimesheetStatusType.WORKING.name());
				timesheetAssignmentType.getStatus().clear();
				// Status entries are rebuilt as one-day intervals from the DTO's status map.
				timesheetAssignmentType.getStatus().addAll(createArrayDistrStringFromMapDateString(timesheetAssignment.getStatus()));
				
				// An optional date that is null is simply not set on the web-service type.
				if (timesheetAssignment.getActualFinish() != null) {
					pd.setTime(timesheetAssignment.getActualFinish());
					timesheetAssignmentType.setActualFinish(DatatypeFactory.newInstance().newXMLGregorianCalendar(pd));
				}
				if (timesheetAssignment.getActualStart() != null) {
					pd.setTime(timesheetAssignment.getActualStart());
					timesheetAssignmentType.setActualStart(DatatypeFactory.newInstance().newXMLGregorianCalendar(pd));
				}
				if (timesheetAssignment.getCompletedDate() != null) {
					pd.setTime(timesheetAssignment.getCompletedDate());
					timesheetAssignmentType.setCompletedDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(pd));
				}
				if (timesheetAssignment.getLastUpdate() != null) {
					pd.setTime(timesheetAssignment.getLastUpdate());
					timesheetAssignmentType.setLastUpdate(DatatypeFactory.newInstance().newXMLGregorianCalendar(pd));
				}

				// The assignment is added only after every field is set, so a
				// DatatypeConfigurationException part-way through leaves it out of the list.
				timesheetType.getTimesheetAssignmentList().add(timesheetAssignmentType);
			}

		} catch (DatatypeConfigurationException e) {
			// Failure to create an XML date factory is reported with code 3.
			throw new LightException(3, e.getMessage(), ExtException.getStackTraceString(e));
		}

		// Now send the timesheet to the server using web services.
		com.selsaza.psnext.webservices.timesheet.TimesheetServiceImpl tms = new com.selsaza.psnext.webservices.timesheet.TimesheetServiceImpl();
		// The update goes through the web-service timesheet implementation in the same process,
		// using the caller's session key.
		UpdateTimesheetType tt = new UpdateTimesheetType();
		tt.setSessionKey(sKey);
		// Don't allow the user to save it if it is concurrently modified.
		tt.setCreateConcurrencyCheckpoint(true);

		// The assembled timesheet, with its status and assignments, is attached only now, after
		// every assignment has been converted.
		tt.setTimesheet(timesheetType);

		// The operation reports failure in its response rather than by throwing.
		SelsazaExceptionType failure = tms.updateTimesheetOp(tt).getException();
		if (failure != null) {
			// A LOCK failure whose stack trace text is "lockException", ignoring case, gets code
			// 100. Every other failure, including other LOCK failures, goes through
			// getLightExceptionType.
			if (failure.getName() == ExceptionNameType.LOCK && failure.getStackTrace().equalsIgnoreCase("lockException"))
				throw new LightException(100, failure.getMessage(), null);
			else
				throw new LightException(getLightExceptionType(failure), failure.getMessage(), failure.getStackTrace());
		}
		// On a successful send this is null, because a non-null time-rule result would already
		// have returned above.
		return checkTimeRules;
	}

	/**
	 * Turns each date key into a one-day interval with its parsed effort in hours, keeping the
	 * map's order. A null or empty map gives an empty list.
	 */
	private List<DistrDoubleType> createArrayDistrDoubleFromMapDateString(Sandbox sBox, FieldFormat format, Map<Date, String> dateMap) throws DatatypeConfigurationException {
		if (dateMap != null && !dateMap.isEmpty()) {
			List<DistrDoubleType> doubleArray = new ArrayList<DistrDoubleType>(dateMap.size());
			int i = 0;
			for (Map.Entry<Date, String> entry : dateMap.entrySet()) {
				Date effortDate = entry.getKey();
				Calendar effortStart = Calendar.getInstance();
				// The key is cloned before it is set on the calendars, so the client's map keys
				// are never changed.
				effortStart.setTime((Date) effortDate.clone());
				Calendar effortEnd = Calendar.getInstance();
				effortEnd.setTime((Date) effortDate.clone());
				// Adding one calendar day makes the interval run from the key to the same
				// wall-clock time on the next day; a key at midnight therefore ends at the next
				// midnight.
				effortEnd.add(Calendar.DATE,1);
				
				DistrDoubleType effort = new DistrDoubleType();
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(effortStart.getTime());
				effort.setStart(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar));
				calendar = new GregorianCalendar();
				calendar.setTime(effortEnd.getTime());
				effort.setFinish(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar));
				
	            // A null effort string is sent as 0 hours.
	            double value = 0d;
	            if (entry.getValue() != null) {
	                FieldEffortData data = new FieldEffortData(sBox, value, TimeScale.hour);
	                data.parse2(entry.getValue(), format);
	                // The string is parsed with the display format, and the hours are divided by
	                // the hour tick length, which reverses the multiplication in
	                // createMapDateStringFromArrayDistrDouble.
	                value = data.getHours() / TimeScale.hour.getTickLength();
	            }

	            effort.setValue(value);
	            doubleArray.add(i, effort);
	            i++;
			}
			return doubleArray;
		}
		return new ArrayList<DistrDoubleType>();
	}
	
	/**
	 * Builds the same one-day intervals as the effort conversion, but copies each status string
	 * unchanged, nulls included.
	 */
	private List<DistrStringType> createArrayDistrStringFromMapDateString(Map<Date, String> dateMap) throws DatatypeConfigurationException {
		if (dateMap != null && !dateMap.isEmpty()) {
			List<DistrStringType> stringArray = new ArrayList<DistrStringType>(dateMap.size());
			int i = 0;
			for (Map.Entry<Date, String> entry : dateMap.entrySet()) {
				Calendar effortStart = Calendar.getInstance();
				effortStart.setTime(entry.getKey());
				Calendar effortEnd = Calendar.getInstance();
				effortEnd.setTime(entry.getKey());
				effortEnd.add(Calendar.DATE,1);
				
				DistrStringType status = new DistrStringType();
				GregorianCalendar calendarStart = new GregorianCalendar(); 
				calendarStart.setTime(effortStart.getTime());
				GregorianCalendar calendarEnd = new GregorianCalendar(); 
				calendarEnd.setTime(effortEnd.getTime());
				status.setStart(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendarStart));
				status.setFinish(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendarEnd));
				status.setValue(entry.getValue());
	            
	            stringArray.add(i, status);
	            i++;
			}
			return stringArray;
		}
		return new ArrayList<DistrStringType>();
	}

	/**
	 * Each note becomes a single dated item at the key's instant, with its text copied unchanged;
	 * a null or empty map gives an empty list.
	 */
	private List<DatedStringType> createArrayDatedStringFromMapDateString(Map<Date, String> dateMap) throws DatatypeConfigurationException {	
		if (dateMap != null && !dateMap.isEmpty()) {
			List<DatedStringType> notesArray = new ArrayList<DatedStringType>(dateMap.size());
			int i = 0;
			for (Map.Entry<Date, String> entry : dateMap.entrySet()) {
				Calendar notesDate = Calendar.getInstance();
				notesDate.setTime(entry.getKey());

				DatedStringType notes = new DatedStringType();
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(notesDate.getTime());
				notes.setItemDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar));
				notes.setValue(entry.getValue());

				notesArray.add(i, notes);
				i++;
			}
			return notesArray;
		}
		return new ArrayList<DatedStringType>();
	}
	
	/**
	 * Creates an empty timesheet assignment for the given project and task.
	 * 
	 */
	private TimesheetAssignmentDTO createTimesheetAssignement(String prjId, String prjName, String taskId, String taskName) {
		// Passing null inputs to the map builders gives empty maps, so the new assignment has no
		// planned effort, status, actual effort or notes.
		TimesheetAssignmentDTO ts = new TimesheetAssignmentDTO();

		ts.setProjectId(prjId);
		ts.setProjectName(prjName);
		ts.setTaskId(taskId);
		ts.setTaskName(taskName);
		ts.setWorkPackageId("");

		ts.setPlannedEffort(createMapDateStringFromArrayDistrDouble(null, null, null));
		ts.setStatus(createMapDateStringFromArrayDistrString(null));
		ts.setActualEffort(createMapDateStringFromArrayDistrDouble(null,null, null));
		ts.setDailyNotes(createMapDateStringFromArrayDatedString(null));
		// The remaining estimate starts at -1 rather than null or 0.
		ts.setRemainingEstimate(new Double(-1));

		return ts;
	}
	
	@Override
	public void logout(String sKey) throws LightException {
		// Logs out the session key through the session service and throws the mapped
		// LightException if the response carries a failure.
		SessionServiceImpl ss = new SessionServiceImpl();
		LogoutType lgt = new LogoutType();
		lgt.setSessionKey(sKey);
		LogoutResponseType lrt = ss.logoutOp(lgt);
		SelsazaExceptionType se = lrt.getException();

		if (lrt.getException() != null) {
			throw new LightException(getLightExceptionType(se), se.getMessage(), se.getStackTrace());
		}
	}

	private AddTaskDlg.FilteringOptions buildFilteringOptions(AddTaskFilterSet taskFilters, Sandbox userSandbox) {
		// Turns the client's filter selection into options for the add-task tree. The IDs match
		// those that getFilterList sends; any other ID leaves the default options unchanged.
		AddTaskDlg.FilteringOptions filterOptions = new AddTaskDlg.FilteringOptions();

		// -30 lists every accessible project with no project filter field. -10 applies the typed
		// text to both the project name and ID filters.
		if (taskFilters.getProjFiltID() == -30) {
			filterOptions.setProjectFilterField((FilterField) null);
		} else if (taskFilters.getProjFiltID() == -10) {
			filterOptions.setProjectNameFilter(taskFilters.getProjFiltInput());
			filterOptions.setProjectIdFilter(taskFilters.getProjFiltInput());
			filterOptions.setProjectFilterField((FilterField) null);
		}

		// Task filters follow the same pattern: -40 for all tasks, and -20 matches the typed text
		// against both task name and task ID.
		if (taskFilters.getTaskFiltID() == -40) {
			// Set the user defined controls to nothing.
			filterOptions.setTaskFilterField((FilterField) null);
		} else if (taskFilters.getTaskFiltID() == -20) {
			filterOptions.setTaskNameFilter(taskFilters.getTaskFiltInput());
			filterOptions.setTaskIdFilter(taskFilters.getTaskFiltInput());
			filterOptions.setTaskFilterField((FilterField) null);
		}
		return filterOptions;
	}

	private ArrayList<FilterInfo> getFilterList() {
		// Builds the filter choices shown in the add-task dialog: type 0 entries filter projects,
		// and type 1 entries filter tasks.
		ArrayList<FilterInfo> filters = new ArrayList<FilterInfo>();
		FilterInfo fi = new FilterInfo();
		fi.setType(0);
		fi.setHelpText("Show all projects the currently logged in user has access to.");
		// These IDs are the values that buildFilteringOptions tests for, so the two methods must
		// change together.
		fi.setID(-30);
		fi.setName("Show all projects");
		filters.add(fi);

		fi = new FilterInfo();
		fi.setType(0);
		fi.setHelpText("Project Name or ID contains the specified text");
		fi.setID(-10);
		fi.setName("Project Name or ID contains:");
		filters.add(fi);

		fi = new FilterInfo();
		fi.setType(1);
		fi.setHelpText("Show all tasks the currently logged in user has access to");
		fi.setID(-40);
		fi.setName("Show all tasks");
		filters.add(fi);

		fi = new FilterInfo();
		fi.setType(1);
		fi.setHelpText("Task Name or ID contains the specified text");
		fi.setID(-20);
		fi.setName("Task Name or ID contains:");
		filters.add(fi);
		return filters;
	}

	/**
	 * Builds the add-task tree for the caller between sd and ed, leaving out tasks already on the
	 * timesheet, and stores the tree on the session. It returns the rows from a preorder walk
	 * together with the filter list. A project filter ID of -50 skips the tree and returns no
	 * rows.
	 */
	@Override
	public AddTaskDialogData getAddTaskProjects(String sKey, Double resId, Date sd, Date ed, AddTaskFilterSet taskFilters) throws LightException   {
		ArrayList<AddTaskData> addTaskList = new ArrayList<AddTaskData>();

		WebServiceSession session = null;
		try {
			session = SessionServiceImpl.sessionMaintainer.getPSNextSession(sKey);
			Client client = session.getClient();

			// resId is the internal ID of the person whose assignments the tree is loaded for.
			Person laborResource = client.getPersistentSession().getSandbox().findPerson(resId.longValue());

			if (taskFilters.getProjFiltID() != -50) {
				AddTaskDlg.FilteringOptions filterOptions = buildFilteringOptions(taskFilters, client.getPersistentSession().getSandbox());

				// get all assignments that we should filter out. (Don't allow users to pick these assignments.)
				WebServiceTimesheet wst = session.getApiTimesheet(com.selsaza.psnext.webservices.Util.timesheetHashKey(sd, ed, client.getPersistentSession().getUser().getInternalID()));

				// Only the keys matter. Each task IID already on the stored timesheet is added
				// with a placeholder value, so the tree can leave those tasks out.
				HashMap<String, String> timesheetAssigmentIIDsToFilterOut = new HashMap<String, String>();
				for (TimesheetAssignment ta : (List<TimesheetAssignment>) wst.getApiTimesheet().getTimesheetAssignmentList()) {
					// Keys are the Double.toString form of the task IID field, so both sides must
					// use the same text for the same ID.
					timesheetAssigmentIIDsToFilterOut.put(Double.toString(ta.getDoubleField("task IID")), ".");
				}

				List<String> filteredResources = new ArrayList<String>();
				HashMap<String, String> allocationInfo = new HashMap<String, String>();
				HashMap<String, String> projectResourceKeys = new HashMap<String, String>();

				AddTaskTree addTaskTree = new AddTaskTree(0,
						client.getPersistentSession().getUser().getInternalID(),
						timesheetAssigmentIIDsToFilterOut,
						allocationInfo,
						projectResourceKeys,
						new PlainDate(StaticContainer.getCurrentContainer().getPlainTimeZone(), sd.getTime()), 
						new PlainDate(StaticContainer.getCurrentContainer().getPlainTimeZone(), ed.getTime()), 
						filterOptions, 
						-1L,
						-1L,
						true);
				// Loading comes before the row map refresh. The tree is then stored so that
				// getAddTaskTasks can expand projects in it later.
				addTaskTree.loadTree(laborResource);
				addTaskTree.refreshRowMap();	
				session.setAddTaskTree(addTaskTree);

				// A preorder walk gives each project row before its work packages and tasks, which
				// buildAddTaskList needs in order to tag each row with its project.
				Enumeration<AddTaskTreeNode> nodes = (Enumeration) ((AddTaskTreeNode) addTaskTree.getRoot()).preorderEnumeration();
				addTaskList = buildAddTaskList(nodes);
			}
		} catch (PSException e) {

			SelsazaExceptionType selsazaException = CommonTypes.newExceptionType(e);
			throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
		} finally {
			try {
				if (session != null) {
					SessionServiceImpl.sessionMaintainer.returnPSNextSession(sKey, session);
				}
			} catch (PSException e) {
				SelsazaExceptionType selsazaException = CommonTypes.newExceptionType(e);
				throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
			}
		}

		return new AddTaskDialogData(addTaskList, getFilterList());
	}

	@Override
	public AddTaskDialogData getAddTaskTasks(String sKey, AddTaskData prj, Date sd, Date ed, AddTaskFilterSet taskFilters)  throws LightException  {
		// Finds the chosen project in the tree that getAddTaskProjects stored on the session,
		// loads its contents and returns the rows under it in preorder.
		ArrayList<AddTaskData> addTaskList = new ArrayList<AddTaskData>();

		WebServiceSession session = null;

		try {
			session = SessionServiceImpl.sessionMaintainer.getPSNextSession(sKey);

			long projID = prj.getProjectIid().longValue();
			AddTaskTree addTaskTree = session.getAddTaskTree();
			Client client = session.getClient();

			AddTaskDlg.FilteringOptions filterOptions = buildFilteringOptions(taskFilters, client.getPersistentSession().getSandbox());

			AddTaskTreeNode projNode = null;
			// A breadth-first search finds the container node whose internal ID equals the
			// project's IID, and it stops at the first match.
			Enumeration<AddTaskTreeNode> treeProj = (Enumeration) ((AddTaskTreeNode) addTaskTree.getRoot()).breadthFirstEnumeration();
			while (treeProj.hasMoreElements()) {
				AddTaskTreeNode node = (AddTaskTreeNode) treeProj.nextElement();
				if (node.isContainer() && node.getInternalId() == projID) {
					projNode = node;
					// Loading with true fills in the project's tasks before the walk below reads
					// its subtree.
					addTaskTree.loadProject(projNode, true);
					break;
				}
			}
			Enumeration<AddTaskTreeNode> nodes = (Enumeration) projNode.preorderEnumeration();
			addTaskList = buildAddTaskList(nodes);
		} catch (PSException e) {
			SelsazaExceptionType selsazaException = CommonTypes.newExceptionType(e);
			throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
		} finally {
			try {
				if (session != null) {
					SessionServiceImpl.sessionMaintainer.returnPSNextSession(sKey, session);
				}
			} catch (PSException e) {
				SelsazaExceptionType selsazaException = CommonTypes.newExceptionType(e);
				throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
			}
		}

		return new AddTaskDialogData(addTaskList, getFilterList());
	}

	/**
	 * Walks the nodes in order and produces one row for each project or non-project, work package
	 * or task. Other node kinds are skipped. Blank strings mark the fields that do not apply to a
	 * row's kind.
	 */
	public ArrayList<AddTaskData> buildAddTaskList(Enumeration<AddTaskTreeNode> taskNodes) {
		ArrayList<AddTaskData> addTaskList = new ArrayList<AddTaskData>();
		// Holds the IID of the most recent project row, so that later work package and task rows
		// are tagged with it. Rows seen before any project get null.
		Double projectId = null;

		while (taskNodes.hasMoreElements()) {
			AddTaskTreeNode node = (AddTaskTreeNode) taskNodes.nextElement();

			// Project rows carry the name and code but no task, which is how the client tells them
			// apart from task rows.
			if (node.isProject() || node.isNonProject()) {
				AddTaskData atdo = new AddTaskData();
				projectId = new Double(node.getInternalId());
				atdo.setProjectIid(projectId);
				atdo.setProjectName(node.getLabel());
				atdo.setProjectId(node.getCode());
				atdo.setTaskId("");
				atdo.setTaskName("");
				atdo.setTaskIid(null);
				atdo.setWorkPackageId("");
				atdo.setWorkPackageTaskId("");
				addTaskList.add(atdo);
			} 
			else if (node.isWorkPackage()) {
					// Work package rows take their code and label from the node and carry the
					// current project's IID.
					AddTaskData atdo = new AddTaskData();
					atdo.setProjectIid(projectId);
					atdo.setProjectName("");
					atdo.setProjectId("");
					atdo.setTaskId("");
					atdo.setTaskName("");
					atdo.setTaskIid(null);
					atdo.setWorkPackageId(node.getCode());
					atdo.setWorkPackageName(node.getLabel());
					atdo.setWorkPackageTaskId("");
					addTaskList.add(atdo);
			}
			else if (node.isTask() || node.isProjectTask()) {
				// Tasks whose my-work entry is flagged are left out of the list.
				if (node.myWorkTask != null && node.myWorkTask.isFlagged()) {
					continue;
				}

				AddTaskData atdo = new AddTaskData();
				atdo.setProjectIid(projectId);
				atdo.setProjectName("");
				atdo.setProjectId("");
				atdo.setTaskId(node.getCode());
				atdo.setTaskName(node.getLabel());
				atdo.setTaskIid(new Double(node.getInternalId()));
				atdo.setWorkPackageId("");
				atdo.setWorkPackageName("");
				atdo.setWorkPackageTaskId("");

				// The parent's code is sent so the client can place the task under its parent row;
				// a root-level node has no parent.
				AddTaskTreeNode parent = (AddTaskTreeNode)node.getParent(); 
				if (parent != null)
					atdo.setParentId(parent.getCode()); 
				
				addTaskList.add(atdo);
			}
		}
		return addTaskList;
	}
	
	/**
	 * Evaluates the time rules for the logged-in user's person over sd to ed. It returns null when
	 * there is no violation, and otherwise a two-element list: "true" or "false" for hard
	 * violations, followed by the detail text.
	 */
	public ArrayList<String> checkTimeRules(String sKey, Double resId, Date sd, Date ed) throws LightException {
        ArrayList<String> checkTimeRules = null;
        WebServiceSession session = null;

		try {
			session = SessionServiceImpl.sessionMaintainer.getPSNextSession(sKey);
			Client client = session.getClient();

			// Rules are evaluated for the session's user, not for the resource passed in as resId.
			Person laborResource = client.getPersistentSession().getUser().getPerson();	
			Sandbox userSandbox = client.getPersistentSession().getSandbox();
			
	        // Both dates are moved into the container's plain time zone before they become
	        // PlainDates, so the period matches the server's day boundaries.
	        Date pd = Util.convertToTimeZone(sd, StaticContainer.getCurrentContainer().getPlainTimeZone());
	        PlainDate pdStart = new PlainDate(StaticContainer.getCurrentContainer().getPlainTimeZone(), pd.getTime());

	        Date pdd = Util.convertToTimeZone(ed, StaticContainer.getCurrentContainer().getPlainTimeZone());
	        PlainDate pdEnd = new PlainDate(StaticContainer.getCurrentContainer().getPlainTimeZone(), pdd.getTime());

	        // The earliest allowed date for transactions is the period start, and the rules are
	        // evaluated as a submission that does not come from the API.
	        PlainDate earliestAllowedDateForTransactions = pdStart;
	        boolean isSubmittedByApi = false; 
	        
	        TimeRuleDisplayDialog.TimeRuleViolations policyViolations = TimesheetPlugin.evaluateTimeRules(userSandbox, null, pdStart, pdEnd, earliestAllowedDateForTransactions, isSubmittedByApi, laborResource, null, 0, ExtResourceBundle.getCurrentLocale());
	        
	        if (policyViolations.hasViolations()) {
	        	checkTimeRules = new ArrayList<String>();
	        	// The first element is the text form of a boolean, so the client must compare it
	        	// with "true" or "false".
	        	checkTimeRules.add(new Boolean(policyViolations.hasHardViolations()).toString());
	        	checkTimeRules.add(policyViolations.getDetailText());
	        }      
		} catch (PSException e) {
			SelsazaExceptionType selsazaException = CommonTypes.newExceptionType(e);
			throw new LightException(getLightExceptionType(selsazaException), selsazaException.getMessage(), selsazaException.getStackTrace());
		} finally {
            try
            {
                if (session != null)
                {
                    SessionServiceImpl.sessionMaintainer.returnPSNextSession(sKey, session);
                }
            }
            catch (PSException e)
            {
              // Unlike the other methods, a failure to return the session is only logged here, so
              // a time-rule result that was already computed still reaches the caller.
              log.error("", e);
            }
		}
		
		// The result is null when there are no violations, and updateTimesheet relies on that to
		// go ahead with the submit.
		return checkTimeRules;
	}
}
