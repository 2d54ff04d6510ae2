/*
 * Shows a person's active work calendar beside an editable pending copy, with a status and
 * rework-reason strip above and an HTML report of their differences below. It runs in one of two
 * modes, fixed by the parent's type: inside the approvals component a resource selector lists
 * people, otherwise the current user's own person is shown. start and each resource change lead to
 * commitSchedules, which reloads both schedules, refills both edit panels and calls updateDisplay
 * to rebuild status, headers, action states and report. The save, submit, approve and rework
 * actions each end in saveCalendar with a different status value. A shared syncing flag keeps the
 * two panels' dates and selections in step.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.approval.ApprovalCalSummaryGrid;
import com.selsaza.psnext.approval.ApprovalComponent;
import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.approval.ApprovalPersonList;
import com.selsaza.psnext.approval.ApprovalSaveProcessor;
import com.selsaza.psnext.approval.ApprovalSharedData;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.CalendarPanelListener;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleEditPanel;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.TextAreaDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

/**
 * The plugin used in both the my work area and the approvals manager to display
 * working and exception calendars.
 *
 */
public class CalendarPlugin extends JPanel implements MyWorkPlugin, PagePrinter.PrintDataProvider
                                                  ,ActionListener
                                                  ,PortUtilities.BestFocusableComponentProvider {
	private static final long serialVersionUID = 1L;
	
    /**
     * Shared by all instances and by the inner action classes for labels, tooltips and all report
     * wording.
     */
    public static ResourceBundle bundle = ExtResourceBundle
            .forBaseName("mywork.CalendarPlugin");

    /**
     * The four actions exist from construction; start registers them with the parent and stop
     * unregisters them, while updateDisplay and CalendarAction.applyEnabled set whether they are
     * enabled.
     */
    private ExtAction saveAction = new SaveAction();
    private ExtAction submitAction = new SubmitAction();
    private ExtAction reworkAction = new ReworkAction();
    private ExtAction approveAction = new ApproveAction();

    /**
     * The rework and approve buttons are only created in approval mode and stay null in my work.
     */
    private ExtJButton saveButton;
    private ExtJButton submitButton;
    private ExtJButton reworkButton;
    private ExtJButton approveButton;

    /**
     * Person selector whose selection decides whose calendars are loaded; in approval mode it is
     * also placed on the toolbar.
     */
    public ResourceControlComponent resourceControl = null;

    /**
     * Forwards selection changes from the resource selector to saveIfValid.
     */
    private ActionListener calendarListener;

    public PluginParent parent;

    /**
     * Set by start; commitSchedules does nothing while it is false.
     */
    public boolean active = false;

    private Sandbox sandbox;

    /**
     * Editor showing activeSchedule, placed in the right-hand column of the top panel.
     */
    private WorkScheduleEditPanel activePanel;

    /**
     * Editor bound to the pending schedule in calendarInputs, placed in the left-hand column; its
     * editability is set by updateDisplay.
     */
    private WorkScheduleEditPanel pendingPanel;

    /**
     * Schedule taken from the selected person's resource data by loadResourceData; the report
     * compares the pending schedule against it.
     */
    private MergeWorkSchedule activeSchedule;

    /**
     * Pending record for the selected person, holding status, reason and schedule; each
     * loadCalendarInputs replaces it with a new object.
     */
    public CalendarInputs calendarInputs;

    /**
     * Copy of the pending schedule as last loaded or saved, the baseline checkUnsavedChanges
     * compares the pending panel against.
     */
    private MergeWorkSchedule savedSchedule;

    /**
     * Set only in approval mode and null in my work, which getData uses to tell the two modes
     * apart.
     */
    private ApprovalSharedData approvalData = null;

    /**
     * Resource record of the selected person; its person id and version go to the save call, and
     * the version is raised after each approval-mode save.
     */
    private PersonalResData resourceData = null;

    /**
     * Seven entries indexed by day number, refilled from the active merged schedule by
     * refreshReport before each report is built.
     */
    private SlotLinkedList[] activeDayLists = new SlotLinkedList[7];

    /**
     * Same seven-entry layout as activeDayLists, filled from the pending merged schedule.
     */
    private SlotLinkedList[] pendingDayLists = new SlotLinkedList[7];

    public boolean approvalMode = false; // if false, we're in myWork

    public ExtJToolBar toolBar;

    private JSplitPane splitPane = new JSplitPane();

    private JPanel topPanel = new JPanel();

    private ExtGridBagLayout topGridLayout = new ExtGridBagLayout();

    public BorderLayout holderLayout = new BorderLayout();

    public BorderLayout pendingLayout = new BorderLayout();

    public BorderLayout activeLayout = new BorderLayout();

    private JPanel activeHolder = new JPanel();

    private JPanel pendingHolder = new JPanel();

    private ExtJLabel activeHeader = new ExtJLabel();

    private ExtJLabel pendingHeader = new ExtJLabel();

    private JPanel reasonPanel = new JPanel();

    private ExtJLabel statusLabel = new ExtJLabel();

    private ExtJTextArea statusField = new ExtJTextArea();

    private ExtJLabel reasonLabel = new ExtJLabel();

    private ExtJTextArea reasonField = new ExtJTextArea();

    public ExtGridBagLayout reasonLayout = new ExtGridBagLayout();

    private JScrollPane reportScroll = new JScrollPane();

    private JPanel bottomPanel = new JPanel();

    private BorderLayout bottomPanelLayout = new BorderLayout();

    private ExtJTextPane reportPane = new ExtJTextPane();

    private ExtJButton reasonButton = new ExtJButton();

    private ButtonGroup viewGroup = new ButtonGroup();

    private JPanel viewOptionsPanel = new JPanel();

    private ExtJRadioButton exceptionRadio = new ExtJRadioButton();

    private ExtJRadioButton pendingRadio = new ExtJRadioButton();

    private FlowLayout viewLayout = new FlowLayout();

    /**
     * Printing support for the split pane; registered in start and unregistered in stop.
     */
    private PagePrinter.PrintCommandHelper printHelper;

    /**
     * True only while start fills the selector, so checkReworkChanges and checkUnsavedChanges pass
     * without prompting.
     */
    private boolean suppressChecks = false;

    /**
     * Sandbox time zone captured at construction and used for the day ranges and dates in the
     * report.
     */
    private TimeZone timeZone;

    /**
     * Constructor
     *
     */
    public CalendarPlugin(PluginParent l) {
        super();
        // Any failure while building is reported and swallowed, which can leave a partly built
        // panel with later fields still null.
        try {
            parent = l;
            setName(getPluginName());
            resourceControl = new ResourceControlComponent(this, false);
            // The mode depends only on whether the parent is an ApprovalComponent, and
            // approvalData is fetched only in that mode.
            if (parent instanceof ApprovalComponent) {
                approvalMode = true;
            }
            if (approvalMode) {
                approvalData = ((ApprovalComponent) parent).getSharedData();
            }
            sandbox = Util.getSandbox();
            timeZone = sandbox.getTimeZone();
            toolBar = ExtJToolBar.createDefault();
            // Selection events go through saveIfValid, so a pick can first prompt about pending
            // edits before the new person is loaded.
            calendarListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    saveIfValid(e);
                }
            };
            resourceControl.addSelectionListener(calendarListener);
            // Both panels start on separate copies of the sandbox default schedule;
            // commitSchedules later swaps in the selected person's schedules.
            WorkSchedule ws = sandbox.getDefaultWorkSchedule();
            activePanel = new WorkScheduleEditPanel(sandbox,
                    new MergeWorkSchedule(ws), false, true);
            pendingPanel = new WorkScheduleEditPanel(sandbox, new MergeWorkSchedule(
                    ws), true, true);
            // buildLayout needs both panels and the toolbar to exist, because it places the panels
            // and adds buttons to toolBar.
            buildLayout();
            // The printed title is the approval label in approval mode, otherwise the my work
            // label joined to this plugin's title by a colon.
            printHelper = new PagePrinter.PrintCommandHelper(parent,
                    new PagePrinter.SimplePageIteratorProvider(splitPane, approvalMode ? Rights.approvalLabel
                            : (Rights.myWorkLabel + ":" + getTitle())), false);
        } catch (Throwable ex) {
        	ErrorProcessing.report(ex);
        }
    }

    /**
     * Update the display and the enabled state of the actions
     */
    private void updateDisplay() {
        // The stored status value is used directly as an index into statusNames, so it must lie
        // within that array.
        statusField.setText(CalendarInputs.statusNames[calendarInputs
                .getStatus()]);
        statusField.setFont(getFont());
        statusField.setBackground(getBackground());

        reasonField.setText(calendarInputs.getReason());
        reasonField.setFont(getFont());

        // refreshReport reads activeSchedule and calendarInputs, so both must already be loaded;
        // resetting the carets scrolls report and reason back to their start.
        refreshReport();
        reportPane.setCaretPosition(0);
        reasonField.setCaretPosition(0);
        // Starts from whether the selector has anybody, but in my work this is replaced by the
        // status check below, so only approval mode uses it.
        boolean editable = (!resourceControl.hasNoPeople());
        DateFormat df = ExtSimpleDateFormat.getDateTimeFormat(DateFormat.SHORT, 0);

        // A modification time not after the epoch is shown as an empty string, so a schedule that
        // carries no time gets a blank date in the LastMod pattern.
        long mod = activeSchedule.getMergedSchedule().getModifiedTime();
        Date modDate = new Date(mod);
        String modDateStr ="";
        if(modDate.after(new Date(0)))
        	modDateStr = df.format(modDate);
        activeHeader.setText("<html><b>" + bundle.getString("Active_Calendar") + 
        		"</b> " + MessageFormat.format(bundle.getString("LastMod"), modDateStr) + 
        		"</html>"); 

        // Same formatting for the pending schedule, whose time comes from calendarInputs rather
        // than activeSchedule.
        long div = calendarInputs.getSchedule().getMergedSchedule().getModifiedTime();
        Date divDate = new Date(div);
        String divDateStr = "";
        if(divDate.after(new Date(0)))
        	divDateStr = df.format(divDate);
        pendingHeader.setText("<html><b>" + bundle.getString("Pending_Calendar") + 
        		"</b> " + MessageFormat.format(bundle.getString("LastMod"), divDateStr) + 
        		"</html>");
        if (approvalMode) {
            // in mgr can always enter rework reason
            reasonField.setEditable(true);
            reasonField.setBackground(new Color(255, 255, 255));
        } else {
            // can't edit a submitted calendar
            editable = calendarInputs.getStatus() == 2 ? false
                    : true;
            // In my work the reason can only be read, shown on a grey background matching other
            // controls.
            reasonField.setEditable(false);
            reasonField.setBackground(new Color(236, 233, 216)); // Control gray
        }
        // Example: in my work with status 2, editable ends false whatever canEdit returns; with
        // status 0 and edit rights, all four actions and the pending panel become editable.
        editable &= Client.canEdit();
        saveAction.setEnabled(editable);
        submitAction.setEnabled(editable);
        approveAction.setEnabled(editable);
        reworkAction.setEnabled(editable);
        pendingPanel.setEditable(editable);
    }

    /**
     * Return the component to receive focus
     */
    @Override
    public Component getFocusComponent() {
        // Focus goes to the grid of the pending panel, the side the user edits.
        return pendingPanel.calendarPanel.getGrid().getGridComponent();
    }

    /**
     * Load the resource data for the person
     */
    public void loadResourceData(long personId) {
        // Must run before loadCalendarInputs, because a new pending schedule is cloned from the
        // activeSchedule set here.
        resourceData = fetchPersonalResData(Util.getSandbox(), personId);
        activeSchedule = resourceData.getWorkSchedule();
    }

    /**
     * Reads the person's resource record as a blob and fills in defaults for a missing record or
     * schedule; static so other code can call it with its own sandbox.
     */
    public static PersonalResData fetchPersonalResData(Sandbox sandbox, long personId) {
        
        // This empty object is what is returned if the query throws before any record is read.
        PersonalResData prd = new PersonalResData();

        try {
            // The id is a long concatenated into the clause, so the condition holds only digits
            // and possibly a minus sign.
            String where = "WHERE " + 
                    PersonalResDataTable.personIdCol.getFullName(Client.getSession()
                            .getDatabaseType()) + " = " + personId;

            ServletConnection conn = PersistentObject.beginRemoteBlobSelect(
                    Client.getSession(), Client.getConnectionInfo(),
                    PersonalResDataTable.personalResDataObjCol, where);

            // Only the first matching record is read; endRemoteBlobSelect then finishes the select
            // and returns any server errors as a list.
            prd = (PersonalResData) PersistentObject
                    .getNextRemoteBlobRecord(conn);
            
            ArrayList errList = PersistentObject.endRemoteBlobSelect(conn);

            if (errList.isEmpty()) {
                if (prd == null) {
        			// create a new PersonResData object if one does not exist yet
                    prd = new PersonalResData();
                    prd.setPersonId(personId);
                    prd.setDBstate(2);
                }
                // A record with no schedule gets a copy of the sandbox default and DB state 3; a
                // freshly created record gets state 2 first and then also 3 here unless its
                // constructor already supplied a schedule.
                if (prd.getWorkSchedule() == null) {
                    prd.setWorkSchedule(new MergeWorkSchedule(sandbox.getDefaultWorkSchedule()));
                    prd.setDBstate(3);
                }
                // Stored and defaulted schedules alike are resolved against the sandbox before
                // use.
                prd.getWorkSchedule().resolveFromSandbox(sandbox);
            } else {
                // With server errors the message is reported and prd is returned exactly as read,
                // which can be null, with no defaults applied.
                ErrorProcessing.reportMessage(ServletError.errListToString(errList, true,
                        true));
            }
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        }
        return prd;
    }

    /**
     * Load the calendar inputs for the resource
     */
    public void loadCalendarInputs(long personId, MergeWorkSchedule activeSchedule) {
        // Same query pattern as fetchPersonalResData but reading a regular persisted object; a
        // thrown failure is reported and leaves calendarInputs as last assigned.
        try {
            String where = "WHERE "
                    + CalendarInputTable.personIdColumn.getFullName(Client.getSession()
                            .getDatabaseType()) + " = " + personId;

            ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(),
                    Client.getConnectionInfo(), CalendarInputs.class.getName(), where,
                    false, null);

            calendarInputs = (CalendarInputs) PersistentObject
                    .getNextRemoteRecord(conn);
            ArrayList errList = PersistentObject.endRemoteSelect(conn);

            if (errList.isEmpty()) {
                // With no stored input, a new one starts from a copy of the caller's active
                // schedule, or the sandbox default if there is none. Pending edits then leave the
                // active schedule untouched.
                if (calendarInputs == null) {
                    calendarInputs = new CalendarInputs();
                    calendarInputs.setInternalId(personId);
            
                    MergeWorkSchedule divWorkSched = activeSchedule != null
                            ? (MergeWorkSchedule) activeSchedule.clone() : null;
            
                    if (divWorkSched == null) {
                        divWorkSched = new MergeWorkSchedule(sandbox.getDefaultWorkSchedule());
                    }
                    calendarInputs.setSchedule(divWorkSched);
                    calendarInputs.setDBstate(2);
                } else {
                    // A stored record is resolved against the sandbox and given DB state 3, so a
                    // later saveCalendar takes the updateDisplay path for it instead of a reload.
                    calendarInputs.getSchedule().resolveFromSandbox(sandbox);
                    calendarInputs.setDBstate(3);
                }
            } else {
                // On server errors calendarInputs keeps whatever the read produced, which may be
                // null.
                ErrorProcessing.reportMessage(ServletError
                        .errListToString(errList, true, true));
            }
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        }
    }

    /**
     * Save the calendar with the specified status
     */
    public void saveCalendar(int status) {
        // Actions pass status 0 for save, 1 for rework, 2 for submit and 3 for approve; the old
        // status is kept as previous status before the new one and the reason text are stored.
        try {
            calendarInputs.setPreviousStatus(calendarInputs.getStatus());
            calendarInputs.setStatus(status);
            calendarInputs.setReason(reasonField.getText());
            if (status != 1) {
                // Every status except rework touches the override schedule; a rework save changes
                // only status and reason.
                calendarInputs.getSchedule().getOverrideSchedule().touch();
            }

            // Uses the selected person's external id, so a person must be selected in the resource
            // control.
            List errors = ApprovalSaveProcessor.saveCalendarDataForInputs(
										            resourceData.getPersonId(),
										            resourceControl.getSelectedPerson().getExternalId(),
										            resourceData.getInternalVersion(),
										            calendarInputs);
            
            // Only the first error is shown, naming the person and preferring the database error's
            // message over the plain one when present.
            if (errors != null && ! errors.isEmpty()) {
            	ApprovalSaveProcessor.SaveError error = 
            		(ApprovalSaveProcessor.SaveError)errors.get(0);
            	
                MessageDialog.showMessage(
                        MessageFormat
                                .format(
                                        bundle.getString("There_was_a_problem_saving"),
                                        resourceControl.getSelectedPerson().getPersonName().getDisplayName(),
                                        error.getDbError() != null ?
                                        		error.getDbError().formatMessage() : error.getMessage()), JOptionPane.ERROR_MESSAGE);
            } else {
            	
                // New baseline for checkUnsavedChanges, taken from the schedule that was just
                // saved.
                savedSchedule = (MergeWorkSchedule) calendarInputs.getSchedule()
                        .clone();
                // A record that was new when loaded is reloaded through commitSchedules; that
                // replaces calendarInputs, so the setDBstate after it marks the freshly loaded
                // object.
                if (calendarInputs.getDBstate() == 2) {
                    commitSchedules();
                } else {
                    updateDisplay();
                }
                calendarInputs.setDBstate(1); // it's saved now
                
                if (approvalMode) {
                    // update the status in the summary grid, signaling change
                    ApprovalPerson person = (ApprovalPerson) resourceControl
                            .getSelectedPerson();
                    person.setStatus(status);
                    // bump up overtime as a signal that there are changes
                    person.setOvertimeHours(person.getOvertimeHours()+1);
                    // bump up the version and pass it on as regular hours
                    resourceData.setInternalVersion(resourceData.getInternalVersion() + 1);
                    person.setRegularHours(resourceData.getInternalVersion());
                    
                    // Recount runs after the person's status changes so the approved totals
                    // include this save.
                    approvalData.recountApproved();
                }
            }
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        }
    }

    /**
     * Fills indexes 0 to 6 with the ranges getDayRanges returns for each day index in the plugin's
     * time zone.
     */
    private void fillDayLists(SlotLinkedList[] dayLists, WorkSchedule ws) {
        for (int ii = 0; ii < 7; ii++) {
            dayLists[ii] = ws.getDayRanges(timeZone,ii);
        }
    }

    /**
     * Compares the active and pending weekly patterns day by day, in the week order the pending
     * panel shows, producing one HTML line per changed day or a highlighted None.
     */
    private String buildWorkWeekChanges() {
        String returnText = "<b>" + bundle.getString("Work_week_changes_")
                + "</b>";
        String[] dayNames = new DateFormatSymbols().getWeekdays();
        // The walk wraps past 6: with a first day index of 1 the days visited are 1, 2, 3, 4, 5,
        // 6, 0.
        int weekStart = pendingPanel.calendarPanel.getFirstDayIndex();
        boolean hasChanges = false;
        for (int day = 0; day < 7; day++) {

            if (weekStart >= 7) {
                weekStart -= 7;
            }
            SlotLinkedList origActive = activeDayLists[weekStart];
            SlotLinkedList pendingActive = pendingDayLists[weekStart];
            if (!origActive.equals(pendingActive)) {
                // The active base schedule's ranges for that day are the reference for choosing
                // between default, non-work and special wordings.
                SlotLinkedList weekActive = activeSchedule
                        .getBaseSchedule().getDayRanges(timeZone,weekStart);
                hasChanges = true;
                // getWeekdays is indexed from 1, so day index d is named by entry d+1.
                returnText += "<br>&nbsp;&nbsp;&nbsp;&nbsp;"
                        + dayNames[weekStart + 1];
                returnText += bundle.getString("has_changed_from");
                returnText += describeDayChange(origActive, weekActive);
                returnText += bundle.getString("to");
                returnText += describeDayChangeDetail(pendingActive,
                        weekActive);
            }
            weekStart += 1;
        }
        if (!hasChanges) {
            returnText += "<font color=lime weight=900><b>"
                    + bundle.getString("None") + "</b></font><br>";
        }
        return returnText;
    }

    /**
     * Lists every dated day where the pending and active calendars disagree beyond what their
     * weekly patterns already explain.
     */
    private String buildIndividualDayChanges() {
        String[] dayNames = new DateFormatSymbols().getWeekdays();

        WorkSchedule divSchedule = activeSchedule.getMergedSchedule();
        WorkSchedule dataSchedule = calendarInputs.getSchedule()
                .getMergedSchedule();
        // loop over the days from three years back to twenty years ahead
        PlainDate cal = new PlainDate(timeZone);
        int mandatoryStart = cal.getYear(); // get current year
        PlainDate mandatoryStartDate = new PlainDate(timeZone);
        mandatoryStartDate.clear();
        // The window runs from year minus 3 to year plus 20, both set with month 0 and day 1, so
        // roughly 23 years of days are checked, each with two getWorkRanges calls; this is the
        // slowest part of refreshReport.
        mandatoryStartDate.set((mandatoryStart - 3), 0, 1, 0, 0, 0);
        PlainDate mandatoryEndDate = new PlainDate(cal);
        mandatoryEndDate.clear();
        mandatoryEndDate.set((mandatoryStart + 20), 0, 1, 0, 0, 0);

        String returnText = "<b>" + bundle.getString("Individual_day") + "</b>";
        boolean hasChanges = false;
        while(mandatoryStartDate.before(mandatoryEndDate)) {
            boolean differs = false;
            long startT = mandatoryStartDate.getTimeInMillis();
            // One day in milliseconds (24 × 60 × 60 × 1000), giving the end of the one-day window.
            long endT = startT + 86400000L;
            SlotLinkedList dataRange = dataSchedule.getWorkRanges(
                                                        timeZone,
                                                        startT,
                                                        endT );
            SlotLinkedList divRange = divSchedule.getWorkRanges(
                                                        timeZone,
                                                        startT,
                                                        endT );
            SlotLinkedList divWeek = activeDayLists[mandatoryStartDate.getDayOfWeek()];
            SlotLinkedList dataWeek = pendingDayLists[mandatoryStartDate.getDayOfWeek()];
            // A day differs when exactly one calendar departs from its own weekly pattern; when
            // neither does, the weekly section covers it, and when both do the two day ranges are
            // compared directly. Example: pending follows its Monday pattern but active has an
            // exception that Monday, so the day is listed.
            boolean dataVsDataWeek = dataRange.equals(dataWeek);
            boolean divVsDivWeek = divRange.equals(divWeek);
            if ((dataVsDataWeek) || (divVsDivWeek)) {
                if ((!dataVsDataWeek) || (!divVsDivWeek)) {
                    differs = true;
                }
            } else {
                if (!dataRange.equals(divRange)) {
                    differs = true;
                }
            }
            if (differs) {
                hasChanges = true;
                // getDayOfWeek counts from zero here, as the direct indexing of activeDayLists
                // shows, so one is added for getWeekdays.
                int dayOfWeek = new PlainDate(sandbox.getTimeZone(), mandatoryStartDate.getTimeInMillis())
                        .getDayOfWeek() + 1;

                returnText += "<br>&nbsp;&nbsp;&nbsp;&nbsp;"
                        + dayNames[dayOfWeek] + "&nbsp;"
                        + FieldDateData.formatDate(timeZone, mandatoryStartDate
                                .getTimeInMillis());
                returnText += bundle.getString("has_changed_from");
                // The active base schedule's ranges for that same date are the reference for
                // describing the change.
                SlotLinkedList divDay = activeSchedule.getBaseSchedule()
                        .getWorkRanges(timeZone, startT, endT);
                returnText += describeDayChange(divRange, divDay);
                returnText += bundle.getString("to");
                returnText += describeDayChangeDetail(dataRange, divDay);
            }
            mandatoryStartDate.addDays(1);
        }
        if (!hasChanges) {
            returnText += "<font color=lime weight=900><b>"
                    + bundle.getString("None") + "</b></font><br>";
        }
        return returnText;
    }

    /**
     * Lists each day covered by the pending override schedule's exceptions together with that
     * day's ranges; with no exceptions the result is an empty string.
     */
    private String buildSlotSummary() {
        String[] dayNames = new DateFormatSymbols().getWeekdays();

        String returnText = "";
        WorkSchedule exceptions = calendarInputs.getSchedule()
                .getOverrideSchedule();
        ExtIterator i = exceptions.getExceptions().iterator();
        for (i.reset(); i.hasNext();) {
            Slot excSlot = (Slot) i.next();
            long exStart = excSlot.getStart();
            long exEnd = excSlot.getEnd();
            // Steps one day at a time from the exception's start while before its end, so a
            // three-day exception gives three lines and one shorter than a day gives one.
            while (exStart < exEnd) {

                int dayOfWeek = new PlainDate(sandbox.getTimeZone(), exStart).getDayOfWeek() + 1;

                returnText += "<br>&nbsp;&nbsp;&nbsp;&nbsp;"
                        + dayNames[dayOfWeek];
                returnText += "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + FieldDateData.formatDate(timeZone, exStart);
                SlotLinkedList slots = exceptions.getWorkRanges(timeZone, exStart,
                        exStart + 86400000L);
                returnText += describeSlots(slots);

                exStart += 86400000L;
            }
        }
        return returnText;
    }

    /**
     * The day lists are filled first because both comparison sections read them.
     */
    private void refreshReport() {
        fillDayLists(activeDayLists, activeSchedule.getMergedSchedule());
        fillDayLists(pendingDayLists, calendarInputs.getSchedule()
                .getMergedSchedule());

        String reportText = "<html><font face=\"Dialog\" point-size=\"10\">";
        // The pending radio, selected by default in buildLayout, shows the comparison; the
        // exception radio shows the exception list instead.
        if (pendingRadio.isSelected()) {
            reportText += buildWorkWeekChanges();
            reportText += "<br>";
            reportText += buildIndividualDayChanges();
        } else {
            reportText += buildSlotSummary();
        }
        reportText += "</font></html>";
        reportPane.setText(reportText);
    }

    /**
     * Returns a name only when no slot has a negative non-work id and every slot's id equals the
     * first slot's; otherwise null. Example: ids 5 and 5 give charge 5's name, or the non-work
     * label if it is not found; ids 5 and 7, or any -1, give null.
     */
    private String getProjectChargeName(SlotLinkedList someSlots) {
        String projectChargeName = null;

        boolean projectCharge = false;
        boolean oneChargeId = true;
        LongSlot lastSlot = (LongSlot) someSlots.first();
        for (Iterator i = someSlots.standardIterator(); i.hasNext();) {
            LongSlot thisSlot = (LongSlot) i.next();
            if (thisSlot.getNonWorkId() < 0) {
                projectCharge = true;
            }
            if(lastSlot.getNonWorkId() != thisSlot.getNonWorkId()) {
                oneChargeId = false;
            }
        }
        if ((projectCharge == false) && (oneChargeId)) {
            projectChargeName = bundle.getString("non_work");
            // For an empty list the loop does nothing, so the non-work label is returned when
            // first() yields null.
            if (lastSlot != null) {
                NonProjectItem pc = sandbox.getTimeTrackingObject()
                        .findProjectCharge(lastSlot.getNonWorkId(), true);
                if (pc != null) {
                    projectChargeName = pc.getName();
                }
            }
        }
        return projectChargeName;
    }

    /**
     * Wording for the day before the change: a single non-work charge is named, ranges unlike the
     * reference are called special, and anything else is the default day.
     */
    private String describeDayChange(SlotLinkedList originalSlots,
            SlotLinkedList newSlots) {
        String formatPtn = bundle.getString("adefault_day");
        String projectChargeName = getProjectChargeName(originalSlots);
        if ((projectChargeName != null) && (projectChargeName.length() > 0)) {
            formatPtn = MessageFormat.format(bundle
                    .getString("anon_work_day"),
                    new Object[] { projectChargeName });
        } else if (!originalSlots.equals(newSlots)) {
            formatPtn = bundle.getString("aday_with_special");
        }
        return formatPtn;
    }

    /**
     * Same choice for the day after the change, except the special case also lists the ranges
     * through describeSlots and the non-work case ends with a line break.
     */
    private String describeDayChangeDetail(SlotLinkedList originalSlots,
            SlotLinkedList newSlots) {
        String formatPtn = bundle.getString("adefault_day_");
        String projectChargeName = getProjectChargeName(originalSlots);
        if ((projectChargeName != null) && (projectChargeName.length() > 0)) {
            formatPtn = MessageFormat.format(bundle
                    .getString("anon_work_day_"),
                    new Object[] { projectChargeName }) + "<br>";
        } else if (!originalSlots.equals(newSlots)) {
            formatPtn = bundle.getString("aday_with_the");
            formatPtn += describeSlots(originalSlots);
        }
        return formatPtn;
    }

    /**
     * An empty list gives one indented non-work line; otherwise each slot gives a line with start
     * and end in sandbox time format and a label. Id -1 is labelled work, a positive id with a
     * known charge takes that charge's name, and every other id gets the non-work label.
     */
    private String describeSlots(SlotLinkedList someSlots) {
        String descStr = "<br>";
        if (someSlots.hasNoSlots()) {
            descStr = ("&nbsp;&nbsp;&nbsp;&nbsp;" + bundle
                    .getString("cap_non_work")) + "<br>";
        } else {
            for (Iterator slotsIter = someSlots.standardIterator(); slotsIter
                    .hasNext();) {
                LongSlot thisSlot = (LongSlot) slotsIter.next();
                NonProjectItem pc = null;
                if (thisSlot.getNonWorkId() > 0) {
                    pc = sandbox.getTimeTrackingObject().findProjectCharge(
                            thisSlot.getNonWorkId(), true);
                }
                descStr += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                        + FieldTimeData.formatValueInSandbox(sandbox,
                                thisSlot.getStart(), null);
                descStr += (" - ");
                descStr += FieldTimeData.formatValueInSandbox(sandbox,
                        thisSlot.getEnd(), null);

                if (thisSlot.getNonWorkId() == -1L) {
                    descStr += "  " + bundle.getString("Work");
                } else if (pc == null) {
                    descStr += "  " + bundle.getString("cap_non_work");
                } else {
                    descStr += "  " + pc.getName();
                }
                descStr += "<br>";
            }
        }
        return descStr;
    }

    /**
     * Load the work schedules from the model
     */
    public void commitSchedules() {
        // Does nothing until start sets active; the two loads come first because every later step
        // reads activeSchedule and calendarInputs.
        if (active) {
            loadResourceData(resourceControl.getSelectedId());
            loadCalendarInputs(resourceControl.getSelectedId(), activeSchedule);
            calendarInputs.getSchedule().resolveFromSandbox(sandbox);
            activeSchedule.resolveFromSandbox(sandbox);
            // The baseline is taken right after loading, so freshly loaded data counts as having
            // no unsaved changes.
            savedSchedule = (MergeWorkSchedule) calendarInputs.getSchedule()
                    .clone();
            // Each panel gets its schedule before its base calendars, combo models and range
            // fields are rebuilt, the same sequence for pending and active.
            pendingPanel.setSchedules(calendarInputs.getSchedule());
            activePanel.setSchedules(activeSchedule);
            pendingPanel.loadBaseCalendars();
            activePanel.loadBaseCalendars();

            // rebuild comboboxes
            pendingPanel.buildComboModels();
            activePanel.buildComboModels();

            pendingPanel.refreshRangeFields();
            activePanel.refreshRangeFields();

            // Runs last so status, headers, action states and report reflect the reloaded data.
            updateDisplay();
        }
    }

    /**
     * If pending panel has changed from saved, then prompt and save
     */
    private boolean checkUnsavedChanges() {
        // Returns false only when the user chose to save and the pending panel refused its
        // changes; declining the prompt returns true and leaves the edits unsaved.
        if (suppressChecks) {
            return true;
        }
        // Compares the pending panel's schedule with the baseline's merged ranges; with no inputs
        // loaded there is nothing to check.
        if (calendarInputs != null
                && !pendingPanel.schedule
                        .hasSameRanges(savedSchedule.getMergedSchedule())) {
            if (MessageDialog.showConfirm(this, bundle
                    .getString("Any_unsaved_changes_you_have"),
                    bundle.getString("Save_changes")) == JOptionPane.YES_OPTION) {
                if (!pendingPanel.saveChanges()) {
                    return false;
                }
                // The reason is cleared before saving with working status 0.
                reasonField.setText("");
                saveCalendar(0);
            }
        }
        return true;
    }

    /**
     * If reason for rework dialog step received changes, then require some
     * action
     */
    private boolean checkReworkChanges() {
        if (suppressChecks) {
            return true;
        }
        // Acts when the reason field differs, ignoring case, from the stored reason and at least
        // one of them is present. Example: stored null with an empty field does nothing; stored
        // null with "x" acts; stored "Fix" with field "fix" counts as unchanged.
        if (calendarInputs != null) {
            if ((calendarInputs.getReason() != null || reasonField.getText()
                    .length() > 0)
                    && !reasonField.getText().equalsIgnoreCase(
                            calendarInputs.getReason())) {
                // A record already in rework status 1 simply saves the new reason; otherwise the
                // user decides, and only a NO answer blocks, while any other answer lets the
                // change be discarded.
                if (calendarInputs.getStatus() == 1) {
                    saveCalendar(1);
                } else {
                    if (MessageDialog.showConfirm(this, bundle
                            .getString("The_changes_made_to"),
                            bundle.getString("Discard_Rework_Reason")) == JOptionPane.NO_OPTION) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Report page-by-page print data information
     */
    @Override
    public String getData(int dataId, String p) {
        // Supplies page header text by id: 2 names the person shown and 3 names a manager; any
        // other id, or id 2 in approval mode with nobody selected, yields an empty string.
        switch (dataId) {
        case 2:
            // the person being viewed
            Person rdata = resourceControl.getSelectedPerson();
            // In my work with nobody selected the current user's own name is used.
            if (rdata != null) {
                return rdata.getPersonName().getDisplayName();
            }

            if (approvalData == null) {
                return Client.getCurrentUser().getFullName();
            }
            break;

        case 3:
            // If in Approvals, get the manager for the resource printed
            // page-by-page on the header.
            if (approvalData != null) {
                // In approval mode the summary key identifies the manager whose name is printed.
                return Util.getSandbox().getPersonName(approvalData.getSummaryKey());
            }

            // If MyWork, get one of the managers. Check Line Man, Res Man, HR
            // Man, and lastly as a default; return Organization Name.
            BasicUser bp = Client.getCurrentUser().getOrganization().getManager1User();
            if (bp != null) {
                return bp.getFullName();
            }
            bp = Client.getCurrentUser().getOrganization().getManager2User();
            if (bp != null) {
                return bp.getFullName();
            }
            bp = Client.getCurrentUser().getOrganization().getManager3User();
            if (bp != null) {
                return bp.getFullName();
            }
            // Used when the organisation has none of the three manager users: the organisation
            // name followed by a bundle suffix.
            return Client.getCurrentUser().getOrganization().getName() + bundle.getString("Manager");
        }
        return "";
    }

    @Override
    public void start() {
        // Only proceeds when the sandbox's current view id matches this mode's view, so a call for
        // another view leaves everything untouched.
        if (approvalMode) {
            if (sandbox.currentViewId != 16L) {
                return;
            }
        } else {
            if (sandbox.currentViewId != 32L) {
                return;
            }
        }

        // Suppression lets any selection notifications raised while filling the selector pass
        // canLeave without prompts.
        suppressChecks = true;

        if (approvalMode) {
            // Approval mode fills the selector with the shared persons filtered by calendar
            // status; my work puts only the current user's person in it.
            ApprovalPersonList personList = new ApprovalPersonList(
                    approvalData.getPersons(),
                    new ApprovalPerson.CalendarStatusFilter(),
                    approvalData.getStatusValue());
            resourceControl.populate(personList, approvalData.getViewMode());
        } else {
            resourceControl.setPerson(Client.getCurrentUser().getPerson());
        }

        // Set before commitSchedules, which would otherwise do nothing.
        active = true;

        parent.registerAction(ExtActionIDs.SAVE, saveAction);
        parent.registerAction(ExtActionIDs.SUBMIT, submitAction);
        parent.registerAction(ExtActionIDs.REWORK, reworkAction);
        parent.registerAction(ExtActionIDs.APPROVE, approveAction);

        // printing support
        if (printHelper != null) {
            printHelper.register();
        }

        commitSchedules(); // refresh calendars from model/database
        // Focus goes to the pending grid once its data is loaded.
        pendingPanel.calendarPanel.getGrid().getGridComponent().requestFocus();
        
        suppressChecks = false;
    }

    public boolean canLeave() {
        // The rework check runs first; if it blocks, the unsaved-schedule prompt is never shown.
        if (checkReworkChanges() && checkUnsavedChanges()) {
            return true;
        } 
        
        return false;
    }

    @Override
    public void stop() {
        // Unregisters what start registered; active is left unchanged, so a later commitSchedules
        // still reloads.
        parent.unregisterAction(ExtActionIDs.SAVE, saveAction);
        parent.unregisterAction(ExtActionIDs.SUBMIT, submitAction);
        parent.unregisterAction(ExtActionIDs.REWORK, reworkAction);
        parent.unregisterAction(ExtActionIDs.APPROVE, approveAction);
        if (printHelper != null) {
            printHelper.unregister();
        }
    }

    public boolean canClose() {
        return canLeave();
    }

    @Override
    public void unload() {

    }

    /** The workspace initializes its plugins when it is activated: the calendar is loaded then. */
    @Override
    public void init() {
        start();
    }

    @Override
    public boolean isActive() {
        return active;
    }
    
    public void refresh() {
        // The sandbox data is refreshed first so the reload resolves schedules against it.
        Util.getSandbox().refreshData();
        commitSchedules();
    }
    
    /**
     * Apply any pending link data that was passed to us
     */
    @Override
    public void handleLink(LinkData pendingLinkData) {
        // Only the resource part of the link is used; a link without one changes nothing.
        if (pendingLinkData.getResource() != null) {
            resourceControl.selectPersonByName(pendingLinkData.getResource());
        }
    }

    /**
     * Set up the toolbar buttons
     * 
     */
    private void createButtons() {

        // Save and submit buttons appear in both modes; approve, rework and the selector only in
        // approval mode, although start registers all four actions in both modes.
        saveButton = new ExtJButton(saveAction);
        submitButton = new ExtJButton(submitAction);

        toolBar.add(saveButton);
        toolBar.add(submitButton);

		// Without edit rights only the buttons are disabled here; the actions themselves are
		// enabled or disabled by updateDisplay and applyEnabled.
		if (!Client.canEdit()) {
            saveButton.setEnabled(false);
            submitButton.setEnabled(false);
		}
        if (approvalMode) {
            reworkButton = new ExtJButton(reworkAction);
            approveButton = new ExtJButton(approveAction);

            toolBar.add(approveButton);
            toolBar.add(reworkButton);
            toolBar.addSeparator();

			if (!Client.canEdit()) {
            reworkButton.setEnabled(false);
            approveButton.setEnabled(false);
	        }
            resourceControl.addControls(toolBar);
        }
    }

    //
    // MyWorkPlugin Interface Implementation
    //

    /**
     * Get the plugin title
     */
    @Override
    public String getTitle() {
        return bundle.getString("Calendar");
    }

    /**
     * Get the plugin name
     */
    @Override
    public String getPluginName() {
        // Also used as the component name in the constructor, so parent must be set before this is
        // called.
        return parent.getName3() + "plugCalendar";
    }

    /**
     * Prompts the user for confirmation on exceptional situations.
     */
    public void submit() {
        // Status 2 is saved only after the rework check passes and the pending panel accepts its
        // edits; in my work this status locks editing in updateDisplay.
        if (checkReworkChanges()) {
            if (pendingPanel.saveChanges()) {
                reasonField.setText("");
                saveCalendar(2);
            }
        }
    }

    /**
     * Prompts the user for confirmation on exceptional situations.
     */
    public void save() {
        // Saves with working status 0 after the same rework check and panel save as submit.
        if (checkReworkChanges()) {
            if (pendingPanel.saveChanges()) {
    	        reasonField.setText("");
                saveCalendar(0);
            }
        }
    }

    /**
     * Prompts the user for confirmation on exceptional situations.
     */
    public void rework() {
        // With an empty reason the user may cancel, enter one in the dialog, or carry on without
        // one. Unlike save, submit and approve, this calls neither checkReworkChanges nor
        // pendingPanel.saveChanges, and it keeps the reason text.
        if (reasonField.getText().length() == 0) {
        	int answ =  MessageDialog.showYesNoConfirm(this, bundle.getString("The_Rework_Reason"), bundle.getString("Enter_Rework_Reason")); 
            if (answ == JOptionPane.CANCEL_OPTION) {
                return;
            }
            // A dialog result of 0 stops the rework save.
            if (answ == JOptionPane.YES_OPTION	&& promptReworkReason(null) == 0) {
                    return;
            }
        } 
        saveCalendar(1);        
    }

    /**
     * Prompts the user for confirmation on exceptional situations.
     */
    public void approve() {
        // Saves with status 3 and then reloads both calendars through commitSchedules; any failure
        // is reported rather than thrown.
        try {
            if (checkReworkChanges()) {
                if (pendingPanel.saveChanges()) {
                    reasonField.setText("");
                    saveCalendar(3);
                    commitSchedules();
                }
            }
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        }
    }

    /**
     * Create the layout
     */
    private void buildLayout() throws Exception {

        pendingPanel.setName("panelPendingWorkScheduleEdit");
        activePanel.setName("panelActiveWorkScheduleEdit");

        reasonField.setName("tfReason");
        statusField.setName("tfStatus");
        reasonButton.setNameFromBundle(bundle, "bReason");
        reportPane.setName("taReport");

        // Calendars go in the top part and the report in the bottom; a resize weight of 0 gives
        // all extra height to the report.
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setResizeWeight(0);
        topPanel.setLayout(topGridLayout);
        pendingHolder.setLayout(pendingLayout);
        activeHolder.setBorder(BorderFactory.createLoweredBevelBorder());
        activeHolder.setBackground(new Color(156, 158, 165));
        activeHolder.setLayout(activeLayout);
        statusLabel.setBundleText(bundle, "Status_");
        statusLabel.setLabelFor(statusField);
        reasonLabel.setBundleText(bundle, "Rework_Reason_");
        reasonLabel.setLabelFor(reasonField);
        reasonField.setTextHook("fldApprovals.Calendar.ReworkReason");
        reasonPanel.setLayout(reasonLayout);
        statusField.setEditable(false);
        statusField.setTextHook("fldApprovals.Calendar.Status");
        bottomPanel.setLayout(bottomPanelLayout);
        reportPane.setEditable(false);
        reportPane.setContentType("text/html");
        reasonButton.setMaximumSize(new Dimension(25, 21));
        reasonButton.setMinimumSize(new Dimension(25, 21));
        reasonButton.setPreferredSize(new Dimension(25, 21));
        reasonButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        // The small button opens the rework reason dialog for the current reason text.
        reasonButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                promptReworkReason(e);
            }

        });
        reasonField.setRows(1);
        exceptionRadio.bindBundle(bundle, "exception_report");
        exceptionRadio.addActionListener(this);
        pendingRadio.setToolTipText("");
        pendingRadio.bindBundle(bundle, "Pending_versus_Active");
        pendingRadio.addActionListener(this);
        // Selected by default so the first report built is the pending-versus-active comparison.
        pendingRadio.setSelected(true);
        viewOptionsPanel.setLayout(viewLayout);
        viewLayout.setAlignment(FlowLayout.LEFT);
        splitPane.add(topPanel, JSplitPane.TOP);
        // Active goes in grid column 1 and pending in column 0, each with horizontal weight 0.5 so
        // they share the width evenly.
        topPanel.add(activeHolder, new GridBagConstraints(1, 0, 1, 1, 0.5,
                1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
        activeHolder.add(activePanel, BorderLayout.CENTER);
        activeHolder.add(activeHeader, BorderLayout.NORTH);
        topPanel.add(pendingHolder, new GridBagConstraints(0, 0, 1, 1, 0.5,
                1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
        pendingHolder.add(pendingPanel, BorderLayout.CENTER);
        pendingHolder.add(pendingHeader, BorderLayout.NORTH);
        splitPane.add(bottomPanel, JSplitPane.BOTTOM);
        bottomPanel.add(reportScroll, BorderLayout.CENTER);
        bottomPanel.add(viewOptionsPanel, BorderLayout.NORTH);
        viewOptionsPanel.add(pendingRadio, null);
        viewOptionsPanel.add(exceptionRadio, null);
        reportScroll.add(reportPane);                              
        // Makes the report pane the scroll pane's viewport content.
        reportScroll.setViewportView(reportPane);
        // The strip holds status label, status field, reason label, reason field and button in one
        // row; only the reason field has horizontal weight and grows.
        reasonPanel.add(statusLabel, 
        		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        reasonPanel.add(statusField, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0,
                0));
        reasonPanel.add(reasonLabel, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        reasonPanel.add(reasonField, new GridBagConstraints(3, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0,
                0));
        reasonPanel.add(reasonButton, new GridBagConstraints(4, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));

        activeHeader.setBorder(BorderFactory.createEmptyBorder(0,12,0,0));
        pendingHeader.setBorder(BorderFactory.createEmptyBorder(0,12,0,0));
        
        // listen for control changes to sync the two calendars
        CalendarPanelLinkListener pendingLink = new CalendarPanelLinkListener(pendingPanel, activePanel);
        // Each listener updates its own panel and is registered on the other: pendingLink listens
        // to activePanel and updates pendingPanel, activeLink does the reverse.
        CalendarPanelLinkListener activeLink = new CalendarPanelLinkListener(activePanel, pendingPanel);
        activePanel.calendarPanel.addListener(pendingLink);
        activePanel.calendarPanel.getGrid().addGridSelectionListener(pendingLink);
        pendingPanel.calendarPanel.addListener(activeLink);
        pendingPanel.calendarPanel.getGrid().addGridSelectionListener(activeLink);
        
        // Grouping makes the two radio buttons mutually exclusive.
        viewGroup.add(pendingRadio);
        viewGroup.add(exceptionRadio);

        // Needs toolBar and resourceControl, both created in the constructor before buildLayout
        // runs.
        createButtons();

        setLayout(new ExtGridBagLayout());

        // Toolbar in row 0, status and reason strip in row 1, and the split pane in row 2 with
        // gridwidth and gridheight 0, the REMAINDER value, taking all remaining space.
        add(new ScrollStrip(toolBar), new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(reasonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        add(splitPane, new GridBagConstraints(0, 2, 0, 0, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // A Swing text area keeps plain Tab for itself by default; these sets make Tab and
        // Shift-Tab move focus out of the reason field instead.
        HashSet focusTraversalKeys = new HashSet();
        focusTraversalKeys.add(KeyStroke.getKeyStroke("TAB")); //$NON-NLS-1$
        reasonField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, focusTraversalKeys);

        focusTraversalKeys = new HashSet();
        focusTraversalKeys.add(KeyStroke.getKeyStroke("shift TAB")); //$NON-NLS-1$
        reasonField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, focusTraversalKeys);        
    }

    /**
     * Base for the four toolbar actions; focus and container lookups resolve to this plugin.
     */
    class CalendarAction extends ExtAction implements ExtActionListener {
    
	    public CalendarAction(ResourceBundle bundle, String name, String tooltip,
			Icon icon, FocusOwnerProvider focusOwnerProvider, boolean useAltDesc) {
	        super(bundle, name, tooltip, icon, focusOwnerProvider, useAltDesc);
        }
    
	    @Override
	    public Component getFocusComponent() {
	        return CalendarPlugin.this;
        }
    
	    @Override
	    public Container getContainer() {
	        return CalendarPlugin.this;
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Same rule as updateDisplay: approval mode needs somebody in the selector, my work
            // needs a status other than 2, and both need edit rights; in my work calendarInputs
            // must already be loaded.
            boolean editable = true;

            if(approvalMode) {
                editable = (!resourceControl.hasNoPeople());                    
            } else {
                editable =
                    (calendarInputs.getStatus() == 2 ? false : true);
            }
            
            action.setEnabled(editable && Client.canEdit());
        }
	}
    
    class SaveAction extends CalendarAction {
        private static final long serialVersionUID = 1L;

        public SaveAction() {
            super(bundle, "_Save_ctrlS", 
                    "Save_data_as_working", ImageUtil.loadMenuIcon("save.png"), null, true);
            setPrimaryText("tbactionSaveAsWorking");         
        }

        /**
         * Handle the action.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The wait cursor is pushed before the save and popped in finally, so it is
                // restored even when save throws; errors are reported.
                CursorMgr.pushWaitCursor();
                save();
            } catch (Throwable ex) {
                ErrorProcessing.report(ex);
            } finally {
                CursorMgr.popCursor();
            }
        }
    }

    class SubmitAction extends CalendarAction {
        private static final long serialVersionUID = 1L;

        public SubmitAction() {
            super(bundle, "Submit", "Submit_pending_data",
                    ImageUtil.loadMenuIcon("submittimesheet.png"), null, true);
            setPrimaryText("tbactionSubmit");
        }

        /**
         * Handle the action.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Runs submit under a wait cursor, restored in finally as in SaveAction.
                CursorMgr.pushWaitCursor();
                submit();
            } catch (Throwable ex) {
                ErrorProcessing.report(ex);
            } finally {
                CursorMgr.popCursor();
            }
        }
    }

    class ApproveAction extends CalendarAction {
        private static final long serialVersionUID = 1L;

        public ApproveAction() {
            super(bundle, "_Approve", "Save_data_as_approved",
                    ImageUtil.loadMenuIcon("approve.png"), null, true);
            setPrimaryText("tbactionApprovalsCalendarApproved");
        }

        /**
         * Handle the action.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Runs approve under a wait cursor, restored in finally.
                CursorMgr.pushWaitCursor();
                approve();
            } catch (Throwable ex) {
                ErrorProcessing.report(ex);
            } finally {
                CursorMgr.popCursor();
            }
        }
    }

    class ReworkAction extends CalendarAction {
        private static final long serialVersionUID = 1L;

        public ReworkAction() {
            super(bundle, "Re_work", "Save_data_as_rework", ApprovalCalSummaryGrid.redNoteIcon,
                    null, true);
            setPrimaryText("tbactionApprovalsRework");
        }

        /**
         * Handle the action.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Runs rework under a wait cursor, restored in finally.
                CursorMgr.pushWaitCursor();
                rework();
            } catch (Throwable ex) {
                ErrorProcessing.report(ex);
            } finally {
                CursorMgr.popCursor();
            }
        }
    }

    /**
     * When the selected resource changes (and the dropdown is not visible),
     * check for unsaved changes and reload the calendars if allowed.
     */
    public void saveIfValid(ActionEvent e) {
        // Returns without action while the selector's popup is visible.
        if (resourceControl.isPopupVisible()) {
            return;
        }
        try {
            CursorMgr.pushWaitCursor();
            // If canLeave refuses, nothing is reloaded and the panels keep the previous person's
            // data.
            if (canLeave()) {
                commitSchedules();
            }
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
        } finally {
            CursorMgr.popCursor();
        }
    }

    public int promptReworkReason(ActionEvent e) {
        // Approval mode makes the dialog editable with the button from getFieldData as default; my
        // work shows the reason read-only, hides that button and relabels cancel as Close.
        TextAreaDialog dialog = new TextAreaDialog(Client.getMainFrame());
        dialog.setTitleFromBundle(bundle, "Rework_reason");
        dialog.setDialogName("dlgReworkReason");
        dialog.setText(reasonField.getText());
        if (approvalMode) {
            dialog.setMessageFromBundle(bundle, "Please_enter_a_reason");
            dialog.setEditable(true);
            dialog.getRootPane().setDefaultButton(dialog.getFieldData());
        } else {
            dialog.setMessageFromBundle(bundle, "Rework_reason_");
            dialog.setEditable(false);
            dialog.getFieldData().setVisible(false);
            dialog.getCancelButton().setBundleText(bundle, "Close"); //$NON-NLS-1$
            dialog.getRootPane().setDefaultButton(dialog.getCancelButton());
        }
        dialog.show();
        
        // if OK, copy the text into the reason field
        if (dialog.getResult() == 1) {
            reasonField.setText(dialog.getText());
            reasonField.setCaretPosition(0);
        }
        // The result is returned so rework can tell whether the dialog was abandoned.
        return dialog.getResult();
    }
    
    /**
     * Copies the date and grid selection from linkedPanel into ownPanel when the linked panel
     * reports a change.
     */
    class CalendarPanelLinkListener implements CalendarPanelListener,
                                               GridSelectionListener {
                   
        public WorkScheduleEditPanel ownPanel;
        public WorkScheduleEditPanel linkedPanel;
        
        public CalendarPanelLinkListener(WorkScheduleEditPanel ownPanel, WorkScheduleEditPanel linkedPanel) {
            this.ownPanel = ownPanel;
            this.linkedPanel = linkedPanel;
        }
        
        /**
        * Update the date range in the other panel
        */
        @Override
        public void dateChanged() {
            // syncing is one flag shared by both listeners; it stays set while one copies, so
            // events raised by that copy are not echoed back to the other panel.
            if(syncing) return;
            syncing = true;
            ownPanel.calendarPanel.setDate(linkedPanel.calendarPanel.getDate(), false);
            syncing = false;
        }
        
        /**
         * Update the range selection in the other panel
         */
        @Override
        public void onSelectionChanged(GridSelectionEvent e) {

            if(syncing) return;
            boolean doSync = false;
            // Only event types 2, 4 and 1 are copied; all other event types are ignored.
            if(e.type == 2) {
                // changed selected rows, take it over
                doSync = true;
            } else if(e.type == 4 ||
                      e.type == 1) {
                // edit end/cancel, take it over
                doSync = true;                
            }
            if(doSync) {
                syncing = true;
                // get linked panel's selection -- + clear(merge) to mine
                int row1 = linkedPanel.calendarPanel.getGrid().ClearSelection();
                int row2 = linkedPanel.calendarPanel.getGrid().getSelectedColumn();
                ownPanel.calendarPanel.getGrid().setActiveCell(row1, row2);
                ownPanel.calendarPanel.getGrid().resetSelection();
                // then get linked panel's ranges -- + extend(merge) to mine
                ExtIterator rangeIter = linkedPanel.calendarPanel.getGrid().getSelectionRanges(true);
                // The first range replaces the own selection and later ones are added: with ranges
                // A and B the own grid ends up with A and B selected.
                boolean firstRange = false;
                for(rangeIter.reset();rangeIter.hasNext();) {
                    Rectangle range = (Rectangle)rangeIter.next();
                    if(!firstRange) {
                        ownPanel.calendarPanel.getGrid().setSelectionRange(range);
                        firstRange = true;
                    } else {
                        ownPanel.calendarPanel.getGrid().addSelectionRange(range);
                    }
                }
                syncing = false;
            }
        }        
    }
    
    /**
     * Shared by both link listeners, so a copy in either direction blocks the other.
     */
    public boolean syncing = false;
        
    @Override
    public void actionPerformed(ActionEvent e) {
        // Called by both radio buttons; updateDisplay rebuilds the report for the chosen view
        // along with the rest of the display.
        updateDisplay();

    }
}
