package com.selsaza.psnext.api;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.approval.ApprovalPersonList;
import com.selsaza.psnext.approval.ApprovalSaveProcessor;
import com.selsaza.psnext.approval.ApprovalTimesheetObject;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.mywork.SampleTimesheet;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This class contains a single timesheet assignment on a timesheet for the currently logged in user.
 */
public class TimesheetAssignment extends FieldAccessor {

  // <!-- ************************* Non Publishable Fields ************************* -->
  public com.selsaza.psnext.mywork.TimesheetAssignment tsAssign;
  public CollabTopic mNotes = null; // May be null
  // <!-- ************************* Non Publishable Fields ************************* -->

  public static ResourceBundle res = ExtResourceBundle.getBundle("api.TimesheetAssignment");

  public static ResourceBundle timesheetRes = ExtResourceBundle.getBundle("api.Timesheet");

  public static ResourceBundle timesheetToolsRes = ExtResourceBundle.getBundle("projectplanner.TimesheetTools");

  private Timesheet mAssociatedTimesheet = null;

  //	<!-- ************************* Constructors ************************* -->
  /**
   * This constructor is not publishable, and should not be used by API clients.
   *
   * @pre 1 assignment Points to the BasicAssignment for the required assignment.
   * @pre 2 tsTimesheet Points to the Timesheet that owns this assignment.
   */
  public TimesheetAssignment(com.selsaza.psnext.framework.BasicAssignment assignment, Timesheet tsTimesheet) {
    super(Util.getSandbox());

    if (assignment.getForumThread() != null)
      mNotes = new CollabTopic(this, assignment.getForumThread());

    this.tsAssign = assignment.ensureTimesheetAssignment(true);

    // <!-- Session Info -->
    this.tsAssign.setSandbox(Util.getSandbox());

    this.mAssociatedTimesheet = tsTimesheet;

  } // end Timesheet Assignment constructor
   //	<!-- ************************* Constructors ************************* -->

  //	<!-- ************************* Getters ************************* -->
  /**
   * Returns the name of the underlying PS.Next category.  This method is not supposed to be used by API clients.
   *
   * @return The name of this category.
   */
  public String toString() {
    return "Timesheet Assignment";
  }


  /**
   * Return the name of this PS.Next category.
   *
   * @return The name of this PS.Next category.
   */
  public String getCategoryName() {
    return "Timesheet Assignment";
  }

  /**
   * This is an internal method not Published to API clients.
   */
  public int getCategory() {
    return 14;
  }

