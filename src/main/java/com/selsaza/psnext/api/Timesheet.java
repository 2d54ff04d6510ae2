/*
 * Builds a timesheet for one resource over one period and moves it through its statuses: save,
 * submit, review and rework. The period start is pulled back to the start of the configured week
 * or period, and the end is either given or derived from the period setup. loadContentsForResource
 * fills the assignment list from the project hierarchy, and addAssignment appends tasks on
 * request. Every status change reads that list, so the list should be loaded before saving or
 * approving. Save and submit go through the timesheet plugin over a date slot. Review and rework
 * go through the approval processor and then write the new status back into each row.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.approval.ApprovalPersonList;
import com.selsaza.psnext.approval.ApprovalSaveProcessor;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.mywork.CalendarPlugin;
import com.selsaza.psnext.mywork.MyWorkProject;
import com.selsaza.psnext.mywork.TimesheetPlugin;
import com.selsaza.psnext.mywork.TimesheetTree;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every public operation catches any Throwable and rethrows it through PSException.wrap with this
 * timesheet as context, so callers only ever see PSException or its subtypes.
 */
public class Timesheet implements PSObject
{
  /**
   * Declared before StatusName, so the bundle is already loaded when the static status names are
   * read from it.
   */
  public static ResourceBundle res = ExtResourceBundle.load("api.Timesheet"); //$NON-NLS-1$

  /**
   * Taken from Util.getSandbox at construction; its calendar, period setup and security drive all
   * date and filtering logic here.
   */
  private Sandbox sandbox;

  /**
   *  Contains a list of TimesheetAssignment objects of a given timesheet.
   */
  private ArrayList assignmentList = new ArrayList();

  /**
   * Start date of this timesheet's period.
   */
  private PlainDate mDate = null;

  /**
   * End date of this timesheet's period.
   */
  private PlainDate mFinishDate = null;

  /**
   * Filled by loadContentsForResource; its projects supply the rows that end up in the assignment
   * list.
   */
  private ProjectHierarchyManager.AssignmentHierarchy mAssignmentHierarchy = null;

  private Resource mResource = null;
  
  /**
   * Set only by loadContentsForResource and read by addAssignment, so tasks added before loading
   * are looked up for resource id 0.
   */
  private long mResourceID;
  
  private EmailSetupObject emailSetup;

  /**
   * Snaps the given date back to the start of its week or period, then sets the finish to the last
   * day of that same period. For example, a Wednesday date with a Monday-based week gives a start
   * of Monday and a finish of Sunday.
   */
  public Timesheet(Date date, Resource resource)
  {
    // Field initializers run inside the delegated constructor, so finishDateAdjustment is 0 there
    // and is only raised to one day after this call returns.
    this(date, null, resource);
    calculateTimesheetDate();
    // The finish starts as a copy of the already snapped start date, so the delta below is
    // measured from the period start.
    mFinishDate = new PlainDate(this.sandbox.getCalendar(), this.mDate.getMillis());
    int delta = this.sandbox.getPeriodSetup().getDeltaDaysToEndOfWeekOrPeriod(mFinishDate, 0);
    mFinishDate.addDays(delta);

    // one day in milliseconds, added to the finish date when building the save slots
    finishDateAdjustment = 24 * 60 * 60 * 1000;
  }

  /**
   * Stores both dates with their time of day stripped. When finish is null, mFinishDate stays null
   * and must be set before any end-date, save or approval call. Through this constructor
   * finishDateAdjustment stays 0, so the save slots end exactly at the finish date's midnight.
   */
  public Timesheet(Date date, Date finish, Resource resource)
  {
    this.sandbox = Util.getSandbox();
    this.mDate = new PlainDate(this.sandbox.getCalendar());
    // The Date is copied before stripping, so the caller's Date object is not handed to
    // Util.stripTime.
    Date dateWithoutTime = Util.stripTime(new Date(date.getTime()));
    this.mDate.setMillis(dateWithoutTime.getTime());
    this.mResource = resource;

    if (this.emailSetup == null)
    {
      this.emailSetup = EmailSetupObject.loadEmailSetup();
    }

    if (finish != null)
    {
      this.mFinishDate = new PlainDate(this.sandbox.getCalendar());
      Date finishDateWithoutTime = Util.stripTime(new Date(finish.getTime()));
      this.mFinishDate.setMillis(finishDateWithoutTime.getTime());
    }
  }

