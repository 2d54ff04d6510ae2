/*
 * Builds and runs the Swing setup plugin that edits the sandbox's time tracking settings. It has a
 * row of timesheet combos, a scrollable area of option checks, and seven tabs: non-project
 * charges, approval triggers, time entry rules, rule sets, day definitions, overview alerts and
 * approval managers. buildLayout creates the controls once. loadTimeTracking copies the tracking
 * object into the controls and into the Vectors that the inner grid models read and write in
 * place. saveTimeTracking validates, copies the control state back and commits through the
 * sandbox. The changed flag, set by setControlsEnabled from enter/exitEditMode, is what isReadOnly
 * and every per-tab button updater read. onEdited keeps the modified flag, while dataChanged
 * separately records list insertions, deletions and moves for the commit.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumToolbarButton;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldWorkLimitData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.OrgGenericUsersDialog;
import com.selsaza.psnext.framework.PopupMenuCheckBox;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.help.HelpContainer;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModelAdapter;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.FiscalSlot;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class provides the dialog for editing the Time Tracking objects.
 */
public class TimeTrackingPanel extends JPanel implements ActionListener, SetupPlugin, HelpContainer,
      PagePrinter.SnapshotPrint {

   public static final long serialVersionUID = 2370969238658593628L;

   // Load the resources.
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.TimeTrackingPanel");
   
   // Initialize debug / logging.
   private static Log log = Log.getLoggerFor(TimeTrackingPanel.class); 
      
   /**
    * Help metadata built from the bundle under the time tracking topic; its title also feeds the
    * public title field and toString, so all three show the same text.
    */
   private static final HelpEditInfo helpEditInfo = new HelpEditInfo(bundle, "Time_Tracking");
   /** internal help topic */
   public static final String title = helpEditInfo.title;

   /**
    * Sized 5 here and filled in the static block; the length must equal
    * NonProjectGridModel.getNumColumns, which also returns 5, because the model indexes this array
    * by column number.
    */
   private static final GridColHeaderInfo[] nonProjectColumnHeaders = new GridColHeaderInfo[5];
   /**
    * These three arrays are assigned only in the static block below; each length equals its
    * model's column count (8 rules, 3 sets, 3 day definitions), and the models check the index
    * against getNumColumns before reading.
    */
   private static final GridColHeaderInfo[] ruleColumnHeaders;
   private static final GridColHeaderInfo[] setColumnHeaders;
   private static final GridColHeaderInfo[] dayDefColumnHeaders;
   
   /**
    * Inverted guard: true means buildLayout has not run yet; buildLayout sets it to false on
    * entry, so later calls through buildMenus return at once and never add the components twice.
    */
   private boolean initialized = true;
   /**
    * Shared by all four grids and the approval list, so each of them allows several separate runs
    * of selected rows.
    */
   private final int selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
   
   /**
    * Replaced by the sandbox's tracking object on every load and in onFinish; a fresh empty object
    * is created only when it is still null when loading starts.
    */
   public TimeTrackingObject trackingObject; // the time tracking settings being edited
   /**
    * These four lists are what the grid models display; loadTimeTracking points them at the
    * tracking object's own vectors, or at new ones it stores back, so grid edits change the
    * tracking object's lists in place.
    */
   public Vector nonProjectCharges = new Vector();
   public Vector timeEntryRules = new Vector();
   public Vector timeEntryRuleSets = new Vector();
   public Vector dayDefs = new Vector();
   
   /**
    * Reported through hasChanges and written only by onEdited, which leaves it alone while
    * suppressModified is true.
    */
   private boolean modified; // flag sets to true if edits have been made
   /**
    * Set by row inserts, deletes, moves, default loading and non-project cell edits; passed as the
    * second argument of commitTimeTracking and reset after the layout and menus are built.
    */
   private boolean dataChanged = false;
   /**
    * Set in buildLayout to whether timeEntryRules was empty when the layout was built.
    */
   private boolean noTimeRules;
   private boolean needsReload;
   /**
    * Sandbox given to the constructor; used to load, lock, unlock and commit the data and to parse
    * dates. pickLockDate, the combo fillers and other spots call Util.getSandbox() instead.
    */
   private Sandbox sandbox;

   // The main layout for the plugin.
   private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

   // The following layout is used to manage the layout of the time tracking options.
   private GridLayout gridLayout = new GridLayout();

   // The non-project charge tab manages list of non-project charge codes.
   private JPanel optionsPanel = new JPanel();
   /**
    * Titled panel that holds the non-project grid on the first tab.
    */
   private ExtJTitledPanel nonProjectPanel = new ExtJTitledPanel(bundle, "Non_project_tracking");
   /**
    * Created in buildLayout; saved as the use-non-project-charges flag, passed to every rule
    * dialog, and switched on when a rule dialog reports isConfirmed.
    */
   private PopupMenuCheckBox enableNonProjectCheck;

   // These labels are used to describe the options in the overall options panel.
   private ExtJLabel actualUnitsLabel;
   private ExtJLabel startDayLabel;
   private ExtJLabel dateRangeLabel;
   private ExtJLabel dateFormatLabel;
   private ExtJLabel scaleLabel;
   private ExtJLabel dayFormatLabel;
   private JPanel checkPanel = new JPanel();
   /**
    * Marks the panel modified whenever the lock date text changes by at least one character;
    * attached at the end of buildLayout.
    */
   public DocumentListener lockDateListener;

   private ExtJLabel lockDateLabel = new ExtJLabel();
   private PopupMenuTextField lockDateField = new PopupMenuTextField();
   private ForumToolbarButton lockDateButton = new ForumToolbarButton();
   /**
    * Index 0 is the "None" entry, which means no external totals field; other entries are field
    * names looked up again by name on save and in the rule dialogs.
    */
   private ExtJLabel expectedTotalsLabel = new ExtJLabel();
   private PopupMenuComboBox expectedTotalsCombo = new PopupMenuComboBox();

   /**
    * Each of these checks is copied from the tracking object in loadTimeTracking and written back
    * in saveTimeTracking; their enabled states are managed by updateDateOptions,
    * updateSubmissionOptions and setControlsEnabled.
    */
   private PopupMenuCheckBox showFullDateRangeCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox showFiscalLabelCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox allowIndividualDaysCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox useFieldFormatCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox hideTotalsCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox allowUserOverrideCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox allowCorrectionsCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox useEntryFormatCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox allowPartialCheck = new PopupMenuCheckBox();

   private PopupMenuCheckBox hideDailyPlanCheck = new PopupMenuCheckBox();
   /**
    * Index 0 is the standard choice and saves as calendar id 0; later entries are names of fiscal
    * calendars that pass isUsableCalendar. It sits beside allowPartialCheck and is enabled only
    * while that check is selected.
    */
   private PopupMenuComboBox calendarCombo = new PopupMenuComboBox();

   private PopupMenuComboBox actualUnitsCombo = new PopupMenuComboBox();
   private PopupMenuComboBox startDayCombo = new PopupMenuComboBox();
   private PopupMenuComboBox dateRangeCombo = new PopupMenuComboBox();
   private PopupMenuComboBox dateFormatCombo = new PopupMenuComboBox();
   /**
    * The selected index is the stored timesheet scale. Index 0 is the only scale that allows a day
    * format, individual days, partial submissions and user overrides; any higher index clears and
    * disables them.
    */
   private PopupMenuComboBox scaleCombo = new PopupMenuComboBox();
   /**
    * Item listener that calls onScaleChanged. A JComboBox sends item events for both the
    * deselected and the selected entry, and the handler reads the current index, so both events
    * give the same result.
    */
   public ItemListener scaleListener;
   private PopupMenuComboBox dayFormatCombo = new PopupMenuComboBox();

   // The rules tab manages the minimum/maximum time entry rules.
   private ExtJTitledPanel rulesPanel = new ExtJTitledPanel();

   // The sets tab manages the time entry sets.
   private ExtJTitledPanel setsPanel = new ExtJTitledPanel();

   // The day definitions tab manages the day fractions of the hour spans.
   private ExtJTitledPanel dayDefsPanel = new ExtJTitledPanel();

   // The approval panel manages the list of approval managers.
   private ExtJTitledPanel approvalsPanel = new ExtJTitledPanel();
   /**
    * Its model is rebuilt by refreshApprovalList; elements are the AccessItem entries of the
    * tracking object's approval managers.
    */
   private ExtJList approvalList = new ExtJList();
   private JScrollPane approvalScroll = new JScrollPane();
   /**
    * Makes sure the selection listener is attached only once, although refreshApprovalList runs on
    * every load, add and remove.
    */
   private boolean approvalListenerAdded = false;

   private ExtJButton addManagerButton = new ExtJButton(bundle, "_Add_");
   private ExtJButton removeManagerButton = new ExtJButton(bundle, "_Remove");
   private JLabel approvalNoteLabel;

   // The following are the overall panels that contain each of the major sections of
   // the time tracking UI.
   private JPanel nonProjectTab = new JPanel();
   private JPanel rulesTab = new JPanel();
   /**
    * Approval trigger tab; it installs its own tool bar and menu actions in updateToolbars and
    * refreshes its action states through updateActionStates.
    */
   private FieldUpdaterPanel approvalTriggersPanel = new FieldUpdaterPanel();
   private JPanel setsTab = new JPanel();
   private JPanel dayDefsTab = new JPanel();
   private JPanel overviewTab = new JPanel();
   private JPanel approvalsTab = new JPanel();

   private PopupMenuCheckBox showIssueAlertsCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox showTimesheetAlertsCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox showManagedAlertsCheck = new PopupMenuCheckBox();
   private PopupMenuCheckBox showAssignmentAlertsCheck = new PopupMenuCheckBox();

   // The tabbed pane holds the tabs of the time tracking screens.
   public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
   /**
    * Last index given to selectTab.
    */
   public int selectedTab = 0;
   
   // The following layout objects are used to manage adding the controls
   // contained within a given panel.
   private ExtGridBagLayout nonProjectTabLayout = new ExtGridBagLayout();
   private ExtGridBagLayout rulesTabLayout = new ExtGridBagLayout();
   private ExtGridBagLayout setsTabLayout = new ExtGridBagLayout();
   private ExtGridBagLayout dayDefsTabLayout = new ExtGridBagLayout();
   private ExtGridBagLayout nonProjectPanelLayout = new ExtGridBagLayout();
   private ExtGridBagLayout rulesPanelLayout = new ExtGridBagLayout();
   private ExtGridBagLayout setsPanelLayout = new ExtGridBagLayout();
   private ExtGridBagLayout dayDefsPanelLayout = new ExtGridBagLayout();
   private ExtGridBagLayout overviewLayout = new ExtGridBagLayout();
   private ExtGridBagLayout approvalsLayout = new ExtGridBagLayout();

   private ExtJLabel enterRulesLabel;
   private ExtJLabel createSetsLabel;
   
   /**
    * The four grids each use an inner model that reads the matching Vector field directly, so
    * reassigning a Vector is visible to the grid on its next repaint.
    */
   private NonProjectGrid nonProjectGrid;
   private NonProjectGridModel nonProjectGridModel;
   private PopupMenuCheckBox enableTimeSetCheck;
   
   private TimeRulesGrid timeRulesGrid;
   private TimeRulesGridModel timeRulesGridModel;
   
   private TimeRuleSetsGrid timeRuleSetsGrid;
   private TimeRuleSetsGridModel timeRuleSetsGridModel;
   
   /**
    * Holds the option checks, lock date row and expected totals row; it is wrapped in a scroll
    * pane so the area can shrink.
    */
   private JPanel tabContentPanel = new JPanel();
   
   // Tool bars of the tabs.
   public ExtJToolBar nonProjectToolBar = new ExtJToolBar();
   public ExtJToolBar ruleToolBar = new ExtJToolBar();
   public ExtJToolBar setToolBar = new ExtJToolBar();
   public ExtJToolBar dayDefToolBar = new ExtJToolBar();

   /**
    * Replaced by the setup component's tool bar and menu bar each time updateToolbars runs;
    * onCreate localizes whichever pair is held at that moment.
    */
   public ExtJToolBar toolBar = new ExtJToolBar();
   public JMenuBar menuBar = new JMenuBar();
   /**
    * Owner of the plugin; provides the bars, the edit-mode state, the save prompt and the action
    * target for several actions.
    */
   public SetupComponent setupComponent = null;

   private DayDefsGrid dayDefsGrid;
   private DayDefsGridModel dayDefsGridModel;
   private JLabel dayDefsHintLabel;
   /**
    * Null outside edit mode; onFinish calls unlockForCurrentUser on it when it is set.
    */
   private Project project; // system project, locked while editing
   
   // These are the various actions provided by this object.
   // Non-project actions.
   public ExtAction nonProjInsertAction;
   /**
    * These action fields are created in buildLayout and stay null until it has run; the
    * update*Buttons methods and updateToolbars use them directly.
    */
   public ExtAction nonProjDeleteAction;
   public ExtAction nonProjMoveUpAction;
   public ExtAction nonProjMoveDownAction;
   public ExtAction nonProjDefaultsAction;
   
   // Rule actions.
   public ExtAction ruleInsertAction;
   public ExtAction ruleEditAction;
   public ExtAction ruleDeleteAction;
   public ExtAction ruleMoveUpAction;
   public ExtAction ruleMoveDownAction;
   
   // Set actions.
   public ExtAction setInsertAction;
   public ExtAction setEditAction;
   public ExtAction setDeleteAction;
   public ExtAction setMoveUpAction;
   public ExtAction setMoveDownAction;
   
   // Day definition actions.
   public ExtAction dayDefDeleteAction;
   
   /**
    * Read by isReadOnly, so true means read-only; setControlsEnabled stores the opposite of its
    * argument here and buildMenus sets it to true before calling exitEditMode.
    */
   private boolean changed = false;
   /**
    * Last value passed to setControlsEnabled; updateDayFormats uses it to decide whether the day
    * format controls may be enabled.
    */
   private boolean controlsEnabled = false;
   /**
    * Reported by isPending; set through setPending and cleared when updateActions lets the panel
    * close.
    */
   private boolean pendingSave = false;
   /**
    * While true, onEdited ignores every call, so control changes made during loadTimeTracking and
    * enterEditMode do not mark the panel modified.
    */
   private boolean suppressModified = false;

   // The key used to identify the help context.
   private String helpKey = null;
   
   static {
      // Column order must match NonProjectGridModel: 0 code, 1 name, 2 hours key, 3 enabled flag
      // and 4 visible flag, as read and written in getCellValue and setCellValue.
      nonProjectColumnHeaders[0] = new GridColHeaderInfo(bundle, "Non_project_Id", "Non_project_charge_Id");
      nonProjectColumnHeaders[1] = new GridColHeaderInfo(bundle, "Non_project_Name", "Non_project_charge_name");
      nonProjectColumnHeaders[2] = new GridColHeaderInfo(bundle, "Description", "Non_project_name_description");
      nonProjectColumnHeaders[3] = new GridColHeaderInfo(bundle, "Use_in_Time_Rules", "Use_in_Time_Rule_calculations");
      nonProjectColumnHeaders[4] = new GridColHeaderInfo(bundle, "Use_in_Calendars", "Use_in_Calendar_Nonwork_List");

      ruleColumnHeaders = new GridColHeaderInfo[8];
      // Column order must match TimeRulesGridModel: 0 name, 1 description, 2 basis, 3 type, 4 and
      // 5 offsets, 6 and 7 limit labels; TimeRulesGrid gives columns 6 and 7 the cell-with-button
      // editor.
      ruleColumnHeaders[0] = new GridColHeaderInfo(bundle, "Rule_name");
      ruleColumnHeaders[1] = new GridColHeaderInfo(bundle, "Description");
      ruleColumnHeaders[2] = new GridColHeaderInfo(bundle, "Basis");
      ruleColumnHeaders[3] = new GridColHeaderInfo(bundle, "Type");
      ruleColumnHeaders[4] = new GridColHeaderInfo(bundle, "Start_Offset");
      ruleColumnHeaders[5] = new GridColHeaderInfo(bundle, "Stop_Offset");
      ruleColumnHeaders[6] = new GridColHeaderInfo(bundle, "Minimum");
      ruleColumnHeaders[7] = new GridColHeaderInfo(bundle, "Maximum");

      setColumnHeaders = new GridColHeaderInfo[3];
      // Column order must match TimeRuleSetsGridModel: 0 name, 1 description, 2 the set's rule
      // names.
      setColumnHeaders[0] = new GridColHeaderInfo(bundle, "Set_name");
      setColumnHeaders[1] = new GridColHeaderInfo(bundle, "Description");
      setColumnHeaders[2] = new GridColHeaderInfo(bundle, "Rules");

      dayDefColumnHeaders = new GridColHeaderInfo[3];
      // Column order must match DayDefsGridModel: 0 start hour (never editable), 1 end hour, 2 day
      // factor.
      dayDefColumnHeaders[0] = new GridColHeaderInfo(bundle, "Minimum_Hours_Day");
      dayDefColumnHeaders[1] = new GridColHeaderInfo(bundle, "Up_to_Hours_Day");
      dayDefColumnHeaders[2] = new GridColHeaderInfo(bundle, "Day_Amount");
   }

   // Implementation of the HelpContainer interface.

   @Override
   public String getKey() {
      // Holds the key given to the three-argument constructor; it is null when the two-argument
      // constructor was used.
      return helpKey;
   }

   /**
    * HelpContainer implementation.
    * @return the <code>HelpEditInfo</code> with the help edit information
    */
   @Override
   public HelpEditInfo getHelpInfo() {
      return helpEditInfo;
   }
      
   /**
    * HelpContainer implementation.
    * @return a string
    */
   @Override
   public String toString() {
      return helpEditInfo.title;
   }

   /**
    * Localizes the tool bar and menu bar held at creation time; updateToolbars later replaces both
    * fields with the setup component's bars.
    */
   @Override
   public void onCreate() {
      Util.localize(menuBar);
      Util.localize(toolBar);
   }

   /**
    * Constructor for the panel.
    */
	public TimeTrackingPanel(Sandbox sandbox, SetupComponent setupComponent, String helpKey) {
		// Delegates to the two-argument constructor and then sets the help key, which the other
		// constructor leaves null.
		this(sandbox, setupComponent);
		this.helpKey = helpKey;
	}

	/**
	 * Stores references only and builds no components; buildLayout runs later from buildMenus, so
	 * grids, labels and actions are null until then.
	 */
	public TimeTrackingPanel(Sandbox sandbox, SetupComponent setupComponent) {
	   // Save the setup component.
		this.setupComponent = setupComponent;

		// Save the sandbox.
		this.sandbox = sandbox;
	}

   /**
    * This method performs classic initialization chores, including creating and laying out visual components.
    * @exception Exception
    */
   private void buildLayout() throws Exception {
      // Second and later calls return here, which keeps the components, listeners and tabs from
      // being added twice.
      if (!initialized) {
         // We've already run this method.
         return;
      }

      // Make a note that we were here.
      initialized = false;

      // Set the top level name for the test automation.
      setName("panelTimeTracking");
      tabbedPane.setName("tbpTimeTracking");

      // Set up the options panel.
      optionsPanel.setLayout(gridLayout);
      // Horizontal gap between the cells of the options panel's grid layout.
      gridLayout.setHgap(5);

      // Initialize the actual units combo box.
      actualUnitsCombo.setName("cbActualTimeEntryUnits");
      startDayCombo.setName("cbTimesheetStartDay");
      dateFormatCombo.setName("cbTimesheetDateFormat");
      dateRangeCombo.setName("cbTimesheetDateRange");
      scaleCombo.setName("cbTimesheetScale");
      dayFormatCombo.setName("cbTimesheetDatFormat");
      
      actualUnitsLabel = new ExtJLabel(bundle, "Actual_time_entry_units_");
      // Links the label to its combo so that the label's mnemonic moves focus to the combo.
      actualUnitsLabel.setLabelFor(actualUnitsCombo);

      actualUnitsCombo.setHelpId("fldTimeTracking.ActualTimeEntryUnits");
      // loadTimeTracking selects by getActualTimeEntryUnits(0) and saveTimeTracking stores the
      // selected index, so the order this filler uses is the stored value.
      TimeTrackingObject.fillTimeEntryCombo(actualUnitsCombo);

      // Initialize the timesheet start day combo box.
      startDayLabel = new ExtJLabel(bundle, "Timesheet_start_day_");
      startDayLabel.setLabelFor(startDayCombo);

      startDayCombo.setHelpId("fldTimeTracking.TimesheetStartDay");

      // getWeekdays returns the names at Calendar's day numbers 1 to 7 with index 0 unused, so the
      // loop starts at 1 and combo index i-1 holds day i. A stored start day of 2 loads as index 1
      // and saves back as 1 + 1 = 2.
      DateFormatSymbols syms = new DateFormatSymbols();
      String[] weekdays = syms.getWeekdays();
      for(int i = 1; i < weekdays.length; i++) {
         startDayCombo.addItem(weekdays[i]);
      }
      
      // Initialize the timesheet date format combo box.
      Calendar cal = FieldDateData.sampleCalendar;
      SimpleDateFormat sdf = new ExtSimpleDateFormat();
      sdf.setCalendar(cal);
      
      dateFormatLabel = new ExtJLabel(bundle, "Timesheet_date_format_");
      dateFormatLabel.setLabelFor(dateFormatCombo);

      dateFormatCombo.setHelpId("fldTimeTracking.TimesheetDateFormat");

      // Initialize the formatting popup.
      for(int i = 0; i < TimeTrackingObject.timeSheetDateFormats.length; i++) {
         sdf.applyPattern(TimeTrackingObject.timeSheetDateFormats[i]);
         dateFormatCombo.addItem(sdf.format(cal.getTime()));
      }
      
      // Add in the timesheet date range combo box.
      dateRangeLabel = new ExtJLabel(bundle, "Timesheet_Date_Range_Scale_");
      
      dateRangeLabel.setLabelFor(dateRangeCombo);
      
      // Without the default entry, index 0 is week, 1 is month and 2 onward are the usable fiscal
      // calendars; saveTimeTracking maps the index back the same way.
      fillScaleCombo(dateRangeCombo, false);
      
      dateRangeCombo.setHelpId("fldTimeTracking.TimesheetDateRangeScale");
      // A range change recomputes which scale, start day, partial, fiscal label and override
      // controls are enabled, and marks the panel modified.
      dateRangeCombo.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onDateRangeChanged(e);
         }
      });

      // Add in the timesheet scale combo box.
      scaleLabel = new ExtJLabel(bundle, "Timesheet_scale_");
      scaleLabel.setLabelFor(scaleCombo);
      
      scaleCombo.setHelpId("fldTimeTracking.TimesheetScale");
      // The filler's order defines the stored timesheet scale index, and index 0 is the only scale
      // that offers day formats.
      TimeTrackingObject.fillTimeSheetScaleCombo(scaleCombo);
      // Created here but added to scaleCombo only at the end of buildLayout, together with the
      // other change listeners.
      scaleListener = new java.awt.event.ItemListener() {
         @Override
         public void itemStateChanged(java.awt.event.ItemEvent e) {
            onScaleChanged(e);
         }
      };

      // Initialize the timesheet format combo box.
      dayFormatLabel = new ExtJLabel(bundle, "Timesheet_day_format_");
      dayFormatLabel.setLabelFor(dayFormatCombo);
      
      dayFormatCombo.setHelpId("fldTimeTracking.TimesheetDayFormat");

      // Same sample-date technique as the date format combo; updateDayFormats refills this combo
      // the same way whenever the scale changes.
      for(int i = 0; i < TimeTrackingObject.timeSheetDayFormats.length; i++) {
         sdf.applyPattern(TimeTrackingObject.timeSheetDayFormats[i]);
         dayFormatCombo.addItem(sdf.format(cal.getTime()));
      }

      // Set the layout manager.
      setLayout(mainLayout);
      
      // Initialize the non-project tracking panel.
      nonProjectPanel.setLayout(nonProjectPanelLayout);
      // Each tab panel and its inner titled panel get their own grid-bag layout instance.
      nonProjectTab.setLayout(nonProjectTabLayout);
      
      // Create the toolbar for the non-project tracking data.
      nonProjectToolBar.setRequestFocusEnabled(false);
      // Tab tool bars are fixed: not floatable, no border, and they do not take focus away from
      // the grids.
      nonProjectToolBar.setBorderPainted(false);
      nonProjectToolBar.setFloatable(false);
      
      // Each action object is shared: the same instance goes into this tab tool bar and, in
      // updateToolbars, into the setup component's tool bar and menus, so setEnabled on it updates
      // every place it appears.
      nonProjInsertAction = new NonProjInsertAction();
      nonProjectToolBar.addAction(nonProjInsertAction);
      nonProjDeleteAction = new NonProjDeleteAction();
      nonProjectToolBar.addAction(nonProjDeleteAction);
      nonProjMoveUpAction = new NonProjMoveUpAction();
      nonProjectToolBar.addAction(nonProjMoveUpAction);
      nonProjMoveDownAction = new NonProjMoveDownAction();
      nonProjectToolBar.addAction(nonProjMoveDownAction);
      nonProjDefaultsAction = new NonProjDefaultsAction();
      nonProjectToolBar.addAction(nonProjDefaultsAction);
      
      // Create the enable flag for the non-project tracking data.
      enableNonProjectCheck = new PopupMenuCheckBox(bundle, "Enable_non_project_tracking");
      // Component name used by test automation; the other setName calls in this method serve the
      // same purpose.
      enableNonProjectCheck.setName("chkEnableNonProjTrack");
      enableNonProjectCheck.setHelpKey("fldTimeTracking.EnableNonProjectTracking");
      
      // Toggling only repaints the grid and refreshes the buttons; the checked state is read again
      // on save and when a rule dialog opens. The panel-level listener added at the end of
      // buildLayout marks the change as an edit.
      enableNonProjectCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onNonProjectToggled(e);
         }
      });

      // Create the non-project grid.
      nonProjectGridModel = new NonProjectGridModel();
      // The grid gets its model before the column count is set, because the count is taken from
      // the model.
      nonProjectGrid = new NonProjectGrid();
      nonProjectGrid.setDataModel(nonProjectGridModel);
      // The grid listens to its own selection so its onSelectionChanged can refresh the
      // non-project buttons.
      nonProjectGrid.addGridSelectionListener((GridSelectionListener)nonProjectGrid);
      
      // The model reports 5 columns, matching the five non-project header entries.
      nonProjectGrid.setColumnCount(nonProjectGridModel.getNumColumns());
      nonProjectGrid.setSelectionMode(selectionMode);
      
      // Get ready for layout.
      nonProjectTab.add(nonProjectPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.8,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 12, 6, 12), 0, 0));

      // Add the controls to the panel.
      nonProjectPanel.add(nonProjectGrid, new GridBagConstraints(0, 1, 1, 3, 1.0, 1.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));

      // Initialize the Time entry rules panel.
      rulesPanel.setTitleFromBundle(bundle, "Time_entry_rules");
      // The rules tab contains the titled rules panel, which in turn contains the rules grid; each
      // level has its own layout.
      rulesPanel.setLayout(rulesPanelLayout);
      rulesTab.setLayout(rulesTabLayout);
      
      // Create the rules tool bar.
      ruleToolBar.setRequestFocusEnabled(false);
      ruleToolBar.setBorderPainted(false);
      ruleToolBar.setFloatable(false);

      // Tool bar order is insert, edit, delete, move up, move down; updateToolbars repeats this
      // order in the setup component's bar.
      ruleInsertAction = new RuleInsertAction();
      ruleToolBar.addAction(ruleInsertAction);
      ruleEditAction = new RuleEditAction();
      ruleToolBar.addAction(ruleEditAction);
      ruleDeleteAction = new RuleDeleteAction();
      ruleToolBar.addAction(ruleDeleteAction);
      ruleMoveUpAction = new RuleMoveUpAction();
      ruleToolBar.addAction(ruleMoveUpAction);
      ruleMoveDownAction = new RuleMoveDownAction();
      ruleToolBar.addAction(ruleMoveDownAction);
      
      // Create the rules grid.
      timeRulesGridModel = new TimeRulesGridModel();
      // The grid gets its model, its own selection listener, and a custom renderer for every
      // Object cell.
      timeRulesGrid = new TimeRulesGrid();
      timeRulesGrid.setDataModel(timeRulesGridModel);
      timeRulesGrid.addGridSelectionListener((GridSelectionListener)timeRulesGrid);
      // Replaces the default Object renderer with TimeRulesRenderer; the grid's getCellRenderer
      // still returns the button renderer for columns 6 and 7.
      timeRulesGrid.removeDefaultRenderer(Object.class);
      timeRulesGrid.setDefaultRenderer(Object.class, new TimeRulesRenderer());

      timeRulesGrid.setColumnCount(timeRulesGridModel.getNumColumns());
      timeRulesGrid.setShowRowLines(true);
      timeRulesGrid.setShowColumnLines(true);
      timeRulesGrid.getColumnWidths().setWidth(-1, 0);
      timeRulesGrid.setSelectionMode(selectionMode);
      timeRulesGrid.setRowHeaderMode(1, false, false);
      timeRulesGrid.setFitColumns(true);
      
      // Set up the option check boxes.
      showFullDateRangeCheck.setTextFromBundle(bundle, "Show_full_Timesheet_date_range");
      // Each option check gets bundle text and an automation name; its value is written to the
      // tracking object only in saveTimeTracking.
      showFullDateRangeCheck.setName("chkShowFullDateRange");
      showFiscalLabelCheck.setTextFromBundle(bundle, "Show_fiscal_period_label_in");
      showFiscalLabelCheck.setName("chkShowFiscalPeriodLabel");
      allowIndividualDaysCheck.setTextFromBundle(bundle, "Allow_individual_days_in_Timesheets");
      allowIndividualDaysCheck.setName("chkAllowIndividualDays");
      // The individual days option takes part in the submission rules, so its handler reruns
      // updateDateOptions instead of only marking the panel modified.
      allowIndividualDaysCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onIndividualDaysToggled(e);
         }
      });
      useFieldFormatCheck.setTextFromBundle(bundle, "Use_field_format_for_Timesheet");
      useFieldFormatCheck.setName("chkUseFieldFormatForTimesheet");
      hideTotalsCheck.setTextFromBundle(bundle, "Hide_totals_for_plan_hours");
      hideTotalsCheck.setName("chkHideTotalsForPlanHours");
      allowUserOverrideCheck.setTextFromBundle(bundle, "Allow_users_to_individually");
      allowUserOverrideCheck.setName("chkAllowUsersToOverride");
      allowCorrectionsCheck.setTextFromBundle(bundle, "Allow_users_to_enable_Timesheet");
      allowCorrectionsCheck.setName("chkAllowUsersTimesheetCorrections");
      useEntryFormatCheck.setTextFromBundle(bundle, "Use_entry_format_for_rules_display");
      useEntryFormatCheck.setName("chkUseEntryFormatForRulesDisplay");

      // These checks have no dependent controls, so their listeners only mark the panel modified;
      // saveTimeTracking reads their states later.
      showFullDateRangeCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });
      showFiscalLabelCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });
      useFieldFormatCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });
      hideTotalsCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });
      allowUserOverrideCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });
      allowCorrectionsCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });
      useEntryFormatCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });

      // Partial submissions and individual days exclude each other, and the calendar combo follows
      // this check, so its listener reruns the date option rules.
      allowPartialCheck.setTextFromBundle(bundle, "Allow_partial_Timesheet_submissions");
      allowPartialCheck.setName("chkAllowPartialTimesheet");
      allowPartialCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onPartialToggled(e);
         }
      });
      // Index 0 is the standard entry, saved as calendar id 0; refresh() clears and refills this
      // combo each time it runs outside edit mode.
      calendarCombo.addItem(bundle.getString("_Standard_"));
      calendarCombo.setName("cbUseCalendar");

      // The same isUsableCalendar filter as fillScaleCombo, so each listed name can be resolved
      // with getByName when saving.
      for (FiscalTimeScale aTimeScale : (Iterable<FiscalTimeScale>) Util.getSandbox().getFiscalTimeScales()) {
         if (isUsableCalendar(aTimeScale)) {
            calendarCombo.addItem(aTimeScale.getName());
         }
      }
      // Places the partial submissions check and its calendar combo side by side in the first row
      // of the options area.
      checkPanel.setLayout(new FlowLayout());
      checkPanel.add(allowPartialCheck);
      checkPanel.add(calendarCombo);
      hideDailyPlanCheck.setTextFromBundle(bundle, "Hide_daily_plan_hours_in_Timesheets");
      hideDailyPlanCheck.setName("chkHideDailyPlanHours");
      hideDailyPlanCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onHideDailyToggled(e);
         }
      });
      // Time set checking depends on existing sets, which updateSetButtons enforces; its handler
      // refreshes both grids so that enabled states are recomputed.
      enableTimeSetCheck = new PopupMenuCheckBox(bundle, "Enable_time_set_checking");
      enableTimeSetCheck.setName("chkEnableTimeSetChecking");
      enableTimeSetCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onTimeSetCheckToggled(e);
         }
      });
      
      // The top area is six columns, labels in grid row 0 and combos in row 1: start day, date
      // format, scale, day format, units and date range.
      add(startDayLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
      add(startDayCombo, new GridBagConstraints(0, 1, 1, 1, 0.2, 0.0, 
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));
      add(dateFormatLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 0), 0, 0));
      add(dateFormatCombo, new GridBagConstraints(1, 1, 1, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));
      
      add(scaleLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 0), 0, 0));
         add(scaleCombo, new GridBagConstraints(2, 1, 1, 1, 0.2, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));
      add(dayFormatLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 0), 0, 0));
      add(dayFormatCombo, new GridBagConstraints(3, 1, 1, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));
      add(actualUnitsLabel, new GridBagConstraints(4, 0, 1, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 0), 0, 0));
      add(actualUnitsCombo, new GridBagConstraints(4, 1, 1, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));
      add(dateRangeLabel, new GridBagConstraints(5, 0, 1, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 12), 0, 0));
      add(dateRangeCombo, new GridBagConstraints(5, 1, 1, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 12), 0, 0));

      // The lock date row is a label, a fixed-width text field and a calendar button inside its
      // own small panel.
      lockDateField.setName("tfTimesheetLockDate");
      lockDateLabel.setBundleText(bundle, "Timesheet_lock_date_");
      lockDateLabel.setLabelFor(lockDateField);
      // The field's own preferred height is kept while the width is fixed at 120; minimum, maximum
      // and preferred sizes are all set so the grid-bag layout keeps that size.
      int buttonHeight = lockDateField.getPreferredSize().height;
      lockDateField.setMaximumSize(new Dimension(120, buttonHeight));
      lockDateField.setMinimumSize(new Dimension(120, buttonHeight));
      lockDateField.setPreferredSize(new Dimension(120, buttonHeight));

      // The icon button is fixed at 20 by 20 pixels, with no content fill and no text, so only the
      // calendar icon shows.
      lockDateButton.setMaximumSize(new Dimension(20, 20));
      lockDateButton.setMinimumSize(new Dimension(20, 20));
      lockDateButton.setPreferredSize(new Dimension(20, 20));

      lockDateButton.setContentAreaFilled(false);
      lockDateButton.setText("");
      // Opens the date picker; pickLockDate writes the chosen date into the text field.
      lockDateButton.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            pickLockDate(e);
         }
      });
      // Pressing Enter validates the text, which shows an error dialog for a bad date, and marks
      // the panel modified whatever the result.
      lockDateField.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            checkLockDate(TimeTrackingPanel.this);
            onEdited(true);
         }
      });

      expectedTotalsCombo.setName("cbExpectedTotalsField");
      expectedTotalsLabel.setBundleText(bundle, "Expected_totals_field_");
      expectedTotalsLabel.setLabelFor(expectedTotalsCombo);
      // Changing the expected totals field only marks the panel modified; the choice is resolved
      // by name on save and when rule dialogs open.
      expectedTotalsCombo.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onEdited(true);
         }
      });
      lockDateButton.setIcon(ImageUtil.loadIcon("calendar.png"));

      // Left inset 7 lines the label up with the option checks below.
      JPanel lockPanel = new JPanel();
      ExtGridBagLayout lockPanelLayout = new ExtGridBagLayout();
      lockPanel.setLayout(lockPanelLayout);
      lockPanel.add(lockDateLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
      lockPanel.add(lockDateField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      lockPanel.add(lockDateButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      // A plain JPanel uses FlowLayout, so the label and combo sit side by side at their preferred
      // sizes.
      JPanel expectedPanel = new JPanel();
      expectedPanel.add(expectedTotalsLabel);
      expectedPanel.add(expectedTotalsCombo);

      // Options area rows 0 to 13, each spanning six columns and anchored west, so controls keep
      // their preferred widths.
      tabContentPanel.setLayout(new ExtGridBagLayout());
      tabContentPanel.setBorder(BorderFactory.createEmptyBorder());
      
      tabContentPanel.add(checkPanel, new GridBagConstraints(
         0, 0, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(12, 2, 0, 12), 0, 0));
      tabContentPanel.add(allowIndividualDaysCheck, new GridBagConstraints(
         0, 1, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(hideDailyPlanCheck, new GridBagConstraints(
         0, 2, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(hideTotalsCheck, new GridBagConstraints(
         0, 3, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(enableNonProjectCheck, new GridBagConstraints(
         0, 4, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(enableTimeSetCheck, new GridBagConstraints(
         0, 5, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      // Indented by 24 instead of 7 because this option depends on time set checking, the row
      // above; its enabled state requires that check to be selected.
      tabContentPanel.add(useEntryFormatCheck, new GridBagConstraints(
         0, 6, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 24, 4, 12), 0, 0));
      tabContentPanel.add(useFieldFormatCheck, new GridBagConstraints(
         0, 7, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(showFullDateRangeCheck, new GridBagConstraints(
         0, 8, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(showFiscalLabelCheck, new GridBagConstraints(
         0, 9, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(allowUserOverrideCheck, new GridBagConstraints(
         0, 10, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(allowCorrectionsCheck, new GridBagConstraints(
         0, 11, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(0, 7, 4, 12), 0, 0));
      tabContentPanel.add(lockPanel, new GridBagConstraints(
         0, 12, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(3, 5, 4, 12), 0, 0));
      tabContentPanel.add(expectedPanel, new GridBagConstraints(
         0, 13, 6, 1, 0.2, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.NONE, 
         new Insets(3, 7, 4, 12), 0, 0));
      
      // The scroll pane lets the options area shrink when the window is small; it has no border so
      // it blends with the panel.
      JScrollPane overviewScroll = new JScrollPane();
      overviewScroll.setBorder(BorderFactory.createEmptyBorder());
      overviewScroll.getViewport().add(tabContentPanel);

      // Placed in grid row 3 with weighty 0.6, so it shares vertical space with the tabbed pane at
      // row 12.
      add(overviewScroll, new GridBagConstraints(
         0, 3, 6, 1, 0.2, 0.6,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
         new Insets(0, 7, 4, 12), 0, 0));

      // On a tab switch the bars are rebuilt for the new tab first; selectTab then refreshes that
      // tab's button and check states.
      tabbedPane.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent e) {
            updateToolbars();
            int newTab = tabbedPane.getSelectedIndex();
            selectTab(newTab);
         }
      });
      
      // Hint text shown below the rules grid.
      enterRulesLabel = new ExtJLabel(bundle, "Enter_time_rules_and_add_rules");

      // The titled panel takes all extra space in the tab; the hint label sits below it.
      rulesTab.add(rulesPanel,
         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(6, 12, 12, 12), 0, 0));
      rulesTab.add(enterRulesLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 12), 0, 0));

      rulesPanel.add(timeRulesGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));

      // The sets tab repeats the rules tab structure: a titled panel holding the grid, with a hint
      // label below.
      setsPanel.setTitleFromBundle(bundle, "Time_entry_sets");
      setsPanel.setLayout(setsPanelLayout);
      setsTab.setLayout(setsTabLayout);

      // Create the sets tool bar.
      setToolBar.setRequestFocusEnabled(false);
      setToolBar.setBorderPainted(false);
      setToolBar.setFloatable(false);

      // Tool bar order matches the rules tab: insert, edit, delete, move up, move down.
      setInsertAction = new SetInsertAction();
      setToolBar.addAction(setInsertAction);
      setEditAction = new SetEditAction();
      setToolBar.addAction(setEditAction);
      setDeleteAction = new SetDeleteAction();
      setToolBar.addAction(setDeleteAction);
      setMoveUpAction = new SetMoveUpAction();
      setToolBar.addAction(setMoveUpAction);
      setMoveDownAction = new SetMoveDownAction();
      setToolBar.addAction(setMoveDownAction);
      
      // Create the time rule set grid.
      timeRuleSetsGridModel = new TimeRuleSetsGridModel();
      // Same grid setup as the rules grid: model, its own selection listener, and a custom
      // renderer for all cells.
      timeRuleSetsGrid = new TimeRuleSetsGrid();
      timeRuleSetsGrid.setDataModel(timeRuleSetsGridModel);
      timeRuleSetsGrid.addGridSelectionListener((GridSelectionListener)timeRuleSetsGrid);
      timeRuleSetsGrid.removeDefaultRenderer(Object.class);
      // TimeRuleSetsRenderer also becomes the default renderer, matching what the grid's
      // getCellRenderer returns.
      timeRuleSetsGrid.setDefaultRenderer(Object.class, new TimeRuleSetsRenderer());

      timeRuleSetsGrid.setColumnCount(timeRuleSetsGridModel.getNumColumns());
      timeRuleSetsGrid.setShowRowLines(true);
      timeRuleSetsGrid.setShowColumnLines(true);
      timeRuleSetsGrid.getColumnWidths().setWidth(-1, 0);
      timeRuleSetsGrid.setSelectionMode(selectionMode);
      timeRuleSetsGrid.setRowHeaderMode(1, false, false);
      timeRuleSetsGrid.setFitColumns(true);
      
      // Hint text shown below the sets grid.
      createSetsLabel = new ExtJLabel(bundle, "Create_sets_from_rules");

      setsTab.add(setsPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
         new Insets(6, 12, 12, 12), 0, 0));
      setsTab.add(createSetsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
         new Insets(0, 12, 0, 12), 0, 0));

      setsPanel.add(timeRuleSetsGrid,
         new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));

      // Add the option panel below the tabs.
      add(optionsPanel, new GridBagConstraints(0, 13, 6, 1, 0.0, 0.0,
         GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
         new Insets(12, 0, 12, 12), 0, 0));

      // Set up the alert check boxes of the overview tab.
      overviewTab.setLayout(overviewLayout);

      // The alert checks get their selected state from the tracking object's overview config in
      // updateOverviewChecks, not at build time.
      showIssueAlertsCheck.setTextFromBundle(bundle, "Show_alerts_for_Issues");
      showIssueAlertsCheck.setName("chkShowAlertsForIssues");

      showTimesheetAlertsCheck.setTextFromBundle(bundle, "Show_alerts_for_Timesheets");
      showTimesheetAlertsCheck.setName("chkShowAlertsForTimesheets");

      showManagedAlertsCheck.setTextFromBundle(bundle, "Show_alerts_for_projects_using");
      showManagedAlertsCheck.setName("chkShowAlertsForProjsManagedList");

      showAssignmentAlertsCheck.setTextFromBundle(bundle, "Show_alerts_for_projects_using1");
      showAssignmentAlertsCheck.setName("chkShowAlertsForProjsAssignmentList");

      // The checks stack in column 0, anchored top-left.
      overviewTab.add(showIssueAlertsCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
      overviewTab.add(showTimesheetAlertsCheck, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
      overviewTab.add(showManagedAlertsCheck, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
      overviewTab.add(showAssignmentAlertsCheck, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, 
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
      // This empty panel at column 1, row 4 with both weights at 1.0 takes the spare space, which
      // keeps the checks in the top-left corner.
      JPanel dummyPanel = new JPanel();
      overviewTab.add(dummyPanel, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0, 
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      // Unlike the other option checks, these write into the overview config as soon as they are
      // clicked; saveTimeTracking writes the same values again from the checks.
      showIssueAlertsCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            trackingObject.getOverviewConfig().setShowIssueAlerts(showIssueAlertsCheck.isSelected());
            onEdited(true);
         }
      });
      showTimesheetAlertsCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            trackingObject.getOverviewConfig().setShowTimesheetAlerts(showTimesheetAlertsCheck.isSelected());
            onEdited(true);
         }
      });
      showManagedAlertsCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            trackingObject.getOverviewConfig().setShowManagedProjectAlerts(showManagedAlertsCheck.isSelected());
            onEdited(true);
         }
      });
      showAssignmentAlertsCheck.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            trackingObject.getOverviewConfig().setShowAssignmentProjectAlerts(showAssignmentAlertsCheck.isSelected());
            onEdited(true);
         }
      });

      // Routed through static helpers that take the panel as a parameter, the same pattern the
      // list selection listener uses.
      addManagerButton.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onAddManagerClicked(TimeTrackingPanel.this, e);
         }
      });
      removeManagerButton.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            onRemoveManagerClicked(TimeTrackingPanel.this, e);
         }
      });
      
      // The approvals tab has the manager list in a titled panel at left, add and remove buttons
      // at right, and a note below.
      approvalsTab.setLayout(approvalsLayout);
      approvalsPanel.setLayout(new BorderLayout());
      approvalsPanel.setTitleFromBundle(bundle, "Approval_Managers");
      // The note is built from the bundle once; it does not change with the list contents.
      approvalNoteLabel = new JLabel(bundle.getString("This_list_contains"));

      // Several managers can be selected and removed in one step.
      approvalList.setSelectionMode(selectionMode);
      approvalScroll.getViewport().add(approvalList);
      approvalsPanel.add(approvalScroll, BorderLayout.CENTER);
      // The list panel spans rows 0 and 1 so that the two buttons stack beside it.
      approvalsTab.add(approvalsPanel, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 12, 12, 12), 0, 0));
      approvalsTab.add(addManagerButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      approvalsTab.add(removeManagerButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      approvalsTab.add(approvalNoteLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6,12,6,12), 0, 0));
      
      // The day definitions tab holds only a grid and a hint; new rows are created by editing an
      // end hour, not by an action.
      dayDefsPanel.setTitleFromBundle(bundle, "Time_rule_day_definitions");
      dayDefsPanel.setLayout(dayDefsPanelLayout);
      dayDefsTab.setLayout(dayDefsTabLayout);

      // Create the day defs tool bar.
      dayDefToolBar.setRequestFocusEnabled(false);
      dayDefToolBar.setBorderPainted(false);
      dayDefToolBar.setFloatable(false);

      // Delete is the only day definition action; inserting happens inside
      // DayDefsGridModel.setCellValue when an end hour below 24 is typed in the last row.
      dayDefDeleteAction = new DayDefsDeleteAction();
      dayDefToolBar.addAction(dayDefDeleteAction);

      // Create the day definition grid.
      dayDefsGridModel = new DayDefsGridModel();
      // Same grid setup as the other grids: model, its own selection listener, and a custom
      // renderer for all cells.
      dayDefsGrid = new DayDefsGrid();
      dayDefsGrid.setDataModel(dayDefsGridModel);
      dayDefsGrid.addGridSelectionListener((GridSelectionListener)dayDefsGrid);
      dayDefsGrid.removeDefaultRenderer(Object.class);
      // DayDefsRenderer draws every cell; DayDefsGrid.configureRenderer additionally greys the
      // read-only first column.
      dayDefsGrid.setDefaultRenderer(Object.class, new DayDefsRenderer());
      
      dayDefsGrid.setColumnCount(dayDefsGridModel.getNumColumns());
      dayDefsGrid.setShowRowLines(true);
      dayDefsGrid.setShowColumnLines(true);
      dayDefsGrid.getColumnWidths().setWidth(-1, 0);
      dayDefsGrid.setSelectionMode(selectionMode);
      dayDefsGrid.setRowHeaderMode(1, false, false);
      dayDefsGrid.setFitColumns(true);
      
      // Hint text shown below the day definition grid inside the titled panel.
      dayDefsHintLabel = new ExtJLabel(bundle, "Enter_contiguous_hour_spans");

      dayDefsTab.add(dayDefsPanel,
         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.BOTH, new Insets(6, 12, 12, 12), 0, 0));

      // The grid takes 0.6 of the panel height and the hint 0.3.
      dayDefsPanel.add(dayDefsGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.6,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 12, 0, 12), 0, 0));
      
      dayDefsPanel.add(dayDefsHintLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.3,
         GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 6, 12), 0, 0));

      // Add and place the tabs.
      tabbedPane.addBundleTab(bundle, "Non_Project_tasks", nonProjectTab);
      // This tab order fixes the indices used elsewhere: 0 non-project, 1 approval triggers, 2
      // rules, 3 sets, 4 day definitions, 5 overview, 6 approvals; selectTab and validateEntries
      // depend on it.
      tabbedPane.addBundleTab(bundle, "Approval_Triggers", approvalTriggersPanel);
      tabbedPane.addBundleTab(bundle, "Time_Entry_Rules", rulesTab);
      tabbedPane.addBundleTab(bundle, "Time_Entry_Sets", setsTab);
      tabbedPane.addBundleTab(bundle, "Day_Definition", dayDefsTab);
      tabbedPane.addBundleTab(bundle, "Overview_Contents", overviewTab);
      tabbedPane.addBundleTab(bundle, "Approvals", approvalsTab);

      // The tabbed pane is in grid row 12 and takes both weights, so it grows with the window.
      add(tabbedPane, new GridBagConstraints(0, 12, 6, 1, 1.0, 1.0, GridBagConstraints.WEST,
         GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
      
      // Building the controls must not count as an edit, so the modified and data-changed flags
      // are reset here; the panel-wide change listeners are attached only after this point.
      onEdited(false);
      dataChanged = false;

      // Records whether the rules list was empty when the layout was built.
      if (timeEntryRules.size() < 1) {
         noTimeRules = true;
      } else {
         noTimeRules = false;
      }
      // Cleared once here after the layout is built.
      needsReload = false;

      // Add the listeners.
      actualUnitsCombo.addActionListener(this);
      // These action events reach actionPerformed, which only marks the panel modified. Checks
      // that already have a dedicated listener, such as non-project, time set and partial, now run
      // both handlers.
      startDayCombo.addActionListener(this);
      dateFormatCombo.addActionListener(this);
      
      // The scale combo gets the item listener that updates dependent controls and the action
      // listener that marks the edit.
      scaleCombo.addItemListener(scaleListener);
      scaleCombo.addActionListener(this);
      dayFormatCombo.addActionListener(this);
      enableNonProjectCheck.addActionListener(this);
      enableTimeSetCheck.addActionListener(this);
      allowPartialCheck.addActionListener(this);
      calendarCombo.addActionListener(this);

      // Only non-empty changes count. setText during loadTimeTracking sends remove and insert
      // events, but loading runs with suppressModified set, so those events do not mark the panel
      // modified.
      lockDateListener = new DocumentListener() {
         @Override
         public void changedUpdate(DocumentEvent e) {
            if (e.getLength() > 0) {
               onEdited(true);
            }
         }
         @Override
         public void insertUpdate(DocumentEvent e) {
            if (e.getLength() > 0) {
               onEdited(true);
            }
         }
         @Override
         public void removeUpdate(DocumentEvent e) {
            if (e.getLength() > 0) {
               onEdited(true);
            }
         }
      };
      // Attached last so the empty field set up above did not trigger it.
      lockDateField.getDocument().addDocumentListener(lockDateListener);
   }

   /**
    * Installs a new list model on every call. The model reads the tracking object's approval
    * manager list live on each request, so replacing trackingObject takes effect at the next
    * refresh; with no tracking object the list is empty.
    */
   private void refreshApprovalList() {
      approvalList.setModel(new AbstractListModel() {
         @Override
         public Object getElementAt(int i) {
            // getSize already returns 0 without a tracking object, so this null branch is reached
            // only if the list asks for an element anyway.
            if (trackingObject == null) {
               return null;
            } else {
               return (AccessItem) trackingObject.getApprovalManagers().get(i);
            }
         }

         @Override
         public int getSize() {
            if (trackingObject == null) {
               return 0;
            }
            return trackingObject.getApprovalManagers().size();
         }
      });
      // The selection listener is added once, on the first refresh.
      if (!approvalListenerAdded) {
         // Set before adding the listener, so later refreshes skip this block.
         approvalListenerAdded = true;
      // Enables Remove when at least one selected entry is non-null and has an access id other
      // than 3, 4 or 5; selections made only of such entries leave it disabled.
      // removeApprovalManager applies the same test.
      approvalList.addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            Object[] selected = getApprovalList(TimeTrackingPanel.this).getSelectedValues();
            boolean hasAction = false;
            // An empty selection gives a zero-length array, the loop does not run, and hasAction
            // stays false, which disables the button.
            int numCount = Array.getLength(selected);
            int i = 0;
            while (i < numCount) {
               // Example: a selection of two items with access ids 4 and 7 enables the button at
               // the second item; ids 3 and 5 alone keep it disabled.
               if (((AccessItem)selected[i] != null) &&
                   ((((AccessItem)selected[i]).getAccessId() != 3) &&
                       (((AccessItem)selected[i]).getAccessId() != 4) &&
                       (((AccessItem)selected[i]).getAccessId() != 5))) {
                  hasAction = true;
                  break;
               }
               i++;
            }
            // Goes through the static accessor because this is an anonymous listener class.
            getRemoveManagerButton(TimeTrackingPanel.this).setEnabled(hasAction);
         }
      });
      }
      // A new renderer is installed on each refresh; it shows only the item's name.
      approvalList.setCellRenderer(new MgrListCellRenderer());
   }

   /**
    * Shows an AccessItem by its name; any other value, including null, is shown as an empty
    * string.
    */
   class MgrListCellRenderer extends DefaultListCellRenderer {
      public MgrListCellRenderer() {
         super();
      }

      @Override
      public Component getListCellRendererComponent(
         JList list,
         Object value,
         int index,
         boolean selected,
         boolean hasFocus) {
         String name = "";
         if (value instanceof AccessItem) {
            name = ((AccessItem) value).getName();
         }
         // Passes the name string instead of the item, so the default renderer shows the name and
         // not the item's toString text.
         return super.getListCellRendererComponent(list, name, index, selected, hasFocus);
      }
   }

   /**
    * Shows a user picker on the main frame and then adds each returned access item that is not
    * already a manager; the panel is marked modified only when at least one item was added, and
    * the list is refreshed either way.
    */
   private void addApprovalManager(ActionEvent e) {
      OrgGenericUsersDialog userDlg = new OrgGenericUsersDialog(Client.getMainFrame(), bundle.getString("Add_Approval_Manager"), true);
      userDlg.setName("dlgAddMgrs");
      userDlg.setHelpId("dlgAddMgrs");
      userDlg.showRelativeTo(Client.getMainFrame());
      AccessControlList acl = userDlg.getAccessItems();
      if (!acl.isEmpty()) {
         for (int j=0; j<acl.size(); ++j) {
            AccessItem ai = (AccessItem)acl.get(j);
            // Duplicates are skipped through contains, so the check depends on how AccessItem
            // defines equality.
            if (!trackingObject.getApprovalManagers().contains(ai)) {
               trackingObject.getApprovalManagers().addItem(ai);
               onEdited(true);
            }
         }
      }
      // The list must be refreshed because its model fires no change events when items are added
      // to the manager list.
      refreshApprovalList();
   }

   /**
    * Removes the selected managers except entries with access id 3, 4 or 5, the same ones the
    * selection listener never enables Remove for; it then refreshes the list and marks the panel
    * modified even when nothing was removed.
    */
   private void removeApprovalManager(ActionEvent e) {
      Object[] mgrList = approvalList.getSelectedValues();
      int numCount = Array.getLength(mgrList);
      int i=0;
      while(i<numCount) {
         // A null entry is skipped, which keeps the getAccessId calls from running on it.
         if (((AccessItem)mgrList[i] != null) &&
             ((((AccessItem)mgrList[i]).getAccessId() != 3) &&
                 (((AccessItem)mgrList[i]).getAccessId() != 4) &&
                 (((AccessItem)mgrList[i]).getAccessId() != 5))) {
            trackingObject.getApprovalManagers().remove(mgrList[i]);
         }
         ++i;
      }
      refreshApprovalList();
      onEdited(true);
   }

   /**
    * An empty or blank field is valid and saves as no lock date. Any other text must parse fully
    * as a date with no specific field format; otherwise an error dialog is shown and false is
    * returned. Called from the Enter handler and from validateEntries.
    */
   private boolean validateLockDate() {
      String rawLockDate = lockDateField.getText().trim();
      // Whitespace alone counts as empty, because the text was trimmed.
      if (rawLockDate.length() == 0) {
         return true;
      }
      FieldDateData fdd = new FieldDateData(sandbox);
      // Parses with a throwaway FieldDateData bound to the panel's sandbox; saveTimeTracking
      // repeats the same parse to get the value.
      if (fdd.parsesFully(rawLockDate, (FieldFormat) null) == true) {
         return true;
      }
      // The error comes from a bundle key; the caller decides whether to stop the save.
      MessageDialog.showError(bundle, "Invalid_date_for_Timesheet");
      return false;
   }

   /**
    * Opens a calendar dialog seeded with the field's current text. When the dialog reports a
    * positive result, the formatted date replaces the text, which also fires the document
    * listener. The panel is marked modified even when the dialog is cancelled.
    */
   public void pickLockDate(ActionEvent e) {
      Sandbox sandbox = Util.getSandbox();
      CalendarDialog theDlg = CalendarDialog.showFromText(TimeTrackingPanel.this,
                 sandbox, sandbox.getCalendarInfo(), lockDateField.getText());
      // The result is read only after show() returns.
      theDlg.show();
      if (theDlg.getFieldData() > 0) {
         lockDateField.setText(theDlg.getFormattedDate());
      }
      onEdited(true);
   }

   /**
    * Shared filler for timesheet range combos. Order: an optional system default entry, then week,
    * month and each usable fiscal calendar by name. With includeDefault every index shifts by one,
    * which selectTimeScale's optionalIndex compensates for: week 1, month 2, first fiscal calendar
    * 3.
    */
   public static void fillScaleCombo(JComboBox aCombo, boolean includeDefault) {
      // Clears existing items first, so the method can be called again on each load to pick up new
      // fiscal calendars.
      aCombo.removeAllItems();
      // Add in the default.
      if (includeDefault) {
         // The default entry joins a bundle prefix with the label of the system's current range
         // scale, then closes with a quote and the HTML end tags, so it renders as one unbroken
         // line.
         aCombo.addItem(bundle.getString("_HTML_NOBR_B_System_default_B_") +
          Util.getSandbox().getTimeTracking().getTimesheetRangeTimeScale(0).getLabel(false) + "\"</NOBR></HTML>");
      }
      // Week and month labels come from the TimeScale constants; saveTimeTracking maps indices 0
      // and 1 back to these constants.
      aCombo.addItem(TimeScale.WEEK.getLabel(false));
      aCombo.addItem(TimeScale.MONTH.getLabel(false));
      // The same usability filter is applied here and in the calendar combo, so both lists offer
      // the same fiscal calendars.
      for (FiscalTimeScale aTimeScale : (Iterable<FiscalTimeScale>) Util.getSandbox().getFiscalTimeScales()) {
         if (isUsableCalendar(aTimeScale)) {
            aCombo.addItem(aTimeScale.getName());
         }
      }
   }

   /**
    * Accepts a fiscal calendar only if its unit is at least MONTH in ordinal order and every slot
    * starts at least one week after the previous slot. The first slot is compared against 0, so
    * its start time must itself be at least 604,800,000 ms.
    */
   public static boolean isUsableCalendar(FiscalTimeScale aTimeScale) {
      // Calendars with a unit finer than a month are rejected before their slots are scanned.
      if (aTimeScale.getUnitList().getOrdinal() < TimeScale.MONTH.getOrdinal()) {
         return false;
      }
      ExtIterator timeScaleIt = aTimeScale.slotIterator();
      // 7 days × 24 h × 3,600,000 ms per hour = 604,800,000 ms.
      long minimumWidth = 604800000L; // one week in milliseconds
      long lastTimeScaleStart = 0L;

      while (timeScaleIt.hasNext()) {
         FiscalSlot aSlotItem = (FiscalSlot)timeScaleIt.next();
         // Example: two slots four days apart differ by 345,600,000 ms, which is less than
         // 604,800,000, so the calendar is rejected.
         if (aSlotItem.getStartTime() - lastTimeScaleStart < minimumWidth) {
            return false;
         }
         // Every slot is compared with the one just before it, not with the first slot.
         lastTimeScaleStart = aSlotItem.getStartTime();
      }
      // A calendar with no slots passes as long as its unit check succeeded.
      return true;
   }

   /**
    * Refills the day format combo. Only the first timesheet scale offers a choice of day format.
    */
   public void updateDayFormats() {
      SimpleDateFormat sdf = new ExtSimpleDateFormat();
      Calendar cal = FieldDateData.sampleCalendar;
      sdf.setCalendar(cal);
      
      // Always cleared. For a scale other than 0 it stays empty, and saveTimeTracking then stores
      // -1 because the item count is 0.
      dayFormatCombo.removeAllItems();
      
      if (trackingObject.getTimeSheetScale() == 0) {
         // Follows controlsEnabled, so in read-only mode the refilled combo stays disabled.
         dayFormatLabel.setEnabled(controlsEnabled);
         dayFormatCombo.setEnabled(controlsEnabled);
         
         dayFormatLabel.setBundleText(bundle, "Timesheet_day_format_");
         for(int i = 0; i < TimeTrackingObject.timeSheetDayFormats.length; i++) {
            sdf.applyPattern(TimeTrackingObject.timeSheetDayFormats[i]);
            dayFormatCombo.addItem(sdf.format(cal.getTime()));
         }
         // The stored format index is used as the combo index; a negative stored value falls back
         // to index 3.
         int selectedIndex = trackingObject.getTimeSheetScaleFormatIndex();
         if (selectedIndex < 0) {
            selectedIndex = 3;
         }
         dayFormatCombo.setSelectedIndex(selectedIndex);
      } else {
         // Non-first scales have no day format choice, so both label and combo are disabled
         // whatever the mode.
         dayFormatLabel.setEnabled(false);
         dayFormatCombo.setEnabled(false);
      }
   }

   /**
    * Select one of the time tracking tabs as the active tab and invoke the appropriate
    * refresh method to update its controls.
    * 
    * @param tabIndex
    */
   public void selectTab(int tabIndex) {
      // Indices follow the addBundleTab order in buildLayout; each case refreshes only the
      // controls of that tab.
      switch (tabIndex) {
         case 0:
            updateNonProjectButtons();
            break;
         case 1:
            approvalTriggersPanel.updateActionStates();
            break;
         case 2:
            updateRuleButtons();
            break;
         case 3:
            updateSetButtons();
            break;
         case 4:
            updateDayDefButtons();
            break;
         case 5:
            updateOverviewChecks();
            break;
         // Index 6 (approvals) and any other index only record the selection; the approval buttons
         // are handled by setControlsEnabled and the list listener.
         default:
            break;
      }
      // Stored after the refresh, so selectedTab always names the last tab that was refreshed.
      selectedTab = tabIndex;
   }

   /**
    * Leaves setup mode, releases the sandbox locks taken with the same 256L argument that
    * loadTimeTracking passes to loadObjects, unlocks the system project if one was fetched, then
    * reloads from the sandbox and refreshes.
    */
   @Override
   public void onFinish() throws Throwable {
      // Setup mode is cleared before the unlocks and the reload.
      sandbox.setSetupActive(false);
      sandbox.unlockObjects(256L);
      // project is set only by an edit-mode load, so outside edit mode nothing is unlocked here.
      if (project != null) {
         project.unlockForCurrentUser();
      }
      
      // Takes the sandbox's committed tracking object, dropping the panel's working copy before
      // the refresh reads it.
      trackingObject = sandbox.getTimeTracking();
      refreshApprovalList();
      refresh();
   }
   
   /**
    * Rebuilds the setup component's bars for the selected tab: the standard controls first, then
    * this tab's actions, then the component's extra tools, then showBars. It runs on every tab
    * change and again from buildMenus.
    */
   public void updateToolbars() {
      // Get the tool bar from the setup component.
      toolBar = setupComponent.getToolBar();

      // Get the menu bar from the setup component.
      menuBar = setupComponent.getMenuBar();

      // Install the standard controls to the toolbar.
      setupComponent.installControls(toolBar, menuBar);

      // Separates the standard controls from the tab-specific actions.
      toolBar.addSeparator();

      // Add the non-project actions.
      if (tabbedPane.getSelectedComponent() == nonProjectTab) {
         // Menu positions 0, 1 and 3 of the setup component's menu bar receive this tab's actions;
         // position 2 is left unchanged.
         toolBar.addAction(nonProjDefaultsAction);
         toolBar.addSeparator();
         toolBar.addAction(nonProjInsertAction);
         toolBar.addAction(nonProjDeleteAction);
         toolBar.addSeparator();
         toolBar.addAction(nonProjMoveUpAction);
         toolBar.addAction(nonProjMoveDownAction);

         ((ExtJMenu) menuBar.getComponent(0)).insertActionItem(nonProjInsertAction, 0);

         // The menu at position 1 is enabled here because it now holds this tab's delete action.
         ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
         editMenu.setEnabled(true);
         editMenu.addActionItem(nonProjDeleteAction);

         // Inserted at positions 0 to 2 with a separator at 3, so these items head the menu at
         // position 3.
         ExtJMenu toolsMenu = (ExtJMenu) menuBar.getComponent(3);
         toolsMenu.insertActionItem(nonProjMoveUpAction, 0);
         toolsMenu.insertActionItem(nonProjMoveDownAction, 1);
         toolsMenu.insertActionItem(nonProjDefaultsAction, 2);
         toolsMenu.insertSeparator(3);
      } else if (tabbedPane.getSelectedComponent() == rulesTab) {
         // Add the time rule actions.
         toolBar.addAction(ruleInsertAction);
         // Same layout as the non-project case, minus the defaults action and with edit added
         // beside delete.
         toolBar.addAction(ruleEditAction);
         toolBar.addAction(ruleDeleteAction);
         toolBar.addSeparator();
         toolBar.addAction(ruleMoveUpAction);
         toolBar.addAction(ruleMoveDownAction);

         ((ExtJMenu) menuBar.getComponent(0)).insertActionItem(ruleInsertAction, 0);

         ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
         editMenu.setEnabled(true);
         editMenu.addActionItem(ruleEditAction);
         editMenu.addActionItem(ruleDeleteAction);

         ExtJMenu toolsMenu = (ExtJMenu) menuBar.getComponent(3);
         toolsMenu.insertActionItem(ruleMoveUpAction, 0);
         toolsMenu.insertActionItem(ruleMoveDownAction, 1);
         toolsMenu.insertSeparator(2);
      } else if (tabbedPane.getSelectedComponent() == approvalTriggersPanel) {
         // The approval trigger tab adds its own actions to the same tool bar and to menus 0, 1
         // and 3.
         approvalTriggersPanel.installActions(
            setupComponent, toolBar,
            (ExtJMenu)menuBar.getComponent(0),
            (ExtJMenu)menuBar.getComponent(1),
            (ExtJMenu)menuBar.getComponent(3));
      } else if (tabbedPane.getSelectedComponent() == setsTab) {
         // Add the time rule set actions.
         toolBar.addAction(setInsertAction);
         // Same arrangement as the rules tab, using the set actions.
         toolBar.addAction(setEditAction);
         toolBar.addAction(setDeleteAction);
         toolBar.addSeparator();
         toolBar.addAction(setMoveUpAction);
         toolBar.addAction(setMoveDownAction);

         ((ExtJMenu) menuBar.getComponent(0)).insertActionItem(setInsertAction, 0);

         ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
         editMenu.setEnabled(true);
         editMenu.addActionItem(setEditAction);
         editMenu.addActionItem(setDeleteAction);

         ExtJMenu toolsMenu = (ExtJMenu) menuBar.getComponent(3);
         toolsMenu.insertActionItem(setMoveUpAction, 0);
         toolsMenu.insertActionItem(setMoveDownAction, 1);
         toolsMenu.insertSeparator(2);
      } else if ((tabbedPane.getSelectedComponent() == dayDefsTab) && (dayDefDeleteAction != null)) {
         // Add day definitions actions.
         toolBar.addAction(dayDefDeleteAction);

         // The day definition tab contributes only delete, to the tool bar and to the menu at
         // position 1.
         ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
         editMenu.setEnabled(true);
         editMenu.addActionItem(dayDefDeleteAction);
      }

      // Let the setup component add its extra tools.
      setupComponent.addExtraTools(toolBar);

      // Show the various bars.
      setupComponent.showBars(toolBar, menuBar);
   }
   
   /**
    * Implementation of SetupComponent.SetupPlugin.isReadOnly
    */
   @Override
   public boolean isReadOnly() { return changed; }

   /**
    * Implementation of SetupComponent.SetupPlugin.setChanged
    */
   @Override
   public void setChanged(boolean c) { changed = c; }

   /**
    * Implementation of SetupComponent.SetupPlugin.hasChanges.
    */
   @Override
   public boolean hasChanges() { return modified; }

   /**
    * sets the modified flag for this panel.
    * 
    * @param modified boolean
    */
   @Override
   public void onEdited(boolean modified) {
      // While a load or mode switch is running, the flag keeps its previous value instead of
      // taking the new one.
      if (!(suppressModified)) {
         this.modified = modified;
      }
   }

   /**
    * Asks the client's rights for license right 13; exitEditMode passes the result to
    * setAllowEdit.
    */
   public boolean canManageTimeTracking() {
      return Client.getRights().hasLicenseRight(13);
   }

   /**
    * Makes the two grids whose models can be edited read-only, repaints all their cells, disables
    * the controls (which sets changed to true), shows the read-only message and lets the setup
    * component offer editing only with the license right.
    */
   @Override
   public void exitEditMode() {
      // Only these two models have a read-only flag; the rules and sets models never allow cell
      // edits.
      nonProjectGridModel.setReadOnly(true);
      nonProjectGrid.repaintCells(-1, -1, -1, -1);
      dayDefsGridModel.setReadOnly(true);
      dayDefsGrid.repaintCells(-1, -1, -1, -1);
      
      // Also switches the per-tab buttons, because setControlsEnabled ends by calling
      // refreshAllOptions.
      setControlsEnabled(false);
      SetupComponent.showReadOnlyMessage(this.toString());
      // Editing is offered again only when canManageTimeTracking returns true.
      setupComponent.setAllowEdit(canManageTimeTracking());
   }

   /**
    * Opens both editable grids and enables the controls while onEdited is suppressed; refilling
    * and selecting in the day format combo can fire its action events, which would otherwise mark
    * the panel modified.
    */
   @Override
   public void enterEditMode() {
      // Set before any control changes and cleared only after setControlsEnabled and the message.
      suppressModified = true;
      nonProjectGridModel.setReadOnly(false);
      nonProjectGrid.repaintCells(-1, -1, -1, -1);
      dayDefsGridModel.setReadOnly(false);
      dayDefsGrid.repaintCells(-1, -1, -1, -1);
      
      // Sets changed to false, so isReadOnly returns false for the button updaters.
      setControlsEnabled(true);
      SetupComponent.showEditModeMessage(this.toString());
      // From here on, user edits mark the panel modified again.
      suppressModified = false;
   }

   /**
    * Enables or disables the configuration controls.
    * 
    * @param enabled true if controls should be enabled.
    */
   private void setControlsEnabled(boolean enabled) {
      // Stored first, because updateDayFormats, called below, reads it.
      controlsEnabled = enabled;
      dateFormatLabel.setEnabled(enabled);
      dateFormatCombo.setEnabled(enabled);
      dateRangeLabel.setEnabled(enabled);
      dateRangeCombo.setEnabled(enabled);
      scaleLabel.setEnabled(enabled);
      hideDailyPlanCheck.setEnabled(enabled);
      hideTotalsCheck.setEnabled(enabled);
      if (enabled ) {
         // Update day formats may reenable this.
         this.updateDayFormats();
      } else {
         dayFormatLabel.setEnabled(false);
         dayFormatCombo.setEnabled(false);
      }

      startDayLabel.setEnabled(enabled);
      startDayCombo.setEnabled(enabled);
      actualUnitsLabel.setEnabled(enabled);
      actualUnitsCombo.setEnabled(enabled);

      scaleCombo.setEnabled(enabled);
      // Enabled true gives changed false, so isReadOnly() returns false.
      setChanged(!enabled);

      // The non-project check needs at least one charge here; updateNonProjectButtons, reached
      // later through refreshAllOptions, sets its enabled state again from isReadOnly alone.
      if ((nonProjectCharges != null) && (nonProjectCharges.size() > 0)) {
         enableNonProjectCheck.setEnabled(enabled);
      } else {
         enableNonProjectCheck.setEnabled(false);
      }

      // Without any rule sets, time set checking is unchecked and disabled whatever the mode.
      if ((timeEntryRuleSets != null) && (timeEntryRuleSets.size() > 0)) {
         enableTimeSetCheck.setEnabled(enabled);
      } else {
         enableTimeSetCheck.setSelected(false);
         enableTimeSetCheck.setEnabled(false);
      }
      
      // The entry format option depends on time set checking, the same condition updateSetButtons
      // applies.
      useEntryFormatCheck.setEnabled(controlsEnabled && enableTimeSetCheck.isSelected());
      
      // Runs the range, scale and submission rules, which may disable controls enabled just above.
      this.updateDateOptions(enabled);
      showFullDateRangeCheck.setEnabled(enabled);
      useFieldFormatCheck.setEnabled(enabled);
      // Depends on setChanged above, because the per-tab update methods read isReadOnly().
      refreshAllOptions(); // Enable lower section consistently with top section.
      // The lock date row and expected totals row follow the mode directly.
      lockDateField.setEnabled(enabled);
      lockDateButton.setEnabled(enabled);
      lockDateLabel.setEnabled(enabled);
      expectedTotalsCombo.setEnabled(enabled);
      expectedTotalsLabel.setEnabled(enabled);

      allowCorrectionsCheck.setEnabled(enabled);
      
      // Clearing the selection fires the list listener, which disables Remove before the explicit
      // setEnabled below.
      if (!enabled) {
         approvalList.clearSelection();
      }

      approvalList.setEnabled(enabled);
      addManagerButton.setEnabled(enabled);
      removeManagerButton.setEnabled(enabled);
   }

   /**
    * Rules for the submission options. Disabled: all three off. A scale index above 0: individual
    * days and partial are unchecked and disabled, calendar disabled. Otherwise partial and
    * individual days exclude each other, and the calendar combo follows partial. setSelected on
    * these checks fires no action events, so these resets never reach onEdited.
    */
   public void updateSubmissionOptions(boolean enabled) {
      // Read-only mode disables all three controls and keeps their checked states.
      if (enabled == false) {
         allowIndividualDaysCheck.setEnabled(false);
         calendarCombo.setEnabled(false);
         allowPartialCheck.setEnabled(false);
         return;
      }
      // Only the first scale allows individual days or partial submissions.
      if (scaleCombo.getSelectedIndex() > 0 ) {
         allowIndividualDaysCheck.setSelected(false);
         allowIndividualDaysCheck.setEnabled(false);
         
         allowPartialCheck.setSelected(false);
         allowPartialCheck.setEnabled(false);
         calendarCombo.setEnabled(false);
         return;
      }
      
      // Partial submissions and individual days exclude each other.
      if (allowPartialCheck.isSelected()) {
         // Partial takes precedence: with partial checked, individual days is forced off.
         allowIndividualDaysCheck.setEnabled(false);
         allowIndividualDaysCheck.setSelected(false);
      } else {
         allowIndividualDaysCheck.setEnabled(enabled);
      }

      // Example: scale 0, range 0, partial unchecked and individual days checked gives partial
      // disabled and unchecked, so the calendar combo below is disabled too.
      if (allowIndividualDaysCheck.isSelected()) {
         allowPartialCheck.setEnabled(false);
         allowPartialCheck.setSelected(false);
      } else {
         // Partial is re-enabled only for the first range (week); for other ranges
         // updateDateOptions has already disabled it.
         if (dateRangeCombo.getSelectedIndex() == 0 ) {
            allowPartialCheck.setEnabled(enabled);
         }
      }

      // The calendar combo box follows the partial submissions check.
      if (enabled) {
         // The calendar for partial submissions applies only while partial is checked.
         calendarCombo.setEnabled(allowPartialCheck.isSelected());
      } else {
         calendarCombo.setEnabled(false);
      }
   }

   /**
    * Applies the range rules: index 0 is week, 1 month, 2 and up fiscal calendars. Any range above
    * 0 turns partial off, and only fiscal ranges allow the fiscal label. Example: range 2 clears
    * and disables partial and enables the fiscal label; range 1 disables and clears both. User
    * overrides and submission options follow.
    */
   public void updateDateOptions(boolean enabled) {
      if (enabled == false) {
         updateSubmissionOptions(false);
         showFiscalLabelCheck.setEnabled(false);
         allowUserOverrideCheck.setEnabled(false);
         return;
      }
      // Indices follow fillScaleCombo(dateRangeCombo, false): week, month, then fiscal calendars.
      int dateRangeIndex = dateRangeCombo.getSelectedIndex();
      // Manage Submission-related controls based on the state of the range combo.
      if (dateRangeIndex > 0) {
         // Partial submissions need the week range.
         allowPartialCheck.setSelected(false);
         allowPartialCheck.setEnabled(false);
         // The fiscal period label makes sense only for fiscal calendar ranges, index 2 and up.
         if (dateRangeIndex >= 2) {
            showFiscalLabelCheck.setEnabled(enabled);
         } else {
            showFiscalLabelCheck.setEnabled(false);
            showFiscalLabelCheck.setSelected(false);
         }
      } else {
         // Only the week range re-enables scale and start day here; for other ranges their state
         // is left as earlier code set it.
         scaleLabel.setEnabled(enabled);
         scaleCombo.setEnabled(enabled);
         startDayLabel.setEnabled(enabled);
         startDayCombo.setEnabled(enabled);
         allowPartialCheck.setEnabled(enabled);
         showFiscalLabelCheck.setEnabled(false);
         showFiscalLabelCheck.setSelected(false);
      }

      // The calendar combo box follows the partial submissions check.
      if (enabled) {
         // Repeated here because partial may have been cleared just above.
         calendarCombo.setEnabled(allowPartialCheck.isSelected()); 
      } else {
         calendarCombo.setEnabled(false);
      }

      // User overrides need the first scale and no partial submissions.
      if (allowPartialCheck.isSelected() || (scaleCombo.getSelectedIndex() > 0)) {
         // User overrides need the first scale and no partial submissions, the same test
         // onScaleChanged applies.
         allowUserOverrideCheck.setEnabled(false);
         allowUserOverrideCheck.setSelected(false);
      } else {
         allowUserOverrideCheck.setEnabled(enabled);
      }
      // Called last so that it sees the partial and override states computed above.
      updateSubmissionOptions(enabled);
   }

   /**
    * Overrides JComponent.addNotify().
    */
   @Override
   public void addNotify() {
      super.addNotify();
   }

   /**
    * Overrides JComponent.removeNotify().
    */
   @Override
   public void removeNotify() {
      super.removeNotify();
   }

   /**
    * Implementation of SetupPlugin.isPending() to determine if this instance has changes waiting to be saved.
    * 
    * @return true if there are save-pending changes
    */
   @Override
   public boolean isPending() {
      // True after setPending(true) and until updateActions lets the panel close.
      return pendingSave;
   }

   /**
    * Implementation of SetupPlugin.setPending() to set change status for this instance.
    * 
    * @param pendingChanges change status
    */
   @Override
   public void setPending(boolean pendingChanges) {
      // Stored as given; read back by isPending.
      pendingSave = pendingChanges;
   }

   /**
    * Called when the panel is activated: builds the layout on first use, installs the tool bars and
    * switches to read-only mode.
    */
   @Override
   public void buildMenus() {
      // Initialize UI
      try {
         // Runs once; later calls return at once. A failure is reported rather than thrown, so the
         // steps below still run.
         buildLayout();
      } catch(Throwable e) {
         ErrorProcessing.reportException(e, "Initialization error in TimeTrackingPanel.onActivate(). ");
      }
      // The bars are installed before the mode switch so that exitEditMode's action enabling
      // applies to the actions just added.
      updateToolbars();
      // Marks the panel read-only before exitEditMode, which sets the same flag again through
      // setControlsEnabled(false).
      setChanged(true);
      exitEditMode();
      repaint();
      // Flags are reset last, so nothing done while switching to read-only leaves the panel
      // modified or dirty.
      onEdited(false);
      dataChanged = false;
   }

   /**
    * Gives the panel an opportunity to cancel the panel close operation, if the panel has any unsaved changes.
    * 
    * @return true if no changes or if changes are committed, false if the close operation should be cancelled
    */
   @Override
   public boolean updateActions() {
      // In edit mode the user is asked to save; returning false cancels the close or tab switch.
      if (setupComponent.isEditMode()) {
         if (setupComponent.promptSaveChanges() == false) {
            return false;
         }
      }
      // Leaving the panel, with or without a save, clears the pending flag.
      pendingSave = false;
      return true;
   }

   @Override
   public boolean canDeactivate() {
      // Deactivation follows the same save prompt as closing.
      return updateActions();
   }

   /**
    * Provides access to the plugin for SetupComponent's dynamic tab management.
    * 
    * @return the plugin
    */
   @Override
   public Component getPanel() {
      return this;
   }

   //For PagePrinter.SnapshotPrint: the whole plugin is the snapshot
   @Override
   public Component getActivePanel() {
      return this;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      // Shared handler for the combos and checks registered with this in buildLayout; it ignores
      // the event source and only marks the panel modified.
      onEdited(true);
   }

   /**
    * Invoked when the timesheet scale has been changed.
    * 
    * @param evt identifies the control which generated the selection that caused us to be called
    */
   public void onScaleChanged(ItemEvent evt) {
      // Reset the other controls which are dependent on this state.
      trackingObject.setTimeSheetScale(scaleCombo.getSelectedIndex());
      // updateDayFormats reads the scale from the tracking object, so the setter above must run
      // first. Example: switching to index 1 empties and disables the day format combo.
      updateDayFormats();
      // The same override rule as updateDateOptions, applied at once when the scale changes.
      if (allowPartialCheck.isSelected() || (scaleCombo.getSelectedIndex() > 0)) {
         allowUserOverrideCheck.setEnabled(false);
         allowUserOverrideCheck.setSelected(false);
      } else {
         // The range combo's enabled state stands for edit mode here, so in read-only mode the
         // override check stays disabled.
         allowUserOverrideCheck.setEnabled(dateRangeCombo.isEnabled());
      }
      // Set the states of the various check boxes based on this drop down.
      if (scaleCombo.getSelectedIndex() > 0){
         // Only the first scale allows individual days and partial submissions, as in
         // updateSubmissionOptions.
         allowIndividualDaysCheck.setSelected(false);
         allowIndividualDaysCheck.setEnabled(false);
         allowPartialCheck.setSelected(false);
         allowPartialCheck.setEnabled(false);
         calendarCombo.setEnabled(false);
      } else {
         // Re-enabled only when the scale combo itself is enabled, that is in edit mode.
         allowIndividualDaysCheck.setEnabled(scaleCombo.isEnabled());
         allowPartialCheck.setEnabled(scaleCombo.isEnabled());
      }
   }

   /**
    * Updates the enabled states of the controls on all tabs.
    */
   public void refreshAllOptions() {
      // Refreshes each tab's actions and checks from isReadOnly; setControlsEnabled calls it after
      // setChanged.
      updateNonProjectButtons();
      updateRuleButtons();
      updateSetButtons();
      updateDayDefButtons();
      approvalTriggersPanel.updateActionStates();
      updateOverviewChecks();
   }

   /**
    * Invoked when the "non-project" check has been toggled.
    * 
    * @param evt identifies the control which generated the selection that caused us to be called
    */
   public void onNonProjectToggled(ActionEvent evt) {
      enableNonProjectCheck.isSelected();
      // The checked state is read at save time and by the rule dialogs; here only the grid repaint
      // and button states are updated.
      refreshNonProjectGrid();
   }

   /**
    * Invoked when the "partial submissions" check has been toggled.
    * 
    * @param evt identifies the control which generated the selection that caused us to be called
    */
   public void onPartialToggled(ActionEvent evt) {
      // The event comes from a user click, so the edit is recorded before the dependent options
      // change.
      onEdited(true);
      // Passes the check's own enabled state, which is true whenever the user could click it, so
      // all date and submission rules are applied again.
      updateDateOptions(allowPartialCheck.isEnabled());
   }

   /**
    * Invoked when the "individual days" check has been toggled.
    * 
    * @param evt identifies the control which generated the selection that caused us to be called
    */
   public void onIndividualDaysToggled(ActionEvent evt) {
      onEdited(true);
      // Same pattern as onPartialToggled: the full date option rules run again.
      updateDateOptions(allowIndividualDaysCheck.isEnabled());
   }

   /**
    * Invoked when the "hide daily plan" check has been toggled.
    * 
    * @param evt identifies the control which generated the selection that caused us to be called
    */
   public void onHideDailyToggled(ActionEvent evt) {
      // No other control depends on this check, so the edit is only recorded.
      onEdited(true);
   }

   /**
    * Invoked when the "enable time set" check has been toggled.
    * 
    * @param evt identifies the control which generated the selection that caused us to be called
    */
   public void onTimeSetCheckToggled(ActionEvent evt) {
      // Repainting both grids also refreshes their button states, which updates the entry format
      // check.
      refreshRulesGrid();
      refreshSetsGrid();
   }

   /**
    * Invoked when the "Timesheet date range" combo box has been changed.
    * 
    * @param evt identifies the control which generated the selection that caused us to be called
    */
   public void onDateRangeChanged(ActionEvent evt) {
      // The range combo is enabled only in edit mode, so read-only mode passes false and disables
      // the dependent controls.
      updateDateOptions(dateRangeCombo.isEnabled());
      onEdited(true);
   }

   /**
    * Loads the time tracking data for editing.
    * 
    * @exception Throwable
    */
   @Override
   public void onRemove() throws Throwable {
      // Loads in edit mode, which locks the system project; a LockException or load failure is
      // passed to the caller.
      loadTimeTracking(true);
   }

   /**
    * Loads the various controls from the time tracking data of the sandbox. In edit mode the
    * system project is fetched and must be locked by the current user.
    *
    * @param editMode a boolean indicating whether we're going into edit mode or not
    * @exception Throwable
    */
   public void loadTimeTracking(boolean editMode) throws Throwable {
      // Creates an empty tracking object only if none exists; it is replaced by the sandbox's
      // object right after loadObjects.
      if (trackingObject == null) {
         trackingObject = new TimeTrackingObject();
      }
      // Every control change below happens with onEdited suppressed; the flag is cleared at the
      // end of a successful load.
      suppressModified = true;

      try {
         // The same 256L argument is passed to unlockObjects in onFinish.
         sandbox.loadObjects(256L, editMode);
         trackingObject = sandbox.getTimeTracking();
         // In edit mode the system project is fetched over a remote blob select, which also locks
         // it; read-only loads skip this.
         if (editMode) {
            // The system project is selected by its internal id -99 so that it gets locked while
            // editing.
            ServletConnection con = PersistentObject.beginRemoteBlobSelect(
                  Client.getSessionData(), Client.getDBReqHeader(),
                  ProjectTableDef.projectObjCol,
                  Project.buildWhereByInternalId(Client.getSessionInfo().getDBMetaData(), -99L, 0, true),
                  true);
            // Cleared first so the error paths below know whether a project was actually received.
            project = null;
            // Tracks whether endRemoteBlobSelect has already run, so the catch block ends the
            // select only when it was still open.
            boolean selectEnded = false;
            try {
               // Only the first record is read; the where clause selects a single project by
               // internal id.
               project = (Project)PersistentObject.getNextRemoteBlobRecord(con);
               ArrayList<ServletError> el = PersistentObject.endRemoteBlobSelect(con);
               selectEnded = true;
               // Errors reported by the server stop the load: they are shown, a received project
               // is unlocked, and the controls are not filled.
               if (!el.isEmpty()) {
                  ErrorProcessing.reportMessage(
                        ServletError.errListToString(el, true, true));
                  if (project != null) {
                     project.unlockForCurrentUser();
                  }
                  return;
               }
            } catch (Throwable e) {
               // Ends the select on failure without letting a second error hide the first, then
               // unlocks any received project and rethrows.
               if (!selectEnded) {
                  try {
                     PersistentObject.endRemoteBlobSelect(con);
                  } catch (Throwable ignored) {
                  }
               }
               if (project != null) {
                  project.unlockForCurrentUser();
               }
               // The original failure is rethrown after the cleanup.
               throw e;
            }
            
            // A project that came back without the current user's lock marks the sandbox's lock as
            // failed and aborts with LockException; a null project skips this check.
            if ((project != null) && (project.isLockedByCurrentUser() ==  false)) {
               sandbox.setLockFailed(true);
               throw new LockException(project);
            }
         }
      } catch (LockException e) {
         // A lock failure is passed on unchanged to the caller.
         throw e;
      }

      // From here on the controls are filled from the tracking object.
      enableNonProjectCheck.setSelected(trackingObject.getUseNonProjectCharges());
      actualUnitsCombo.setSelectedIndex(trackingObject.getActualTimeEntryUnits(0));
      // Stored day numbers start at 1 and combo indices at 0; stored 2 becomes index 1.
      startDayCombo.setSelectedIndex(trackingObject.getTimeSheetStartDay() - 1);
      dateFormatCombo.setSelectedIndex(trackingObject.getTimeSheetDateFormatIndex());

      // When the index changes this fires scaleListener, whose onScaleChanged writes the same
      // scale back and refills the day formats.
      scaleCombo.setSelectedIndex(trackingObject.getTimeSheetScale());
      // The day format is selected only for the first scale, the only one whose combo is filled.
      if ((dayFormatCombo.getItemCount() > 0) && (trackingObject.getTimeSheetScale() == 0)) {
         dayFormatCombo.setSelectedIndex(trackingObject.getTimeSheetScaleFormatIndex());
      }

      /* Load the non-project charges. */
      nonProjectGrid.resetSelection();
      // Shares the tracking object's vector, so grid edits change it directly.
      nonProjectCharges = trackingObject.getNonProjectCharges();
      // A missing list is replaced by an empty one that is stored back, so the grid model and save
      // never see null.
      if (nonProjectCharges == null) {
         nonProjectCharges = new Vector();
         trackingObject.setNonProjectCharges(nonProjectCharges);
      }
      // Resolve blank project task ids.
      if (TimeTrackingObject.haveBlankProjectTaskIds(nonProjectCharges)) {
         // Charges whose project task id is blank get ids resolved before the grid shows them.
         TimeTrackingObject.resolveNonProjectTaskIdsFromProject(nonProjectCharges);
      }
      
      /* Load the time entry rules. */
      timeRulesGrid.resetSelection();
      // Same sharing rule as the non-project list: the grid edits the tracking object's vector.
      timeEntryRules = trackingObject.getTimeEntryRules();
      if (timeEntryRules == null) {
         timeEntryRules = new Vector();
         trackingObject.setTimeEntryRules(timeEntryRules);
      }
      // Set here, but updateSetButtons clears the check again whenever no sets exist.
      enableTimeSetCheck.setSelected(trackingObject.getUseTimeEntryRules());

      /* Load the time entry rule sets. */
      timeRuleSetsGrid.resetSelection();
      // Same sharing and null handling as the other lists.
      timeEntryRuleSets = trackingObject.getTimeEntryRuleSets();
      if (timeEntryRuleSets == null) {
         timeEntryRuleSets = new Vector();
         trackingObject.setTimeEntryRuleSets(timeEntryRuleSets);
      }

      // The approval trigger tab receives the same field updater list the tracking object holds.
      approvalTriggersPanel.setFieldUpdaters(trackingObject.getFieldUpdaters());

      /* Load the day definitions. */
      dayDefsGrid.resetSelection();
      // A missing list gets one default row, because validateEntries and deleteDayDef both rely on
      // row 0 existing.
      dayDefs = trackingObject.getDayDefs();
      if (dayDefs == null) {
         dayDefs = new Vector();
         dayDefs.add(DayDefItem.createDefault());
         trackingObject.setDayDefs(dayDefs);
      }

      // Update the various components.
      refreshNonProjectGrid();
      refreshRulesGrid();
      refreshSetsGrid();
      refreshDayDefs();

      // A null lock date shows an empty field, which also saves back as null.
      PlainDate lockDate = trackingObject.getTimesheetLockDate();
      if (lockDate == null) {
         lockDateField.setText("");
      } else {
         // Formatted with the date's own time zone and milliseconds.
         lockDateField.setText(FieldDateData.formatDate(lockDate.getTimeZone(), lockDate.getMillis()));
      }
      
      // Refilled on every load: "None" at index 0, then each field of data type 7 from field list
      // provider 6 in iterator order.
      expectedTotalsCombo.removeAllItems();
      expectedTotalsCombo.addItem(bundle.getString("_None_"));
      // The provider and the iterator arguments choose which fields are scanned; only data type 7
      // fields are listed.
      Iterator fieldIt = Util.getSandbox().getFieldListProvider(6).fieldIterator(8203, 1);
      int slotIndex = 0;
      Field externalField = trackingObject.getExternalTotalsField();
      while (fieldIt.hasNext()) {
         Field aField = (Field)fieldIt.next();
         // Fields of any other data type are skipped and take no combo slot.
         if (aField.getDataType() == 7) {
            expectedTotalsCombo.addItem(aField.getName());
            if ((externalField != null) && (aField.compareTo(externalField) == 0)) {
               // The item just added is the last one. Example: "None" plus two fields, matching
               // the second, gives index 2; with no match the index stays 0, "None".
               slotIndex = expectedTotalsCombo.getItemCount() - 1;
            }
         }
      }
      // Selecting "None" when nothing matched also clears a stale saved field from the display.
      expectedTotalsCombo.setSelectedIndex(slotIndex);
      // Runs after the scale was set, so the day format combo matches the loaded scale.
      updateDayFormats();
      hideDailyPlanCheck.setSelected(trackingObject.getHideDailyPlanHours());
      hideTotalsCheck.setSelected(trackingObject.getHidePlannedTotals());
      allowUserOverrideCheck.setSelected(trackingObject.getAllowUserToIndividuallyModifyTimePreferences());

      // The allow-end-of-month flag is what the partial submissions check shows and saves.
      boolean enableNonCalendarTypes = trackingObject.getAllowEndOfMonth();
      allowPartialCheck.setSelected(enableNonCalendarTypes);
      // A stored calendar id of 0 means standard, leaving the combo's current selection as it is.
      if (trackingObject.getEndOfMonthCalendar() > 0) {
         int comboIndex = 1;
         boolean foundName = false; 
         ComboBoxModel calModel = calendarCombo.getModel();
         // The calendar is looked up by fiscalCalendarID and then matched by name in the combo,
         // starting at index 1 to skip the standard entry.
         FiscalTimeScale aTimeScale = (FiscalTimeScale)Util.getSandbox().getFiscalTimeScales().findByInternalId(trackingObject.fiscalCalendarID);
         if (aTimeScale != null) {
            while (comboIndex < calModel.getSize()) {
               // Names are compared exactly; if no name matches, the current selection stays.
               if (((String)calModel.getElementAt(comboIndex)).compareTo(aTimeScale.getName()) == 0) {
                  foundName = true;
                  break;
               }
               ++comboIndex;
            }
            // Only a found name changes the selection.
            if (foundName) {
               calendarCombo.setSelectedIndex(comboIndex);
            }
         }
      }
      // Rebuilt on every load so newly added fiscal calendars appear before the stored range is
      // selected.
      fillScaleCombo(dateRangeCombo, false);
      // Offset 0 because this combo was filled without a default entry.
      selectTimeScale(trackingObject.getTimesheetRangeTimeScale(0), dateRangeCombo, 0);
      showFullDateRangeCheck.setSelected(trackingObject.getShowFullTimesheetDateRangeInDateControls());
      showFiscalLabelCheck.setSelected(trackingObject.getShowFiscalPeriodLabelInDateControls());
      allowIndividualDaysCheck.setSelected(trackingObject.getAllowIndividualDaySelection());
      useFieldFormatCheck.setSelected(trackingObject.getUseFieldFormatForPlannedAndActualEffort());
      
      allowCorrectionsCheck.setSelected(trackingObject.getAllowCorrections());
      useEntryFormatCheck.setSelected(trackingObject.getUseTimeEntryFormatForRuleDisplay());
      // Called after trackingObject was replaced, so the new model reads the loaded manager list.
      refreshApprovalList();

      // Normal end of loading; edits from now on mark the panel modified.
      suppressModified = false;
   }

   /**
    * Maps a time scale to a combo index, with optionalIndex 1 when the combo starts with a default
    * entry. Week becomes optionalIndex, month optionalIndex + 1, and a known fiscal calendar the
    * last index at or after 2 + optionalIndex whose text equals its label. Example with a default
    * entry: week 1, month 2, and a fiscal calendar found at index 4 gives 4.
    */
   public static void selectTimeScale(
               TimeScale aTimeScale, 
               JComboBox aCombo, 
               int optionalIndex) {
      // Starts at 0, which stays the result for an unknown calendar and for a known one whose
      // label is not in the combo.
      int useIndex = 0;
      boolean found = false;
      // With a default entry, a null scale selects that entry.
      if ((aTimeScale == null) && (optionalIndex == 1)) {
         useIndex = 0;
      } else if (aTimeScale.equals(TimeScale.WEEK)) {
         // Week is the first fixed entry, after any default entry.
         useIndex = 0 + optionalIndex;
      } else if (aTimeScale.equals(TimeScale.MONTH)) {
         // Month follows week.
         useIndex = 1 + optionalIndex;
      } else {
         // Check to see if we can find the fiscal calendarID given.
         for (FiscalTimeScale otherFiscalTimeScale : (Iterable<FiscalTimeScale>) Util.getSandbox().getFiscalTimeScales()) {
            // A fiscal calendar counts as known only if the sandbox has one with the same internal
            // id.
            if (otherFiscalTimeScale.getInternalId() == aTimeScale.getInternalId()) {
               found = true;
               break;
            }
         }
         
         // An unknown calendar falls back to the first entry.
         if (!found) {
            // An unknown calendar is only logged; the combo then falls back to index 0.
            log.debug("TimeTrackingPanel: Couldn't find fiscal calendar ID " +
               aTimeScale.getInternalId() + ", name " + aTimeScale.getLabel(false) +
               ", label " + aTimeScale.getShortLabel() + ", defaulting to week");
            useIndex = 0;
         } else {
            // Reused for the label search below.
            found = false;
            // The search starts after the fixed entries and does not stop at a match, so the last
            // matching entry wins.
            for (int i = 2 + optionalIndex; i < aCombo.getItemCount(); i++) {
               if (((String)aCombo.getItemAt(i)).compareTo(aTimeScale.getLabel(false)) == 0) {
                  found = true;
                  // found is set but not read after the loop; useIndex carries the result.
                  useIndex = i;
               }
            }
         }
      }
      // Selecting fires the combo's listeners, such as onDateRangeChanged for the range combo.
      aCombo.setSelectedIndex(useIndex);
   }

   /**
    * Saves the time tracking data without verification.
    * 
    * @exception Throwable
    */
   @Override
   public void onDiscard() throws Throwable {
      // Saves with verification off; any validation failure becomes SaveCancelException, which
      // tells the setup component the save did not happen.
      boolean success = saveTimeTracking(false);
      if (!success) {
         throw new SetupComponent.SaveCancelException();
      }
   }

   /**
    * Saves the time tracking data.
    * 
    * @exception Throwable
    */
   @Override
   public void onApply() throws Throwable {
      // Same as onDiscard but with verification on.
      boolean success = saveTimeTracking(true);
      if (!success) {
         throw new SetupComponent.SaveCancelException();
      }
   }

   /**
    * Validates the contents of the various entries on the tabs.
    * 
    * @return true if the entries are okay, false if any has issues
    */
   public boolean validateEntries() {
      // Checks run in this order: lock date, then non-project codes and names, then rule and set
      // id assignment and reconciliation, then day definition factors. The first failure switches
      // to its tab where it can, selects the row, focuses the cell and returns false.
      if (!(validateLockDate())) {
         return false;
      }
      
      /*
       * Force any cells that currently have focus to update their contents.
       */
      nonProjectGrid.stopEditing();
      timeRulesGrid.stopEditing();
      timeRuleSetsGrid.stopEditing();
      dayDefsGrid.stopEditing();

      /* Check the non-project ids and names. */
      int maxIdLen = TaskTableDef.nameCol.getColLength();

      // For each charge, code and name must be non-empty and must not already exist elsewhere in
      // the list, and the name must fit the task name column.
      if (!nonProjectCharges.isEmpty()) {
         for (int m = 0; m < nonProjectCharges.size(); m++) {
            NonProjectItem item = (NonProjectItem)nonProjectCharges.get(m);
            // Codes are trimmed before the checks but the stored code itself is not changed.
            String nextId = item.getCode().trim();
            if (nextId != null && nextId.length() != 0) {
               // The helper receives the list, the trimmed code and this row's position, and
               // reports whether the code already exists.
               if (TimeTrackingObject.nonProjectIdExists(nonProjectCharges, nextId, m)) {
                  tabbedPane.setSelectedIndex(0);
                  MessageDialog.showMessage(bundle.getString("Non_project_ids_must_be") + nextId
                     + bundle.getString("already_exists_"), JOptionPane.ERROR_MESSAGE);
                  // Selecting and focusing the offending row and column 0 shows the user where the
                  // problem is.
                  int[] sel = {(m)};
                  nonProjectGrid.setSelectedRows(sel);
                  nonProjectGrid.focusCell(m, 0);
                  return false;
               }
            } else {
               // An empty code fails before the name is checked.
               tabbedPane.setSelectedIndex(0);
               MessageDialog.showMessage(bundle.getString("Non_project_ids_must_not"), JOptionPane.ERROR_MESSAGE);
               int[] sel = {(m)};
               nonProjectGrid.setSelectedRows(sel);
               nonProjectGrid.focusCell(m, 0);
               return false;
            }

            // The name is checked the same way against column 1, with an extra length limit.
            nextId = item.getName().trim();
            if (nextId != null && nextId.length() != 0) {
               // The limit is the length of the task table's name column; example: with a limit of
               // 10, an 11-character name fails.
               if (nextId.length() > maxIdLen) {
                  MessageDialog.showFormattedMessage(bundle, "Non_project_name_too_long",
                     new Object[] {(Integer.toString(maxIdLen))}, JOptionPane.ERROR_MESSAGE);
                  int[] sel = {(m)};
                  nonProjectGrid.setSelectedRows(sel);
                  nonProjectGrid.focusCell(m, 1);
                  return false;
               }

               // Same duplicate test as for codes, using names.
               if (TimeTrackingObject.nonProjectChargeExists(nonProjectCharges, nextId, m)) {
                  tabbedPane.setSelectedIndex(0);
                  MessageDialog.showMessage(bundle.getString("Non_project_names_must_be") + nextId
                     + bundle.getString("already_exists_"), JOptionPane.ERROR_MESSAGE);
                  int[] sel = {(m)};
                  nonProjectGrid.setSelectedRows(sel);
                  nonProjectGrid.focusCell(m, 1);
                  return false;
               }
            } else {
               tabbedPane.setSelectedIndex(0);
               MessageDialog.showMessage(bundle.getString("Non_project_names_must_not"), JOptionPane.ERROR_MESSAGE);
               int[] sel = {(m)};
               nonProjectGrid.setSelectedRows(sel);
               nonProjectGrid.focusCell(m, 1);
               return false;
            }
         }
      }

      /* Check the integrity of the time entry rules. */
      if (!timeEntryRules.isEmpty()) {
         // Guarantee that all timeEntryRules rules have a valid ID.
         for (int m = 0; m < timeEntryRules.size(); m++) {
            // Rules still holding the row key -1 get the tracking object's next rule id. This must
            // happen before the sets are reconciled, because that step compares row keys.
            TimeRuleItem tr = (TimeRuleItem)timeEntryRules.get(m);
            // -1 is the key of a rule that has not been given an id yet.
            if (tr.getRowKey() == -1L) {
               tr.setRowKey(trackingObject.getNextRuleId());
            }
         }
      }
      
      // Each set gets an id if it has none, and each rule held in a set is replaced by the list's
      // rule of the same name when the row keys differ.
      if (!timeEntryRuleSets.isEmpty()) {
         // Reconcile all timeEntryRuleSets rules with the currently-defined timeEntryRules.
         for (int setIndex = 0; setIndex < timeEntryRuleSets.size(); setIndex++) {
            TimeRuleSetItem trs = (TimeRuleSetItem)timeEntryRuleSets.get(setIndex);
            
            // Guarantee that all timeEntryRuleSets have a valid ID.
            if (trs.getId() == -1L) {
               // Same -1 rule for set ids, using the tracking object's set id counter.
               trs.setId(trackingObject.getNextSetId());
            }
            
            // The set's own vector is changed in place.
            Vector trsRules = trs.getRules();
            
            // Replace set rules whose rule of the same name has another row key.
            TimeRuleItem trsRule = null;
            // Working variables reused across iterations of the nested loops below.
            TimeRuleItem tr = null;
            for (int trsRuleIndex = 0; trsRuleIndex < trsRules.size(); trsRuleIndex++) {
               // Get the current entry.
               trsRule = (TimeRuleItem)trsRules.get(trsRuleIndex);

               // Linear search through the rule list for each set rule; the first rule with an
               // equal name is used.
               for (int trIndex = 0; trIndex < timeEntryRules.size(); trIndex++) {
                  tr = (TimeRuleItem)timeEntryRules.get(trIndex);
                  // Locate the correct rule by name.
                  if (tr.name.equals(trsRule.name)) {
                     // Example: a set holds rule "A" with key 5 while the list's "A" has key 7;
                     // the set's entry is replaced by the list's object.
                     if (tr.getRowKey() != trsRule.getRowKey()) {
                        // Replace the old entry with the new one.
                        trsRules.set(trsRuleIndex, tr);
                     }
                     // Stops at the first name match whether or not a replacement was made.
                     break;
                  }
               }
            }
         }
      }
      
      /* Ensure that the day definitions' rows are correct. */
      DayDefItem lastDefItem = (DayDefItem)dayDefs.get(0);
      // Factors must not decrease down the rows. Example: 0.5, 1.0, 0.75 fails at row 2, which
      // switches to tab 4, selects row 2 and focuses the factor column.
      for (int m = 1; m < dayDefs.size(); m++) {
         DayDefItem item = (DayDefItem)dayDefs.get(m);
         // Equal factors on neighbouring rows pass.
         if (item.getFactor() < lastDefItem.getFactor()) {
            tabbedPane.setSelectedIndex(4);
            MessageDialog.showMessage(bundle.getString("Day_Definition_Error_n_nFractional"),
               JOptionPane.ERROR_MESSAGE);
            int[] sel = {(m)};
            dayDefsGrid.setSelectedRows(sel);
            dayDefsGrid.focusCell(m, 2);
            return false;
         }
         // Each row is compared only with the row just above it.
         lastDefItem = item;
      }
      // All checks passed; rule and set ids may have been assigned along the way.
      return true;
   }
   
   /**
    * Validates the entries and saves them through the sandbox.
    */
   public boolean saveTimeTracking(boolean verify) {
      /* Validate all the entries. */
      if (!(validateEntries())) {
         // Nothing is copied or committed when validation fails.
         return false;
      } 
      
      /*
       * Transfer the time tracking options to the object.
       */
      trackingObject.setUseNonProjectCharges(enableNonProjectCheck.isSelected());
      // The combo index is the stored units value, matching the load.
      trackingObject.setActualTimeEntryUnits(actualUnitsCombo.getSelectedIndex());
      // Reverses the load: index 1 is stored as day 2.
      trackingObject.setTimeSheetStartDay(startDayCombo.getSelectedIndex() + 1);
      trackingObject.setTimeSheetScale(scaleCombo.getSelectedIndex());
      // -1 is stored when the day format combo is empty, as it is for any scale other than 0.
      int scaleFormatIndex = -1;
      if (dayFormatCombo.getItemCount() > 0) {
         scaleFormatIndex = dayFormatCombo.getSelectedIndex();
      }
      // Stored in every case, so a non-first scale always saves -1.
      trackingObject.setTimeSheetScaleFormatIndex(scaleFormatIndex);
      trackingObject.setTimeSheetDateFormatIndex(dateFormatCombo.getSelectedIndex());
      // Stores the working lists back; they are normally the same vectors the tracking object
      // already holds.
      trackingObject.setNonProjectCharges(nonProjectCharges);
      trackingObject.setTimeEntryRules(timeEntryRules);
      trackingObject.setUseTimeEntryRules(enableTimeSetCheck.isSelected());
      trackingObject.setTimeEntryRuleSets(timeEntryRuleSets);
      trackingObject.setDayDefs(dayDefs);
      trackingObject.setHideDailyPlanHours(hideDailyPlanCheck.isSelected());
      trackingObject.setHidePlannedTotals(hideTotalsCheck.isSelected());
      trackingObject.setAllowUserToIndividuallyModifyTimePreferences(allowUserOverrideCheck.isSelected());
      trackingObject.setAllowCorrections(allowCorrectionsCheck.isSelected());
      trackingObject.setUseTimeEntryFormatForRuleDisplay(useEntryFormatCheck.isSelected());
      
      // The lock date is parsed again here to get its value, since validateEntries returns only a
      // yes or no.
      String rawLockDate = lockDateField.getText().trim();
      // Blank text clears the lock date.
      if (rawLockDate.length() == 0) {
         trackingObject.setTimesheetLockDate(null);
      } else {
         FieldDateData fdd = new FieldDateData(sandbox);
         if (fdd.parsesFully(rawLockDate, (FieldFormat) null) == false) {
            // validateEntries has already rejected unparsable text, so this branch only reports
            // through Verify and leaves the stored lock date as it was.
            Verify.check(false, "Unexpected bad date for Timesheet Lock Date.");
         } else {
            // The parsed value is stored with the sandbox's time zone, which Util.getSandbox()
            // supplies.
            long lockDate = fdd.getLongValue();
            trackingObject.setTimesheetLockDate(new PlainDate(Util.getSandbox().getTimeZone(), lockDate));
         }
      }
      
      // Index 0 ("None") stores no field; other entries are looked up by their displayed name.
      if (expectedTotalsCombo.getSelectedIndex() == 0) {
         trackingObject.setExternalTotalsField(null);
      } else {
         // Looked up in field list provider 6, the same provider the combo was filled from.
         Field aField = Util.getSandbox().getFieldListProvider(6).findField(
               expectedTotalsCombo.getSelectedItem().toString(), null);
         trackingObject.setExternalTotalsField(aField);
      }
      // The partial submissions check is stored as the allow-end-of-month flag, the reverse of the
      // load.
      trackingObject.setAllowEndOfMonth(allowPartialCheck.isSelected());
      // The alert flags are written again from the checks, although their listeners already wrote
      // them on each click.
      trackingObject.getOverviewConfig().setShowIssueAlerts(showIssueAlertsCheck.isSelected());
      trackingObject.getOverviewConfig().setShowTimesheetAlerts(showTimesheetAlertsCheck.isSelected());
      trackingObject.getOverviewConfig().setShowManagedProjectAlerts(showManagedAlertsCheck.isSelected());
      trackingObject.getOverviewConfig().setShowAssignmentProjectAlerts(showAssignmentAlertsCheck.isSelected());
      // The standard entry saves as calendar id 0.
      if (calendarCombo.getSelectedIndex() == 0 ) {
         trackingObject.setEndOfMonthCalendar(0L);
      } else {
         // A named calendar is resolved by name; if it is missing, Verify reports it and 0 is
         // stored.
         FiscalTimeScale aTimeScale = (FiscalTimeScale)Util.getSandbox().getFiscalTimeScales().getByName(calendarCombo.getSelectedItem().toString());
         if (aTimeScale == null) {
            Verify.check(false, "FiscalTimeScale not found.");
            trackingObject.setEndOfMonthCalendar(0L);
         } else {
            trackingObject.setEndOfMonthCalendar(aTimeScale.getInternalId());
         }
      }
      // Reverses fillScaleCombo(false): 0 week, 1 month, higher indices a fiscal calendar by name;
      // a missing name falls back to week.
      int dateRangeIndex = dateRangeCombo.getSelectedIndex();
      if (dateRangeIndex == 0) {
         trackingObject.setTimesheetRangeTimeScale(TimeScale.WEEK);
      } else if (dateRangeIndex == 1) {
         trackingObject.setTimesheetRangeTimeScale(TimeScale.MONTH);
      } else {
         // The combo item's text is used as the fiscal calendar's name.
         FiscalTimeScale aTimeScale = (FiscalTimeScale)Util.getSandbox().getFiscalTimeScales().getByName(dateRangeCombo.getSelectedItem().toString());
         if (aTimeScale == null) {
            Verify.check(false, "FiscalTimeScale not found.");
            trackingObject.setTimesheetRangeTimeScale(TimeScale.WEEK);
         } else {
            trackingObject.setTimesheetRangeTimeScale(aTimeScale);
         }
         
      }
      // Display options are copied straight from their checks.
      trackingObject.setShowFullTimesheetDateRangeInDateControls(showFullDateRangeCheck.isSelected());
      trackingObject.setShowFiscalPeriodLabelInDateControls(showFiscalLabelCheck.isSelected());
      trackingObject.setAllowIndividualDaySelection(allowIndividualDaysCheck.isSelected());
      trackingObject.setUseFieldFormatForPlannedAndActualEffort(useFieldFormatCheck.isSelected());

      // Save the settings.
      CursorMgr.showWaitCursor(this);
      // Commits with the verify flag and with whether rows were inserted, deleted or moved; the
      // wait cursor is shown for the duration.
      sandbox.commitTimeTracking(verify, dataChanged);
      CursorMgr.restoreCursor(this);
      // Reached only after the commit returns; validation failures return false earlier.
      return true;
   }

   /**
    * Repaints the grid and then recomputes the button states.
    */
   public void refreshNonProjectGrid() {
      nonProjectGrid.repaint();
      updateNonProjectButtons();
   }

   /**
    * Keeps track of the enabled status for the non-project button bar actions.
    */
   public void updateNonProjectButtons() {
      // The tab's controls are enabled only in edit mode; isReadOnly() is true while read-only.
      boolean enabled = (!isReadOnly());
      // act means there is a selection and the tab is editable; the move actions also need the
      // selection's bounds.
      boolean act = false;
      boolean selected = false;
      int minSelection = -1;
      int maxSelection = -1;
      // The move actions need the lowest and highest selected rows, not just the first.
      int[] selection = nonProjectGrid.getSelectedRows(true);
      if (selection.length > 0) {
         selected = true;
        
         // Example: selection [3, 1, 4] gives minimum 1 and maximum 4; move up is enabled and move
         // down only if 4 < size - 1.
         minSelection = selection[0];
         maxSelection = selection[0];
         // With a single selected row, minimum and maximum are that row.
         if (selection.length > 1) {
            for (int i = 0; i < selection.length; i++) {
               if (selection[i] < minSelection) {
                  minSelection = selection[i];
               }
               if (selection[i] > maxSelection) {
                  maxSelection = selection[i];
               }
            }
         }
      }
      
      // Delete and move need both a selection and edit mode.
      if (selected && enabled) {
         act = true;
      }

      // Enable the check box appropriately.
      enableNonProjectCheck.setEnabled(enabled);
      // The panel, grid and check follow the mode whether or not rows are selected.
      nonProjectPanel.setEnabled(enabled);
      nonProjectGrid.setEnabled(enabled);
      nonProjInsertAction.setEnabled(enabled);
      nonProjDeleteAction.setEnabled(act);
      // Move up needs the topmost selected row to be below row 0.
      nonProjMoveUpAction.setEnabled(act && (minSelection > 0));
      // Move down needs the lowest selected row to be above the last row.
      nonProjMoveDownAction.setEnabled(act && (maxSelection > -1) &&
               maxSelection < nonProjectCharges.size() - 1);
      // Loading defaults needs only edit mode; it asks for confirmation itself when rows exist.
      nonProjDefaultsAction.setEnabled(enabled);
   }

   public void insertNonProjectRow() {
      // Ensure that any cell with focus is processed.
      nonProjectGrid.stopEditing();
      int selectedIndex;
      // Inserts after the first selected row, or appends when nothing is selected.
      int[] selection = nonProjectGrid.getSelectedRows(true);
      if (selection.length > 0) {
         // Example: with row 2 selected, the new charge goes in at index 3.
         selectedIndex = selection[0] + 1;
         nonProjectCharges.add(selectedIndex,
                          new NonProjectItem(TimeTrackingObject.getNextAvailableTaskId(nonProjectCharges)));
      } else {
         // The new charge gets the next available task id computed from the current list.
         nonProjectCharges.add(
            new NonProjectItem(TimeTrackingObject.getNextAvailableTaskId(nonProjectCharges)));
      }
      // Insertion counts as a list change for the commit.
      dataChanged = true;
      refreshNonProjectGrid();
   }

   /**
    * Asks for confirmation, then removes only the first selected row. When dialogs are suppressed
    * the answer stays 0, which equals JOptionPane.OK_OPTION, so the row is removed.
    */
   public void deleteNonProjectRow() {
      // Ensure that any cell with focus is processed.
      nonProjectGrid.stopEditing();
      // Pending cell edits were stopped first, so the selection reflects the committed cells.
      int[] selection = nonProjectGrid.getSelectedRows(true);

      if (selection.length > 0) {
         int n = 0;
         String message = bundle.getString("NonProject_Delete_Msg");
         // Non-interactive runs skip the dialog and log the message instead.
         if (Util.isInteractive()) {
            n =
               JOptionPane.showOptionDialog(null, message,
                  bundle.getString("Confirm_NonProject_Delete"), JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.ERROR_MESSAGE, null, null, null);
         } else {
            // The log line records that the default answer was used.
            log.info(message + " : defaulting to OK due to dialog suppression");
         }

         // Any other answer, including closing the dialog, keeps the row.
         if (n == JOptionPane.OK_OPTION) {
            nonProjectCharges.remove(selection[0]);
            refreshNonProjectGrid();
            dataChanged = true;
         }
      }
   }

   /**
    * Moves each selected row one place up by swapping it with its upper neighbour; row 0 is left
    * in place. The selection array is updated in place and reapplied after each swap, so the
    * selection follows the rows.
    */
   public void moveNonProjectRowUp() {
      // Ensure that any cell with focus is processed.
      nonProjectGrid.stopEditing();
      int currentId = -1;
      int[] selectedIndices = nonProjectGrid.getSelectedRows(true);
      // Processes the selection in the order getSelectedRows returns it.
      for (int i = 0; i < selectedIndices.length; i++) {
         currentId = selectedIndices[i];
         // The top row cannot move up; the other selected rows are still processed.
         if (currentId == 0) {
            // We're okay if we selected the topmost item.
            continue;
         }
         // Swaps the row with the one above it through a temporary reference.
         NonProjectItem item = (NonProjectItem)nonProjectCharges.get(currentId);
         nonProjectCharges.set(currentId, nonProjectCharges.get(currentId - 1));
         nonProjectCharges.set(currentId - 1, item);
         // Example: row 3 moves to 2, so its selection entry becomes 2.
         selectedIndices[i] = (currentId - 1);
         // The updated selection is applied after every swap, not once at the end.
         nonProjectGrid.setSelectedRows(selectedIndices);
      }
      refreshNonProjectGrid();
      dataChanged = true;
   }

   /**
    * Moves each selected row one place down by swapping it with its lower neighbour, updating and
    * reapplying the selection after each swap.
    */
   public void moveNonProjectRowDown() {
      // Ensure that any cell with focus is processed.
      nonProjectGrid.stopEditing();
      int currentId = -1;
      int[] selectedIndices = nonProjectGrid.getSelectedRows(true);
      // Walks the selection from its last entry to its first. Example: rows 1 and 2 selected: row
      // 2 moves to 3 first, then row 1 moves to 2, so the two rows keep their order.
      for (int i = (selectedIndices.length - 1); i >= 0; --i) {
         currentId = selectedIndices[i];
         if (currentId == nonProjectCharges.size()) {
            continue;
         }
         // Swaps the row with the one below it through a temporary reference.
         NonProjectItem item = (NonProjectItem)nonProjectCharges.get(currentId);
         nonProjectCharges.set(currentId, nonProjectCharges.get(currentId + 1));
         nonProjectCharges.set(currentId + 1, item);
         // The selection entry follows the moved row.
         selectedIndices[i] = currentId + 1;
         nonProjectGrid.setSelectedRows(selectedIndices);
      }
      refreshNonProjectGrid();
      dataChanged = true;
   }

   /**
    * Replaces all charges with the system defaults. A non-empty list needs confirmation, which
    * suppressed dialogs give by default; an empty list is replaced without asking.
    */
   public void loadNonProjectDefaults() {
      // Delete the existing elements.
      boolean deleted = true;
      // deleted stays true for an empty or null list, so defaults load without a prompt.
      if (nonProjectCharges != null && nonProjectCharges.size() > 0) {
         deleted = false;
         int n = 0;
         String message = bundle.getString("NonProject_Defaults_Msg");
         // Non-interactive runs log the message and keep the answer 0, which equals OK_OPTION.
         if (Util.isInteractive()) {
            n =
               JOptionPane.showOptionDialog(null, message,
                  bundle.getString("Confirm_NonProject_Delete"), JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.ERROR_MESSAGE, null, null, null);
         } else {
            log.info(message + " : defaulting to OK due to dialog suppression");

         }

         // Only OK allows the replacement.
         if (n == JOptionPane.OK_OPTION) {
            deleted = true;
         }
      }

      // After confirmation the list is cleared in place, so the tracking object's vector is the
      // one that changes.
      if (deleted) {
         // The same vector object is kept; only its contents change.
         nonProjectCharges.clear();

         // Add the defaults.
         for(int i=0; i<NonProjectItem.defaultItems.length; i++) {
            nonProjectCharges.add(NonProjectItem.defaultItems[i]);
         }
         // Adds task ids to the newly loaded default charges.
         TimeTrackingObject.addNonProjectTaskIds(nonProjectCharges);
         refreshNonProjectGrid();
         dataChanged = true;
      }
   }

   /**
    * Repaints the rules grid and updates its buttons.
    */
   public void refreshRulesGrid() {
      // Repaints the grid and then recomputes the rule button states.
      timeRulesGrid.repaint();
      updateRuleButtons();
   }

   /**
    * Updates the state of the various buttons used to manage time rules.
    */
   public void updateRuleButtons() {
      // Only the first selected row counts; edit and delete need a selected rule and edit mode,
      // move up needs a row above, move down a row below.
      boolean enabled = (!isReadOnly());
      boolean act = false;
      int[] selection;
      boolean selected = false;
      TimeRuleItem o = null;
      int id = -1;
      
      // Reading the selected rule proves that the index points into the list.
      selection = timeRulesGrid.getSelectedRows(true);
      if (selection.length > 0) {
         selected = true;
         // Move up and move down are judged by this first selected row.
         id = selection[0];
         o = (TimeRuleItem)timeEntryRules.get(id);
      }
      
      // Delete, edit and move need both a selection and edit mode.
      if (selected && enabled) {
         act = true;
      }

      // Enable the check box appropriately.
      rulesPanel.setEnabled(enabled);
      timeRulesGrid.setEnabled(enabled);
      ruleInsertAction.setEnabled(enabled);

      // Without a selected rule, delete and edit stay disabled even in edit mode.
      if (o != null){
         ruleDeleteAction.setEnabled(act);
         ruleEditAction.setEnabled(act);
      } else {
         ruleDeleteAction.setEnabled(false);
         ruleEditAction.setEnabled(false);
      }
      
      // Example: with 4 rules and row 3 selected, move up is enabled and move down disabled
      // because 3 is not below 3.
      ruleMoveUpAction.setEnabled(act && (id > 0));
      // The upper bound is size - 1, so the last row cannot move down.
      ruleMoveDownAction.setEnabled(act && (id > -1) &&
               (id < timeEntryRules.size() - 1));
   }

   /**
    * Refreshes the time entry sets grid.
    */
   public void refreshSetsGrid() {
      timeRuleSetsGrid.repaint();
      updateSetButtons();
   }

   /**
    * Updates the state of the various buttons used to manage time rule sets.
    */
   public void updateSetButtons() {
      // The sets tab is usable only in edit mode with at least one rule. Time set checking also
      // needs at least one set and is cleared when there are none; the entry format option needs
      // time set checking to be selected.
      boolean enabled = (!isReadOnly());
      boolean act = false;
      boolean hasSets = false;
      int[] selection;
      TimeRuleSetItem o = null;
      int id = -1;

      // Sets are built from rules, so with no rules the whole tab is disabled even in edit mode.
      if (timeEntryRules.size() < 1) {
         enabled = false;
      }

      // hasSets controls the time set check below.
      if (!(timeEntryRuleSets.isEmpty())) {
         hasSets = true;
      }
      
      // Only the first selected set is considered.
      selection = timeRuleSetsGrid.getSelectedRows(true);
      if (selection.length > 0) {
         id = selection[0];
         o = (TimeRuleSetItem)timeEntryRuleSets.get(id);
      }
      
      // act needs a selection and the tab being usable.
      if (selection.length > 0 && enabled) {
         act = true;
      }

      // Enable the check box appropriately.
      setsPanel.setEnabled(enabled);
      timeRuleSetsGrid.setEnabled(enabled);
      // Inserting a set needs edit mode and at least one rule.
      setInsertAction.setEnabled(enabled);

      if (o != null) {
         setDeleteAction.setEnabled(act);
         setEditAction.setEnabled(act);
      } else {
         setDeleteAction.setEnabled(false);
         setEditAction.setEnabled(false);
      }
      
      setMoveUpAction.setEnabled(act && (id > 0));
      setMoveDownAction.setEnabled(act && (id > -1) &&
               (id < timeEntryRuleSets.size() - 1));
      // Enabled only when the tab is usable and there is at least one set.
      enableTimeSetCheck.setEnabled(enabled && hasSets);
      // Without sets the check is cleared; setSelected fires no action event, so
      // onTimeSetCheckToggled does not run.
      if (!(hasSets)) {
         enableTimeSetCheck.setSelected(hasSets);
      }
      
      // The same dependency setControlsEnabled applies.
      useEntryFormatCheck.setEnabled(enabled && enableTimeSetCheck.isSelected());
   }

   /**
    * Opens the rule dialog for a new rule at position -1 with the current rule list, the
    * non-project flag and the expected totals field. When accepted, the rule is inserted after the
    * first selected row, or appended, and then selected and scrolled into view.
    */
   public void insertTimeRule() {
      // Ensure that any cell with focus is processed.
      timeRulesGrid.stopEditing();

      // Create a new dialog for editing.
      int[] selection = timeRulesGrid.getSelectedRows(true);
      // A blank rule that receives the dialog's values once the user accepts.
      TimeRuleItem oRule = new TimeRuleItem();
      Field expected = null;
      // The expected totals field is resolved by its displayed name; "None" passes null.
      if (expectedTotalsCombo.getSelectedIndex() != 0) {
         expected = Util.getSandbox().getFieldListProvider(6).findField(
            expectedTotalsCombo.getSelectedItem().toString(), null);
      }

      // Position -1 marks a new rule that is not yet in the list.
      MinMaxTimeRulesDialog ruleDlg =
         new MinMaxTimeRulesDialog(timeEntryRules, -1, oRule, enableNonProjectCheck.isSelected(), expected);
            
      // Run it to make the user edit the values.
      ruleDlg.show();

      // Was the edit successful?
      if (ruleDlg.getFieldData() == 1) {
         // Copies into the blank rule object, not the dialog's own item.
         oRule.copyFrom(ruleDlg.getRuleItem());
         // Inserting after a selection keeps the selection on the new row.
         if (selection.length > 0) {
            // Example: with row 2 selected the new rule goes in at 3, and row 3 becomes the
            // selection.
            selection[0]++;
            timeEntryRules.add(selection[0], oRule);
            refreshRulesGrid();
            timeRulesGrid.setSelectedRows(selection);
            timeRulesGrid.scrollToCell(selection[0], 0);
         } else {
            // With no selection the rule is appended and the last row is selected.
            timeEntryRules.add(oRule);
            int[] newSel = new int[1];
            newSel[0] = timeEntryRules.size() - 1;
            refreshRulesGrid();
            timeRulesGrid.setSelectedRows(newSel);
            timeRulesGrid.scrollToCell(newSel[0], 0);
         }
         // A confirmed dialog also turns on non-project tracking.
         if (ruleDlg.isConfirmed()) {
            // Force the selection of the non-project tasks checks.
            enableNonProjectCheck.setSelected(true);
         }
      }
   }

   /**
    * Opens the set dialog for a new set at position -1 with the current sets and rules. When
    * accepted, the set is inserted after the first selected row, or appended, then selected and
    * scrolled into view.
    */
   public void insertTimeRuleSet() {
      // Ensure that any cell with focus is processed.
      timeRuleSetsGrid.stopEditing();

      // Create a new dialog for editing.
      int[] selection = timeRuleSetsGrid.getSelectedRows(true);
      TimeRuleSetItem rSet = new TimeRuleSetItem();
      // The dialog receives both lists so the new set can be built from the existing rules.
      TimeRuleSetDialog ruleSetDlg =
         new TimeRuleSetDialog(timeEntryRuleSets, timeEntryRules, -1, rSet);

      ruleSetDlg.show();

      // Was the edit successful?
      if (ruleSetDlg.getFieldData() == 1) {
         // Copies the dialog's set into the new object before it joins the list.
         rSet.loadFrom(ruleSetDlg.getRuleSet());
         if (selection.length > 0) {
            selection[0]++;
            timeEntryRuleSets.add(selection[0], rSet);
            refreshSetsGrid();
            timeRuleSetsGrid.setSelectedRows(selection);
            timeRuleSetsGrid.scrollToCell(selection[0], 0);
         } else {
            timeEntryRuleSets.add(rSet);
            int[] newSel = new int[1];
            newSel[0] = timeEntryRuleSets.size() - 1;
            refreshSetsGrid();
            timeRuleSetsGrid.setSelectedRows(newSel);
            timeRuleSetsGrid.scrollToCell(newSel[0], 0);
         }
      }
   }

   /**
    * Invoked when the current time entry rule needs to be edited.
    */
   public void editTimeRule() {
      // A double click calls this too, so the method itself refuses to edit in read-only mode.
      if (isReadOnly()) {
         return;
      }
      // Ensure that any cell with focus is processed.
      timeRulesGrid.stopEditing();
      int[] selection = timeRulesGrid.getSelectedRows(true);
      if (selection.length > 0) {
         // Only the first selected rule is edited.
         int rulePos = selection[0];
         // The rule is updated in place with copyFrom, so sets holding this same object see the
         // change; the sets grid is repainted below.
         TimeRuleItem oRule = (TimeRuleItem)timeEntryRules.get(rulePos);

         // Create a new dialog for editing.
         Field expected = null;
         // The expected totals field is resolved the same way as in insertTimeRule.
         if (expectedTotalsCombo.getSelectedIndex() != 0) {
            expected = Util.getSandbox().getFieldListProvider(6).findField(
               expectedTotalsCombo.getSelectedItem().toString(), null);
         }
         MinMaxTimeRulesDialog ruleDlg = new MinMaxTimeRulesDialog(timeEntryRules, rulePos, oRule, enableNonProjectCheck.isSelected(), expected);

         // Run it to make the user edit the values.
         ruleDlg.show();

         // Was the edit successful?
         if (ruleDlg.getFieldData() == 1) {
            // A confirmed dialog turns on non-project tracking before the values are copied.
            if (ruleDlg.isConfirmed()) {
               enableNonProjectCheck.setSelected(true);
            }
            // Copies the dialog's result into the existing rule object.
            oRule.copyFrom(ruleDlg.getRuleItem());
            refreshRulesGrid();
            // Rule names appear in the sets grid, so it is repainted as well.
            timeRuleSetsGrid.repaint(); // Present new names on the sets grid.
            onEdited(true);
         }
      }
   }

   /**
    * Same read-only guard and in-place update as editTimeRule, for the first selected set.
    */
   public void editTimeRuleSet() {
      // A double click reaches here too, so read-only mode is refused.
      if (isReadOnly()) {
         return;
      }
      // Ensure that any cell with focus is processed.
      timeRuleSetsGrid.stopEditing();
      int[] selection = timeRuleSetsGrid.getSelectedRows(true);
      if (selection.length > 0) {
         int setPos = selection[0];
         TimeRuleSetItem rSet = (TimeRuleSetItem)timeEntryRuleSets.get(setPos);

         // Create a new dialog for editing.
         TimeRuleSetDialog ruleSetDlg =
            new TimeRuleSetDialog(timeEntryRuleSets, timeEntryRules, setPos, rSet);

         // Run it to make the user edit the values.
         ruleSetDlg.show();

         // Was the edit successful?
         if (ruleSetDlg.getFieldData() == 1) {
            // Copies the dialog's set into the existing set object, keeping its position in the
            // list.
            rSet.loadFrom(ruleSetDlg.getRuleSet());
            refreshSetsGrid();
            onEdited(true);
         }
      }
   }

   /**
    * Deletes the current time entry rule.
    */
   public void deleteTimeRule() {
      // Deletes the first selected rule unless any set contains it; in that case an error is shown
      // and nothing is removed.
      int[] selection = timeRulesGrid.getSelectedRows(true);
      if (selection.length > 0) {
         int rulePos = selection[0];
         TimeRuleItem oRule = (TimeRuleItem)timeEntryRules.get(rulePos);
         // Every set is checked; one match is enough to refuse.
         for (int i = 0; i < timeEntryRuleSets.size(); i++) {
            TimeRuleSetItem oSet = (TimeRuleSetItem)timeEntryRuleSets.get(i);
            // containsRule decides the match, whether by identity or by key.
            if (oSet.containsRule(oRule) == true) {
               MessageDialog
                  .showMessage(bundle.getString("Cannot_delete_time_rule_nIt"), JOptionPane.ERROR_MESSAGE);
               return;
            }
         }
         // Removed by position, so the sets grid is repainted to update its rule names.
         timeEntryRules.remove(rulePos);
         refreshRulesGrid();
         timeRuleSetsGrid.repaint(); // Present new names on the sets grid.
      }
   }

   /**
    * Removes the first selected set without confirmation; rules are not affected.
    */
   public void deleteTimeRuleSet() {
      int[] selection = timeRuleSetsGrid.getSelectedRows(true);
      if (selection.length > 0) {
         int ruleSetPos = selection[0];
         // Removed by position; only the first selected set is removed.
         timeEntryRuleSets.remove(ruleSetPos);
         refreshSetsGrid();
      }
   }

   /**
    * Moves the currently selected time entry rule up.
    */
   public void moveTimeRuleUp() {
      // Ensure that any cell with focus is processed.
      timeRulesGrid.stopEditing();
      // Only the first selected rule moves; move up is enabled only when that row is above 0.
      int ruleId = -1;
      int[] selection = timeRulesGrid.getSelectedRows(true);
      if (selection.length > 0) {
         ruleId = selection[0];
      }
      // The top row stays in place.
      if (ruleId == 0) {
         // We're okay if we selected the topmost item.
         return;
      }
      // Swaps with the rule above, then keeps the moved rule selected.
      TimeRuleItem item = (TimeRuleItem)timeEntryRules.get(ruleId);
      timeEntryRules.set(ruleId, timeEntryRules.get(ruleId - 1));
      timeEntryRules.set(ruleId - 1, item);
      // The selection follows the moved rule.
      selection[0] = ruleId - 1;
      timeRulesGrid.setSelectedRows(selection);
      refreshRulesGrid();
   }

   /**
    * Same swap as moveTimeRuleUp, applied to the first selected set.
    */
   public void moveTimeRuleSetUp() {
      // Ensure that any cell with focus is processed.
      timeRuleSetsGrid.stopEditing();
      int ruleSetId = -1;
      int[] selection = timeRuleSetsGrid.getSelectedRows(true);
      if (selection.length > 0) {
         ruleSetId = selection[0];
      }
      if (ruleSetId == 0) {
         // We're okay if we selected the topmost item.
         return;
      }
      // Swaps with the set above through a temporary reference.
      TimeRuleSetItem setItem = (TimeRuleSetItem)timeEntryRuleSets.get(ruleSetId);
      timeEntryRuleSets.set(ruleSetId, timeEntryRuleSets.get(ruleSetId - 1));
      timeEntryRuleSets.set(ruleSetId - 1, setItem);
      selection[0] = ruleSetId - 1;
      timeRuleSetsGrid.setSelectedRows(selection);
      refreshSetsGrid();
   }

   /**
    * Moves the currently selected time entry rule down.
    */
   public void moveTimeRuleDown() {
      // Ensure that any cell with focus is processed.
      timeRulesGrid.stopEditing();
      // Only the first selected rule moves; move down is enabled only when that row is above the
      // last.
      int ruleId = -1;
      int[] selection = timeRulesGrid.getSelectedRows(true);
      if (selection.length > 0) {
         ruleId = selection[0];
      }
      if (ruleId == timeEntryRules.size()) {
         return;
      }
      // Swaps with the rule below, then selects the moved rule.
      TimeRuleItem item = (TimeRuleItem)timeEntryRules.get(ruleId);
      timeEntryRules.set(ruleId, timeEntryRules.get(ruleId + 1));
      timeEntryRules.set(ruleId + 1, item);
      selection[0] = ruleId + 1;
      timeRulesGrid.setSelectedRows(selection);
      refreshRulesGrid();
   }

   /**
    * Same swap as moveTimeRuleDown, applied to the first selected set.
    */
   public void moveTimeRuleSetDown() {
      // Ensure that any cell with focus is processed.
      timeRuleSetsGrid.stopEditing();
      int ruleSetId = -1;
      int[] selection = timeRuleSetsGrid.getSelectedRows(true);
      if (selection.length > 0) {
         ruleSetId = selection[0];
      }
      if (ruleSetId == timeEntryRules.size()) {
         return;
      }
      // Swaps with the set below through a temporary reference.
      TimeRuleSetItem item = (TimeRuleSetItem) timeEntryRuleSets.get(ruleSetId);
      timeEntryRuleSets.set(ruleSetId, timeEntryRuleSets.get(ruleSetId + 1));
      timeEntryRuleSets.set(ruleSetId + 1, item);
      selection[0] = ruleSetId + 1;
      timeRuleSetsGrid.setSelectedRows(selection);
      refreshSetsGrid();
   }

   /**
    * Repaints the day definition grid and then updates its delete action.
    */
   public void refreshDayDefs() {
      dayDefsGrid.repaint();
      updateDayDefButtons();
   }

   /**
    * Updates the state of the buttons used to manage day definitions.
    */
   public void updateDayDefButtons() {
      // Only delete is managed here; it needs edit mode, a selected row and a row index above 0.
      boolean enabled = (!isReadOnly());
      boolean act = false;
      boolean selected = false;
      int[] selection = null;
      DayDefItem o = null;
      int id = -1;
      // An empty list disables the tab's panel and grid.
      if (dayDefs.size() < 1) {
         enabled = false;
      }

      // Enable the check box appropriately.
      dayDefsPanel.setEnabled(enabled);
      dayDefsGrid.setEnabled(enabled);

      // Only the first selected row is considered.
      selection = dayDefsGrid.getSelectedRows(true);
      if (selection.length > 0) {
         selected = true;
         id = selection[0];
         o = (DayDefItem)dayDefs.get(id);
      }
      if (selected && enabled) {
         act = true;
      }

      // The first day definition cannot be deleted.
      if ((o != null) && (id > 0)) {
         // Row 0 is excluded so the first span, which starts the day, cannot be removed.
         dayDefDeleteAction.setEnabled(act);
      } else {
         dayDefDeleteAction.setEnabled(false);
      }
   }

   /**
    * Deletes the first selected row unless it is row 0. The row above takes over the deleted row's
    * end hour, so the spans stay contiguous. Example: spans 0-4, 4-8 and 8-24; deleting row 1
    * leaves 0-8 and 8-24.
    */
   public void deleteDayDef() {
      int[] selection = dayDefsGrid.getSelectedRows(true);
      // Row 0 cannot be deleted, matching updateDayDefButtons.
      if ((selection.length > 0) && (selection[0] > 0)) {
         // Keeps the spans contiguous: the previous span's end moves to the deleted span's end.
         DayDefItem oPreviousDef = (DayDefItem)dayDefs.get(selection[0] - 1);
         // The deleted row's end hour is read before it is removed.
         oPreviousDef.setEndHour(((DayDefItem)dayDefs.get(selection[0])).getEndHour());
         dayDefs.remove(selection[0]);
         refreshDayDefs();
      }
   }

   /**
    * Enables the four alert checks in edit mode and reloads them from the tracking object's
    * overview config each time the overview tab is refreshed.
    */
   public void updateOverviewChecks() {
      boolean enabled = (!isReadOnly());
      showIssueAlertsCheck.setEnabled(enabled);
      showTimesheetAlertsCheck.setEnabled(enabled);
      showManagedAlertsCheck.setEnabled(enabled);
      showAssignmentAlertsCheck.setEnabled(enabled);

      // The checks are loaded from the tracking object each time the tab is shown; the check
      // listeners keep the tracking object current.
      if (trackingObject != null) {
         // setSelected fires no action events, so reloading does not call the listeners that write
         // the config.
         showIssueAlertsCheck.setSelected(trackingObject.getOverviewConfig().getShowIssueAlerts());
         showTimesheetAlertsCheck.setSelected(trackingObject.getOverviewConfig().getShowTimesheetAlerts());
         showManagedAlertsCheck.setSelected(trackingObject.getOverviewConfig().getShowManagedProjectAlerts());
         showAssignmentAlertsCheck.setSelected(trackingObject.getOverviewConfig().getShowAssignmentProjectAlerts());
      }
   }

   /**
    * Returns the title of the time tracking plugin.
    * 
    * @param obj ignored
    * @return title
    */
   @Override
   public String getTitleFor(PersistentObject obj) {
      // The object argument is ignored; every object gets the panel's title.
      return getTitle();
   }

   @Override
   public String getTitle() {
      return bundle.getString("Time_Tracking_data");
   }

   /**
    * Reloads the calendar choices and the time tracking data when not in edit mode.
    * Implementation of SetupPlugin.update().
    */
   @Override
   public void refresh() {
      // Outside edit mode, rebuilds the calendar choices, reloads the data read-only, initializes
      // the approval triggers and refreshes the manager list. In edit mode nothing is reloaded, so
      // unsaved edits stay.
      try {
         // In edit mode the working data must not be replaced by the committed data.
         if (setupComponent.isEditMode() == false) {
            // The calendar combo is rebuilt so that fiscal calendars added elsewhere appear.
            calendarCombo.removeAllItems();
            calendarCombo.addItem(bundle.getString("_Standard_1"));
            for (FiscalTimeScale aTimeScale : (Iterable<FiscalTimeScale>) Util.getSandbox().getFiscalTimeScales()) {
               if (isUsableCalendar(aTimeScale)) {
                  calendarCombo.addItem(aTimeScale.getName());
               }
            }
            
            // Refresh the controls, forcing the load of any data contained therein.
            loadTimeTracking(false);
            
            // Runs after the load, so the trigger tab receives the newly loaded field updaters.
            approvalTriggersPanel.initialize(sandbox, this, trackingObject.getFieldUpdaters());
            refreshApprovalList();
         }
      } catch (Throwable e) {
         // Load failures are reported, not thrown, so the setup component keeps running.
         ErrorProcessing.reportException(e, "Problem loading Time Tracking object.");
      }
   }

   /**
    * Handlers used by the listeners.
    */
   public static boolean checkLockDate(TimeTrackingPanel tmp) {
      // Lets anonymous listeners call the private validateLockDate.
      return tmp.validateLockDate();
   }

   public static void onAddManagerClicked(TimeTrackingPanel tmp, ActionEvent e) {
      tmp.addApprovalManager(e);
   }

   public static void onRemoveManagerClicked(TimeTrackingPanel tmp, ActionEvent e) {
      tmp.removeApprovalManager(e);
   }

   public static ExtJList getApprovalList(TimeTrackingPanel tmp) {
      return tmp.approvalList;
   }

   public static ExtJButton getRemoveManagerButton(TimeTrackingPanel tmp) {
      return tmp.removeManagerButton;
   }

   //  access to variables for the listeners and inner classes
   public static Log getLog() {
      return log;
   }

   /**
    * Sets the panel's data-changed flag and returns the value given.
    */
   public static boolean setDirty(TimeTrackingPanel tmp, boolean dirty) {
      tmp.dataChanged = dirty;
      return dirty;
   }

   public static GridColHeaderInfo[] getNonProjectColumnHeaders() {
      return nonProjectColumnHeaders;
   }

   public static Sandbox getSandbox(TimeTrackingPanel tmp) {
      return tmp.sandbox;
   }

   public static TimeRulesGrid getRulesGrid(TimeTrackingPanel tmp) {
      return tmp.timeRulesGrid;
   }

   public static PopupMenuComboBox getExpectedTotalsCombo(TimeTrackingPanel tmp) {
      return tmp.expectedTotalsCombo;
   }

   public static PopupMenuCheckBox getEnableNonProjectCheck(TimeTrackingPanel tmp) {
      return tmp.enableNonProjectCheck;
   }

   public static GridColHeaderInfo[] getRuleColumnHeaders() {
      return ruleColumnHeaders;
   }

   public static TimeRuleSetsGrid getSetsGrid(TimeTrackingPanel tmp) {
      return tmp.timeRuleSetsGrid;
   }

   public static GridColHeaderInfo[] getSetColumnHeaders() {
      return setColumnHeaders;
   }

   public static GridColHeaderInfo[] getDayDefColumnHeaders() {
      return dayDefColumnHeaders;
   }

   // The grid used to edit the non-project tracking charges.
   class NonProjectGrid extends PopupMenuGrid implements GridSelectionListener {
      /**
       * The non-project grid, named for automation, with no frozen columns and multiple-interval
       * selection.
       */
      public NonProjectGrid() {
         super(null, null, null);
         setGridName("gridNonProjectTasks");
         setFrozenColumnCount(0);
         setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      }

      @Override
      public void onSelectionChanged(GridSelectionEvent event) {
         // Only selection events of type 4 refresh the buttons; other event types are ignored.
         if (event.type == 4) {
            updateNonProjectButtons();
         }
      }

      @Override
      public void configureRenderer(int r, int c, GridCellRendererInfo gcri) {
         super.configureRenderer(r, c, gcri);
      }
   }

   // The data model of the grid used to edit the non-project tracking charges.
   class NonProjectGridModel implements GridDataModel {
      /**
       * Set by exitEditMode and enterEditMode; when true, no cell can be edited.
       */
      private boolean readOnly;

      /**
       * New models start editable; buildMenus soon switches them to read-only through
       * exitEditMode.
       */
      public NonProjectGridModel() {
         setReadOnly(false);
      }
      
      public boolean isReadOnly() {
         return readOnly;
      }
      
      public void setReadOnly(boolean readOnly) {
         this.readOnly = readOnly;
      }

      @Override
      public int getNumRows() {
         // A null or empty list shows no rows.
         int numRows = 0;
         if ((nonProjectCharges != null) && (nonProjectCharges.isEmpty() == false)) {
            numRows = nonProjectCharges.size();
         }
         return numRows;
      }

      @Override
      public int getNumColumns() {
         // Must stay equal to the length of the non-project header array.
         return 5;
      }

      @Override
      public boolean clear(int row, int col) {
         return false;
      }

      @Override
      public boolean isCellEditable(int row, int col) {
         // Every column is editable outside read-only mode.
         return (isReadOnly() == false);
      }

      @Override
      public boolean setCellValue(Object value, int row, int col) {
         // Column 0 sets the code unchecked; column 1 applies the name rules; column 2 sets the
         // hours key; Boolean values set the flags in columns 3 and 4. Apart from the name
         // rejections, the method marks the panel modified and the data changed, even when a
         // rename is cancelled.
         NonProjectItem nonProjectItem = (NonProjectItem)nonProjectCharges.get(row);

         // Text values go to columns 0 to 2 and Boolean values to columns 3 and 4.
         if (value instanceof String) {
            // Codes are stored as typed; duplicates and empty codes are caught later in
            // validateEntries.
            if (col == 0) {
               nonProjectItem.setCode((String)value);
            }
            if (col == 1) {
               // Get the size of the project name as this has a limit.
               int maxIdLen = TaskTableDef.nameCol.getColLength();
               String resolvedName = ((String)value).trim();
               // Renaming a charge that already has a name needs confirmation. An empty name is
               // rejected, and a name that is too long is cut to the limit, with the confirmation
               // text then stating that limit. Example: limit 10, a 14-character name becomes its
               // first 10 characters.
               if (nonProjectItem.getName().length() > 0) {
                  String message = bundle.getString("NonProject_Update_Msg");
                  if (resolvedName.length() == 0) {
                     MessageDialog.showBundleMessage(bundle, "Non_project_names_must_not", JOptionPane.ERROR_MESSAGE);
                     return false;
                  } else if (resolvedName.length() > maxIdLen) {
                     // The too-long pattern replaces the plain update message, filled in with the
                     // limit.
                     String pattern = bundle.getString("NonProject_Update_Msg_Name_too_long");
                     message = MessageFormat.format(pattern, new Object[] {Integer.toString(maxIdLen)});
                     resolvedName = resolvedName.substring(0, maxIdLen);
                  }

                  // Ask for confirmation before renaming an existing entry.
                  int n = 0;
                  // Without interaction the answer stays 0, which equals OK_OPTION, so the rename
                  // goes ahead.
                  if (Util.isInteractive()) {
                     n =
                        JOptionPane.showOptionDialog(null, message, bundle
                           .getString("Confirm_NonProject_Update"), JOptionPane.OK_CANCEL_OPTION,
                           JOptionPane.ERROR_MESSAGE, null, null, null);
                  } else {
                     log.info(message + " : defaulting to OK due to dialog suppression");
                  }

                  // Cancelling keeps the old name, but the method still returns true below.
                  if (n == JOptionPane.OK_OPTION) {
                     nonProjectItem.setName(resolvedName);
                  }
               } else {
                  // Do not trim silently; inform the user.
                  if (resolvedName.length() == 0) {

                     MessageDialog.showBundleMessage(bundle, "Non_project_names_must_not", JOptionPane.ERROR_MESSAGE);
                     return false;
                  }

                  // A first name that is too long is cut and the user is told the limit; no
                  // confirmation is asked.
                  if (resolvedName.length() > maxIdLen) {
                     resolvedName = resolvedName.substring(0, maxIdLen);
                     MessageDialog.showFormattedMessage(bundle, "NonProject_Name_truncated",
                                     new Object[] {Integer.toString(maxIdLen)}, JOptionPane.ERROR_MESSAGE);
                  }

                  nonProjectItem.setName(resolvedName);
               }
            } else if (col == 2) {
               // The third column stores the charge's hours key.
               nonProjectItem.setHoursKey((String)value);
            }
         } else if (value instanceof Boolean) {
            if (col == 3) {
               // Column 3 is the enabled flag and column 4 the visible flag.
               nonProjectItem.setEnabled(((Boolean)value).booleanValue());
            } else if (col == 4) {
               nonProjectItem.setVisible(((Boolean)value).booleanValue());
            }
         }
         // Any accepted value counts as both an edit and a data change for the commit.
         onEdited(true);
         setDirty(TimeTrackingPanel.this, true);

         // Indicate that the value has been changed.
         return true;
      }

      @Override
      public Object getRowHeaderValue(int row) {
         return "";
      }

      @Override
      public Object getColumnHeaderValue(int col) {
         // Out-of-range columns get an empty header instead of an array index error.
         return (col >= 0 && col < getNumColumns() ? getNonProjectColumnHeaders()[col].text : "");
      }
      
      @Override
      public HelpInfo getColumnHeaderHelpInfo(int col) {
         // Help comes from the same header entry; out-of-range columns have none.
         return (col >= 0 && col < getNumColumns() ? new HelpInfo(getNonProjectColumnHeaders()[col]) : null);
      }

      @Override
      public Object getCellValue(int row, int col) {
         // The row index is used directly on the list; getNumRows bounds it for the grid.
         NonProjectItem b = (NonProjectItem)nonProjectCharges.get(row);
         if (col == 0) {
            return b.getCode();
         } else if (col == 1) {
            return b.getName();
         } else if (col == 2) {
            return b.getHoursKey();
         } else if (col == 3) {
            // The flags are returned as Boolean objects so the grid shows them as check values.
            return new Boolean(b.isEnabled());
         } else if (col == 4) {
            return new Boolean(b.isVisible());
         }
         return "";
      }
   }

   // The following class defines the grid used to edit the daily minimums and max
   // time entry rules.
   class TimeRulesGridModel implements GridDataModel {
      /**
       * The rules model reads timeEntryRules directly; its cells are shown only, and changes go
       * through the rule dialogs or the limit cell buttons.
       */
      public TimeRulesGridModel() {
      }

      @Override
      public int getNumRows() {
         int numRows = 0;
         if ((timeEntryRules != null) && (timeEntryRules.isEmpty() == false)) {
            numRows = timeEntryRules.size();
         }
         return numRows;
      }

      @Override
      public int getNumColumns() {
         // Must stay equal to the length of the rule header array.
         return 8;
      }

      @Override
      public boolean clear(int row, int col) {
         return false;
      }

      @Override
      public boolean isCellEditable(int row, int col) {
         // No rule cell is editable in place; the button editor for columns 6 and 7 opens the rule
         // dialog instead.
         return false;
      }

      @Override
      public boolean setCellValue(Object value, int row, int col) {
         // An empty offset keeps this 0, so empty text stores offset 0.
         int tmpInt = 0;
         boolean blnError = false;
         // All values are treated as text; the limit and offset columns are parsed from it.
         String tmpString = (String)value;
         TimeRuleItem minMaxItem = (TimeRuleItem)timeEntryRules.get(row);

         if (col == 0) {
            minMaxItem.setName(tmpString);
         } else if (col == 1) {
            minMaxItem.setDescription(tmpString);
         } else if (col == 6) {
            // The limit object is parsed in place and then set back on the rule; parse2 returning
            // 0 means failure.
            FieldWorkLimitData tmpLimit = minMaxItem.getStartLimit();
            if ((tmpString != null) && (tmpString.length() > 0)) {
               // A failed parse shows the format help and focuses the cell again.
               if (tmpLimit.parse2(tmpString, null) == 0) {
                  MessageDialog.showMessage(bundle.getString("Error_parsing_minimum_limits_n") +
                     bundle.getString("Ensure_that_each_limit_format") + 
                     bundle.getString("and_effort_is_of_smaller_units") + 
                     bundle.getString("_ie_2_h_d_5_d_w_52_w_y_"), JOptionPane.ERROR_MESSAGE);
                  getRulesGrid(TimeTrackingPanel.this).focusCell(row, col);
                  return false;
               }
            }
            // Empty text skips parsing, so the existing limit is set back unchanged.
            minMaxItem.setStartLimit(tmpLimit);
         } else if (col == 7) {
            FieldWorkLimitData tmpLimit = minMaxItem.getEndLimit();
            if ((tmpString != null) && (tmpString.length() > 0)) {
               if (tmpLimit.parse2(tmpString, null) == 0) {
                  MessageDialog.showMessage(bundle.getString("Error_parsing_maximum_limits_n") +                     
                     bundle.getString("Ensure_that_each_limit_format") + 
                     bundle.getString("and_effort_is_of_smaller_units") + 
                     bundle.getString("_ie_2_h_d_5_d_w_52_w_y_1"), JOptionPane.ERROR_MESSAGE);
                  getRulesGrid(TimeTrackingPanel.this).focusCell(row, col);
                  return false;
               }
            }
            minMaxItem.setEndLimit(tmpLimit);
         } else if (col == 4) {
            // An empty offset counts as zero.
            if ((tmpString != null) && (tmpString.length() > 0)) {
               // Offsets must be non-negative integers: "3" stores 3, while "-1" or "x" shows an
               // error.
               try {
                  tmpInt = Integer.parseInt(tmpString);
                  if (tmpInt < 0) {
                     blnError = true;
                  }
               } catch (NumberFormatException ex) {
                  blnError = true;
               }
            }
            if (blnError) {
               MessageDialog.showMessage(bundle.getString("Start_offset_must_be_a_valid"), JOptionPane.ERROR_MESSAGE);
               return false;
            }
            // The start offset is stored as the start unit.
            minMaxItem.setStartUnit(tmpInt);
         } else if (col == 5) {
            // An empty offset counts as zero.
            if ((tmpString != null) && (tmpString.length() > 0)) {
               try {
                  tmpInt = Integer.parseInt(tmpString);
                  if (tmpInt < 0) {
                     blnError = true;
                  }
               } catch (NumberFormatException ex) {
                  blnError = true;
               }
            }
            if (blnError) {
               MessageDialog.showMessage(bundle.getString("Stop_offset_must_be_a_valid"), JOptionPane.ERROR_MESSAGE);
               return false;
            }
            // The stop offset is stored as the end unit, with the same rules as the start offset.
            minMaxItem.setEndUnit(tmpInt);
         }
         // Columns 2 and 3 fall through without a change but still mark the panel modified.
         onEdited(true);

         // Indicate that the value has been changed.
         return true;
      }

      @Override
      public Object getRowHeaderValue(int row) {
         return "";
      }

      @Override
      public Object getColumnHeaderValue(int col) {
         return (col >= 0 && col < getNumColumns() ? getRuleColumnHeaders()[col].text : "");
      }      
      
      @Override
      public HelpInfo getColumnHeaderHelpInfo(int col) {
         return (col >= 0 && col < getNumColumns() ? new HelpInfo(getRuleColumnHeaders()[col]) : null);
      }
      
      @Override
      public Object getCellValue(int row, int col) {
         TimeRuleItem b = (TimeRuleItem)timeEntryRules.get(row);
         if (col == 0) {
            return b.getName();
         } else if (col == 1) {
            return b.getDescription();
         } else if (col == 2) {
            int n = b.getEnforcement();
            // The stored codes index the label arrays directly: the dialog writes the basis
            // (Field / Rule Values) as the enforcement and the rule type as the source.
            return TimeRuleItem.SOURCE_LABELS[n];
         } else if (col == 3) {
            int n = b.getSource();
            return TimeRuleItem.ENFORCEMENT_LABELS[n];
         } else if (col == 4) {
            // Offsets are shown as plain integer strings.
            return String.valueOf(b.getStartUnit());
         } else if (col == 5) {
            return String.valueOf(b.getEndUnit());
         } else if (col == 6) {
            return b.getStartLabel();
         } else if (col == 7) {
            return b.getEndLabel();
         }
         return "";
      }
   }
   
   /**
    * The sets model reads timeEntryRuleSets directly. Name and description can be set through
    * setCellValue, and column 2 shows the set's rule names.
    */
   class TimeRuleSetsGridModel implements GridDataModel {
      public TimeRuleSetsGridModel() {
      }

      @Override
      public int getNumRows() {
         int numRows = 0;
         if ((timeEntryRuleSets != null) && (timeEntryRuleSets.isEmpty() == false)) {
            numRows = timeEntryRuleSets.size();
         }
         return numRows;
      }

      @Override
      public int getNumColumns() {
         return 3;
      }

      @Override
      public boolean clear(int row, int col) {
         return false;
      }

      @Override
      public boolean isCellEditable(int row, int col) {
         // No set cell is editable in place; sets are changed through the set dialog.
         return false;
      }

      @Override
      public boolean setCellValue(Object value, int row, int col) {
         String tmp = (String)value;
         TimeRuleSetItem rsItem = (TimeRuleSetItem)timeEntryRuleSets.get(row);

         if (col == 0) {
            // Only columns 0 and 1 are handled here; the rule list changes only through the
            // dialog.
            rsItem.setName(tmp);
         } else if (col == 1) {
            rsItem.setDescription(tmp);
         }
         onEdited(true);

         // Indicate that the value has been changed.
         return true;
      }

      @Override
      public Object getRowHeaderValue(int row) {
         return "";
      }

      @Override
      public Object getColumnHeaderValue(int col) {
         return (col >= 0 && col < getNumColumns() ? getSetColumnHeaders()[col].text : "");
      }

      @Override
      public HelpInfo getColumnHeaderHelpInfo(int col) {
         return (col >= 0 && col < getNumColumns() ? new HelpInfo(getSetColumnHeaders()[col]) : null);
      }

      @Override
      public Object getCellValue(int row, int col) {
         TimeRuleSetItem b = (TimeRuleSetItem)timeEntryRuleSets.get(row);
         if (col == 0) {
            return b.getName();
         } else if (col == 1) {
            return b.getDescription();
         } else if (col == 2) {
            // Shows the names of the set's rules; editing a rule repaints this grid so names stay
            // current.
            return b.getRuleNames();
         }
         return "";
      }
   }
   
   /**
    * The day definitions model reads dayDefs directly. Rows are contiguous hour spans from start
    * hour to end hour, each with a day factor; the start hour column is never editable.
    */
   class DayDefsGridModel implements GridDataModel {
      private boolean readOnly;

      public DayDefsGridModel() {
         setReadOnly(false);
      }
      
      public boolean isReadOnly() {
         return readOnly;
      }

      public void setReadOnly(boolean readOnly) {
         this.readOnly = readOnly;
      }
      
      @Override
      public int getNumRows() {
         int numRows = 0;
         if ((dayDefs != null) && (dayDefs.isEmpty() == false)) {
            numRows = dayDefs.size();
         }
         return numRows;
      }

      @Override
      public int getNumColumns() {
         return 3;
      }

      @Override
      public boolean clear(int row, int col) {
         return false;
      }

      @Override
      public boolean isCellEditable(int row, int col) {
         // In edit mode only the end hour and factor columns are editable; column 0 is derived
         // from the row above.
         if (isReadOnly()) {
            return false;
         } else if (col == 0) {
            return false;
         }
         return true;
      }

      @Override
      public boolean setCellValue(Object value, int row, int col) {
         int tmpInt = -1;
         double tmpDouble = -1.0;
         boolean blnError = false;
         // Values arrive as text and are parsed per column.
         String tmpString = (String)value;
         DayDefItem oDayDef = (DayDefItem)dayDefs.get(row);

         // The end hour must be an integer from 0 to 24 and not below the row's start hour.
         if (col == 1) {
            try {
               // A non-number raises NumberFormatException, which is handled as invalid input.
               tmpInt = Integer.parseInt(tmpString);
               // Example: in a row starting at 8, 6 or 25 is rejected while 12 is accepted.
               if ((tmpInt < 0) || (tmpInt > 24) || (tmpInt < oDayDef.getStartHour())) {
                  blnError = true;
               }
            } catch (NumberFormatException ex) {
               blnError = true;
            }
            if (blnError) {
               MessageDialog.showMessage(bundle.getString("Up_to_Hour_must_be_a_valid") + 
                  bundle.getString("and_must_be_greater_than_the"), JOptionPane.ERROR_MESSAGE);
               return false;
            }
            // Stored before the rows below are adjusted.
            oDayDef.setEndHour(tmpInt);

            // Delete all following rows that the new end hour covers.
            if (tmpInt <= 24) {
               // With rows below, each following row whose end hour is at or below the new end is
               // removed, and the first remaining row starts at the new end. Example: 0-8, 8-12,
               // 12-24 with row 0's end set to 12 becomes 0-12, 12-24.
               if (dayDefs.size() > (row + 1)) {
                  boolean blnDone = false;
                  while (!(blnDone)) {
                     // Always looks at the row just below, since removals shift the rows up.
                     DayDefItem oNextDef = (DayDefItem)dayDefs.get(row + 1);
                     // A span that the new end fully covers is removed.
                     if (oNextDef.getEndHour() <= tmpInt) {
                        dayDefs.remove(row + 1);

                        // Are we finished deleting rows yet?
                        if (dayDefs.size() <= (row + 1)) {
                           blnDone = true;
                        }
                     } else {
                        // The first span that extends past the new end starts where the edited
                        // span now ends.
                        oNextDef.setStartHour(tmpInt);
                        blnDone = true;
                     }
                  }
                  refreshDayDefs();
               } else {
                  // Check for the last row in case it needs to be added.
                  if (tmpInt < 24) {
                     // When the last row ends before 24, a new span from there to 24 with factor
                     // 1.0 is added. Example: a single row 0-24 set to end at 8 becomes 0-8 plus
                     // 8-24.
                     DayDefItem oNextDef = new DayDefItem(tmpInt, 24, 1.0D);
                     dayDefs.add(oNextDef);
                     refreshDayDefs();
                  }
               }
            }
         } else if (col == 2) {
            try {
               // Parsed with a default-locale DecimalFormat, so separators follow the user's
               // locale; negatives and unparsable text are rejected.
               DecimalFormat oFormat = new DecimalFormat();
               oFormat.setMaximumFractionDigits(10);
               // A null value or a parse failure lands in the catch and is treated as invalid.
               tmpDouble = oFormat.parse(tmpString).doubleValue();
               if (tmpDouble < 0) {
                  blnError = true;
               }
            } catch (Throwable ex) {
               blnError = true;
            }
            if (blnError) {
               MessageDialog.showMessage(bundle.getString("Fractional_day_positive_floating"), JOptionPane.ERROR_MESSAGE);
               return false;
            }
            // validateEntries later checks that factors do not decrease down the rows.
            oDayDef.setFactor(tmpDouble);
         }
         onEdited(true);

         // Indicate that the value has been changed.
         return true;
      }

      @Override
      public Object getRowHeaderValue(int row) {
         return "";
      }

      @Override
      public Object getColumnHeaderValue(int col) {
         return (col >= 0 && col < getNumColumns() ? getDayDefColumnHeaders()[col].text : "");
      }

      @Override
      public HelpInfo getColumnHeaderHelpInfo(int col) {
         return (col >= 0 && col < getNumColumns() ? new HelpInfo(getDayDefColumnHeaders()[col]) : null);
      }

      @Override
      public Object getCellValue(int row, int col) {
         DecimalFormat oFormat;
         // Hours are shown as integer strings and the factor with up to 10 fraction digits, so 0.5
         // shows as "0.5".
         DayDefItem b = (DayDefItem)dayDefs.get(row);
         if (col == 0) {
            return Integer.toString(b.getStartHour());
         } else if (col == 1) {
            return Integer.toString(b.getEndHour());
         } else if (col == 2) {
            double tmpDouble = b.getFactor();
            // A new formatter per cell, following the default locale like the parser.
            oFormat = new DecimalFormat();
            oFormat.setMaximumFractionDigits(10);
            return oFormat.format(tmpDouble);
         }
         return "";
      }
   }

   // The class defines the grid used to edit the list of time entry rule sets.
   class TimeRuleSetsGrid extends PopupMenuGrid implements GridCellRenderer, GridSelectionListener,
      ActionListener {
      // The cell editor for the time rule sets
      private FieldGridTextEditor textEditor;

      // The custom renderer to display rule set items.
      public TimeRuleSetsRenderer renderer;

      /**
       * The sets grid, with its own renderer instance and no frozen columns; no cell is editable
       * because its model says so.
       */
      public TimeRuleSetsGrid() {
         super(null, null, null);
         // Set the renderer pointer to an instance of our custom cell renderer.
         renderer = new TimeRuleSetsRenderer();
         setGridName("gridTimeRuleSets");
         // A text editor bound to the panel's sandbox is created but getCellEditor returns the
         // superclass editor.
         textEditor = new FieldGridTextEditor(getSandbox(TimeTrackingPanel.this));
         setFrozenColumnCount(0);
      }

      /**
       * Invoked when the action occurs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
      }

      /**
       * A double click on a selected row opens the set editor; single clicks do nothing extra.
       * Errors are reported instead of thrown.
       */
      @Override
      public void mouseClicked(MouseEvent e) {
         try {
            int[] selection = getSetsGrid(TimeTrackingPanel.this).getSelectedRows(true);
            if (selection.length > 0) {
               // The single-click branch is empty; selection itself is handled by the grid.
               if (e.getClickCount() == 1) {
               } else if (e.getClickCount() == 2) {
                  // Edit the currently-selected time entry rule set.
                  editTimeRuleSet();
               }
            }
         } catch (Throwable t) {
            ErrorProcessing.reportException(t,
               "Exception caught in TimeTrackingPanel(time rule sets).mouseClicked");
         }
      }

      /**
       * Any selection change refreshes the set actions.
       */
      @Override
      public void onSelectionChanged(GridSelectionEvent event) {
         updateSetButtons();
      }

      @Override
      public void configureRenderer(int r, int c, GridCellRendererInfo gcri) {
         super.configureRenderer(r, c, gcri);
      }

      @Override
      public GridCellRenderer getCellRenderer(int r, int c, Object value) {
         // Every cell uses the same renderer.
         return renderer;
      }

      @Override
      public Component prepareRenderer(GridCellRendererInfo r, Object value) {
         return renderer.prepareRenderer(r, value);
      }

      @Override
      public GridCellEditor getCellEditor(int r, int c, Object value) {
         return super.getCellEditor(r, c, value);
      }
   }

   /**
    * Spreads the grid width over the columns by weights 2, 3, 3, 1 and 1 (10 in total), after
    * reserving 10 pixels. Example: width 510 gives a unit of 50, so columns get 100, 150, 150, 50
    * and 50.
    */
   class NonProjectColumnModel extends GridColumnModelAdapter {
      private NonProjectGrid grid;

      @Override
      public boolean isColumnVisible(int column) {
         return true;
      }

      @Override
      public int getColumnWidth(int column) {
         // Column -1 always gets 10 pixels, the same amount taken off the width below.
         if (column == -1) {
            return 10;
         }
         double tmp;
         int totalWeight = 10;
         // Divides by a double so the unit keeps its fraction until the final int cast.
         double unit = (grid.getSize().width - 10) / (double) totalWeight;
         switch (column) {
         case 0:
            tmp = unit * 2;
            break;
         case 1:
            tmp = unit * 3;
            break;
         case 2:
            tmp = unit * 3;
            break;
         case 3:
            tmp = unit * 1;
            break;
         case 4:
            tmp = unit * 1;
            break;
         default:
            tmp = unit * 2;
            break;
         }
         // Truncated to whole pixels, so the columns may total a few pixels less than the width.
         return (int) tmp;
      }

      /**
       * Empty, so column move requests have no effect.
       */
      @Override
      public void moveColumn(int fromColumn, int toColumn) {
      }
   }

   /**
    * Deletes the first selected rule and marks the panel modified after the call, even when
    * deletion was refused because a set uses the rule.
    */
   class RuleDeleteAction extends ExtAction {
      public RuleDeleteAction() {
         super(bundle, "Delete", "Delete_Selection", ImageUtil.loadMenuIcon("delete.png"), setupComponent);
         setResourceKey("TimeRuleDelete");
         setPrimaryText("tbactionSystemDelete");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         // deleteTimeRule shows its own error when a set holds the rule.
         deleteTimeRule();
         onEdited(true);
      }
   }

   /**
    * Moves the first selected rule up and marks the panel modified.
    */
   class RuleMoveUpAction extends ExtAction {
      public RuleMoveUpAction() {
         super(bundle, "Move_Up", "Move_Selection_Up", ImageUtil.loadMenuIcon("arrowup.png"), null);
         setResourceKey("TimeRuleUp");
         setPrimaryText("tbactionSystemMoveUp");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         moveTimeRuleUp();
         onEdited(true);
      }
   }

   /**
    * Deletes the first selected set without confirmation and marks the panel modified.
    */
   class SetDeleteAction extends ExtAction {
      public SetDeleteAction() {
         super(bundle, "Delete", "Delete_Selection", ImageUtil.loadMenuIcon("delete.png"), setupComponent);
         setResourceKey("TimeSetDelete");
         setPrimaryText("tbactionSystemDelete");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         deleteTimeRuleSet();
         onEdited(true);
      }
   }
   
   /**
    * Moves the first selected set up and marks the panel modified.
    */
   class SetMoveUpAction extends ExtAction {
      public SetMoveUpAction() {
         super(bundle, "Move_Up", "Move_Selection_Up", ImageUtil.loadMenuIcon("arrowup.png"), null);
         setResourceKey("TimeSetUp");
         setPrimaryText("tbactionSystemMoveUp");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         moveTimeRuleSetUp();
         onEdited(true);
      }
   }

   /**
    * Moves the first selected rule down and marks the panel modified.
    */
   class RuleMoveDownAction extends ExtAction {
      public RuleMoveDownAction() {
         super(bundle, "Move_Down", "Move_Selection_Down", ImageUtil.loadMenuIcon("arrowdown.png"), null);
         setResourceKey("TimeRuleDown");
         setPrimaryText("tbactionSystemMoveDown");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         moveTimeRuleDown();
         onEdited(true);
      }
   }

   /**
    * Moves the first selected set down and marks the panel modified.
    */
   class SetMoveDownAction extends ExtAction {
      public SetMoveDownAction() {
         super(bundle, "Move_Down", "Move_Selection_Down", ImageUtil.loadMenuIcon("arrowdown.png"), null);
         setResourceKey("TimeSetDown");
         setPrimaryText("tbactionSystemMoveDown");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         moveTimeRuleSetDown();
         onEdited(true);
      }
   }

   /**
    * Opens the new-set dialog and marks the panel modified after the call, whether or not the
    * dialog was accepted.
    */
   class SetInsertAction extends ExtAction {
      public SetInsertAction() {
         super(bundle, "_New_", "Insert_After_Selection", ImageUtil.loadMenuIcon("insertafter.png"), setupComponent);
         setResourceKey("TimeSetInsert");
         setPrimaryText("tbactionSystemNewTimeEntryRuleSet");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         insertTimeRuleSet();
         onEdited(true);
      }
   }

   /**
    * Deletes the selected day definition, merging its span into the row above, and marks the panel
    * modified.
    */
   class DayDefsDeleteAction extends ExtAction {
      public DayDefsDeleteAction() {
         super(bundle, "Delete", "Delete_Selection", ImageUtil.loadMenuIcon("delete.png"), setupComponent);
         setResourceKey("DayDefDelete");
         setPrimaryText("tbactionSystemDelete");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         deleteDayDef();
         onEdited(true);
      }
   }

   /**
    * Opens the set editor; no onEdited call here, because editTimeRuleSet marks the panel modified
    * only when the dialog is accepted.
    */
   class SetEditAction extends ExtAction {
      public SetEditAction() {
         super(bundle, "Edit", "Display_Details", ImageUtil.loadMenuIcon("details.png"), null);
         setResourceKey("TimeSetEdit");
         setPrimaryText("tbactionSystemEdit");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         // Returns at once in read-only mode.
         editTimeRuleSet();
      }
   }
   
   // The following class defines the grid used to edit the list of time entry rules.
   class TimeRulesGrid extends PopupMenuGrid implements GridCellRenderer, GridSelectionListener,
      ActionListener {
      // The cell editor and renderer with a button for the limit columns.
      private GridCellWithButtonEditor buttonEditor;
      /**
       * Columns 6 and 7 use these: a label renderer with a button, and a text editor with a button
       * that opens the rule dialog.
       */
      private GridCellWithButtonRenderer buttonRenderer;
      private FieldGridTextEditor textEditor;

      // The custom renderer to display rule items.
      public TimeRulesRenderer renderer;

      /**
       * Builds the label renderer for ordinary cells and the button renderer and editor for the
       * limit columns, and listens to the editor's button.
       */
      public TimeRulesGrid() {
         super(null, null, null);
         // Set the renderer pointer to an instance of our custom cell renderer.
         renderer = new TimeRulesRenderer();
         // The button renderer wraps a plain label renderer.
         buttonRenderer = new GridCellWithButtonRenderer(new GridCellLabelRenderer());
         textEditor = new FieldGridTextEditor(getSandbox(TimeTrackingPanel.this));
         // The button editor wraps the sandbox-bound text editor.
         buttonEditor = new GridCellWithButtonEditor(textEditor);
         // The grid itself handles the button's clicks in actionPerformed.
         buttonEditor.getButton().addActionListener(this);
         setFrozenColumnCount(0);
      }

      /**
       * A double click on a selected row opens the rule editor; failures are reported instead of
       * thrown.
       */
      @Override
      public void mouseClicked(MouseEvent e) {
         try {
            int[] selection = getRulesGrid(TimeTrackingPanel.this).getSelectedRows(true);
            if (selection.length > 0) {
               if (e.getClickCount() == 1) {
               } else if (e.getClickCount() == 2) {
                  // Edit the currently-selected time entry rule.
                  editTimeRule();
               }
            }
         } catch (Throwable t) {
            ErrorProcessing.reportException(t, "Exception caught in TimeTrackingPanel(time rules).mouseClicked");
         }
      }

      /**
       * Invoked when the action occurs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
         // Opens the rule dialog for the row being edited when the cell button is pressed. When
         // accepted, the list entry is replaced by the dialog's rule object, unlike editTimeRule,
         // which copies into the existing object.
         int rowNumber = getEditingRow();

         // Only react to the cell button.
         if (e.getSource() == buttonEditor.getButton()) {
            // The expected totals field is resolved through the static accessors, as in the other
            // rule dialog calls.
            Field expected = null;
            if (getExpectedTotalsCombo(TimeTrackingPanel.this).getSelectedIndex() != 0) {
               expected = Util.getSandbox().getFieldListProvider(6).findField(
                  getExpectedTotalsCombo(TimeTrackingPanel.this).getSelectedItem().toString(), null);
            }
            // The row's current rule is passed at its own position so the dialog knows which rule
            // it edits.
            MinMaxTimeRulesDialog dlg =
               new MinMaxTimeRulesDialog(timeEntryRules, rowNumber,
                  (TimeRuleItem) timeEntryRules.get(rowNumber),
                  getEnableNonProjectCheck(TimeTrackingPanel.this).isSelected(), expected);
            dlg.show();
            // A result of 1 means the dialog was accepted, as in the other rule dialogs.
            if (dlg.getFieldData() == 1) {
               TimeRuleItem item = dlg.getRuleItem();
               // Sets holding the old rule object keep it until validateEntries matches them by
               // name and row key.
               timeEntryRules.set(rowNumber, item);
               if (dlg.isConfirmed()) {
                  getEnableNonProjectCheck(TimeTrackingPanel.this).setSelected(true);
               }
               // The grid is refreshed before the panel is marked modified.
               refreshGrid();
               onEdited(true);
            }
         }
      }

      /**
       * Any selection change refreshes the rule actions.
       */
      @Override
      public void onSelectionChanged(GridSelectionEvent event) {
         updateRuleButtons();
      }

      @Override
      public void configureRenderer(int r, int c, GridCellRendererInfo gcri) {
         super.configureRenderer(r, c, gcri);
      }

      @Override
      public GridCellRenderer getCellRenderer(int r, int c, Object value) {
         // The limit columns always use the button renderer; all other columns use the label
         // renderer.
         if ((c == 6) || (c == 7)) {
            return buttonRenderer;
         } else {
            return renderer;
         }
      }

      @Override
      public Component prepareRenderer(GridCellRendererInfo r, Object value) {
         // When drawn, the button appears only on selected limit cells; unselected ones are
         // prepared by the plain renderer.
         if (((r.getColumn() == 6) || (r.getColumn() == 7)) && r.isSelected()){
            return buttonRenderer.prepareRenderer(r, value);
         } else {
            return renderer.prepareRenderer(r, value);
         }
      }

      @Override
      public GridCellEditor getCellEditor(int r, int c, Object value) {
         // The limit columns get the button editor; other columns keep the superclass editor,
         // although the model allows no edits.
         if ((c == 6) || (c == 7)) {
            return buttonEditor;
         } else {
            return super.getCellEditor(r, c, value);
         }
      }
   }

   // The custom renderer to be used to render time rules.
   class TimeRulesRenderer extends GridCellLabelRenderer {
      /**
       * Label renderer used for every rule cell outside the selected limit columns.
       */
      public TimeRulesRenderer() {
         super();
      }
      
      @Override
      public Component prepareRenderer(GridCellRendererInfo r, Object value) {
         // The cast makes it explicit that the superclass produces a JLabel.
         return (JLabel) super.prepareRenderer(r, value);
      }
   }

   /**
    * Spreads the rule grid width with weight 4 for column 0 and 3 for each other column, after
    * reserving 10 pixels; unit = (width - 10) / 10. Example: width 510 gives column 0 200 pixels
    * and every other column 150.
    */
   class TimeRulesColumnModel extends GridColumnModelAdapter {
      private TimeRulesGrid grid;

      @Override
      public boolean isColumnVisible(int column) {
         return true;
      }

      @Override
      public int getColumnWidth(int column) {
         if (column == -1) {
            return 10;
         }
         double tmp;
         int totalWeight = 10;
         // The unit is a tenth of the usable width; the weights below are multiples of it.
         double unit = (grid.getSize().width - 10) / (double) totalWeight;
         switch (column) {
         case 0:
            tmp = unit * 4;
            break;
         case 1:
            tmp = unit * 3;
            break;
         case 2:
            tmp = unit * 3;
            break;
         default:
            tmp = unit * 3;
            break;
         }
         return (int) tmp;
      }

      @Override
      public void moveColumn(int fromColumn, int toColumn) {
      }
   }

   // The class custom renderer to be used to render time rule sets.
   class TimeRuleSetsRenderer extends GridCellLabelRenderer {
      /**
       * Label renderer used for every cell of the sets grid.
       */
      public TimeRuleSetsRenderer() {
         super();
      }
      
      @Override
      public Component prepareRenderer(GridCellRendererInfo r, Object value) {
         return (JLabel) super.prepareRenderer(r, value);
      }
   }

   // The class that defines the grid used to edit the list of day definitions.
   class DayDefsGrid extends PopupMenuGrid implements GridCellRenderer, GridSelectionListener,
      ActionListener {
      // The cell editor for the day definitions.
      private FieldGridTextEditor textEditor;

      // The custom renderer to display day definition items.
      public DayDefsRenderer renderer;

      /**
       * The day definitions grid, with its own renderer instance and no frozen columns; its model
       * decides which cells can be edited.
       */
      public DayDefsGrid() {
         super(null, null, null);
         // Set the renderer pointer to an instance of our custom cell renderer.
         renderer = new DayDefsRenderer();
         setGridName("gridDayDefs");
         textEditor = new FieldGridTextEditor(getSandbox(TimeTrackingPanel.this));
         setFrozenColumnCount(0);
      }

      /**
       * Invoked when the action occurs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
      }

      /**
       * Empty, so clicks trigger nothing beyond selection; day definitions are edited in the
       * cells.
       */
      @Override
      public void mouseClicked(MouseEvent e) {
      }

      /**
       * Any selection change refreshes the delete action.
       */
      @Override
      public void onSelectionChanged(GridSelectionEvent event) {
         updateDayDefButtons();
      }

      @Override
      public void configureRenderer(int r, int c, GridCellRendererInfo gcri) {
         // Data rows (r ≥ 0) of column 0 get a light grey background and black text to show the
         // start hour cannot be edited, matching isCellEditable.
         super.configureRenderer(r, c, gcri);

         // Gray out the read-only first column.
         if (r >= 0) {
            if (c == 0) {
               // A light grey built from RGB 232, 232, 232.
               gcri.setBackground(new Color(232, 232, 232));
               gcri.setForeground(Color.BLACK);

            }
         }
      }

      @Override
      public GridCellRenderer getCellRenderer(int r, int c, Object value) {
         return renderer;
      }

      @Override
      public Component prepareRenderer(GridCellRendererInfo r, Object value) {
         // All cells go through the same label renderer after configureRenderer has set the
         // colours.
         return renderer.prepareRenderer(r, value);
      }

      @Override
      public GridCellEditor getCellEditor(int r, int c, Object value) {
         return super.getCellEditor(r, c, value);
      }
   }

   // The custom renderer to be used to render day definitions.
   class DayDefsRenderer extends GridCellLabelRenderer {
      /**
       * Label renderer used for every day definition cell.
       */
      public DayDefsRenderer() {
         super();
      }
      
      @Override
      public Component prepareRenderer(GridCellRendererInfo r, Object value) {
         return (JLabel) super.prepareRenderer(r, value);
      }
   }

   /**
    * Inserts a non-project charge after the first selected row, or at the end, and marks the panel
    * modified.
    */
   class NonProjInsertAction extends ExtAction {
      public NonProjInsertAction() {
         super(bundle, "_New_", "Insert_After_Selection", ImageUtil
            .loadMenuIcon("insertafter.png"), setupComponent);
         setResourceKey("NonProjInsert");
         setPrimaryText("tbactionSystemInsertRowAfter");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         // The insert also sets dataChanged itself.
         insertNonProjectRow();
         onEdited(true);
      }
   }

   /**
    * Deletes the first selected charge after confirmation and marks the panel modified, even when
    * the user cancels.
    */
   class NonProjDeleteAction extends ExtAction {
      public NonProjDeleteAction() {
         super(bundle, "Delete", "Delete_Selection", ImageUtil.loadMenuIcon("delete.png"), setupComponent);
         setResourceKey("NonProjDelete");
         setPrimaryText("tbactionSystemDelete");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         deleteNonProjectRow();
         onEdited(true);
      }
   }

   /**
    * Opens the new-rule dialog and marks the panel modified after the call, whether or not the
    * dialog was accepted.
    */
   class RuleInsertAction extends ExtAction {
      public RuleInsertAction() {
         super(bundle, "_New_", "Insert_After_Selection", ImageUtil
            .loadMenuIcon("insertafter.png"), setupComponent);
         setResourceKey("TimeRuleInsert");
         setPrimaryText("tbactionSystemNewTimeEntryRule");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         // insertTimeRule inserts and selects the rule only when the dialog is accepted.
         insertTimeRule();
         onEdited(true);
      }
   }

   /**
    * Moves the selected charges down and marks the panel modified.
    */
   class NonProjMoveDownAction extends ExtAction {
      public NonProjMoveDownAction() {
         super(bundle, "Move_Down", "Move_Selection_Down", ImageUtil.loadMenuIcon("arrowdown.png"), null);
         setResourceKey("NonProjDown");
         setPrimaryText("tbactionSystemMoveDown");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         moveNonProjectRowDown();
         onEdited(true);
      }
   }

   /**
    * Moves the selected charges up and marks the panel modified.
    */
   class NonProjMoveUpAction extends ExtAction {
      public NonProjMoveUpAction() {
         super(bundle, "Move_Up", "Move_Selection_Up", ImageUtil.loadMenuIcon("arrowup.png"), null);
         setResourceKey("NonProjUp");
         setPrimaryText("tbactionSystemMoveUp");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         moveNonProjectRowUp();
         onEdited(true);
      }
   }

   /**
    * Replaces the charges with the system defaults after confirmation and marks the panel
    * modified, even when the user cancels.
    */
   class NonProjDefaultsAction extends ExtAction {
      public NonProjDefaultsAction() {
         super(bundle, "System_Defaults", "Load_System_Defaults", ImageUtil.loadMenuIcon("defaults.gif"), null);
         setResourceKey("NonProjDefaults");
         setPrimaryText("tbactionSystemLoadNonProjectTasks");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         // loadNonProjectDefaults sets dataChanged only when the defaults are actually loaded.
         loadNonProjectDefaults();
         onEdited(true);
      }
   }

   /**
    * Opens the rule editor for the first selected rule; editTimeRule marks the panel modified only
    * when the dialog is accepted.
    */
   class RuleEditAction extends ExtAction {
      public RuleEditAction() {
         super(bundle, "Edit", "Display_Details", ImageUtil.loadMenuIcon("details.png"), null);
         setResourceKey("TimeRuleEdit");
         setPrimaryText("tbactionSystemEdit");
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         // Returns at once in read-only mode.
         editTimeRule();
      }
   }
}