  /**
   * <p> Return a field value using the field name as defined in Settings &gt Customer Preferences &gt;Fields tab.
   * Selectable fields for timesheet assignment are:<br/>
   * Row Name, % Complete, Actuals, Planned, Remaining Estimate, Category, Type.
   * <p> <b>Note:</b> The field "% Complete" is read from the field "% Completed".
   *
   * @param fieldName the PS.Next field name associated the value that you want to obtain
   * @return the value of the required field
   * @throws DataFormatException Allows you to retrieve metadata and convert the value according to that metadata.  When
   *                             converting a value, if the conversion fails an Exception is thrown.  This means that
   *                             for example user cannot assign "three" (a STRING) to a number (an INTEGER) without
   *                             some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public double getDoubleField(String fieldName)
          throws DataFormatException, PSException {
    // Only the exact, case-sensitive name "% Complete" is rewritten, to "% Completed"; every other
    // name is looked up as given.
    if (fieldName.compareTo("% Complete") == 0)
      fieldName += "d";

    return super.getDoubleField(fieldName);
  }

  /**
   * The <i>getDatedData()</i> method returns a specific subset of data values from a given category.  The
   * following names are acceptable for assignments:<br> <i>Actual<u>s</u> or Planned</i><br> Entries are returned for
   * the period of the associated timesheet.<br> This method is used when you know the name of the field to be
   * referenced.  If the name is not known, then you can use the field designation method, <i>getField()</i> to return
   * a given named field.
   * <p> The <i>DatedData</i> are delivered in the form of lists.  Once the List is obtained, a list
   * iterator can be used to traverse (or list) the elements.
   *
   * @param fieldName the PS.Next field name associated with the actuals or planned that you want to obtain. The valid
   *                  value is <i>Actual Effort</i>, or <i>Planned Effort</i>, or <i>Remaining</i>, or <i>Actuals </i>or
   *                  <i>Planned</i>.<br>
   * @return the value of the required indicator
   * @throws PSException This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                     can be caused by calling PS.Next API methods in the wrong order for example.
   */
  @SuppressWarnings("rawtypes")
  public List getDatedData(String fieldName)
          throws PSException {
    try {

      // "Actuals" and "Planned" are accepted as short forms and renamed to the full field names
      // before the lookup; other names pass through unchanged.
      if (fieldName.compareTo("Actuals") == 0)
        fieldName = "Actual Effort";
      else if (fieldName.compareTo("Planned") == 0)
        fieldName = "Planned Effort";

      // Dated data is always limited to the associated timesheet's period, using its no-DST start
      // and end dates; the 2 is passed through as it stands.
      return super.getDatedData(fieldName, 2, mAssociatedTimesheet.getPeriodDateNoDST(), mAssociatedTimesheet
              .getPeriodEndDateNoDST());
    } catch (Throwable t) {
      // Every failure, including runtime errors from a null timesheet or an unknown field, comes
      // back to the caller as a PSException.
      throw PSException.wrap(this, t);
    }
  }

  /**
   * <p> Return a date field value using the field name as defined in Settings &gt Customer Preferences &gt;Fields tab.
   * An unset date is returned as null.
   *
   * @param fieldName the PS.Next field name associated the value that you want to obtain
   * @return the value of the required field
   * @throws DataFormatException Allows you to retrieve metadata and convert the value according to that metadata.  When
   *                             converting a value, if the conversion fails an Exception is thrown.  This means that
   *                             for example user cannot assign "three" (a STRING) to a number (an INTEGER) without
   *                             some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public java.util.Date getDateField(String fieldName)
          throws DataFormatException, PSException {
    java.util.Date d = super.getDateField(fieldName);

    // An unset date arrives from the superclass as a Date whose time is -1, so that value is
    // mapped to null here; a null Date from the superclass would fail on getTime() instead.
    if (d.getTime() == -1)
      d = null;
    return d;
  }

  /**
   * Retrieves the status of the timesheet (if the timesheet was an official timesheet)
   *
   * @return The status of the timesheet this assignment is living on.
   * @pre The timesheet containing this timesheet must be officially saved, submitted or approved.
   */
  public int getStatus()
          throws PSException {
    PlainDate start = new PlainDate();
    start.setMillis(mAssociatedTimesheet.getPeriodDateNoDST().getTime());
    PlainDate end = new PlainDate();
    // The end is moved back by 1 ms so the slot stays inside the timesheet period; a period ending
    // at 00:00 on Monday becomes 23:59:59.999 on Sunday.
    end.setMillis(mAssociatedTimesheet.getPeriodEndDateNoDST().getTime() - 1);

    return getDataAsCode("status", new Slot(start.getMillis(), end.getMillis()));
  }

  /**
   * Retrieves the status of the timesheet (if the timesheet was an official timesheet)
   *
   * @return The status of the timesheet this assignment is living on, as a nicely formated string.
   * @pre The timesheet containing this timesheet must be officially saved, submitted or approved.
   */
  public String getStatusName()
          throws PSException {
    try {
      // The status code is used directly as an index into Timesheet.StatusName; a code outside
      // that array ends up wrapped in a PSException.
      return Timesheet.StatusName[this.getStatus()];
    } catch (Throwable t) {
      throw PSException.wrap(this, t);
    }
  }

