/*
 * Holds the site-wide time tracking setup and persists it as a single blob row in the setup table,
 * tagged with the type value TIMETRACKING_COL_ID. The settings cover non-project charges, time
 * entry rules and rule sets, day definitions, field updaters and the timesheet display options.
 * Several settings are kept in an ExternalizableTimeTrackingContents reached through getContents,
 * under field names that differ from the getters exposing them. On the client,
 * getActualTimeEntryUnits and getTimesheetRangeTimeScale let per-user screen preferences override
 * the stored values, and the week and period date helpers build on that time scale. Saving writes
 * the blob first and then rebuilds or updates the project with internal id -99, which holds one
 * task per non-project charge.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.approval.ApprovalSummaryPrefItem;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.mywork.TimesheetPreference;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.Date;

public class TimeTrackingObject extends PersistentObject implements Cloner, ItemReferencer {
	/**
	 * Resource bundle for every localized label below, so each key in the key arrays must exist in
	 * it.
	 */
	public static ResourceBundle res = ExtResourceBundle.forBaseName("setup.TimeTrackingObject");
	public static final long serialVersionUID = 5937802158386448564L;
	/**
	 * Values for the sourceScreen argument taken by getActualTimeEntryUnits,
	 * getTimesheetRangeTimeScale and the date helpers built on it; only the two non-zero values
	 * ever consult per-user preferences.
	 */
	public static final int DOESNT_SUPPORT_OVERRIDES = 0;
	public static final int SUPPORTS_APPROVAL_TIMESHEET_OVERRIDES = 1;
	public static final int SUPPORTS_MYWORK_TIMESHEET_OVERRIDES = 2;

	public boolean useNonProjectCharges;
	public boolean useTimeEntryRules;

	/**
	 * Lists of NonProjectItem, TimeRuleItem and TimeRuleSetItem; the no-argument constructor
	 * leaves them null and getTimeTrackingDefault gives each an empty list.
	 */
	public Vector nonProjectCharges;
	public Vector timeEntryRules;
	public Vector timeEntryRuleSets;
	/**
	 * Created on demand by getFieldUpdaters, so code that calls that getter before iterating the
	 * field never sees null.
	 */
	private Vector fieldUpdaters;
	/**
	 * DayDefItem ranges searched in order by getDayFromHours.
	 */
	public Vector dayDefs;
	
	/**
	 * Stored default returned by getActualTimeEntryUnits whenever no per-user override applies.
	 */
	public int actualTimeEntryUnits;	
	
	/**
	 * Compared with Calendar day-of-week constants, default Calendar.MONDAY, in the week
	 * arithmetic further down.
	 */
	public int timeSheetStartDay;
	/**
	 * Index into timeSheetDateFormats; getTimeSheetDateFormat reads the array with it.
	 */
	public int timeSheetDateFormat;
	/**
	 * Holds TimesheetScaleDay or TimesheetScaleWeek; the next field indexes timeSheetDayFormats
	 * and is only used when this one is daily.
	 */
	public int timeSheetScale;
	public int timeSheetScaleFormat;
	public boolean allowEndOfPeriodTimesheetSubmissions = false;
	public boolean hideDailyPlanHours = false;
	/**
	 * Zero or negative means calendar months decide end-of-period checks; a positive value selects
	 * a FiscalTimeScale in getEndOfMonthDate.
	 */
	public long fiscalCalendarID = 0;
	
	private long nextId = 1L;

	/**
	 * Lives outside the contents object and is read and written through the lock column in
	 * processColumns; copyFrom and mergeFrom do not carry it.
	 */
	private long internalLock = 0;
		
	/**
	 * Holds the lock date, approval access list, time scale, external totals field and several
	 * boolean options that the getters below expose under their own names.
	 */
	private ExternalizableTimeTrackingContents mExternalContents = new ExternalizableTimeTrackingContents();
	
	public static final String TIMETRACKING_COL_ID = "TimeTracking";
	/**
	 * Generated charge codes are this prefix plus a four-digit counter, as built by
	 * getNextAvailableTaskId.
	 */
	public static final String NONPROJECT_TASKID_PREFIX = "NPP";
	/**
	 * Resource key whose localized text becomes the id and name of the non-project project.
	 */
	private static final String NON_PROJECT_ID = "Non_Project";
	
	private static final String TimeEntryHundredthHours = "Hundredth_hours_0_33h_0_67h_";
	private static final String TimeEntryTenthHours = "Tenth_hours_0_1h_0_2h_0_3h_";
	private static final String TimeEntryQuarterHours = "Quarter_hours_0_25h_0_50h_";
	private static final String TimeEntryHalfHours = "Half_hours_0_5h_1h_1_5h_";
	private static final String TimeEntryWholeHours = "Whole_hours_1h_2h_3h_";
	private static final String TimeEntryQuarterDays = "Quarter_days_0_25d_0_5d_";
	private static final String TimeEntryHalfDays = "Half_days_0_5d_1d_1_5d_";
	private static final String TimeEntryWholeDays = "Whole_days_1d_2d_3d_";
	private static final String TimeEntryFractionalDays = "Fractional_days_0_1d_0_35d_";

	/**
	 * Resource keys in display order; fillTimeEntryCombo and getTimeEntryUnits share this order,
	 * so a combo index and an index passed to getTimeEntryUnits select the same entry.
	 */
	private static final String[] timeEntryUnits = {
		TimeEntryHundredthHours,
		TimeEntryTenthHours,
		TimeEntryQuarterHours,
		TimeEntryHalfHours,
		TimeEntryWholeHours,
		TimeEntryQuarterDays,
		TimeEntryHalfDays,
		TimeEntryWholeDays,
		TimeEntryFractionalDays };

	/**
	 * Order matches TimesheetScaleDay (0) and TimesheetScaleWeek (1), so the scale value can index
	 * this array.
	 */
	public static final String[] timeSheetScales = {
		"Day", "Week"};		
	
    public static final int TimesheetScaleDay = 0;    
    public static final int TimesheetScaleWeek = 1;    

	/**
	 * Indexed by timeSheetDateFormat; the constructor's default of 4 selects "MMM dd, yyyy".
	 */
	public static final String[] timeSheetDateFormats = {
		"MM/dd/yy",			
		"dd/MM/yy",		
		"MM-dd-yy",		
		"dd-MM-yy", 
		"MMM dd, yyyy" };
	
	/**
	 * Indexed by timeSheetScaleFormat only when the timesheet scale is daily; the default index 3
	 * selects "E-dd".
	 */
	public static final String[] timeSheetDayFormats = {
		"E",
		"EE",
		"dd",
		"E-dd",
		"EE-dd",
		"MM/dd", 
		"MM-dd", 
		"dd/MM", 
		"dd-MM" };

	public static final String[] timeSheetWeekFormats = {
		"dd",
		"E-dd",
		"EE-dd",
		"MM/dd",
		"MM-dd",
		"dd/MM",
		"dd-MM",
		"MMM/dd",
		"MMM-dd" };
	
	/**
	 * Resource keys for the two time rule combos, listed in the order the combos show them.
	 */
	private static final String[] timeRuleEffortScales = {
			"Hours", 
			"Days" };
	private static final String[] timeRuleDurationScales = {
			"Day1", 
			"Week1", 
			"Year" };
	
	/**
	 * Adds labels in array order, so the combo's selected index equals the position in
	 * timeRuleDurationScales.
	 */
	public static void fillTimeRuleDurationScaleCombo(ExtJComboBox cb)
	{
		for(int t=0; t < timeRuleDurationScales.length; t++)
			cb.addItem(res.getString(timeRuleDurationScales[t]));
	}

	/**
	 * Same ordering rule as the duration combo, over timeRuleEffortScales.
	 */
	public static void fillTimeRuleEffortScaleCombo(ExtJComboBox cb)
	{
		for(int t=0; t < timeRuleEffortScales.length; t++)
			cb.addItem(res.getString(timeRuleEffortScales[t]));
	}
	
	/**
	 * Looks up the label for position i of timeEntryUnits; i outside 0 to 8 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getTimeEntryUnits(int i)
	{
		return res.getString(timeEntryUnits[i]);
	}
	
	/**
	 * Labels go in array order, so the combo index matches the index accepted by
	 * getTimeEntryUnits.
	 */
	public static void fillTimeEntryCombo(ExtJComboBox cb)
	{
		for(int t=0; t < timeEntryUnits.length; t++)
			cb.addItem(res.getString(timeEntryUnits[t]));
	}
	
	/**
	 * Combo index 0 is the day scale and 1 the week scale, matching TimesheetScaleDay and
	 * TimesheetScaleWeek.
	 */
	public static void fillTimeSheetScaleCombo(ExtJComboBox cb)
	{
		for(int t=0; t < timeSheetScales.length; t++)
			cb.addItem(res.getString(timeSheetScales[t]));
	}
	
	/**
	 * Localized, so the id and name given to a newly built non-project project come from the
	 * bundle in use.
	 */
	public static String getNonProjectID()
	{
		return res.getString(NON_PROJECT_ID);
	}
	
	/**
	 * Sets display defaults but leaves all four lists null; callers wanting usable lists use
	 * getTimeTrackingDefault instead.
	 */
	public TimeTrackingObject()
	{
		useNonProjectCharges = false;
		useTimeEntryRules = false;
		nonProjectCharges = null;
		timeEntryRules = null;
		timeEntryRuleSets = null;
		dayDefs = null;
		actualTimeEntryUnits = 1;
		timeSheetStartDay = Calendar.MONDAY;
		timeSheetDateFormat = 4;
		timeSheetScale = TimesheetScaleDay;
		timeSheetScaleFormat = 3; 
		nextId = 1;
		fiscalCalendarID = 0;
		allowEndOfPeriodTimesheetSubmissions = false;
		hideDailyPlanHours = false;
	}
	
	/**
	 * Field initializers run first and copyFrom then overwrites the settings, so the copy keeps
	 * the initial zero lock rather than the source's lock.
	 */
	public TimeTrackingObject(TimeTrackingObject other)
	{
		copyFrom(other);
	}
	
	/**
	 * Builds a setup with empty charge, rule, rule set and updater lists and exactly one day
	 * definition from DayDefItem.createDefault, so no list getter returns null.
	 */
	public static TimeTrackingObject getTimeTrackingDefault()
	{
		TimeTrackingObject setup = new TimeTrackingObject();
		setup.setNonProjectCharges(new Vector());
		setup.setTimeEntryRules(new Vector());
		setup.setTimeEntryRuleSets(new Vector());
		setup.setFieldUpdaters(new Vector());
		Vector vec = new Vector();
		vec.add(DayDefItem.createDefault());
		setup.setDayDefs(vec);
		return setup;
	}

	public boolean getHideDailyPlanHours() {
		return hideDailyPlanHours;
	}
	
	public void setHideDailyPlanHours(boolean b) {
		hideDailyPlanHours = b;
	}
	
	public boolean getUseNonProjectCharges()
	{
		return useNonProjectCharges;
	}
	public void setUseNonProjectCharges(boolean b)
	{
		useNonProjectCharges =b;
	}
	public Vector getNonProjectCharges()
	{
		return nonProjectCharges;
	}
	public void setNonProjectCharges(Vector v)
	{
		nonProjectCharges = v;
	}
	
	public boolean getUseTimeEntryRules()
	{
		return useTimeEntryRules;
	}
	public void setUseTimeEntryRules(boolean b)
	{
		useTimeEntryRules =b;
	}
	public Vector getTimeEntryRules()
	{
		return timeEntryRules;
	}
	
	public Vector getTimeEntryRuleSets()
	{
		return timeEntryRuleSets;
	}
	public Vector getDayDefs()
	{
		return dayDefs;
	}
	
	/**
	 * Linear search by row key; returns the first match, or null when the list is null or nothing
	 * matches.
	 */
	public TimeRuleItem getTimeEntryRule(long id)
	{
		if(timeEntryRules != null){
			for(int t=0; t < timeEntryRules.size(); t++){
				TimeRuleItem item  = (TimeRuleItem)timeEntryRules.get(t);
				if(item.getRowKey() == id)
					return item;
			}
		}
		return null;
	}

	/**
	 * Same search as getTimeEntryRule but keyed on the rule set's id rather than a row key.
	 */
	public TimeRuleSetItem getTimeEntryRuleSet(long id)
	{
		if(timeEntryRuleSets != null){
			for(int t=0; t < timeEntryRuleSets.size(); t++){
				TimeRuleSetItem item  = (TimeRuleSetItem)timeEntryRuleSets.get(t);
				if(item.getId() == id)
					return item;
			}
		}		
		return null;
	}
	
	/**
	 * Returns the factor of the first day definition whose start and end hours both enclose the
	 * given hours; bounds are inclusive, so with ranges 0 to 4 and 4 to 8, hours of 4 take the
	 * first range's factor. Returns 0 when nothing matches or no definitions exist.
	 */
	public double getDayFromHours(double hours)
	{
		if(dayDefs != null){
			for(int t=0; t < dayDefs.size(); t++){
				DayDefItem item  = (DayDefItem)dayDefs.get(t);
				if(item.getStartHour() <= hours && item.getEndHour() >= hours)
					return item.getFactor();
			}
		}
		return 0;
	}
	
	/**
	 * Name match goes through Util.equalStrings; the first matching set wins when names repeat.
	 */
	public TimeRuleSetItem getTimeEntryRuleSet(String str)
	{
		if(timeEntryRuleSets != null){
			for(int t=0; t < timeEntryRuleSets.size(); t++){
				TimeRuleSetItem item  = (TimeRuleSetItem)timeEntryRuleSets.get(t);
				if(Util.equalStrings(str, item.getName()))
					return item;
			}
		}
		return null;
	}
	
	/**
	 * Names come back in list order; an empty Vector, not null, when there are no rule sets.
	 */
	public Vector getRuleSetNames()
	{
		Vector names = new Vector();
		if(timeEntryRuleSets != null){
			for(int t=0; t < timeEntryRuleSets.size(); t++){
				TimeRuleSetItem setItem = (TimeRuleSetItem)timeEntryRuleSets.get(t);
				names.add(setItem.getName());
			}
		}
		return names;
	}

	/**
	 * Static form of the name list for a rule set Vector that is not yet part of a setup; null
	 * input gives an empty result.
	 */
	public static Vector getRuleSetNames(Vector ruleSets)
	{
		Vector names = new Vector();
		if(ruleSets != null){
			for(int t=0; t < ruleSets.size(); t++){
				TimeRuleSetItem setItem = (TimeRuleSetItem)ruleSets.get(t);
				names.add(setItem.getName());
			}
		}
		return names;
	}
	
	//Timesheet lock date from our own settings alone; may be null.
	public PlainDate getTimesheetLockDate()
	{
		return getContents().getStartDate();
	}

	/**
	 * @return the date up to which timesheets are locked (see {@link #getTimesheetLockDate()}), so
	 *         only later ones are still to be filled in; null if there is no lock date
	 */
	public Date getCutoffDate()
	{
		PlainDate lockDate = getTimesheetLockDate();
		return lockDate == null ? null : lockDate.getTime();
	}
	

		
	/**
	 * Uses the current sandbox to find the organization.
	 */
	public PlainDate getTimesheetLockDatePlusOneDay(long organizationId)
	{
		return getTimesheetLockDatePlusOneDay(Util.getSandbox(), organizationId);		
	}

	//Takes the later of our own lock date and the organization's lock date
	//and adds one day to it.
	//Returns null if there is no date used for locking.
	public PlainDate getTimesheetLockDatePlusOneDay(Sandbox sbx, long organizationId)
	{
		PlainDate lockDate = getContents().getStartDate();

		//Check the organization's lock date (if user has one)
		if(organizationId >0){			
			// The organization is only consulted for positive ids; zero or negative ids leave our
			// own lock date alone.
			Organization org = sbx.getOrganization(organizationId, true);
			if(org != null){
				PlainDate orgDate = org.getLockDate(); 
				// A null own date is always replaced, even by a null organization date; otherwise
				// the organization date wins only when strictly later, so equal dates keep our
				// own.
				if(lockDate == null || (lockDate != null && orgDate != null && orgDate.getMillis() > lockDate.getMillis())){
					lockDate = orgDate;					
				}					
			}
			else
				Verify.check(false, "Expected non-null organization for ID " + organizationId + "in getTimesheetLockDatePlusOneDay");								
		}
		
		if(lockDate == null)
			return null;
	
		//if this date is set then add a day to it
		PlainDate result = new PlainDate(lockDate);		
		// The returned date is the first day after the lock; if the later lock date is the
		// organization's, the result is the day after it.
		result.addDays(1);
		return result;
	}

	public void setTimesheetLockDate(PlainDate d)
	{
		getContents().setStartDate(d);
	}
	
	
	public void setTimeEntryRules(Vector v)
	{
		timeEntryRules = v;
	}
	
	public void setTimeEntryRuleSets(Vector v)
	{
		timeEntryRuleSets = v;
	}

	/**
	 * Creates an empty list on first call, so this never returns null.
	 */
	public Vector getFieldUpdaters()
	{
		if(fieldUpdaters == null)
			fieldUpdaters = new Vector();
		return fieldUpdaters;
	}
	
	public void setFieldUpdaters(Vector v)
	{
		fieldUpdaters = v;
	}
	
	/**
	 * Runs every updater with no early exit, so all of them get a chance to change the slot; the
	 * result is true if at least one reported a change.
	 */
	public boolean processFieldUpdates(FieldSandbox sbx, FieldUpdater.Context ctxt, Slot slot)
	{
		boolean updatesDone = false;
		
		if(getFieldUpdaters() != null){
			for(FieldUpdater updater : (Vector<FieldUpdater>)fieldUpdaters){
				if(updater.update(sbx, ctxt, slot))
					updatesDone = true;
			}				
		}
		
		return updatesDone;
	}
	
	@Override
	public boolean referencesItem(Object obj)
	{
		if(getFieldUpdaters() != null){
			for(FieldUpdater updater : (Vector<FieldUpdater>)fieldUpdaters){
				 if(updater.referencesItem(obj))
					 return true;
			}
		}
		return getContents().referencesItem(obj);
	}
	
    //Resolves the field updaters (dropping those that cannot be resolved)
    //and the rules of each rule set.
    public boolean validateReferences(FieldSandbox sbx, HashSet missingFields)
    {
    	// Normalizes the weekly-timesheet options before anything else so the rest of validation
    	// sees a consistent setup.
    	fixPre25issueWithWeeklyTimesheetsAndCertainOptions();
    	
    	if(getFieldUpdaters() != null){
    		// Uses the iterator's remove so updaters that fail to resolve can be dropped while
    		// iterating without breaking the loop.
    		for(Iterator i=fieldUpdaters.iterator(); i.hasNext(); ){
    			FieldUpdater fu = (FieldUpdater)i.next();
    			if(!fu.resolve(sbx, missingFields)){
    				i.remove();
    			}
    		}    			
    	}
    	
		if(timeEntryRuleSets != null){
			for(int t=0; t < timeEntryRuleSets.size(); t++){
				TimeRuleSetItem item  = (TimeRuleSetItem)timeEntryRuleSets.get(t);				
				// Each set resolves against the full rule list, so timeEntryRules must already
				// hold every rule the sets name.
				item.resolveRules(timeEntryRules);
			}
		}
		// The FieldSandbox must also be a Sandbox, or this cast throws ClassCastException; the
		// method's result is the contents' binding result.
		return getContents().bindToSandbox((Sandbox) sbx);
    }
    
    /**
     * Server-side counterpart of validateReferences that only normalizes options and the stored
     * time scale, resolving no field or rule references.
     */
    public void serverSideValidateNonFiscalOnly()
    {
    	fixPre25issueWithWeeklyTimesheetsAndCertainOptions();
    	getContents().normalizeTimeScale();
    }
    
    //Day selection and end-of-period submissions only apply to daily timesheets
    private void fixPre25issueWithWeeklyTimesheetsAndCertainOptions()
    {
    	// For any scale other than daily, both individual day selection and end-of-period
    	// submissions are turned off.
    	if (getTimeSheetScale() != TimeTrackingObject.TimesheetScaleDay){
    		setAllowIndividualDaySelection(false);
    		setAllowEndOfMonth(false);				    		
    	}
    }
	
    /**
     * Returns true at the first updater the context judges valid for this slot; no updater is run.
     */
    public boolean anyValidFieldUpdates(FieldSandbox sbx, FieldUpdater.Context ctxt, Slot slot)
    {
    	if(getFieldUpdaters() != null){
    		for(FieldUpdater updater : (Vector<FieldUpdater>)fieldUpdaters){
    			if(ctxt.isValid(sbx, updater, slot))
    				return true;
    		}
    	}
		return false;    		
    }
	
	
	public void setDayDefs(Vector v)
	{
		dayDefs = v;
	}
	
	/**
	 * Reads the approval summary preference from the active component; when there is no component
	 * or no preference, Verify.check flags it and the active item of the client's global
	 * preference list is used instead.
	 */
	private ApprovalSummaryPrefItem getApprovalSummaryPrefItem()
	{
		DockableComponent dc = Util.getSandbox().getActiveComponent();
		ApprovalSummaryPrefItem plas = null;
		if(dc != null)
			plas = (ApprovalSummaryPrefItem)dc.getInstanceState().getPreference(26);
		if(plas == null){
			Verify.check(false);
			plas = (ApprovalSummaryPrefItem)((ActiveItemPreferenceList)Client.getInstance().getViewPreferences().getPreferenceList(26, 16L)).getActiveItem();
		}
		return plas;		
	}
	
	/**
	 * Same lookup and fallback as getApprovalSummaryPrefItem, for the My Work timesheet
	 * preference.
	 */
	private TimesheetPreference getTimesheetPreference()
	{
		DockableComponent dc = Util.getSandbox().getActiveComponent();
		TimesheetPreference tsp = null;
		if(dc != null)
			tsp = (TimesheetPreference)dc.getInstanceState().getPreference(28);
		if(tsp == null){
			Verify.check(false);
			tsp = (TimesheetPreference)((ActiveItemPreferenceList)Client.getInstance().getViewPreferences().getPreferenceList(28, 32L)).getActiveItem();
		}
		return tsp;		
	}
	
	/**
	 * Returns the stored units unless overrides are allowed, the code runs on the client and the
	 * screen supports overrides. For example, with overrides allowed and sourceScreen
	 * SUPPORTS_APPROVAL_TIMESHEET_OVERRIDES, an approval preference value of 2 is returned instead
	 * of the stored value, while -1 falls back to it.
	 */
	public int getActualTimeEntryUnits(int sourceScreen)
	{
		// Overrides are only allowed when the contents' locked flag is set, which
		// getAllowUserToIndividuallyModifyTimePreferences exposes.
		if(!getAllowUserToIndividuallyModifyTimePreferences())
			return actualTimeEntryUnits;
		if(!Util.isClient())
			return actualTimeEntryUnits;
		switch(sourceScreen){
		case DOESNT_SUPPORT_OVERRIDES : return actualTimeEntryUnits;		
		 case SUPPORTS_APPROVAL_TIMESHEET_OVERRIDES:{
			if(Util.isClient()){
				int override = getApprovalSummaryPrefItem().getOverrideTimeEntryUnits();				
				if(override != -1)
					return override;
			}
			break;
		 }
		case SUPPORTS_MYWORK_TIMESHEET_OVERRIDES:{
			if(Util.isClient()){
				TimesheetPreference tsp = getTimesheetPreference();
				// An index of -1 means the user has not chosen a value, so the stored units apply.
				if(tsp.getTimeScaleIndex() != -1)
					return tsp.getTimeScaleIndex();				
			}
			break;
		}
		}				
		return actualTimeEntryUnits;
	}
	
	public void setActualTimeEntryUnits(int i)
	{
		actualTimeEntryUnits = i;
	}
	public int getTimeSheetStartDay()
	{
		return timeSheetStartDay;
	}
	public void setTimeSheetStartDay(int i)
	{
		timeSheetStartDay = i;
	}
	
	/**
	 * Converts the stored index to its pattern; an index outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getTimeSheetDateFormat()
	{
		return timeSheetDateFormats[timeSheetDateFormat];
	}
	
	public int getTimeSheetDateFormatIndex()
	{
		return timeSheetDateFormat;
	}
	
	public void setTimeSheetDateFormatIndex(int i)
	{
		timeSheetDateFormat = i;
	}
	
	public boolean getAllowEndOfMonth()
	{
		return allowEndOfPeriodTimesheetSubmissions;
	}
	
	/**
	 * Returns null unless end-of-period submissions are on; otherwise it returns a date only when
	 * the given week crosses into a new month or fiscal period, and null when it does not.
	 */
	public PlainDate getEndOfMonthDate(PlainDate weekStartDate, PlainDate weekEndDate )
	{
		if(!allowEndOfPeriodTimesheetSubmissions)
			return null;
		
		PlainDate retDate = null;
		
		if(fiscalCalendarID <= 0){
			//Check whether the week starts and ends in different months
			PlainDate weekStartMonth = new PlainDate(weekStartDate);
			PlainDate weekEndMonth = new PlainDate(weekEndDate);
			// The week end is exclusive, so one millisecond is taken off to land inside the week;
			// a week ending exactly at midnight on the first of a month therefore stays in the
			// earlier month.
			weekEndMonth.setMillis(weekEndMonth.getMillis() - 1);

			weekStartMonth.truncateToMonth();
			weekEndMonth.truncateToMonth();
			
			// Different months mean the week straddles a month boundary; the result is the start
			// of the month in which the week ends.
			if(weekStartMonth.getMonth() != weekEndMonth.getMonth())
				retDate = weekEndMonth;						
		}
		else{
			// A positive calendar id switches the check to fiscal periods of that calendar,
			// floored in the client's time zone.
			FiscalTimeScale fts = (FiscalTimeScale)Util.getSandbox().findFiscalTimeScaleById(fiscalCalendarID);
			if (fts == null) {
				// An id with no matching fiscal scale is flagged and treated as no end-of-period
				// date.
				Verify.check(false,"Could not find FiscalTimeScale " + fiscalCalendarID);
				return null;
			}
			long weekStartPeriod = fts.floorTime(Client.getTimeZone(), weekStartDate.getMillis());
			//The end date is exclusive, so the millisecond before it is checked
			long weekEndPeriod = fts.floorTime(Client.getTimeZone(), weekEndDate.getMillis() - 1);
			if(weekStartPeriod != weekEndPeriod)
				retDate = new PlainDate(Client.getTimeZone(), weekEndPeriod);
		}			
		
		return retDate;
	}
	
	public void setAllowEndOfMonth(boolean b)
	{
		allowEndOfPeriodTimesheetSubmissions = b;
	}
	
	/**
	 * Any zero or negative stored id reads back as 0, so callers only see 0 or a positive calendar
	 * id.
	 */
	public long getEndOfMonthCalendar()
	{
		if(fiscalCalendarID <= 0)
			return 0;
		return fiscalCalendarID;
	}
	
	public void setEndOfMonthCalendar(long id)
	{
		fiscalCalendarID = id;
	}
	
	/**
	 * Moves from the month's last day forward to the last day of the timesheet week containing it.
	 */
	public PlainDate getLastDayOfWeekForLastWeekOfMonth(PlainDate monthDate) 
	{
		PlainDate c = new PlainDate(monthDate);
		c.setDayOfMonth(c.getDaysInMonth());
		// Move forward to the last day of the timesheet week containing the end of month
		int adjustment = getTimeSheetStartDay() - (c.getDayOfWeek() + 1);
		if (adjustment > 0)
			c.addDays(adjustment-1);
		else
			c.addDays(7 + adjustment-1);
		return c;
	}
	
	public int getTimeSheetScale()
	{
		return timeSheetScale;
	}
	
	public void setTimeSheetScale(int ts)
	{
		timeSheetScale = ts;
	}
	
	/**
	 * Only daily timesheets have a column format; weekly timesheets get an empty string whatever
	 * the stored index.
	 */
	public String getTimeSheetScaleFormat()
	{
		if(timeSheetScale == TimesheetScaleDay)
			return timeSheetDayFormats[timeSheetScaleFormat];
		else
			return "";
	}
	
	public int getTimeSheetScaleFormatIndex()
	{
		return timeSheetScaleFormat;
	}
	
	public void setTimeSheetScaleFormatIndex(int i)
	{
		timeSheetScaleFormat = i;
	}
	
	/**
	 * Stored in the contents' include-weekends flag; the related setters below also map onto
	 * differently named content fields.
	 */
	public boolean getAllowIndividualDaySelection()
	{
		return getContents().getIncludeWeekends();
	}
	
	public boolean getShowFiscalPeriodLabelInDateControls()
	{
		return getContents().getUseFiscal();
	}
	
	public boolean getShowFullTimesheetDateRangeInDateControls()
	{
		return getContents().getShowTotals();
	}

	/**
	 * Same gating as getActualTimeEntryUnits: the stored time scale applies unless overrides are
	 * allowed, the code runs on the client and the screen supports overrides; a null override
	 * means none is set.
	 */
	public TimeScale getTimesheetRangeTimeScale(int sourceScreen)
	{
		if(!getAllowUserToIndividuallyModifyTimePreferences())
			return getContents().getTimeScale();
		if(!Util.isClient())
			return getContents().getTimeScale();
		switch(sourceScreen){
		case DOESNT_SUPPORT_OVERRIDES : return getContents().getTimeScale();		
		 case SUPPORTS_APPROVAL_TIMESHEET_OVERRIDES:{
			if(Util.isClient()){
				TimeScale override = getApprovalSummaryPrefItem().getOverrideDateRangeTimeScale();				
				if(override != null)
					return override;
			}
			break;
		 }
		case SUPPORTS_MYWORK_TIMESHEET_OVERRIDES:{
			if(Util.isClient()){
				TimesheetPreference tsp = getTimesheetPreference();
				if(tsp.getTimeScale() != null)
					return tsp.getTimeScale();				
			}
			break;
		}
		}				
		return getContents().getTimeScale();
	}
	
	public boolean getUseAssignmentLevelTimesheetStatus()
	{
		return getContents().getCollapsed();
	}
	
	public void setAllowIndividualDaySelection(boolean b)
	{
		getContents().setIncludeWeekends(b);
	}
	
	public void setShowFiscalPeriodLabelInDateControls(boolean b)
	{
		getContents().setUseFiscal(b);
	}
	
	public void setShowFullTimesheetDateRangeInDateControls(boolean b)
	{
		getContents().setShowTotals(b);
	}
	
	public void setTimesheetRangeTimeScale(TimeScale ts)
	{
		getContents().setTimeScale(ts);
	}
	
	public void setUseAssignmentLevelTimesheetStatus(boolean b)
	{
		getContents().setCollapsed(b);
	}

	public boolean getUseFieldFormatForPlannedAndActualEffort()
	{
		return getContents().getReadOnly();
	}

	public void setUseFieldFormatForPlannedAndActualEffort(boolean b)
	{
		getContents().setReadOnly(b);
	}

	public boolean getHidePlannedTotals()
	{
		return getContents().getHidden();
	}

	public void setHidePlannedTotals(boolean b)
	{
		getContents().setHidden(b);
	}

	/**
	 * Stored in the contents' locked flag; this value gates every per-user override in this class.
	 */
	public boolean getAllowUserToIndividuallyModifyTimePreferences()
	{
		return getContents().getLocked();
	}

	public void setAllowUserToIndividuallyModifyTimePreferences(boolean b)
	{
		getContents().setLocked(b);
	}

	public boolean getUseTimeEntryFormatForRuleDisplay()
	{
		return getContents().getShowFooter();
	}

	public void setUseTimeEntryFormatForRuleDisplay(boolean b)
	{
		getContents().setShowFooter(b);
	}

	public AccessControlList getApprovalManagers() {
		return getContents().getAccessList();
	}
	
	@Override
	public long getInternalLock() 
	{
		return internalLock;
	}

	@Override
	public void setInternalLock(long lock)
	{
		internalLock = lock;
	}
	/**
	 * Returns one more than the largest rule row key, or 1 for no rules; row keys 3 and 7 give 8.
	 */
	public long getNextRuleId()
	{
		long maxId = 1;
		if(timeEntryRules != null){
			for(int r=0; r < timeEntryRules.size(); r++){
				TimeRuleItem ru = (TimeRuleItem)timeEntryRules.get(r);
				if(ru.getRowKey() >= maxId)
					maxId = ru.getRowKey()+1;
			}
		}
		return maxId;		
	}
	/**
	 * Same scheme as getNextRuleId over rule set ids; ids 1 and 2 give 3.
	 */
	public long getNextSetId()
	{
		long maxId = 1;
		if(timeEntryRuleSets != null){
			for(int r=0; r < timeEntryRuleSets.size(); r++){
				TimeRuleSetItem ru = (TimeRuleSetItem)timeEntryRuleSets.get(r);
				if(ru.getId() >= maxId)
					maxId = ru.getId()+1;
			}
		}
		return maxId;		
	}
	//Any two time tracking objects compare equal
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof TimeTrackingObject)			
			return true;
		return false;
	}

	/**
	 * Both the visibility flag and the internal id must match; nonProjectCharges must be non-null
	 * here, as the loop reads it directly.
	 */
	public NonProjectItem findProjectCharge(long id, boolean isVisible)
	{
		for(NonProjectItem item : (Vector<NonProjectItem>)nonProjectCharges){
			if(isVisible == item.isVisible() && item.getInternalId() == id)
				return item;
		}
		return null;
	}
	
	/**
	 * Skips the entry at ignoreIndex, so a caller can ask whether a name is used by any row other
	 * than that one; -1, as mergeFrom passes, skips none.
	 */
	public static NonProjectItem findProjectCharge(Vector items, String name, int ignoreIndex)
	{
		if(items == null)
			return null;
		for(int t=0; t < items.size(); t++){
			if(t != ignoreIndex){
				NonProjectItem item = ((NonProjectItem)items.get(t));
				if(Util.equalStrings(name, item.getName()))
					return item;
			}
		}
		return null;
	}

	/**
	 * Matches on the charge code rather than the name, with the same ignoreIndex rule.
	 */
	public static NonProjectItem findProjectId(Vector items, String id, int ignoreIndex)
	{
		if(items == null)
			return null;
		for(int t=0; t < items.size(); t++){
			if(t != ignoreIndex){
				NonProjectItem item = ((NonProjectItem)items.get(t));
				if(Util.equalStrings(id, item.getCode()))
					return item;
			}				
		}
		return null;
	}

	/**
	 * Tries codes from NPP0001 upward and returns the first one no item uses; if items hold
	 * NPP0001 and NPP0002, the result is NPP0003. Null items give NPP0001 without searching.
	 */
	public static String getNextAvailableTaskId(Vector items)
	{
		int counter= 1;
		DecimalFormat decFormat = new DecimalFormat("0000");
		String nextTaskId = NONPROJECT_TASKID_PREFIX+decFormat.format(counter);
		if(items != null){
			boolean found = false;
			// Ends because a finite list can block only finitely many counter values.
			while(true){
				nextTaskId = NONPROJECT_TASKID_PREFIX+decFormat.format(counter++);
				found = false;
				for(int t=0; t < items.size(); t++){
					NonProjectItem item = ((NonProjectItem)items.get(t));
					if(Util.equalStrings(nextTaskId, item.getCode())){
						found = true;
						break;
					}
				}
				if(!found)
					break;
			}
		}
		return nextTaskId;
	}

	/**
	 * Fills every blank code; each assignment lands before the next search, so two blank items
	 * with no existing codes get NPP0001 and NPP0002. Codes must be non-null.
	 */
	public static void addNonProjectTaskIds(Vector items)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				NonProjectItem item = ((NonProjectItem)items.get(t));
				if(item.getCode().length() < 1)
					item.setCode(getNextAvailableTaskId(items));
			}
		}		
	}

	/**
	 * Loads the project with internal id -99 and copies each matching task's short name into the
	 * charge's code, matching tasks by internal id, which save gives each task from its charge;
	 * items without a task keep their codes.
	 */
	public static void resolveNonProjectTaskIdsFromProject(Vector items)
	{
		if(items != null){
			ClientSession session = Util.getClientSession();
			String where = Project.buildWhereByInternalId(session.getDBReqHeader().getMetaData(), -99L, 0, false);			
			Project.ClientProjLoader loader = new Project.ClientProjLoader(session, where, true) ;
			Project nppRec = Project.openProject(Util.getSandbox(), loader, true, true, false, 0);
			if(nppRec != null)
			{
				for(int t=0; t < items.size(); t++){
					NonProjectItem item = ((NonProjectItem)items.get(t));
					Task task = nppRec.findTaskById(item.getInternalId());
					if(task != null)
						item.setCode(task.getName15());
				}
			}
		}		
	}
	
	/**
	 * Returns the name of the first charge with that internal id, or an empty string when none
	 * matches.
	 */
	public static String findProjectTaskNameById(Vector items, long intId)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				NonProjectItem item = ((NonProjectItem)items.get(t));
				if(item.getInternalId() == intId)
					return item.getName();
			}			
		}
		return "";
		
	}
	
	/**
	 * True as soon as one item has an empty code; codes must be non-null.
	 */
	public static boolean haveBlankProjectTaskIds(Vector items)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				NonProjectItem item = ((NonProjectItem)items.get(t));
				if(item.getCode().length() < 1)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when no charge has that name or the list is null.
	 */
	public  static long findProjectTaskIdByName(Vector items, String name)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				NonProjectItem item = ((NonProjectItem)items.get(t));
				if(Util.equalStrings(name, item.getName()))
					return item.getInternalId();
			}
		}
		return 0;
	}
	
	public static boolean nonProjectChargeExists(Vector items, String name, int ignoreIndex)
	{
		return findProjectCharge(items, name, ignoreIndex) != null;
	}
	
	public static boolean nonProjectIdExists(Vector items, String id, int ignoreIndex)
	{
		return findProjectId(items, id, ignoreIndex) != null;
	}
	
	/**
	 * Returns the enabled flag of the first charge with that internal id; false when no charge
	 * matches.
	 */
	public boolean useNonProjectIdInTimeRules(long taskId)
	{
		if(nonProjectCharges != null){
			for(int t=0; t < nonProjectCharges.size(); t++){
				NonProjectItem npItem = (NonProjectItem)nonProjectCharges.get(t);
				if(npItem.getInternalId() == taskId)
					return npItem.isEnabled();
			}
		}
		return false;
	}
	
	/**
	 * Name lookup that skips the rule at ignoreIndex, used by timeEntryRuleExists for uniqueness
	 * checks.
	 */
	public static TimeRuleItem findTimeEntryRule(Vector items, String name, int ignoreIndex)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				if(t != ignoreIndex){
					TimeRuleItem item = ((TimeRuleItem)items.get(t));
					if(Util.equalStrings(name, item.getName()))
						return item;
				}
			}
		}
		return null;		
	}

	/**
	 * Searches every rule by name first and only then by row key, so a name match anywhere wins
	 * over an id match earlier in the list.
	 */
	public static TimeRuleItem findTimeEntryRule(Vector items, String name, long id)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				TimeRuleItem item = ((TimeRuleItem)items.get(t));
				if(Util.equalStrings(name, item.getName()))
					return item;
			}
			for(int t=0; t < items.size(); t++){
				TimeRuleItem item = ((TimeRuleItem)items.get(t));
				if(id == item.rowKey)
					return item;
			}
		}
		return null;		
	}
	
	public static boolean timeEntryRuleExists(Vector items, String name, int ignoreIndex)
	{
		return findTimeEntryRule(items, name, ignoreIndex) != null;
	}
	
	/**
	 * True when any rule has a start limit set.
	 */
	public static boolean minTimeEntryRuleExists(Vector items)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				TimeRuleItem item = ((TimeRuleItem)items.get(t));
				if(item.getStartLimit() != null)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * True if any rule in the set has a daily or weekly start limit; every rule in the set must
	 * have a non-null start limit, or getTimeScale is called on null.
	 */
	public static boolean minDailyRuleExistsInSet(TimeRuleSetItem setItem)
	{
		for(int t=0; t < setItem.getRules().size(); t++){
			TimeScale scale = ((TimeRuleItem)setItem.getRules().get(t)).getStartLimit().getTimeScale();
			if (scale == TimeScale.day || scale == TimeScale.week)
				return true;
		}
		return false;
	}

	/**
	 * Name lookup for rule sets with the same ignoreIndex rule as findTimeEntryRule.
	 */
	public static TimeRuleSetItem findTimeEntryRuleSet(Vector items, String name, int ignoreIndex)
	{
		if(items != null){
			for(int t=0; t < items.size(); t++){
				if(t != ignoreIndex){
					TimeRuleSetItem item = ((TimeRuleSetItem)items.get(t));
					if(Util.equalStrings(name, item.getName()))
						return item;
				}
			}
		}
		return null;		
	}
	
	public static boolean timeEntryRuleSetExists(Vector items, String name, int ignoreIndex)
	{
		return findTimeEntryRuleSet(items, name, ignoreIndex) != null;
	}
	

	/**
	 * Builds the clone through the copy constructor, so it carries the same settings as copyFrom.
	 */
	@Override
	public Object clone()
	{
		return new TimeTrackingObject(this);
	}
	
	public void copyFrom(TimeTrackingObject other)
	{
		//Preserve version info from source
		this.setInternalVersion(other.getInternalVersion());
		
		useNonProjectCharges = other.useNonProjectCharges; 
		useTimeEntryRules = other.useTimeEntryRules; 
		
		// The charge and field updater lists always end up non-null, even when the source's are
		// null; the rules, rule sets and day definitions stay null when the source's are.
		nonProjectCharges = new Vector();
		if(other.nonProjectCharges != null && other.nonProjectCharges.size() > 0){
			for(int t=0; t < other.nonProjectCharges.size(); t++){
				// The new Vectors hold the same element objects as the source, so editing an item
				// through one setup changes it in both.
				nonProjectCharges.add(other.nonProjectCharges.get(t));
			}
		}
		timeEntryRules = null;
		if(other.timeEntryRules != null){
			timeEntryRules = new Vector();
			for(int t=0; t < other.timeEntryRules.size(); t++){
				timeEntryRules.add(other.timeEntryRules.get(t));
			}
		}
		timeEntryRuleSets = null;
		if(other.timeEntryRuleSets != null){
			timeEntryRuleSets = new Vector();
			for(int t=0; t < other.timeEntryRuleSets.size(); t++){
				timeEntryRuleSets.add(other.timeEntryRuleSets.get(t));
			}
		}
		dayDefs = null;
		if(other.dayDefs != null){
			dayDefs = new Vector();
			for(int t=0; t < other.dayDefs.size(); t++){
				dayDefs.add(other.dayDefs.get(t));
			}
		}
		fieldUpdaters = new Vector();
		if(other.fieldUpdaters != null){
			for(int t=0; t < other.fieldUpdaters.size(); t++)
				fieldUpdaters.add(other.fieldUpdaters.get(t));
		}
		actualTimeEntryUnits = other.actualTimeEntryUnits;
		timeSheetStartDay = other.timeSheetStartDay;
		timeSheetDateFormat = other.timeSheetDateFormat;
		timeSheetScale = other.timeSheetScale;
		timeSheetScaleFormat = other.timeSheetScaleFormat;
		allowEndOfPeriodTimesheetSubmissions = other.allowEndOfPeriodTimesheetSubmissions;
		hideDailyPlanHours = other.hideDailyPlanHours;
		fiscalCalendarID = other.fiscalCalendarID;
		
		// Null source contents produce fresh default contents instead of leaving this object's old
		// ones in place.
		if(other.mExternalContents == null)
			mExternalContents = new ExternalizableTimeTrackingContents();
		else
			mExternalContents = (ExternalizableTimeTrackingContents)other.mExternalContents.clone();
	}
	
	/**
	 * Merges by name: charges, rules and rule sets matching an existing name update that entry in
	 * place, and unmatched ones are appended. Field updaters, day definitions and all scalar
	 * settings are replaced outright. Unlike copyFrom, this object's internal version is kept. The
	 * three target lists must be non-null whenever other brings an entry with a new name.
	 */
	public void mergeFrom(TimeTrackingObject other)
	{		
		useNonProjectCharges = other.useNonProjectCharges; 
		useTimeEntryRules = other.useTimeEntryRules; 
		if(other.nonProjectCharges != null){
			for(int t=0; t < other.nonProjectCharges.size(); t++){
				NonProjectItem npItem = ((NonProjectItem)other.nonProjectCharges.get(t));	
				NonProjectItem existingItem = findProjectCharge(nonProjectCharges, npItem.getName(), -1);
				if(existingItem != null)
					existingItem.copyBasicFrom(npItem);
				else{
					// Appended charges get a fresh client internal id, which is also set on the
					// item object taken from other.
					npItem.setInternalId(Client.nextInternalId()); //New id assigned for new non-project charge
					String taskId = npItem.getCode();
					// A blank code, or one already used by a charge, is replaced by the next free
					// generated code, so codes stay unique after the merge.
					if(taskId == null || taskId.length() == 0 || nonProjectIdExists(nonProjectCharges,  taskId, -1))
						npItem.setCode(getNextAvailableTaskId(nonProjectCharges));					
					nonProjectCharges.add(npItem);
				}
			}
		}
		if(other.timeEntryRules != null){
			for(int t=0; t < other.timeEntryRules.size(); t++){
				TimeRuleItem ruleItem = ((TimeRuleItem)other.timeEntryRules.get(t));				
				TimeRuleItem existingItem = findTimeEntryRule(timeEntryRules, ruleItem.getName(), -1);
				if(existingItem != null)
					existingItem.replaceFrom(ruleItem);
				else{
					// The next id is recomputed after each add; with existing keys 1 and 2, two
					// new rules get 3 and then 4.
					ruleItem.setRowKey(getNextRuleId());
					timeEntryRules.add(ruleItem);
				}
			}
		}
		if(other.timeEntryRuleSets != null){
			for(int t=0; t < other.timeEntryRuleSets.size(); t++){
				TimeRuleSetItem ruleSetItem = ((TimeRuleSetItem)other.timeEntryRuleSets.get(t));				
				TimeRuleSetItem existingItem = findTimeEntryRuleSet(timeEntryRuleSets, ruleSetItem.getName(), -1);
				if(existingItem != null)
					existingItem.copyFrom(ruleSetItem);
				else{
					ruleSetItem.setId(getNextSetId());
					timeEntryRuleSets.add(ruleSetItem);
				}
			}
		}
		// Updaters are not matched by name; the incoming list replaces the existing one.
		fieldUpdaters = new Vector(); 
		if(other.fieldUpdaters != null){
			for(int t=0; t < other.fieldUpdaters.size(); t++){
				fieldUpdaters.add(other.fieldUpdaters.get(t));
			}			
		}
			
		dayDefs = null;
		if(other.dayDefs != null){
			dayDefs = new Vector();
			for(int t=0; t < other.dayDefs.size(); t++)
				dayDefs.add(other.dayDefs.get(t));			
		}
		actualTimeEntryUnits = other.actualTimeEntryUnits;
		timeSheetStartDay = other.timeSheetStartDay;
		timeSheetDateFormat = other.timeSheetDateFormat;
		timeSheetScale = other.timeSheetScale;
		timeSheetScaleFormat = other.timeSheetScaleFormat;
		allowEndOfPeriodTimesheetSubmissions = other.allowEndOfPeriodTimesheetSubmissions;
		hideDailyPlanHours = other.hideDailyPlanHours;
		fiscalCalendarID = other.fiscalCalendarID;
		
		if(other.mExternalContents == null)
			mExternalContents = new ExternalizableTimeTrackingContents();
		else
			mExternalContents = (ExternalizableTimeTrackingContents)other.mExternalContents.clone();
	}
	
	//Return the entire contents
	public ExternalizableTimeTrackingContents getContents()
	{
		if(mExternalContents == null)
			mExternalContents = new ExternalizableTimeTrackingContents();		
		return mExternalContents;
	}
	
	@Override
	public void processColumns(ProcessColControl processor) throws DBInterfaceException
	{
		processColumn(processor, SetUpTableDef.typeColumn, TIMETRACKING_COL_ID, true); 
		processBlobColumn(processor, SetUpTableDef.setupObjColumn, false);
		setInternalLock(processColumn(processor,SetUpTableDef.internalLockColumn, getInternalLock(), false));
	}	
	
	/**
	 * Optionally clears the lock, gives charges that still have internal id -1 a fresh client id,
	 * and saves through POSaver; nonProjectCharges must be non-null.
	 */
	public void save(boolean clearLock)
	{
		if(clearLock)
			setInternalLock(0);
		setDBstate(3);
		for(int t=0; t < nonProjectCharges.size(); t++){
			NonProjectItem item = (NonProjectItem)nonProjectCharges.get(t);				
			// Fresh ids are assigned before saving so each charge is stored with the id later
			// copied onto its task.
			if(item.getInternalId() == -1 )
				item.setInternalId(Client.nextInternalId());
		}
		new POSaver(this).save();
	}
		
	/**
	 * Saves the setup, then keeps the project with internal id -99 in step with the charges. A
	 * missing project is built only when non-project charges are used, which forces a rebuild; an
	 * existing one has its active state set remotely from useNonProjectCharges.
	 */
	public void save(boolean clearLock, boolean doProjectProcessor)
	{
		save(clearLock);
		ClientSession session = Util.getClientSession();
		String where = Project.buildWhereByInternalId(session.getDBReqHeader().getMetaData(), -99L, 0, false);			
		Project.ClientProjLoader loader = new Project.ClientProjLoader(session, where, true);
		Project nppRec = Project.openProject(Util.getSandbox(), loader, true, true, false, 0);			
		if(nppRec == null){
			if(useNonProjectCharges){
				nppRec = new Project(Util.getSandbox());
				nppRec.setId(TimeTrackingObject.getNonProjectID());
				nppRec.setName6(TimeTrackingObject.getNonProjectID());
				nppRec.setTrackingMode(1);
				AccessControlList acl = new AccessControlList();
				acl.addItem(new AccessItem(-99, -99L, 131071L));
				nppRec.getAccess().setAcl(acl);
				nppRec.setInternalId3(-99L);
				// A newly built project always has its tasks created, whatever the caller passed.
				doProjectProcessor = true;
			}
			else{
				// With no project and charges unused, nothing else is done.
				doProjectProcessor = false;
			}
		}
		else{
			ProjectProcessor.FundamentalProject engine = new ProjectProcessor.FundamentalProject();
			try {
				PersistentObject.RemoteSaveSession session1 = engine.beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, false, null);					
				engine.setKey(-99L, 0, useNonProjectCharges);
				engine.remoteUpdate( session1, null );
				ArrayList errs = engine.endRemoteSave( session1 );
				if ( !errs.isEmpty() )
					throw new ExtException( ServletError.errListToString( errs, true, true) );				
			}catch(Exception e){
				ErrorProcessing.reportWithContext(e, "Failed to activate/deactivate NPP.");
			}
			Verify.checkSoft(!nppRec.isReady());
		}
		if(nppRec != null && doProjectProcessor){
			// An access list with more than one entry is replaced by a single fixed entry before
			// saving.
			if(nppRec.getAccess().getAcl().size() > 1){
				AccessControlList acl = new AccessControlList();
				acl.addItem(new AccessItem(-99, -99L, 131071L));
				nppRec.getAccess().setAcl(acl);					
			}
			// All existing tasks are deleted and one task per charge is created, so tasks always
			// mirror the current charge list.
			Iterator itor = nppRec.getTaskListIterator();
			while (itor.hasNext())
				nppRec.deleteTask((Task) itor.next());
			
			int maxTaskName15Len = TaskTableDef.nameCol.getColLength();
			for(int t=0; t < nonProjectCharges.size(); t++){
				NonProjectItem npItem = (NonProjectItem)nonProjectCharges.get(t);				
				Task t15Rec = new Task(Util.getSandbox(), nppRec);
				String name15 = npItem.getCode();
				// A charge with a blank code gets a generated code for its task only; the charge
				// keeps its blank code.
				if(name15.length() < 1)
					name15 = getNextAvailableTaskId(nonProjectCharges);
				t15Rec.setName7(name15);
				String name255 = npItem.getName();
				// Names longer than the task name column are cut to its length; with a column
				// length of 40, a 50-character name keeps its first 40 characters.
				if(name255.length() > maxTaskName15Len)
					name255 = npItem.getName().substring(0,maxTaskName15Len);
				t15Rec.setNotes(name255);
                t15Rec.setCustomText(npItem.getHoursKey());
				t15Rec.setWorkAmount(0);
				t15Rec.setInternalId(npItem.getInternalId());
				nppRec.addTask(t15Rec);					
			}
			if (clearLock)
				nppRec.setInternalLock(0);
			nppRec.setName6(TimeTrackingObject.getNonProjectID());
			nppRec.saveDefault(0,null,0);		
		}
		else if(nppRec != null && nppRec.getAccess().getAcl().size() > 1){
			AccessControlList acl = new AccessControlList();
			acl.addItem(new AccessItem(-99, -99L, 131071L));
			nppRec.getAccess().setAcl(acl);
			if (clearLock)
				nppRec.setInternalLock(0);					
			nppRec.setName6(TimeTrackingObject.NON_PROJECT_ID);
			nppRec.saveDefault(0,null,0);		
		}
	}
	
	/**
	 * Same as the three-argument form with the task rebuild requested.
	 */
	public static void saveTimeTracking(TimeTrackingObject ttr, boolean clearLock)
	{
		saveTimeTracking(ttr, clearLock, true);
	}
	
	/**
	 * Runs the same steps as save(boolean, boolean), reading the charges and the
	 * useNonProjectCharges flag from ttr.
	 */
	public static void saveTimeTracking(TimeTrackingObject ttr, boolean clearLock, boolean doProjectProcessor)
	{
		ttr.save(clearLock);
		ClientSession session = Util.getClientSession();
		String where = Project.buildWhereByInternalId(session.getDBReqHeader().getMetaData(), -99L, 0, false);			
		Project.ClientProjLoader loader = new Project.ClientProjLoader(session, where, true);
		Project nppRec = Project.openProject(Util.getSandbox(), loader, true, true, false, 0);			
		if(nppRec == null){
			if(ttr.useNonProjectCharges){
				nppRec = new Project(Util.getSandbox());
				nppRec.setId(TimeTrackingObject.getNonProjectID());
				nppRec.setName6(TimeTrackingObject.getNonProjectID());
				nppRec.setTrackingMode(1);
				AccessControlList acl = new AccessControlList();
				acl.addItem(new AccessItem(-99, -99L, 131071L));
				nppRec.getAccess().setAcl(acl);
				nppRec.setInternalId3(-99L);
				doProjectProcessor = true;
			}
			else{
				doProjectProcessor = false;
			}
		}
		else{
			ProjectProcessor.FundamentalProject engine = new ProjectProcessor.FundamentalProject();
			try {
				PersistentObject.RemoteSaveSession session1 = engine.beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, false, null);					
				engine.setKey(-99L, 0, ttr.useNonProjectCharges);
				engine.remoteUpdate( session1, null );
				ArrayList errs = engine.endRemoteSave( session1 );
				if ( !errs.isEmpty() )
					throw new ExtException( ServletError.errListToString( errs, true, true) );				
			}catch(Exception e){
				ErrorProcessing.reportWithContext(e, "Failed to activate/deactivate NPP.");
			}
			Verify.checkSoft(!nppRec.isReady());
		}
		if(nppRec != null && doProjectProcessor){
			if(nppRec.getAccess().getAcl().size() > 1){
				AccessControlList acl = new AccessControlList();
				acl.addItem(new AccessItem(-99, -99L, 131071L));
				nppRec.getAccess().setAcl(acl);					
			}
			Iterator itor = nppRec.getTaskListIterator();
			while (itor.hasNext())
				nppRec.deleteTask((Task) itor.next());
			
			int maxTaskName15Len = TaskTableDef.nameCol.getColLength();
			for(int t=0; t < ttr.nonProjectCharges.size(); t++){
				NonProjectItem npItem = (NonProjectItem)ttr.nonProjectCharges.get(t);				
				Task t15Rec = new Task(Util.getSandbox(), nppRec);
				String name15 = npItem.getCode();
				if(name15.length() < 1)
					name15 = getNextAvailableTaskId(ttr.nonProjectCharges);
				t15Rec.setName7(name15);
				String name255 = npItem.getName();
				if(name255.length() > maxTaskName15Len)
					name255 = npItem.getName().substring(0,maxTaskName15Len);
				t15Rec.setNotes(name255);
                t15Rec.setCustomText(npItem.getHoursKey());
				t15Rec.setWorkAmount(0);
				t15Rec.setInternalId(npItem.getInternalId());
				nppRec.addTask(t15Rec);					
			}
			if (clearLock)
				nppRec.setInternalLock(0);
			nppRec.setName6(TimeTrackingObject.getNonProjectID());
			nppRec.saveDefault(0,null,0);		
		}
		else if(nppRec != null && nppRec.getAccess().getAcl().size() > 1){
			AccessControlList acl = new AccessControlList();
			acl.addItem(new AccessItem(-99, -99L, 131071L));
			nppRec.getAccess().setAcl(acl);
			if (clearLock)
				nppRec.setInternalLock(0);					
			nppRec.setName6(TimeTrackingObject.NON_PROJECT_ID);
			nppRec.saveDefault(0,null,0);		
		}
	}
	
	/**
	 * Returns the sandbox's time tracking after loading the cached copy into it when one exists;
	 * otherwise fetches the blob row remotely and returns it, or null when no row exists.
	 */
	public static TimeTrackingObject loadTimeTrackingSetup(Sandbox sbx, boolean forUpdate) throws Throwable
	{
		if (sbx.getCachedTimeTracking()!=null) {
			sbx.loadTimeTracking(sbx.getCachedTimeTracking());
			return sbx.getTimeTracking();
		}

		ServletConnection rsc = null;
		try {
			DBMetaData dbmd = Client.getReqHeader().getMetaData();
			String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(dbmd) + " = " +
				PersistentObject.jdbcQuote(TIMETRACKING_COL_ID);
				
			//Look up the time tracking object
			TimeTrackingObject resultObj = null;

			rsc = PersistentObject.beginRemoteBlobSelect( Client.getSessionData(), Client.getDBReqHeader(), SetUpTableDef.setupObjColumn, where, forUpdate ); 
			resultObj = (TimeTrackingObject) PersistentObject.getNextRemoteBlobRecord (rsc);
			TimeTrackingObject o = resultObj;
			// Reads and discards any further records so the select is drained before it is ended;
			// only the first record is returned.
			if (resultObj != null)
				while (null != (o = (TimeTrackingObject) PersistentObject.getNextRemoteBlobRecord(rsc)))
					;
			PersistentObject.endRemoteBlobSelect(rsc);
			// Cleared once the select has ended so the error path does not end it a second time.
			rsc = null;

			return resultObj;
		} catch (Throwable e) {
			ErrorProcessing.report(e);
			// On failure the error is reported, the open select is ended if possible, and the
			// original exception is rethrown.
			if (rsc != null) {
				try {
					PersistentObject.endRemoteBlobSelect(rsc);
				} catch (Throwable e2) {
					ErrorProcessing.report(e2);
				}
			}
			throw e;
		}
	}

	/**
	 * Loads the stored setup into the given object on the client only; on the server, or when no
	 * row exists, setup is left unchanged.
	 */
	public static void loadTimeTrackingSetup(TimeTrackingObject setup, boolean forUpdate) throws Throwable
	{
		if(!Util.isClient())
			return;
		DBMetaData dbmd = Client.getReqHeader().getMetaData();
		String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(dbmd) + " = " +
			PersistentObject.jdbcQuote(TIMETRACKING_COL_ID);
			
		//Look up the time tracking object
		TimeTrackingObject resultObj = null;

		ServletConnection rsc = PersistentObject.beginRemoteBlobSelect( Client.getSessionData(), Client.getDBReqHeader(), SetUpTableDef.setupObjColumn, where, forUpdate ); 
		resultObj = (TimeTrackingObject) PersistentObject.getNextRemoteBlobRecord (rsc);
		TimeTrackingObject o = resultObj;
		if (resultObj != null)
			while (null != (o = (TimeTrackingObject) PersistentObject.getNextRemoteBlobRecord(rsc)))
				;
		PersistentObject.endRemoteBlobSelect(rsc);
		// An update load fails with LockException when the row is not locked by the current user.
		if(forUpdate && resultObj != null && !resultObj.isLockedByCurrentUser())
			throw new LockException(resultObj);
		if(resultObj != null){
			setup.copyFrom(resultObj);
			// copyFrom does not copy the lock, so it is carried over explicitly.
			setup.setInternalLock(resultObj.getInternalLock());
		}			
	}

	/**
	 * Server-side load straight from a database; only the first matching row is read, null when
	 * there is none, and errors are wrapped in ExtException.
	 */
	public static TimeTrackingObject load(Database db) throws ExtException
	{
		DBMetaData dbmd = db.getMetaData(); 
		String where = "WHERE "+ SetUpTableDef.typeColumn.getFullName(dbmd) +" = "+	PersistentObject.jdbcQuote(TIMETRACKING_COL_ID);
		ResultSet rs = null;
		try
		{
			rs  =  PersistentObject.blobSelect(db, where, SetUpTableDef.setupObjColumn);

			if(rs.next())
				return (TimeTrackingObject) PersistentObject.loadFromBlobResultSet(rs, SetUpTableDef.setupObjColumn, db.getMetaData());

			return null;
		}  catch(Throwable eee) {
			throw ExtException.wrap(eee, "Failed during TimeTrackingObject.load");
		} finally {
			// Closes the result set on every path, including a failed load.
			PersistentObject.close(rs);
		}
	}
	
	
	//Days from the given day back to the start of its timesheet week or period.
	public int getDeltaDaysToStartDateOfWeekOrPeriod(PlainDate day, int sourceScreen)
	{
		TimeScale scale = this.getTimesheetRangeTimeScale(sourceScreen);
		if(scale.equals(TimeScale.week)){
			int timeSheetStartDay = this.getTimeSheetStartDay();
			int currDay = day.getDayOfWeek();
			currDay++;
			// With a start day of 2 and an adjusted day of 4, delta is -2, two days back; an
			// adjusted day of 1 gives 1, which becomes 1-7 = -6, so the result is never positive.
			int delta = timeSheetStartDay - currDay;
			if(delta > 0)
				delta = delta - 7;
			return delta;
		}
		PlainDate givenDate = new PlainDate(day);	
		givenDate.truncateToDay();
		PlainDate theStartDate = new PlainDate(day);
		// For other scales, the result is the days from the given date back to the floor of its
		// period, zero or negative.
		scale.floor(theStartDate);				
		//now is in days
		int delta = (int)((theStartDate.getMillis() - givenDate.getMillis()) / 86400000L);
		return delta;
	}
	
	
		
		
	
	//Days from the given day to the last day of its timesheet week or period.
	public int getDeltaDaysToEndOfWeekOrPeriod(PlainDate day, int sourceScreen)
	{
		TimeScale scale = this.getTimesheetRangeTimeScale(sourceScreen);
		if(scale.equals(TimeScale.week)){
			int timeSheetStartDay = this.getTimeSheetStartDay();
			int currDay = day.getDayOfWeek();
			currDay++;
			int delta = timeSheetStartDay - currDay;
			if(delta > 0)
				delta = -7 + delta;
			// The week's last day is six days after its start; a start delta of -2 gives an end
			// delta of 4.
			delta += 6;
			return delta;
		}
		PlainDate givenDate = new PlainDate(day);	
		givenDate.truncateToDay();
		PlainDate theEndDate = new PlainDate(day);
		scale.floor(theEndDate);
		// Flooring then ceiling lands on the start of the next period, and one day is subtracted
		// to get the period's last day.
		scale.ceil(theEndDate);
		PlainDate realEndDate = new PlainDate(theEndDate);
		realEndDate.subtractDays(1);
		//now is in days
		int delta = (int)((realEndDate.getMillis() - givenDate.getMillis()) / 86400000L);   
		return delta;
	}
	
	
	
	
	
	/**
	 * Uses the screen's timesheet time scale.
	 */
	public int calculateDayAdjustment(PlainDate theCurrDate, int numberOfUnits, int sourceScreen)
	{
		return calculateDayAdjustment(theCurrDate, numberOfUnits, sourceScreen, null);
	}
	
	/**
	 * Moves the date by numberOfUnits periods of ts, or of the screen's time scale when ts is
	 * null, and returns the shift in whole days. Positive counts step forward with ceil and
	 * negative counts step back with previous; zero returns 0.
	 */
	public int calculateDayAdjustment(PlainDate theCurrDate, int numberOfUnits, int sourceScreen, TimeScale ts)
	{
		TimeScale adjScale;
		if(ts != null)
			adjScale = ts;
		else
			adjScale = this.getTimesheetRangeTimeScale(sourceScreen);
		
		PlainDate currDate = new PlainDate(theCurrDate);
		PlainDate nextDate = new PlainDate(theCurrDate);
		boolean reverse = false;
		if(numberOfUnits < 0){
			reverse = true;
			numberOfUnits *= -1;
		}
		for(int t=0; t < numberOfUnits; t++){
			if(reverse)
				adjScale.previous(nextDate);
			else
				adjScale.ceil(nextDate);
		}
		long millisDelta =  nextDate.getMillis() - currDate.getMillis();
		// The millisecond difference is divided by one day's milliseconds, truncating toward zero.
		int daysDelta = (int)(millisDelta / 86400000L);		
		return daysDelta;
	}
	
	/**
	 * Returns the whole days from the given date to the ceiling of its period under the screen's
	 * time scale.
	 */
	public int getDaysUntilPreviousTimePeriod(PlainDate currDate, int sourceScreen) 
	{
		TimeScale adjScale = this.getTimesheetRangeTimeScale(sourceScreen);
		PlainDate startDate = new PlainDate(currDate);
		PlainDate endDate = new PlainDate(currDate);
		adjScale.ceil(endDate);
		int daysDelta = (int)((endDate.getMillis() - startDate.getMillis()) / 86400000L);		
		return daysDelta;
	}
	
	public OverviewConfig getOverviewConfig() {
		return getContents().getOverviewConfig();
	}
	
	/**
	 * The external totals field is kept in the contents' key field.
	 */
	public Field getExternalTotalsField()
	{		
		return getContents().getKeyField();	
	}

	public void setExternalTotalsField(Field f)
	{
		getContents().setKeyField(f);
	}
	
	/**
	 * Stored in the contents' show-header flag.
	 */
	public boolean getAllowCorrections()
	{		
		return getContents().getShowHeader();		
	}

	public void setAllowCorrections(boolean b)
	{
		getContents().setShowHeader(b);
	}
	
	/**
	 * Server-side step that reduces the access list of the project with internal id -99 to a
	 * single fixed entry, then stores and recalculates it; it only acts when exactly one such
	 * project loads and its list has more than one entry. Errors are wrapped in ExtException.
	 */
	public static void convertFor35(Sandbox sbx, SessionData session, Database db)  throws ExtException {
		try {
			String where = Project.buildWhereByInternalId(db.getMetaData(), -99L, 0, false);			
			List npList = Project.loadList(new Project.ServerProjLoader(db, where), true, false);
			List resList = sbx.getResourcePool().getAll();
			
			if(npList != null && npList.size() == 1){
				Project nppRec = (Project)npList.get(0);
				if(nppRec != null && nppRec.getInternalId() == -99L && nppRec.getAccess().getAcl().size() > 1){
					AccessControlList acl = new AccessControlList();
					acl.addItem(new AccessItem(-99, -99L, 131071L));
					nppRec.getAccess().setAcl(acl);					
					ProjectProcessor.storeProject(db, session, nppRec);
					ProjectProcessor.recalculateProject(db, session, nppRec, resList, false);					
				}				
			}
		} catch (Throwable e) {
			throw ExtException.wrap(e, "Failed during TimeTrackingObject.convertFor35.");
		}
	}


}