  @Override
  public String toString()
  {
    return "Timesheet";
  }

  @Override
  public String getCategoryName()
  {
    return "Timesheet";
  }

  /**
   * Read-only view over the live list, so callers see later additions but cannot add or remove
   * rows themselves.
   */
  public List getTimesheetAssignmentList()
  {
    return Collections.unmodifiableList(assignmentList);
  }

  public Resource getResource()
  {
    return mResource;
  }

  /**
   * Kept as a week-named alias; it returns the same value as getPeriodDate.
   */
  public Date getWeekDate() throws PSException
  {
    return getPeriodDate();
  }

  /**
   * Returns the period start adjusted by Util.adjustForDst; getPeriodDateNoDST returns the raw
   * stored value.
   */
  public Date getPeriodDate() throws PSException
  {
    try
    {
      Date dx = new Date();
      dx.setTime(mDate.getMillis());

      return Util.adjustForDst(dx);
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  public Date getWeekEndDate() throws PSException
  {
    return getPeriodEndDate();
  }

  public Date getPeriodEndDate() throws PSException
  {
    try
    {
      Date dx = getPeriodEndDateNoDST();

      return Util.adjustForDst(dx);
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Takes the lowest non-zero status among assignments that have actuals. Assignments without
   * actuals, and those with status 0, are ignored. Example: rows with actuals at SUBMITTED (3) and
   * WORKING (1) give 1. With no qualifying rows the result is STATUS_NONE.
   */
  public int getStatus() throws PSException
  {
    try
    {
      int result = STATUS_NONE;
      Iterator iter = assignmentList.iterator();
      while (iter.hasNext())
      {
        TimesheetAssignment task = (TimesheetAssignment) iter.next();
        int stat = task.getStatus();

        //found actuals now keep the lowest non-zero status.
        if (task.hasActuals() && (stat < result || result == STATUS_NONE))
        {
          if (stat != STATUS_NONE)
          {
            result = stat;
          }
        }
      }
      return result;
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  public String getStatusName() throws PSException
  {
    try
    {
      // The status is always in 0..6, so it indexes StatusName directly.
      return StatusName[getStatus()];
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Only NONE, WORKING and REWORK sheets may be saved. Anything at SUBMITTED or above is refused
   * before any data is written.
   */
  public void save() throws PSException
  {
    try
    {
      if (!Client.canEdit())
      {
        throw new AccessException(this, MessageFormat.format(res.getString("The_logged_in_user_does_not"), res.getString("editability"),getStatusName()), null);
      }
      if (getStatus() >= STATUS_SUBMITTED)
      {
        throw new PSException(MessageFormat.format(res.getString("can_not_do_action"), res.getString("save"), getStatusName()));
      }

      save(STATUS_WORKING);
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Uses the same gate as save, so a sheet that is already submitted, reviewed, approved or locked
   * cannot be submitted again.
   */
  public void submit() throws PSException
  {
    try
    {
      if (!Client.canEdit())
      {
        throw new AccessException(this, MessageFormat.format(res.getString("The_logged_in_user_does_not"), res.getString("editability")), null);
      }
      if (getStatus() >= STATUS_SUBMITTED)
      {
        throw new PSException(MessageFormat.format(res.getString("can_not_do_action"), res.getString("Submitted"), getStatusName()));
      }

      save(STATUS_SUBMITTED);
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Requires approval rights before edit rights. Any status up to and including REVIEWED is
   * accepted, so reviewing a reviewed sheet is allowed but an approved one is not.
   */
  public void review() throws AccessException, PSException
  {
    try
    {
      if (!mResource.approvalCriteriaMet())
      {
        throw new AccessException(this, MessageFormat.format(res.getString("The_logged_in_user_does_not"), res.getString("rights")), null);
      }
      if (!Client.canEdit())
      {
        throw new AccessException(this, MessageFormat.format(res.getString("The_logged_in_user_does_not"), res.getString("editability")), null);
      }
      if (getStatus() > STATUS_REVIEWED)
      {
        throw new PSException(MessageFormat.format(res.getString("can_not_do_action"), res.getString("Reviewed"), getStatusName()));
      }
      approvalTypeSave(STATUS_REVIEWED);
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Only SUBMITTED, REVIEWED or APPROVED sheets can be sent back; NONE, WORKING, REWORK and LOCKED
   * are refused.
   */
  public void rework() throws AccessException, PSException
  {
    try
    {
      if (!mResource.approvalCriteriaMet())
      {
        throw new AccessException(this, MessageFormat.format(res.getString("The_logged_in_user_does_not"), res.getString("rights")), null);
      }
      if (!Client.canEdit())
      {
        throw new AccessException(this, MessageFormat.format(res.getString("The_logged_in_user_does_not"), res.getString("editability")), null);
      }
      if ((getStatus() < STATUS_SUBMITTED) || (getStatus() > STATUS_APPROVED))
      {
        throw new PSException(MessageFormat.format(res.getString("can_not_do_action"), res.getString("Rework"), getStatusName()));
      }

      approvalTypeSave(STATUS_REWORK);
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Will add a task to the timesheet. One needs to check if the task is already in this
   * timesheet, by iterating over the assignment list.
   *
   * @param task       User supplied task to add the the timesheet.
   * @return Reference to new timesheet assignment referring to the task
   *         which was added to this timesheet.
   */
  public TimesheetAssignment addAssignment(Task task) throws InvalidDataException, PSException
  {
    if (task == null)
    {
      throw new InvalidDataException(this, res.getString("A_null_task_object_can_not"));
    }

    ArrayList input = new ArrayList(1);
    input.add(task);
    return (TimesheetAssignment) addAssignment(input).get(0);
  }


  /**
   *
   * Will add tasks to the timesheet. One needs to check if the task is already in this
   * timesheet, by iterating over the assignment list.
   *
   *
   * @param list       User supplied task to add the the timesheet.
   * @return Reference to new timesheet assignment referring to the task
   *         which was added to this timesheet.
   *
   */
  public List addAssignment(List list) throws InvalidDataException, PSException
  {
    // An empty list is refused here; a null list fails on size() before this check.
    if (list.size() <= 0)
    {
      throw new InvalidDataException(this, res.getString("The_list_of_tasks_is_null_"));
    }
    // Every task is checked before anything is changed, so a single task from a project with a
    // non-zero version rejects the whole list without adding any row.
    for (Iterator iterator = list.iterator(); iterator.hasNext();)
    {
      Task task = (Task) iterator.next();
      long version = ((com.selsaza.psnext.projectplanner.Task)(task.getWrappedObject())).getProject().getVersion();
      if (version != 0)
      {
        throw new InvalidDataException(this, res.getString("notPublishedProject"));
      }
    }
    ArrayList stringIDs = new ArrayList();

    for (Iterator iterator = list.iterator(); iterator.hasNext();)
    {
      Task task = (Task) iterator.next();
      com.selsaza.psnext.projectplanner.Task mizTask = (com.selsaza.psnext.projectplanner.Task) task.getWrappedObject();
      // Collapsed parents are skipped both here and below, so the returned list can be shorter
      // than the input.
      if (!mizTask.isCollapsedParent())
      {
        stringIDs.add(Long.toString(mizTask.getInternalId()));
      }
    }

    /* Existing timesheet assignments and basic assignments of this resource, keyed by task id */
    HashMap timesheetList = ProjectHierarchyManager.mapTimesheetAssignmentsById(stringIDs, mResourceID);
    // This local map hides the assignmentList field, which is why the field is written as
    // this.assignmentList below.
    HashMap assignmentList = ProjectHierarchyManager.mapAssignmentsById(stringIDs, mResourceID);

    List result = new ArrayList(list.size());
    for (Iterator iterator = list.iterator(); iterator.hasNext();)
    {
      Task task = (Task) iterator.next();
      com.selsaza.psnext.projectplanner.Task mizTask = (com.selsaza.psnext.projectplanner.Task) task.getWrappedObject();
      if (!mizTask.isCollapsedParent())
      {
        /** make sure the basic assignment exists */
        String taskID = Long.toString(mizTask.getInternalId());
        BasicAssignment ba = (BasicAssignment) assignmentList.get(taskID);
        // With no existing basic assignment for this resource, a new one is built and tied to
        // mResourceID.
        if (ba == null)
        {
          ba = new BasicAssignment(new MyWorkProject(mizTask.getProject()), new MyWorkTask(mizTask));
          ba.setAssignmentUid(mResourceID);
        }
        ba.setAssigned(true);

        /** link an existing timesheet assignment to the basic assignment */
        com.selsaza.psnext.mywork.TimesheetAssignment tsa = (com.selsaza.psnext.mywork.TimesheetAssignment) timesheetList.get(taskID);
        if (tsa != null)
        {
          ba.setTimesheetAssignment(tsa);
          tsa.setProjectAndAssignment(new MyWorkProject(mizTask.getProject()), ba);
        }

        /** put the result in the list of things in this timesheet */
       TimesheetAssignment res = processAssignmentIntoList(ba, this.assignmentList, true);

       result.add(res);
      }

    }
    return result;
  }

  /**
   * The stored start in raw milliseconds, with no DST correction, as used by the save slots.
   */
  public Date getPeriodDateNoDST()
  {
    Date dx = new Date();
    dx.setTime(mDate.getMillis());

    return dx;
  }

  public Date getPeriodEndDateNoDST()
  {
    Date dx = new Date();
    dx.setTime(mFinishDate.getMillis());

    return dx;

  }

  public long getResourceID()
  {
    return mResourceID;
  }

  /**
   * Calling this again appends a second copy of every row, because the assignment list is never
   * cleared. With EagerAssignmentLoading false, no personal data is fetched, non-project charges
   * are passed as null, and actuals are not redistributed.
   */
  public void loadContentsForResource(long resourceID, boolean EagerAssignmentLoading)
  {
    this.mResourceID = resourceID;
    LinkedNodeList projectList = new LinkedNodeList();
    ProjectHierarchyManager phm = Client.getHierarchyManager();
    
    Set securityPredicate = new HashSet();
    // With security off the predicate set stays empty rather than null.
    if (Util.isSecurityEnabled())
    {
      securityPredicate = this.sandbox.getSecurity().getPredicates();
    }
    
    
    Set nonProjectDate = null;
    PersonalResData personalData = null;
    if (EagerAssignmentLoading)
    {
      /** get the resource's non-project charges for this period */
      personalData = CalendarPlugin.fetchPersonalResData(this.sandbox, resourceID);
      // The resource's work schedule bounds which non-project charges fall between mDate and
      // mFinishDate.
      nonProjectDate = TimesheetTree.findNonProjectCharges(this.mDate, this.mFinishDate, personalData.getWorkSchedule());
    }

    mAssignmentHierarchy = phm.loadAssignmentHierarchy(projectList, resourceID, mDate, mFinishDate, false, true, false, false, securityPredicate, nonProjectDate);

    /** gather tasks and distribute actuals if needed */
    for (Iterator projects = mAssignmentHierarchy.projects.iterator(); projects.hasNext();)
    {
      /** Work Packages*/
      MyWorkProject project = (MyWorkProject) projects.next();
      if (project.getWorkPackages() != null)
      {
        for (Iterator workPackages = project.getWorkPackages().iterator(); workPackages.hasNext();)
        {
          BasicWorkPackage bwp = (BasicWorkPackage) workPackages.next();

          for (Iterator packagedAssignments = bwp.getChildSet().iterator(); packagedAssignments.hasNext();)
          {
            BasicAssignment ba = (BasicAssignment) packagedAssignments.next();
            // Rows inside a work package are keyed by the package's task name rather than their
            // own.
            ba.setLookupKey(bwp.taskName);
            processAssignmentIntoList(ba, this.assignmentList, false);
          }
        }
      }

      /** Tasks & Indirect Charges */
      for (Iterator it = project.getAssignments().iterator(); it.hasNext();)
      {
        //now to actually add the assignments..
        BasicAssignment b = (BasicAssignment) it.next();

        if (EagerAssignmentLoading)
        {
          // Spreads actuals over the period using the schedule fetched above; personalData is
          // non-null only on this eager path.
          TimesheetTree.distributeActuals(this.sandbox, personalData.getWorkSchedule(), b, this.mDate.getMillis(), this.mFinishDate.getMillis());
        }

        processAssignmentIntoList(b, assignmentList, false);
      }
    }
  }

  /** Process the given Basic Assignment into a list if the task is between the Effort dates specified */
  public TimesheetAssignment processAssignmentIntoList(BasicAssignment ba, List aList, boolean alwaysInclude)
  {
    ba.saveUserFields(this.sandbox);
    // then the values of its row, as the timesheet rows read them (block 5)
    ba.loadTaskFields(this.sandbox);
    // only include assignments with effort in this period, unless forced
    if (TimesheetTree.hasEffortInRange(this.sandbox, ba, this.mDate, this.mFinishDate, null) || alwaysInclude)
    {
      // Ensures a timesheet assignment exists and validates its project references before the row
      // wrapper is created over it.
      ba.ensureTimesheetAssignment(true).getProject2().validateReferences(this.sandbox);

      TimesheetAssignment ts = new TimesheetAssignment(ba, this);
      aList.add(ts);
      return ts;
    }
    return null;
  }

  /**
   * Moves mDate by the signed day delta the period setup reports to the period start, and floors
   * the result to the start of that day.
   */
  public void calculateTimesheetDate()
  {
    int delta = this.sandbox.getPeriodSetup().getDeltaDaysToStartDateOfWeekOrPeriod(mDate, 0);
    updateBeginDate(delta);
  }

  /**
   * Example: a delta of -3 on a Thursday subtracts three days to reach Monday. A positive delta
   * adds days instead.
   */
  public void updateBeginDate(int day)
  {
    if (day < 0)
    {
      mDate.subtractDays(-day);
    }
    else
    {
      mDate.addDays(day);
    }
    TimeScale.day.floor(mDate);
  }

  /**
   * Writes the rows over a slot from the period start to the finish date plus
   * finishDateAdjustment. With the date-only constructor that is one day past the finish, covering
   * the whole last day.
   */
  public void save(int saveType) throws PSException
  {
    Verify.isTrue(saveType == STATUS_SUBMITTED || saveType == STATUS_WORKING, "This method is ONLY valid for save and submit"); //$NON-NLS-1$

    try
    {
      Slot updateSlot = new Slot(mDate.getMillis(), mFinishDate.getMillis() + finishDateAdjustment);
      Slot validationSlot = new Slot(mDate.getMillis(), mFinishDate.getMillis() + finishDateAdjustment);
      long periodID = mResource.getLaborResource().getResourceRecord().getOrganizationId();
      // The lock date is looked up by the resource record's organization id, and is one day past
      // the actual lock.
      PlainDate ld = sandbox.getPeriodSetup().getTimesheetLockDatePlusOneDay(periodID);
      boolean postLockSaving = false;
      if (ld != null)
      {
        // If the whole period ends on or before the lock boundary, it is saved as a post-lock
        // save. Otherwise only the part after the lock is validated. Example: a Monday to Sunday
        // period with the boundary on Wednesday validates Wednesday through the following Monday.
        if (validationSlot.getEnd() <= ld.getMillis())
        {
          postLockSaving = true;
        }
        else
        {
          // bring the start date of the validate slot up to match the lock date
          validationSlot.setStart(Math.max(ld.getMillis(), validationSlot.getStart()));
        }
      }

      ArrayList dataProviders = new ArrayList(assignmentList.size());
      for (Iterator i = assignmentList.iterator(); i.hasNext();)
      {
        TimesheetAssignment tsa = (TimesheetAssignment) i.next();
        dataProviders.add(tsa.getFieldDataProvider());
      }
      // Only a submission fills in default slots across the validation range before saving.
      if (saveType == STATUS_SUBMITTED)
      {
        TimesheetPlugin.addDefaultSlots(mResource.getLaborResource().getResourceRecord(), validationSlot, null, dataProviders, null);
      }

      int ret = TimesheetPlugin.saveAssignments(saveType, mResource.getLaborResource().getResourceRecord(), updateSlot, validationSlot, null, dataProviders, this.emailSetup, postLockSaving);
      // When the low bit of the returned code is clear, any saves held back by the data providers
      // are written directly.
      if ((ret & 1) != 1)
      {
        for (Iterator it = dataProviders.iterator(); it.hasNext();)
        {
          com.selsaza.psnext.mywork.TimesheetAssignment data = (com.selsaza.psnext.mywork.TimesheetAssignment) it.next();
          if ((data.getDelayedSave() != null) && (data.getDelayedSave().getPendingObjects() != null))
          {
            // the save was delayed, so store its objects now
            DynamicPersistentObject.saveAll(Client.getServer(), Client.getSessionData(), data.getDelayedSave().getPendingObjects());
          }
        }
      }
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Unlike save, the approval path passes the finish plus finishDateAdjustment as a PlainDate to
   * both the approval person and the processor.
   */
  public void approvalTypeSave(int status) throws PSException
  {
    Verify.isTrue(status == Timesheet.STATUS_REVIEWED || status == Timesheet.STATUS_REWORK,
            "This method is ONLY valid for review and rework");

    try
    {


      PlainDate finish = new PlainDate(this.sandbox.getCalendar(), mFinishDate.getMillis() + finishDateAdjustment);
      ApprovalPerson person = new ApprovalPerson();
      person.copyFrom(getResource().getLaborResource().getResourceRecord());
      person.setStartDate2(mDate);
      person.setEndDate2(finish);

      ApprovalPersonList list = new ApprovalPersonList();
      list.add(person);

      String errorMsg = ApprovalSaveProcessor.saveTimesheetData(list, mDate, finish, status);

      // A non-null message from the processor means the approval save failed; it becomes a
      // PSException, and no row status is changed.
      if (errorMsg != null)
      {
        throw new PSException(errorMsg);
      }

      // synchronize api timesheet with ui timesheet to ensure status update
      for (Iterator i = assignmentList.iterator(); i.hasNext();)
      {
        TimesheetAssignment tsData = (TimesheetAssignment) i.next();
        com.selsaza.psnext.mywork.TimesheetAssignment ts = tsData.tsAssign;
        // The rows are updated locally to the new status over the same range, so they match what
        // the approval processor stored.
        ts.applySlotRange(mDate.getMillis(), finish.getMillis(), status);

        if (ts.getAssignment2() != null)
        {
          // Re-links the basic assignment to the updated timesheet assignment so both sides refer
          // to the same object.
          ts.getAssignment2().setTimesheetAssignment(ts);
        }
      }
    }
    catch (Throwable t)
    {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Equal to the number of entries in StatusName. The numeric order matters, because the status
   * gates compare these values with < and >=.
   */
  public static final int STATUS_LEVELS = 7;
  public static final int STATUS_NONE = 0;
  public static final int STATUS_WORKING = 1;
  public static final int STATUS_REWORK = 2;
  public static final int STATUS_SUBMITTED = 3;
  public static final int STATUS_REVIEWED = 4;
  public static final int STATUS_APPROVED = 5;
  public static final int STATUS_LOCKED = 6;
  public static final String[] StatusName = new String[]
          {res.getString("None"), res.getString("Working"), res.getString("Rework"), res.getString("Submitted"),
          res.getString("Reviewed"), res.getString("Approved"), res.getString("Locked")};

  /**
   * Stays 0 for the three-argument constructor; the date-only constructor sets it to one day in
   * milliseconds.
   */
  private long finishDateAdjustment = 0L;
}