  /**
   * Retrieves the notes associated with the assignment (if any)
   *
   * @return The notes for this timesheet assignment, or NULL if there aren't any.
   * @throws PSException This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                     can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public CollabTopic getNotes() throws PSException {
    return mNotes;
  }
  //	<!-- ************************* Getters ************************* -->

  //	<!-- ************************* Setters ************************* -->
  /**
   * Sets a boolean value for the given field name.
   *
   * @param fieldName the PS.Next field name associated with the value that you want to set.
   * @param value     the boolean value.
   * @throws DataFormatException Allows you to retrieve metadata and convert the value according to that metadata.  When
   *                             converting a value, if the conversion fails an Exception is thrown.  This means that
   *                             for example user cannot assign "three" (a STRING) to a number (an INTEGER) without
   *                             some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setBooleanField(String fieldName, boolean value)
          throws DataFormatException, PSException {
    // Edits are refused once the owning timesheet's status is 3 or higher; every setter below
    // performs the same check before touching any field.
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    // After the value is written, the assignment is flagged with DB state 3 only when the field's
    // isBitEight() is true; for other fields the DB state is left as it is.
    super.setBooleanField(f, value, null);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);
  }


  /**
   * Set date-effective information for the PS.Next assignment object.
   *
   * <p> Refer to the PS.Next Users Guide for details about field behavior with date-effective data for particular field
   * types.
   *
   * @param fieldName the PS.Next field name associated with the actuals or planned that you want to set. The valid
   *                  value is <i>Actual Effort</i>, or <i>Planned Effort</i>, or <i>Remaining</i>, or <i>Actuals </i>or
   *                  <i>Planned</i>.<br>
   * @throws DataFormatException Allows you to retrieve metadata and convert the value according to that metadata.  When
   *                             converting a value, if the conversion fails an Exception is thrown.  This means that
   *                             for example user cannot assign "three" (a STRING) to a number (an INTEGER) without
   *                             some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setDatedData(String fieldName, List list)
          throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    // Unlike the other setters, the field is resolved here only to check isBitEight(); the data
    // itself is written by field name.
    super.setDatedData(fieldName, list);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);

  }

  /**
   * Sets the PS.Next date value for the given field name.
   *
   * @param dateValue A <i>java.util.Date</i> containing the value to be set in PS.Next for this field
   * @throws DataFormatException Allows you to retrieve metadata and convert the value according to that metadata.  When
   *                             converting a value, if the conversion fails an Exception is thrown.  This means that
   *                             for example user cannot assign "three" (a STRING) to a number (an INTEGER) without
   *                             some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setDateField(String fieldName, java.util.Date dateValue)
          throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    super.setDateField(f, dateValue, null);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);
  }

  /**
   * Sets the double value for the given field name.
   *
   * @param doubleValue the actual value to be set for this field.  Only the numeric component should be defined with
   *                    this method as the unit of measure is predefined.
   * @throws DataFormatException Allows you to retrieve metadata information and convert the value according to that
   *                             metadata.  When converting a value, if the conversion fails an Exception is thrown.
   *                             This means that for example user cannot assign "three" (a STRING) to a number (an
   *                             INTEGER) without some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setDoubleField(String fieldName, double doubleValue)
          throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    super.setDoubleField(f, doubleValue, null);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);
  }

  /**
   * Sets the integer value for the given field name.
   *
   * @param intValue the actual value to be set for this field
   * @throws DataFormatException Allows you to retrieve metadata information and convert the value according to that
   *                             metadata.  When converting a value, if the conversion fails an Exception is thrown.
   *                             This means that for example user cannot assign "three" (a STRING) to a number (an
   *                             INTEGER) without some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setIntField(String fieldName, int intValue)
          throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    super.setIntField(f, intValue, null);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);
  }

  /**
   * Sets the long value for the given field name.
   *
   * @param longValue the actual value to be set for this field
   * @throws DataFormatException Allows you to retrieve metadata information and convert the value according to that
   *                             metadata.  When converting a value, if the conversion fails an Exception is thrown.
   *                             This means that for example user cannot assign "three" (a STRING) to a number (an
   *                             INTEGER) without some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setLongField(String fieldName, long longValue)
          throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    super.setLongField(f, longValue, null);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);

  }

  /**
   * Sets the String value for the given field name.
   *
   * @param stringValue the value to be set for this field
   * @throws DataFormatException If string value does not conform to the format
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setStringField(String fieldName, String stringValue)
          throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    super.setStringField(f, stringValue, null);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);
  }

  /**
   * Sets a string list field with the given values.
   *
   * @param fieldName the name of the field to set.
   * @param extList   the List of values
   * @throws DataFormatException     Allows you to retrieve metadata information and convert the value according to
   *                                 that metadata.  When converting a value, if the conversion fails an Exception is
   *                                 thrown.  This means that for example user cannot assign "three" (a STRING) to a
   *                                 number (an INTEGER) without some program getting this right.
   * @throws PSException             This is a general exception that wraps any errors that happen during the PS.Next
   *                                 processing.  It can be caused by calling PS.Next API methods in the wrong order
   *                                 for example.
   */
  public void setStringListField(String fieldName, java.util.List extList)
          throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    // The write happens before findField, so if the field name cannot be resolved, the value may
    // already be stored while the DB state stays unchanged.
    super.setStringListField(fieldName, extList);

