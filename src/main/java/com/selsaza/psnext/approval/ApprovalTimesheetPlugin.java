/*
 * An approval view of a timesheet: it shows the hours of one person taken from the shared approval
 * data and lets an approver mark them reviewed or send them back for rework. onShow reads the
 * person and date range from ApprovalSharedData through the parent ApprovalComponent and sets the
 * tracking date; refreshData then enables or disables the review, rework, submit and add-task
 * actions from the lock date and the status flags of the range. Review (result type 4) and rework
 * (result type 2) both run through submitTimesheet(int), which picks the slot to act on, saves it
 * through ApprovalSaveProcessor, updates the slot flags of the affected assignments and saves
 * records whose dates change on recalculation. The updating flag sends date changes raised during
 * onShow and init to applyDateChange instead of the base handling.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.DefaultTrackingDate;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.PersonLinkList;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TrackingDate;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.TimesheetAssignment;
import com.selsaza.psnext.mywork.TimesheetGridDataModel;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetPlugin;
import com.selsaza.psnext.mywork.TimesheetPreference;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.mywork.TimesheetTreeNode;
import com.selsaza.psnext.mywork.TrackingDateComponent;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * This class implements a plugin that enables the viewing/approval
 * of timesheets.
 */
public class ApprovalTimesheetPlugin
    extends TimesheetPlugin
{
  static private Log log2 = Log.getLoggerFor(ApprovalTimesheetPlugin.class);

  private static final long serialVersionUID = 1L;

  /**
   * The extended <code>ResourceBundle</code> for this plugin
   */
  public static ResourceBundle resourceBundle =
  ExtResourceBundle.forBaseName("approval.ApprovalTimesheetPlugin");

  private ActionListener actionListener;
  private ExtAction reworkAction;
  private ExtAction reviewedAction;
  /**
   * True while onShow or init sets the view up; applyDate then routes changes to applyDateChange
   * instead of the base class.
   */
  private boolean updating = false;
  /**
   * Constructs an <code>ApprovalTimesheetPlugin</code> object
   */
  public ApprovalTimesheetPlugin(Sandbox inSandbox, PluginParent inParent)
  {
    super(inSandbox,inParent);
    actionListener = new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent inActionEvent)
      {
        handleAction(inActionEvent);
      }
    };

    // Every person selection in the resource control goes through handleAction, which calls
    // confirmSaveChanges before reloading the range.
    resourceControl.addSelectionListener(actionListener);
  }

  /** initPreferences
   *  this is the function that sets up a preference container and feeds
   *  it info about the preference types that it is concerned with.
   */
  @Override
  public void initPreferences()
  {
    //force a fixed view mode
    viewMode = 1;

    // On the first call the container is built with the preference manager obtained with 27 (the
    // value getIndex returns) and 16L; later calls only reactivate that manager's active item.
    if (preferenceContainer == null) {
      preferenceContainer = new TimesheetPreference.TimesheetPreferenceContainer(
          this, ((DockableComponent)pluginParent).getInstanceState().getPreferenceManager(27, 16L));
    } else {
      preferenceContainer.setActivePreference((TimesheetPreference)preferenceContainer.getPreferenceManager().getActiveItem());
    }
    preferenceContainer.getActivePreference().addObserver(this);
  }

  /**
   * Requires pluginParent to be an ApprovalComponent; any other parent makes the cast throw
   * ClassCastException.
   */
  private ApprovalSharedData getSharedData()
  {
    return ((ApprovalComponent)pluginParent).getSharedData();
  }

  @Override
  public void registerActions()
  {
    // reworkAction and reviewedAction are created in addToolbarButtons, so that method must
    // already have run for them to be non-null here.
    super.registerActions();
    actionList.addAction(reworkAction);
    actionList.addAction(reviewedAction);
  }

  /**
   * Adds the toolbar buttons of the approval view.
   */
  @Override
  public void addToolbarButtons()
  {
    ExtJButton addButton = new ExtJButton(addTaskAction);
    ExtJButton saveButton = new ExtJButton(saveAction);
    ExtJButton submitButton = new ExtJButton(submitAction);
    // Created once and then reused, so init registers and start unregisters the same instances.
    if (reworkAction == null) {
      reworkAction = new ReworkAction();
    }
    ExtJButton reworkButton = new ExtJButton(reworkAction);
    if (reviewedAction == null) {
      reviewedAction = new ReviewedAction();
    }
    ExtJButton reviewButton = new ExtJButton(reviewedAction);

    addButton.setName("bAddTask");
    saveButton.setName("bSave");
    submitButton.setName("bSumbit");
    reworkButton.setName("bRework");
    reviewButton.setName("bReview");

    toolBar.add(addButton);
    toolBar.add(saveButton);
    toolBar.add(submitButton);
    toolBar.add(reviewButton);
    toolBar.add(reworkButton);

    toolBar.addSeparator();

    toolBar.add(dateControl);
    toolBar.addSeparator();
    resourceControl.addControls(toolBar);
  }

  /**
   * Handles an action of the resource control.
   * @param inActionEvent  The action taken by the user.
   */
  public void handleAction(ActionEvent inActionEvent)
  {
    // Events arriving while the popup is open are ignored; once it is closed, pending edits go
    // through confirmSaveChanges before applyDateChange reloads the range for the newly selected
    // id.
    if(!resourceControl.isPopupVisible()) {
      confirmSaveChanges();
      applyDateChange(dateControl.getStartComponent());
      grid.refresh();
    }
  }

  @Override
  public void init()
  {
    // The offset is set from the period type only on the first init after needsDateSetup is
    // raised.
    if (needsDateSetup) {
      dateControl.setOffset(getPeriodType());
      needsDateSetup = false;
    }
    updating = true;
    this.onShow();
    super.init();
    // The two actions are registered with the parent under ids 183 and 184; start unregisters the
    // same pairs.
    super.pluginParent.registerAction(ExtActionIDs.actionId183, reworkAction);
    super.pluginParent.registerAction(ExtActionIDs.actionId184, reviewedAction);
    updating = false;
  }

  @Override
  public void start() {
    super.start();
    super.pluginParent.unregisterAction(ExtActionIDs.actionId183, reworkAction);
    super.pluginParent.unregisterAction(ExtActionIDs.actionId184, reviewedAction);
  }

  @Override
  public void onShow()
  {
    updating = true;
    super.onShow();
    refreshView(false);

    // The selector is filled from the filtered persons of the shared data, and the shared current
    // person, if any, decides the range shown.
    PersonLinkList scope = new ApprovalPersonList(getSharedData().getFilteredPersons());
    ApprovalPerson person = getSharedData().getCurrentPerson();
    if (person == null) {
      // no person to show
      updating = false;
      // updating is cleared before populating, so a date change raised here goes to the base
      // applyDate; index 0 is selected and the tracking date jumps to today.
      resourceControl.populate(scope, 0);
      trackingDateComponent.setToday();
    }
    else {
      // With calendar days the range starts at the person's start date and grows by the day
      // adjustment from the timesheet settings, but never past the shared to-date: an adjusted end
      // on the 14th with a to-date of the 10th ends the view on the 10th. Otherwise the whole
      // shared from/to range is shown.
      if (getSharedData().useCalendarDays) {
        startDate = (PlainDate)person.getStartDate2().clone();
        endDate = new PlainDate(startDate);
        int dayAdjust = Util.getInstance().getTimesheetSettings().calculateDayAdjustment(endDate, 1, 1);
        endDate.addDays(dayAdjust);
        if (endDate.after(getSharedData().getToDate())) {
          endDate = (PlainDate)getSharedData().getToDate().clone();
        }
      }
      else {
        startDate = (PlainDate)getSharedData().getFromDate().clone();
        endDate = (PlainDate)getSharedData().getToDate().clone();
      }

      resourceControl.populateAndSelect(scope, person);

      //Freeze the tracking date while its range is set
      WorkerThreadManager.enterNestedCall();
      try {
        // The first time, the component's tracking date is wrapped in a SpecialDefaultTrackingDate
        // and installed; later shows reuse it. The wrap requires a DefaultTrackingDate.
        SpecialDefaultTrackingDate tddate = null;
        TrackingDate td = trackingDateComponent.getTrackingDate();
        if (td instanceof SpecialDefaultTrackingDate) {
          tddate = (SpecialDefaultTrackingDate)td;
        }else {
          tddate = new SpecialDefaultTrackingDate((DefaultTrackingDate)td);
          trackingDateComponent.setTrackingDate(tddate);
        }

        // While frozen, any reset call made during setDateRange is ignored; the date text is
        // updated only after unfreezing.
        tddate.setFrozen(true);
        trackingDateComponent.setDateRange((PlainDate)startDate.clone(), (PlainDate)endDate.clone());
        tddate.setFrozen(false);
        trackingDateComponent.updateTextFromDate();
      }finally {
         // In finally so every enterNestedCall is matched even when setting the range throws.
         WorkerThreadManager.exitNestedCall();
      }
    }
    
    // With nobody in scope, adding tasks and time rules is turned off.
    if (scope.isEmpty()) {
      addTaskAction.setEnabled(false);
      timeRulesAction.setEnabled(false);
    }
    
    updating = false;
    super.init();    
  }

  @Override
  public void refreshData()
  {
    // Runs after the base refresh and overrides the action states it left. reviewedAction and
    // reworkAction are used without null checks, so addToolbarButtons must have created them.
    super.refreshData();
    boolean anyLocked = false;
    PlainDate lockDate = null;
    if (resourceControl != null && resourceControl.getSelectedPerson() != null) {
      // The lock date plus one day is looked up for the selected person's organization; with no
      // selection, no lock check is made.
      lockDate = Util.getInstance().getTimesheetSettings().getTimesheetLockDatePlusOneDay(resourceControl.getSelectedPerson().getOrganizationId());
    }
    // check if the lockdate+1 is on or after the endDate

    if (lockDate != null && endDate != null) {
       // With a lock date of the 30th, lockDate is the 31st, so a view ending on the 31st or
       // earlier cannot be reviewed, reworked or extended. The early return leaves submitAction as
       // the base refresh set it.
       if (endDate.getMillis() <= lockDate.getMillis()) {
         reviewedAction.setEnabled(false);
         reworkAction.setEnabled(false);
         addTaskAction.setEnabled(false);
         return;
      }
    }

    Rights aRights  = Client.getRights();

    // A non-null split date divides the range into two parts whose statuses are judged separately
    // in the else branch.
    PlainDate splitDate = Util.getInstance().getTimesheetSettings().getEndOfMonthDate(startDate, endDate);

    if (splitDate == null) {
      // Just a regular date range of selection
      this.getRowCount();
      TimesheetGridDataModel.TimesheetRangeStatusFlags rangeStatusFlags = null;
      // With individual day selection the flags describe only the selected cells. Otherwise they
      // describe the whole range, and reviewed also requires nothing approved or processed.
      if (Util.getInstance().getTimesheetSettings().getAllowIndividualDaySelection()) {
        rangeStatusFlags = new TimesheetGridDataModel.TimesheetRangeStatusFlags();
        dataModel.fillSelectedStatus(rangeStatusFlags);
        reviewedAction.setEnabled(
            Client.isEditable() &&
            rangeStatusFlags.submitted &&
            rangeStatusFlags.count == 1 //cann't mix multi status data for review
            );

        // A locked flag alone enables rework, even when the client is not editable, because the ||
        // sits outside the editable check.
        reworkAction.setEnabled((
            Client.isEditable() && (rangeStatusFlags.submitted || rangeStatusFlags.processed) &&
             rangeStatusFlags.count == 1 //cann't mix multi status data for review
            )||rangeStatusFlags.locked
        );
      }
      else {
      rangeStatusFlags = new TimesheetGridDataModel.TimesheetRangeStatusFlags();
      dataModel.fillRangeStatus(rangeStatusFlags);
      reviewedAction.setEnabled(Client.isEditable() &&
                                rangeStatusFlags.submitted &&
                                !rangeStatusFlags.approved &&
                                !rangeStatusFlags.processed
                                );
      reworkAction.setEnabled((Client.isEditable() &&
                              (rangeStatusFlags.submitted || rangeStatusFlags.processed) &&
                              rangeStatusFlags.count == 1 //cann't mix multi status data for review
                              )||rangeStatusFlags.locked
                              );
     }
      // && binds tighter than ||, so submit needs editability and rightBit59Set plus either count
      // 1 with open or approved, or count 2 with both open and approved. For example, open=true,
      // approved=false, count=1 enables it, while open=true, approved=false, count=2 does not.
      submitAction.setEnabled(Client.isEditable() &&
                              aRights.check(Rights.rightBit59Set) &&
                              (
                              (rangeStatusFlags.open || rangeStatusFlags.approved)
                              && rangeStatusFlags.count == 1 //cann't mix multi status data for freez
                              ||
                              (rangeStatusFlags.open && rangeStatusFlags.approved)
                              && rangeStatusFlags.count == 2 // allow partial open partial approved to be frozen
                              )
      );

    }
    else {
      // The date range spans a split month
      int[] summaryStatus = this.getPortionStatus(startDate.getMillis(), endDate.getMillis(), splitDate.getMillis());
      // getPortionStatus gives one status for each side of the split date. anyLocked is set when
      // either side is 3, and canSubmit when either side is 2 or less: {1, 3} sets both, while {4,
      // 4} sets neither and leaves review and rework off.
      boolean canSubmit = false;

      if (summaryStatus[0] == 3 || summaryStatus[1] == 3) {
        anyLocked = true;
      }
      if (summaryStatus[0] <= 2 || summaryStatus[1] <= 2) {
        canSubmit = true;
      }

      reviewedAction.setEnabled(Client.isEditable() && anyLocked);
      reworkAction.setEnabled(Client.isEditable() && anyLocked);
      submitAction.setEnabled(Client.isEditable() && canSubmit);
    }

    // anyLocked can only become true in the split branch, so for an unsplit range this depends on
    // editability, the selector's read-only state and right 58 or 59.
    if (addTaskAction != null) {
      addTaskAction.setEnabled(Client.isEditable() && !anyLocked && !resourceControl.isReadOnly()
                               && (aRights.check(58)||aRights.check(59))
                               );
    }
  }

  @Override
  public String getData(int inWhat, String inSelectedRows)
  {
    String result = "";
    switch (inWhat) {
      // Request 3 returns the name of the person given by the shared summary key; every other
      // request goes to the base class.
      case 3:
        result = Util.getInstance().getPersonName(getSharedData().getSummaryKey());
        break;

      default:
        result = super.getData(inWhat, inSelectedRows);
    }
    return result;
  }

  /**
   * This method determines which part of the current view a review or rework
   * applies to, given the start and end dates of the view and the type of result.
   */
  private Slot resolveSlot(PlainDate inStartDate, PlainDate inEndDate, int inResultType)
  {
    // Without a split date the whole given range is returned. Otherwise result type 4 with
    // statuses {4, 3} takes only the part from the split date to the end, and a first part of at
    // least 3 with a second below 3 takes only the part up to the split date; the remaining cases
    // ask the user.
    Slot slot = null;
    PlainDate resultStartDate = inStartDate;
    PlainDate resultEndDate = inEndDate;
    PlainDate splitDate = Util.getInstance().getTimesheetSettings().getEndOfMonthDate(inStartDate, inEndDate);
    if (splitDate != null) {
      final int DEFER = -99;
      final int DO_LAST = 0;
      final int DO_FIRST = 1;
      final int ASK_REVIEW = 2;
      final int ASK_REWORK = 3;

      int submitApproach = DEFER;
      int[] summaryStatus = this.getPortionStatus(inStartDate.getMillis(), inEndDate.getMillis(), splitDate.getMillis());
      if (summaryStatus[0] > 3 && summaryStatus[1] == 3) {
        if (inResultType == 4) {
          submitApproach = DO_LAST; // just the last part
        }else {
          // The same statuses with any result type other than 4 lead to the rework question
          // instead.
          submitApproach = ASK_REWORK;
        }
      }
      else if (summaryStatus[0] >= 3 && summaryStatus[1] < 3) {
        // just the first part
        submitApproach = DO_FIRST;
      }
      else if (inResultType == 4) {
        submitApproach = ASK_REVIEW;
      }
      else {
        submitApproach = ASK_REWORK;
      }

      // Determine which portion of the current view the user wishes to handle.
      switch (submitApproach) {
        case DO_LAST:
          resultStartDate = splitDate;
          // This is the endDate field, not inEndDate; both callers pass this.endDate, so the two
          // agree.
          resultEndDate = endDate;
          break;

        case DO_FIRST:
          resultEndDate = splitDate;
          break;

        case ASK_REVIEW:
          {
            String pt = resourceBundle.getString("month");
            if (Util.getInstance().getTimesheetSettings().getEndOfMonthCalendar() > 0) { //has fiscal period
              pt = resourceBundle.getString("fiscal_period");
            }
            // Answer 0 limits the review to the part up to the split date; any other answer keeps
            // the whole range.
            if (MessageDialog.showConfirm(
                resourceBundle,
                "eom_question_for_review",
                new Object[] {pt},
                "Review_partial_Timesheet") == 0) {
              resultEndDate = splitDate;
            }
            break;
          }

        case ASK_REWORK:
          {
            String pt = resourceBundle.getString("month");
            if (Util.getInstance().getTimesheetSettings().getEndOfMonthCalendar() > 0) { //has fiscal period
              pt = resourceBundle.getString("fiscal_period");
            }
            // Answer 0 keeps the whole range for rework; any other answer limits it to the part
            // from the split date to the end.
            if (MessageDialog.showConfirm(
                resourceBundle,
                "eom_question_for_rework",
                new Object[] {pt},
                "Rework_whole_Timesheet") == 0) {
              break;
            }
            resultStartDate = splitDate;
            resultEndDate = endDate;
            break;
          }

        default:
          // Not reachable, because every branch above assigns one of the four approaches.
          Verify.isTrue(false, "Invalid return value of determineKindOfSubmitsToAllow (should never happen.");
      }
    }
    slot = new Slot(resultStartDate.getMillis(), resultEndDate.getMillis());
    return slot;
  }

  public void submitTimesheet(int inResultType)
  {
    Slot s = null;
    try {
      final ApprovalPerson person = (ApprovalPerson) resourceControl.getSelectedPerson();
      ApprovalPersonList p = new ApprovalPersonList();
      p.add(person);
      // With individual day selection the slot is the grid's selected range; otherwise resolveSlot
      // picks it, possibly after asking the user.
      boolean individualSelection = (Util.getInstance().getTimesheetSettings().getAllowIndividualDaySelection());
      if (individualSelection) {
        s = dataModel.getSelectedRange();
      }
      else {
        s = this.resolveSlot(this.startDate, this.endDate, inResultType);
      }
      // The person always carries the whole view range, even when the slot covers only part of it.
      person.setStartDate2(this.startDate);
      person.setEndDate2(this.endDate);
      final String message = ApprovalSaveProcessor.saveTimesheetData(p, new PlainDate(Util.getInstance().getTimeZone(), s.getStart()), new PlainDate(Util.getInstance().getTimeZone(), s.getEnd()), inResultType);
      if (individualSelection) {
        dataModel.clearSelection();
      }
      // A non-null message from the save is shown and ends the method before any local assignment
      // changes; an ExtException does the same after being reported.
      if (message != null) {
        MessageDialog.showMessage(message, 0);
        return;
      }
    }
    catch (final ExtException ex) {
      ErrorProcessing.report(ex);
      return;
    }

    List corruptedTimesheetAssignments = new ArrayList();
    for (int i = 0; i < getVisibleRowCount(); i++) {
      final TimesheetTreeNode node = tree.getNodeAtRow(i);
      // Only actual rows with an assignment and at least one slot are touched. Review (4) flags
      // the slot range with 3 and result 5 for project id -99, or 4 otherwise; rework (2) applies
      // result 2 to the range; any other result type changes nothing locally.
      if (node.isActual && node.assignment != null) {
        TimesheetAssignment ts = node.getTimesheetAssignment(false);
        BasicAssignment assignment = node.getAssignment();
        if (ts != null && (ts.getSlotList() != null) && (ts.getSlotList().count() >= 1)) {
          if (inResultType == 4) {
            if(ts.getProjectID() == -99L) {
              ts.applySlotRangeWithFlag(s.getStart(), s.getEnd(), 3, 5);
            }else {
              ts.applySlotRangeWithFlag(s.getStart(), s.getEnd(), 3, inResultType);
            }
            assignment.setTimesheetAssignment(ts);
            checkCompletedDates(ts, corruptedTimesheetAssignments);
          }else if (inResultType == 2) {
            ts.applySlotRange(s.getStart(), s.getEnd(), inResultType);
            assignment.setTimesheetAssignment(ts);
            checkCompletedDates(ts, corruptedTimesheetAssignments);
          }
        }
      }
    }
    //Also cover all removed assignment if any (in case of rework)
    for (BasicAssignment assignment : (TreeSet<BasicAssignment>) tree.removedAssignments) {
      // The same rules as for the rows above apply, but the slot count comes from the assignment
      // itself rather than from the timesheet assignment.
      TimesheetAssignment ts = assignment.ensureTimesheetAssignment(false);
      TimesheetSlotList slots = assignment.getSlots(false);
      if (ts != null && (slots != null) && (slots.count() >= 1)) {
        if (inResultType == 4) {
          if(ts.getProjectID() == -99L) {
            ts.applySlotRangeWithFlag(s.getStart(), s.getEnd(), 3, 5);
          }else {
            ts.applySlotRangeWithFlag(s.getStart(), s.getEnd(), 3, inResultType);
          }
          assignment.setTimesheetAssignment(ts);
          checkCompletedDates(ts, corruptedTimesheetAssignments);
        }else if (inResultType == 2) {
          ts.applySlotRange(s.getStart(), s.getEnd(), inResultType);
          assignment.setTimesheetAssignment(ts);
          checkCompletedDates(ts, corruptedTimesheetAssignments);
        }
      }
    }

    // Records whose dates changed on recalculation are saved in one background session before the
    // view is refreshed.
    fixCorruptedRecords(corruptedTimesheetAssignments);

    dataModel.updateMinSlotCount();
    // The model is marked unmodified and the grid selection is cleared with -1 in all four
    // positions; refreshData then re-evaluates the action states for the new statuses.
    dataModel.setModified(false);
    grid.setSelection(-1, -1, -1, -1);
    refreshData();
    // if removed assignments exist, reload to refresh the re-working time sheet task display.
    if (tree.removedAssignments.size() > 0 && inResultType == 2) {
      reload(false, false);
    }

  }

   /**
    * Recalculates the dates of the given assignment and collects it when the
    * recalculated dates differ from the previous ones.
    */
   private void checkCompletedDates(TimesheetAssignment inTimesheetAssignment, List inCorrupted) {
     // Null input is ignored. The assignment must also be a TimesheetObject, as the casts below
     // require.
     if(inTimesheetAssignment == null) {
       return;
     }
     Date oldSubmittedDate = ((TimesheetObject)inTimesheetAssignment).submittedDate;
     Date oldEndDate = ((TimesheetObject)inTimesheetAssignment).periodEnd;
     // The submitted date and period end are captured first so they can be compared after
     // recalculation. For example, an old period end of null with a new non-null one flags the
     // record, as does a submitted date that moves by any amount while all four values are set.
     inTimesheetAssignment.recalculateDates();
     boolean invalidValues = false;
     if(((((TimesheetObject)inTimesheetAssignment).submittedDate == null)&&(oldSubmittedDate != null)) ||
        ((((TimesheetObject)inTimesheetAssignment).submittedDate != null)&&(oldSubmittedDate == null)) ||
        ((((TimesheetObject)inTimesheetAssignment).periodEnd == null)&&(oldEndDate != null)) ||
        ((((TimesheetObject)inTimesheetAssignment).periodEnd != null)&&(oldEndDate == null))) {
       //Both should have vals or none should have values.
       invalidValues = true;
     }
     if((((TimesheetObject)inTimesheetAssignment).submittedDate != null)&&(oldSubmittedDate != null) &&
         (((TimesheetObject)inTimesheetAssignment).periodEnd != null)&&(oldEndDate != null) &&
         ((((TimesheetObject)inTimesheetAssignment).submittedDate.getTime() != oldSubmittedDate.getTime()) ||
          (((TimesheetObject)inTimesheetAssignment).periodEnd.getTime() != oldEndDate.getTime()))){
      //Both have values and new vs old values don't match.
       invalidValues = true;
     }
     if(invalidValues) {
       log2.warn("Detecting invalid completed date or actual start value for TimesheetObject record: ResID: "+((TimesheetObject)inTimesheetAssignment).resourceId+
           "/Task ID: "+((TimesheetObject)inTimesheetAssignment).taskId+"/Proj ID: "+((TimesheetObject)inTimesheetAssignment).projectId);
       // Flagged records get DB state 3 and are collected for fixCorruptedRecords to save.
       inTimesheetAssignment.setDBstate(3);
       inCorrupted.add(inTimesheetAssignment);
     }

   }

   /**
    * Saves one or more corrupted timesheet assignments.
    */
   private void fixCorruptedRecords(List inCorrupted) {
     // An empty list does nothing.
     if (inCorrupted.size() <= 0) {
       return;
     }
     System.out.println("Updating Timesheet Record (Corruption Fix)");
     // The list is handed to the worker as its first parameter. doWork opens one remote save
     // session, updates the state of each non-null record in it and ends it, keeping server errors
     // and any thrown failure in the returned status instead of throwing.
     WorkerThreadManager saveThread = new WorkerThreadManager(10000, inCorrupted, null, null) {
           @Override
           public Object doWork(WorkerThreadManager inManager) {
             DBWorkerStatus status = new DBWorkerStatus();
             try {
               List tco2Save = (ArrayList)inManager.getFirstParam();
               //Setting timesheet status
               inManager.setStatusMessage(resourceBundle.getString("Updating_Timesheet_records_"));
               TimesheetAssignment tca = new TimesheetAssignment();
               PersistentObject.RemoteSaveSession s = tca.beginRemoteSave(Client.getConnection(), Client.getUser(), false, true,
                   ApprovalTimesheetPlugin.this.sandbox.getSession().getId());
               for (TimesheetAssignment tco : (List<TimesheetAssignment>) tco2Save) {
                 if (tco != null) {
                   tco.remoteStateUpdate(s, ApprovalTimesheetPlugin.this.sandbox.getSession().getId());
                 }
               }
               status.errors = tca.endRemoteSave(s);
             }
             catch (Throwable ex) {
               status.failure = ex;
             }
             return status;
           }
         };
         // A cancelled run returns without reporting anything; otherwise server errors and a
         // caught failure are each reported.
         saveThread.executeDefault();
         List errors = null;
         if (saveThread.isCancelled()) {
           return;
         }
         DBWorkerStatus saverStatus = (DBWorkerStatus)saveThread.getResult();
         errors = saverStatus.errors;
         if ((errors != null) && (!errors.isEmpty())) {
           ErrorProcessing.reportMessage("Database save errors issued by server:" + ServletError.errListToString(errors, true, true));
         }
         if (saverStatus.failure != null) {
           ErrorProcessing.report(saverStatus.failure);
         }
   }

  /**
   * Applies the range of the given date component to the data model
   * and refreshes the view.
   */
  private boolean applyDateChange(TrackingDateComponent inComponent)
  {
    boolean result = false;
    // Returns false and changes nothing when the component has no date; otherwise the span is
    // applied for the selected id and the model, data, action states and header are brought up to
    // date.
    if (inComponent.hasDate()) {
      resolveSlot(startDate, endDate, resourceControl.getSubmitType());

      applyTimeSpan(startDate, endDate, resourceControl.getSelectedId());
      dataModel.setDateRange(startDate, endDate);
      dataModel.updateMinSlotCount();
      updateData(true);
      refreshData();
      headerGrid.repaint();
      result = true;
    }
    return result;
  }

  /**
   * Dispatch data changes as requested by the view date control.
   * @param component the date control
   */
  @Override
  public boolean applyDate(TrackingDateComponent component)
  {
    if (updating) {
      return applyDateChange(component);
    }
    return super.applyDate(component);
  }

  @Override
  public boolean saveAndRefresh()
  {
    // Person entries are refreshed before and after the base save, so the selected ApprovalPerson
    // holds the assignments on both sides of it. Message 175 is the same broadcast the review and
    // rework paths send.
    updatePersonEntries();
    boolean result = super.saveAndRefresh();
    updatePersonEntries();

    Util.getInstance().getMessageBroker().broadcast(null, 175);
    return result;
  }

  @Override
  public boolean submit()
  {
    String pt = resourceBundle.getString("month");
    if (Util.getInstance().getTimesheetSettings().getEndOfMonthCalendar() > 0) { //has fiscal period
      pt = resourceBundle.getString("fiscal_period");
    }
    // The base submit prompt receives the month or fiscal-period word; a -1 in the second returned
    // entry ends with false before anything is finished.
    int months[] = submitTimesheet(MessageFormat.format(resourceBundle.getString("This_Timesheet_includes_the"), pt));
    if (months[1] == -1) {
      return false;
    }

    updatePersonEntries();

    finishSubmit(months[0], months[1]);
    updatePersonEntries();

    return true;
  }

  private void updatePersonEntries()
  {
    // Does nothing until the tree has a row map; then each actual row with an assignment pushes
    // its timesheet assignment into the selected person, which must be an ApprovalPerson.
    if (tree.rowToNode != null) {
      ApprovalPerson person = (ApprovalPerson)resourceControl.getSelectedPerson();
      for (TimesheetTreeNode node : (Collection<TimesheetTreeNode>) tree.rowToNode.values()) {
          if (node.isActual && node.assignment != null) {
            person.updateAssignment(node.getTimesheetAssignment(true));
          }
      }
    }
  }

  public boolean refreshTreeModels()
  {
    // Review path, result type 4. Returns true whatever the save outcome, since submitTimesheet
    // reports failures itself.
    submitTimesheet(4);
    Util.getInstance().getMessageBroker().broadcast(null, 175);
    return true;
  }

  public boolean submitForRework()
  {
    // Rework path, result type 2; also always returns true.
    submitTimesheet(2);
    Util.getInstance().getMessageBroker().broadcast(null, 175);
    return true;
  }

  /**
   * @return component index
   */
  @Override
  public int getIndex()
  {
    // The same value initPreferences passes to the preference manager.
    return 27;
  }

  /**
   * Handle broadcast messages.
   * @param inObject    the sender of the message.
   * @param inEventType the message ID in an int.
   */
  @Override
  public void onMessage(Object inObject, int inEventType)
  {
    switch (inEventType) {
      // Message 177 rebuilds the view from the shared data; all other messages are ignored.
      case 177:
          onShow();
          grid.refresh();
          break;
      default:
        break;
    }
  }

  /**
   * Tracking date whose reset is suppressed while it is frozen.
   */
  public static class SpecialDefaultTrackingDate extends DefaultTrackingDate
  {
    public SpecialDefaultTrackingDate(DefaultTrackingDate base) {
      super(base);
      frozen = false;
    }
    @Override
    public void reset() {
      // reset is skipped entirely while frozen; onShow freezes the date only around setDateRange.
      if(!frozen) {
        super.reset();
      }
    }
    public void setFrozen(boolean flag) {
      frozen = flag;
    }
    /**
     * Also cleared in the constructor, so a new wrapper always starts unfrozen.
     */
    private boolean frozen = false;
  }

  /**
   * This is the action for re-work feature.
   */
  class ReworkAction
      extends ExtAction
      implements ExtActionListener
  {
    private static final long serialVersionUID = 1L;
    /**
     * Constructs the action
     */
    public ReworkAction()
    {
      super(resourceBundle, "Re_work", "Save_data_as_rework",
            ImageUtil.loadMenuIcon("rednot.png"), null,
            true);
      setPrimaryText("tbactionApprovalsRework");
      this.setResourceKey("ApprovalTimesheetRework");
    }

    @Override
    public Component getFocusComponent() {
      return ApprovalTimesheetPlugin.this;
    }

    @Override
    public Container getContainer() {
      return ApprovalTimesheetPlugin.this;
    }

    @Override
    public void applyEnabled(ExtAction context)
    {
      // Enables the action whenever the client is editable; refreshData applies the status-based
      // checks.
      context.setEnabled(Client.isEditable());
    }

    /**
     * Implements method from ActionListener.
     */
    @Override
    public void actionPerformed(ActionEvent inEvent)
    {
      // The wait cursor is popped in finally, and any throwable from the rework run is reported
      // rather than propagated.
      try {
        CursorMgr.pushWaitCursor();
        submitForRework();
      }
      catch (Throwable ex) {
        ErrorProcessing.report(ex);
      }
      finally {
        CursorMgr.popCursor();
      }
    }
  }

  /**
   * This is the action for review feature.
   */
  class ReviewedAction
      extends ExtAction
      implements ExtActionListener
  {
    private static final long serialVersionUID = 1L;
    /**
     * Constructs the action
     */
    public ReviewedAction()
    {
      super(resourceBundle, "_Reviewed", "Save_data_as_reviewed",
            ImageUtil.loadMenuIcon("review.png"), null,
            true);
      setPrimaryText("tbactionApprovalsReviewed");
      this.setResourceKey("ApprovalTimesheetReviewed");
    }

    @Override
    public Component getFocusComponent() {
      return ApprovalTimesheetPlugin.this;
    }

    @Override
    public Container getContainer() {
      return ApprovalTimesheetPlugin.this;
    }

    @Override
    public void applyEnabled(ExtAction context)
    {
      // Enables the action whenever the client is editable; refreshData applies the status-based
      // checks.
      context.setEnabled(Client.isEditable());
    }

    /**
     * Implements method from ActionListener.
     */
    @Override
    public void actionPerformed(ActionEvent inEvent)
    {
      // The wait cursor is popped in finally, and any throwable from the review run is reported
      // rather than propagated.
      try {
        CursorMgr.pushWaitCursor();
        refreshTreeModels();
      }
      catch (Throwable ex) {
        ErrorProcessing.report(ex);
      }
      finally {
        CursorMgr.popCursor();
      }
    }
  }
}