    if (findField(fieldName).isBitEight())
      tsAssign.setDBstate(3);
  }

  /**
   * Sets the value of the given field.  Setting "Remaining Estimate" to null clears the remaining estimate.
   *
   * @param value the value to be set for this field
   * @throws PSException This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                     can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public void setValue(String fieldName, Object value) throws PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    // For this field only, we need to do something special.
    if (fieldName.compareToIgnoreCase("remaining estimate") == 0 && value == null) {
      SampleTimesheet tst = (SampleTimesheet) sandbox.getSample(tsAssign.getFieldDataProviderId());
      try {
        tst.remainingEstimateField.putRangeValue(sandbox, tsAssign, "", null, null, true);
      } catch (FieldPutDataException e) {
        // The put failure is wrapped with a null owner, not this object.
        throw PSException.wrap(null, e);
      }
      return;
    }

    super.setValue(fieldName, value);

    // Data fields were changed, flag this assignment to be modified
    if (findField(fieldName).isBitEight())
      tsAssign.setDBstate(3);
  }

  /**
   * Updates the date-effective data of the given field with the values of the list.
   *
   * @param fieldName the PS.Next field name associated with the planned that you want to set.
   * @throws DataFormatException Allows you to retrieve metadata and convert the value according to that metadata.  When
   *                             converting a value, if the conversion fails an Exception is thrown.  This means that
   *                             for example user cannot assign "three" (a STRING) to a number (an INTEGER) without
   *                             some program getting this right.
   * @throws PSException         This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                             can be caused by calling PS.Next API methods in the wrong order for example.
   */

  public void updateDatedData(String fieldName, List list) throws DataFormatException, PSException {
    if (mAssociatedTimesheet.getStatus() >= 3)
      throw new PSException(res.getString("can_not_modify"));

    Field f = this.findField(fieldName);

    super.updateDatedData(f, list);

    // Data fields were changed, flag this assignment to be modified
    if (f.isBitEight())
      tsAssign.setDBstate(3);

  }

  //	<!-- ************************* Setters ************************* -->

  public boolean changesCriticalPath() {
    // Always false; the value does not depend on which field was edited.
    return false; // Editing a timesheet assignment does not change the critical path
  }

  /**
   * This method is not supposed to be used by client code.
   *
   * @return The underlying object which holds the date-effective data for this PS.Next category.
   */
  public FieldDataProvider getFieldDataProvider() {
    return tsAssign;
  }

  /** The fields of a timesheet assignment are the sample timesheet's (as setValue reaches them). */
  @Override
  public Field findField(String name) throws PSException {
    return findField(name, sandbox.getSample(tsAssign.getFieldDataProviderId()));
  }

  public boolean hasActuals() {
    // Actuals are considered present only if a slot list already exists; passing false is assumed
    // to mean the list is not created by this call.
    return tsAssign.ensureSlotList(false) != null;
  }

  /**
   * Returns the code of the given field for the period of the associated timesheet.
   *
   * @param fieldName the name of the field.
   * @return the code of the field value.
   * @throws PSException This is a general exception that wraps any errors that happen during the PS.Next processing.  It
   *                     can be caused by calling PS.Next API methods in the wrong order for example.
   */
  public int getDataAsCode(String fieldName) throws PSException {
    PlainDate start = new PlainDate();
    start.setMillis(mAssociatedTimesheet.getPeriodDateNoDST().getTime());
    PlainDate end = new PlainDate();
    // The same inclusive-end adjustment as in getStatus: subtract 1 ms so that the next period's
    // first instant is not counted.
    end.setMillis(mAssociatedTimesheet.getPeriodEndDateNoDST().getTime() - 1);

    return super.getDataAsCode(fieldName, new Slot(start.getMillis(), end.getMillis()));
  }

  /**
   * Reworks the timesheet assignment, i.e. resets its status.
   *
   * @throws AccessException if the user does not have the required rights to rework the assignment
   * @pre 1 the user meets the approval criteria of the assigned resource. 2 the timesheet must be in an approved
   * status to be reworked
   */
  public void rework()
          throws AccessException,
          PSException {
    // first verify that the user has the right privileges
    //
    // There are two things checked in this section:
    // 1) Is the user allowed to rework this timesheet?
    // 2) Is the logged in user allowed to work with timesheets, regardless
    //    of who owns the timesheet?
    if (!mAssociatedTimesheet.getResource().approvalCriteriaMet())
      throw new AccessException(this,
              MessageFormat.format(timesheetRes.getString("The_logged_in_user_does_not"),
                      new Object[]{timesheetRes.getString("rights")}), null);

    // This second check applies to the logged-in user regardless of who owns the timesheet; the
    // check above is about approval rights over the resource.
    if (!Client.isEditingAllowed())
      throw new AccessException(this,
              MessageFormat.format(timesheetRes.getString("The_logged_in_user_does_not"),
                      new Object[]{timesheetRes.getString("editability")}), null);

    // Rework is allowed only from statuses 3 through 5; the assignment is then moved back to
    // status 2 and its timesheet rows are kept.
    if ((getStatus() < 3) || (getStatus() > 5))
      throw new PSException(MessageFormat.format(timesheetRes.getString("can_not_do_action"), new Object[]{
              timesheetRes.getString("Rework"), getStatusName()}));

    changeStatus(2, false);
  }

  /**
   * Tells whether the project or task of this timesheet assignment is locked.
   *
   * @return True if assignment is locked, false otherwise.
   */
  public boolean isProjectOrTaskClosed() {
    return tsAssign.isLocked();
  }


  /**
   * Change the status of the timesheet
   */
  private void changeStatus(int nStatus, boolean purgeTimesheetRows) throws PSException {
    Slot sp = new Slot(mAssociatedTimesheet.getPeriodDateNoDST().getTime(),
            mAssociatedTimesheet.getPeriodEndDateNoDST().getTime());

    // The global lock date, if one is set, limits how far back anything may be changed.
    PlainDate globalTimesheetLockDate = sandbox.getSchedulingOptions().getTimesheetLockDatePlusOneDay(-1L);

    //nothing can change if the whole timesheet lies before the timesheet lock date.
    if (globalTimesheetLockDate != null) {
      // If the whole period ends on or before the lock date, the status change is skipped silently
      // and no error is raised.
      if (sp.getEnd() <= globalTimesheetLockDate.getMillis()) {
        return;
      }
    }

    //we have to work out what period of time we want to approve for taking the global timesheet lock date into account
    long startApprovalDateTime = globalTimesheetLockDate != null ? globalTimesheetLockDate
            .getMillis()
            : 0;
    // The approval window starts at whichever is later, the lock date or the period start; with no
    // lock date, 0 lets the period start win.
    startApprovalDateTime = Math.max(startApprovalDateTime, sp.getStart());

    final long theEndAllPlannedEfforts = sp.getEnd();

    ApprovalPersonList approvalList = new ApprovalPersonList();

    TimesheetSlotList theTimesheetSliceList = tsAssign.ensureSlotList(false);

    if (theTimesheetSliceList != null) {

      // The window is trimmed further by the lock for the assignment's organization, and all later
      // approval work uses the trimmed bounds.
      Slot theFirstSlice =
              ApprovalPerson.buildSlotUntilLock(sandbox,
                      startApprovalDateTime, theEndAllPlannedEfforts, tsAssign
                      .getOrganization().getInternalId());

      final long tsActStart = theFirstSlice.getStart();
      final long tsActEnd = theFirstSlice.getEnd();

      // only an assignment with modifications in the period is sent for approval
      long theDiff = theTimesheetSliceList
              .getModifiedEffort(tsActStart, tsActEnd);
      // Only positive modified effort within the window triggers a status change; with zero, the
      // method does nothing.
      if (theDiff > 0) {

        if (ApprovalSaveProcessor
                .setAssignmentStatus(tsActStart, tsActEnd,
                        tsAssign, nStatus,
                        purgeTimesheetRows)) {

          LaborResource theLabor = sandbox.getResourceManager()
                  .getLaborResource(((TimesheetObject) tsAssign).resourceId);
          theLabor.ensureLoaded();
          ApprovalPerson new_ap = new ApprovalPerson(theLabor.getPerson());
          // This end date is immediately replaced by tsActEnd below, so only the trimmed window
          // end is kept.
          new_ap.setEndDate2(tsAssign.periodEnd == null ? null : new PlainDate(sandbox.getTimeZone(), tsAssign.periodEnd.getTime()));
          new_ap.setApprovalLevel(nStatus);
          new_ap.setStartDate2(new PlainDate(
                  sandbox.getTimeZone(),
                  tsActStart));
          new_ap.setEndDate2(new PlainDate(sandbox.getTimeZone(),
                  tsActEnd));
          new_ap.addTimesheetObject(new ApprovalTimesheetObject(
                  sandbox, tsAssign));
          approvalList.add(new_ap);
        } else {
          // If the assignment status cannot be set, the user is shown a notice and nothing is
          // saved.
          MessageDialog
                  .showNotice(timesheetToolsRes,
                          "CannotApproveNeedReview",
                          "dlgCannotApproveNeedReview");
        }// endif this is an assignment that should be reported
      }// endif there were modifications to this assignment
    }// endif there are timesheet slices

    // if there were actually changes
    if (!approvalList.isEmpty()) {
      try {
        // The save request covers the full period sp, not the trimmed window; a null result means
        // success, and in that case message 101 is broadcast.
        String errorMessage = ApprovalSaveProcessor.requestTimesheetDataSave(
                approvalList, new PlainDate(sandbox.getTimeZone(),
                        sp.getStart()), new PlainDate(sandbox.getTimeZone(),
                sp.getEnd()), nStatus, true,
                purgeTimesheetRows);
        if (errorMessage == null) {
          sandbox.getMessageDispatcher().sendMessage(this, 101);
        } else { // the save request failed so display the error message
          MessageDialog.showMessage(errorMessage,
                  0);
        }
      }// end try
      catch (Throwable e) {
        // Save failures are logged and then passed to the caller, so rework() does not return
        // normally when the save fails.
        ErrorProcessing.logError(e,
                "Error in ApprovalView.StatusActionListener.actionPerformed()");
        throw PSException.wrap(this, e);
      }
    }

  }
}
