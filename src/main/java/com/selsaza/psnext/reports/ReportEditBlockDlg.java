/*
 * Modal dialog that edits one report block: its data, its formatting, its time-distribution span
 * (start, finish, interval, calendar, date format) and the global field updaters and cleared
 * current fields. The constructor calls buildUi, then loads the block's values into the controls
 * between ExtUndoManager.incrementGuard and decrementGuard. applyChanges writes the controls back
 * into the block inside an undo transaction and rolls that transaction back when any input is
 * invalid; onOk applies and closes the dialog only on success. The span formulas, updater list and
 * cleared-field BitSet are working state held by the dialog and handed to the block on apply.
 * ClearCurrentGrid is a two-column grid that serves as its own data model and binds check boxes to
 * the cleared-field bits.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.setup.FieldUpdaterPanel;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ReportEditBlockDlg edits the properties of a report block.
 */
public class ReportEditBlockDlg extends ExtJDialog {
  /**
   * Shared by every instance and by the ClearCurrentGrid-free helpers; holds titles, labels, the
   * placeholder texts and the default-date strings that applyChanges and the formula pickers
   * compare field text against.
   */
  public static final ResourceBundle resourceBundle =
      ExtResourceBundle.forBaseName("reports.ReportEditBlockDlg");

  /**
   * True if changes were applied to the block.  (Not set if user simply cancels out).
   */
  public boolean saved = false;

  /**
   * True if the user input was not valid.
   */
  public boolean inputInvalid = false;

  /**
   * Supplies the date format, work schedules, custom time scales and field list providers; it is
   * cast to FieldSandbox whenever a formula is turned back into display text.
   */
  private Sandbox sandbox = null;
  private Block block = null;


  private ArrayList pendingList = new ArrayList();
  /**
   * Working start-date formula; null until the block already has one, the user confirms the
   * formula editor, or applyChanges must parse custom text. applyChanges assigns this object
   * itself to the block's startSpanFormula.
   */
  private ExpressionField startFormula = null;
  /**
   * Working finish-date formula, created and handed to the block the same way as startFormula.
   */
  private ExpressionField finishFormula = null;
  /**
   * Clone of the block's cleared-field bits, edited in place by ClearCurrentGrid and stored on the
   * block by applyChanges; only built when the dialog is the full editor.
   */
  private BitSet clearedBits;
  /**
   * New FieldUpdater objects built from each of the block's updaters in buildUi; FieldUpdaterPanel
   * works on this list and applyChanges assigns the list to block.fieldUpdaters.
   */
  private Vector<FieldUpdater> fieldUpdaters;
  /**
   * Decides the dialog's shape: true gives the Data, Formatting, Time Distribution and Preamble
   * tabs plus the clear panel; false gives only the set-data tab and, when the span is enabled,
   * the time tab.
   */
  private boolean isFullEditor = true;

  // not visible to user. For internal use only
  private boolean updatingFormat = false;

  /**
   * Its report provides the undo manager used by applyChanges, and its refresh() redraws the
   * report after Apply; the Apply button is only added when it is non-null.
   */
  private ReportComponent component;
  private Report report;
  public MasterReport masterReport;

  // dlg controls
  private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
  /**
   * Loaded from block.formatInfo and the block's effective format in the constructor; applyChanges
   * copies its getFormat() result back to block.formatInfo on every apply.
   */
  private FormatInfoPanel formatPanel = new FormatInfoPanel(1);
  /**
   * Created in buildUi; its applyToBlock result is the starting value of inputInvalid in
   * applyChanges.
   */
  private BlockEditPanel dataPanel = null;

  // distribute over time panel
  private JPanel timePanel = new JPanel();
  private ExtJButton startCalendarButton = new ExtJButton();
  private ExtJButton startFormulaButton = new ExtJButton();
  private ExtJButton finishCalendarButton = new ExtJButton();
  private ExtJButton finishFormulaButton = new ExtJButton();
  private ExtJCheckBox timeDistributionCheckBox = new ExtJCheckBox();
  private ExtJTextField startField = new ExtJTextField();
  private ExtJTextField finishField = new ExtJTextField();
  private ExtJLabel calendarLabel = new ExtJLabel();
  private ExtJLabel intervalLabel = new ExtJLabel();
  private ExtJLabel finishLabel = new ExtJLabel();
  private ExtJLabel startLabel = new ExtJLabel();
  private ExtJComboBox calendarCombo = new ExtJComboBox();
  private ExtJComboBox intervalCombo = new ExtJComboBox();
  private ExtJLabel timeFormatLabel = new ExtJLabel();
  private ExtJLabel spacerLabel = new ExtJLabel();
  private JPanel formatComboPanel = new JPanel();
  private ExtJComboBox precisionCombo = new ExtJComboBox();
  private ExtJComboBox timeFormatCombo = new ExtJComboBox();


  // panel
  private JPanel preamblePanel = new JPanel();


  private JPanel buttonPanel = new JPanel();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton okButton = new ExtJButton();
  private ExtJButton applyButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private FieldUpdaterPanel fieldUpdaterPanel;

  /**
   * Opens on the first tab.
   */
  public ReportEditBlockDlg(Dialog parent, Sandbox sandbox, Block block, ReportComponent component, Report report) {
    this(parent, sandbox, block, component, report, 0);
  }

  /**
   * selectedTab indexes the tabs in the order buildUi adds them; in the full editor that is Data
   * 0, Formatting 1, Time Distribution 2 and Preamble 3. The undo guard is raised for the whole
   * load and lowered at the end, which is still reached after a failure because the exception is
   * caught.
   */
  public ReportEditBlockDlg(Dialog parent, Sandbox sandbox, Block block, ReportComponent component, Report report, int selectedTab) {
    super(parent);
    ExtUndoManager.incrementGuard();

    // get sandbox
    this.sandbox = sandbox;
    this.block = block;
    this.component = component;
    this.masterReport = component.getReport();
    this.report = report;


    try {
      // build dlg nonsense
      buildUi();

      // select the correct tab
      tabbedPane.setSelectedIndex(selectedTab);

      // load formatting
      formatPanel.loadFormat(block.formatInfo, block.getEffectiveFormat());

      // time distribution settings
      timeDistributionCheckBox.setSelected(block.spanEnabled);
      // Matches the enabled state of the span controls to the checkbox just set, so a block
      // without a span opens with them greyed out.
      setControlsEnabled(block.spanEnabled);

      // time distribution
      if (block.spanStartOffset > 0) {
        startField.setText(FieldDateData.formatDate(sandbox.getDateFormat(), block.spanStartOffset));
      }
      if (block.spanEndOffset > 0) {
        finishField.setText(FieldDateData.formatDate(sandbox.getDateFormat(), block.spanEndOffset));
      }
      // The dialog edits its own ExpressionField filled via copyFrom, so formula edits reach the
      // block only through applyChanges; the expression text then replaces any offset date shown
      // above.
      if (block.startSpanFormula != null) {
        startFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
        startFormula.setDefaultText(resourceBundle.getString("startDateFormulaName"));
        startFormula.copyFrom(block.startSpanFormula);
        startField.setText(block.startSpanFormula.getExpressionText((FieldSandbox) sandbox));
      }
      if (block.endSpanFormula != null) {
        finishFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
        finishFormula.setDefaultText(resourceBundle.getString("endDateFormulaName"));
        finishFormula.copyFrom(block.endSpanFormula);
        finishField.setText(block.endSpanFormula.getExpressionText((FieldSandbox) sandbox));
      }
      // Only a time scale with an ordinal above zero is selected; otherwise the combo keeps
      // TimeScale.month, which buildUi preselected.
      if (block.getTimeScale().getOrdinal() > 0) {
        intervalCombo.setSelectedItem(block.getTimeScale());
      }
      if (block.schedule != null) {
        calendarCombo.setSelectedItem(block.schedule);
      }

      // A schedule not present in the combo model leaves the index at -1, so the selection falls
      // back to entry 0, the no-override text.
      if (calendarCombo.getSelectedIndex() < 0) {
        calendarCombo.setSelectedIndex(0);
      }

      // visual dlg nonsense
      pack();
    }
    catch (Exception e) {
      // The dialog is still returned and can be shown after a failed load; only the error report
      // records the problem.
      ErrorProcessing.reportWithContext(e, "Initialization of ReportEditBlockDlg failed");
    }
    ExtUndoManager.decrementGuard();
  }

  /**
   * Enables or disables the start, finish, interval, calendar and date-format controls together;
   * the labels and the distribution checkbox itself stay enabled so the user can switch back.
   */
  public void setControlsEnabled(boolean isEnabled) {
    // start controls
    startField.setEnabled(isEnabled);
    startCalendarButton.setEnabled(isEnabled);
    startFormulaButton.setEnabled(isEnabled);

    // finish controls
    finishField.setEnabled(isEnabled);
    finishCalendarButton.setEnabled(isEnabled);
    finishFormulaButton.setEnabled(isEnabled);

    // other controls
    intervalCombo.setEnabled(isEnabled);
    calendarCombo.setEnabled(isEnabled);
    timeFormatCombo.setEnabled(isEnabled);
    precisionCombo.setEnabled(isEnabled);
  }

  private void buildUi()
      throws Exception {
    // Full editing is chosen for a missing block or one that is not a set-data block; set-data
    // blocks get the reduced title, tabs and updater label.
    isFullEditor = block == null || !block.isSetData();
    // visual dlg nonsense
    getContentPane().setLayout(new ExtGridBagLayout());
    setModal(true);

    setName("dlgReportEditBlock");
    tabbedPane.setName("tbpReportEditBlock");
    if (isFullEditor) {
      setTitleFromBundle(resourceBundle, "DlgTitle");
    }
    else {
      setTitleFromBundle(resourceBundle, "SetDataDlgTitle");
    }

    // distribute over time
    timeDistributionCheckBox.setTextFromBundle(resourceBundle, "timeDistrCheckBox_Text");
    timeDistributionCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onTimeDistributionToggled(e);
      }
    });

    // set up combo boxes
    if (sandbox != null) {
      // set up calendar combobox
      DefaultComboBoxModel selectionStartModel = new DefaultComboBoxModel();
      // Entry 0 is a plain string, not a WorkSchedule; pickers and applyChanges rely on this by
      // casting only when the selected index is above 0.
      selectionStartModel.addElement(resourceBundle.getString("NoCalendarOverride"));
      Iterator it = sandbox.getWorkSchedules().iterator();
      while (it.hasNext()) {
        selectionStartModel.addElement(it.next());
      }
      calendarCombo.setModel(selectionStartModel);
      calendarCombo.setSelectedIndex(0);

      // set up time interval combo box
      selectionStartModel = new DefaultComboBoxModel();
      ExtIterator timeScaleIterator = TimeScale.iterator(false);

      // add built in time scales
      timeScaleIterator.reset();
      while (timeScaleIterator.hasNext()) {
        selectionStartModel.addElement(timeScaleIterator.next());
      }

      // add the sandbox's own time scales
      ExtIterator customScaleIt = sandbox.getCustomTimeScales().extIterator();
      customScaleIt.reset();
      while (customScaleIt.hasNext()) {
        selectionStartModel.addElement(customScaleIt.current());
        customScaleIt.next();
      }

      intervalCombo.setModel(selectionStartModel);
      intervalCombo.setSelectedItem(TimeScale.month);

      // configure date format combo boxes
      FieldDateData dateInfo = new FieldDateData();
      // The block is cast to BasicBlock here and in many places below. The second argument is true
      // only when the block has no date format of its own; applyChanges later reads entry 0 of
      // this model as "no format", storing null.
      timeFormatCombo.setModel(dateInfo.buildFormatModel(((BasicBlock)block).dateFormat, ((BasicBlock)block).dateFormat == null));
      precisionCombo.setModel(dateInfo.buildPrecisionModel(((BasicBlock)block).dateFormat));
    }


    // start cal button
    ImageIcon calendarIcon = ImageUtil.loadIcon("calendar.png");
    startCalendarButton.setIcon(calendarIcon);
    startCalendarButton.setMargin(new Insets(0, 0, 0, 0));
    startCalendarButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pickStartDate(e);
      }
    });

    //finish cal button
    finishCalendarButton.setIcon(calendarIcon);
    finishCalendarButton.setMargin(new Insets(0, 0, 0, 0));
    finishCalendarButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pickFinishDate(e);
      }
    });

    // start formula button
    Insets buttonMargins = new Insets(2, 1, 2, 1);
    startFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    startFormulaButton.setMargin(buttonMargins);
    startFormulaButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pickStartFormula(e);
      }
    });

    finishFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    finishFormulaButton.setMargin(buttonMargins);
    finishFormulaButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pickFinishFormula(e);
      }
    });

    // labels
    calendarLabel.setBundleText(resourceBundle, "calendarLabel_Text");
    calendarCombo.setName("cbCalendar");
    calendarLabel.setLabelFor(calendarCombo);
    intervalLabel.setBundleText(resourceBundle, "intervalLabel_Text");
    intervalCombo.setName("cbInterval");
    intervalLabel.setLabelFor(intervalCombo);
    finishLabel.setBundleText(resourceBundle, "finishLabel_Text");
    finishField.setName("tfFinish");
    finishLabel.setLabelFor(finishField);
    finishCalendarButton.setNameFromBundle(resourceBundle, "bFinishCal");
    finishFormulaButton.setNameFromBundle(resourceBundle, "bFinishCalFormula");
    startLabel.setBundleText(resourceBundle, "startLabel_Text");
    startField.setName("tfStart");
    startLabel.setLabelFor(startField);
    startCalendarButton.setNameFromBundle(resourceBundle, "bStartCal");
    startFormulaButton.setNameFromBundle(resourceBundle, "bStartCalFormula");

    // text fields
    startField.setText(resourceBundle.getString("startTextField_Text"));
    finishField.setText(resourceBundle.getString("finishTextField_Text"));

    // block formating
    timeFormatLabel.setBundleText(resourceBundle, "timeFormatLabel_Text");
    timeFormatCombo.setName("cbTimeFormat");
    timeFormatLabel.setLabelFor(timeFormatCombo);
    precisionCombo.setBundle(resourceBundle, "cbPercision");

    // listeners for the combo boxes
    timeFormatCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onTimeFormatChanged(e);
      }
    });
    precisionCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onPrecisionChanged(e);
      }
    });

    timePanel.setLayout(new ExtGridBagLayout());

    
    // buttons
    cancelButton.setBundleText(resourceBundle, "cancelButton_Text");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });

    okButton.setBundleText(resourceBundle, "okButton_Text");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOk(e);
      }
    });

    applyButton.setBundleText(resourceBundle, "applyButton_Text");
    applyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyChanges(e);
      }
    });

    // Enter triggers OK, which validates and closes only on valid input.
    getRootPane().setDefaultButton(okButton);

    helpButton.setBundleText(resourceBundle, "helpButton_Text");
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onHelp(e);
      }
    });

    buttonPanel.setLayout(new GridLayout(1, 0, 12, 0));

    // event registration
    tabbedPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onTabChanged(e);
      }
    });

    // additional layout code
    formatComboPanel.setLayout(new ExtGridBagLayout());

    // layout
    getContentPane().add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 3), 0, 0));

    // Uses the report's own field providers alongside the master report and the block.
    dataPanel = new BlockEditPanel(sandbox, masterReport, block, report.specificProviders);
    

    // Time Interval Panel Properties
    timePanel.setBorder(BorderFactory.createEtchedBorder());
    
    // The time panel grid uses rows 4 to 9 plus row 12; the spacer in row 12 has the only vertical
    // weight, so extra height collects below the controls.
    timePanel.add(timeDistributionCheckBox, new GridBagConstraints(0, 4, 5, 1, 1.0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
    
    
    timePanel.add(startLabel, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
    
    
    timePanel.add(startField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0, GridBagConstraints.CENTER
        , GridBagConstraints.HORIZONTAL, new Insets(3, 1, 3, 5), 5, 0));
    timePanel.add(startCalendarButton, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    timePanel.add(startFormulaButton, new GridBagConstraints(3, 5, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    
    timePanel.add(finishLabel, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
   
    timePanel.add(finishCalendarButton, new GridBagConstraints(2, 6, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    timePanel.add(finishFormulaButton, new GridBagConstraints(3, 6, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
    timePanel.add(finishField, new GridBagConstraints(1, 6, 1, 1, 1.0, 0, GridBagConstraints.WEST
        , GridBagConstraints.HORIZONTAL, new Insets(3, 1, 3, 5), 5, 0));

    timePanel.add(intervalLabel, new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
    timePanel.add(intervalCombo, new GridBagConstraints(1, 8, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(5, 1, 5, 0), 0, 0));
    timePanel.add(calendarLabel, new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
    timePanel.add(calendarCombo, new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(5, 1, 5, 0), 5, 0));
    timePanel.add(timeFormatLabel, new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(3, 20, 7, 5), 0, 0));
    timePanel.add(spacerLabel, new GridBagConstraints(3, 12, 1, 1, 0, 1.0, GridBagConstraints.CENTER
        , GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The format and precision combos sit in a nested panel spanning five columns so they line up
    // on one row beside the format label.
    timePanel.add(formatComboPanel, new GridBagConstraints(1, 9, 5, 1, 0, 0, GridBagConstraints.CENTER
        , GridBagConstraints.BOTH, new Insets(3, 1, 7, 7), 0, 0));
    formatComboPanel.add(timeFormatCombo, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER
        , GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    formatComboPanel.add(precisionCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST
        , GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // In set-data mode the time tab appears only when the block's span is enabled, so a
    // selectedTab passed to the constructor must fit the tabs actually added.
    if (isFullEditor) {
      tabbedPane.addTabFromBundle(dataPanel, resourceBundle, "DataTabName");
      tabbedPane.addTabFromBundle(formatPanel, resourceBundle, "FormattingTabName");
      tabbedPane.addTabFromBundle(timePanel, resourceBundle, "TimeDistributionTabName");
    }
    else if (((BasicBlock)block).spanEnabled) {
      tabbedPane.addTabFromBundle(timePanel, resourceBundle, "TimeDistributionTabName");
    }
    preamblePanel.setLayout(new ExtGridBagLayout());

    // set up field updaters
    fieldUpdaters = new Vector<FieldUpdater>();
    // With no updaters on the block the list stays empty rather than null, so FieldUpdaterPanel
    // and applyChanges always receive a list.
    if (block.fieldUpdaters != null) {
      Iterator it = block.fieldUpdaters.iterator();
      while (it.hasNext()) {
        fieldUpdaters.add(new FieldUpdater((FieldUpdater) it.next()));
      }
    }

    // create the set data stuff
    JPanel updaterPanel = new JPanel();
    updaterPanel.setLayout(new ExtGridBagLayout());
    updaterPanel.setBorder(BorderFactory.createEtchedBorder());

    // create field updater toolbar
    ExtJToolBar toolBar = new ExtJToolBar();
    toolBar.addSeparator();
    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);

    // create parent field updater panel
    FieldListProvider parentProvider = null;
    boolean isTimePhased = false;
    Block parent = block.getParentBlock();
    if (parent != null) {
      parentProvider = sandbox.getFieldListProvider(((PrimitiveBlock) parent).viewDefinitionId);
      isTimePhased = parent.dateLoop;
    }
    if (parentProvider == null) {
      parentProvider = sandbox.getDefaultFieldListProvider();
    }
    fieldUpdaterPanel = new FieldUpdaterPanel(sandbox, fieldUpdaters, parentProvider, isTimePhased, isFullEditor);
    // Only the toolbar slot is filled, so the updater actions appear in the toolbar just created.
    fieldUpdaterPanel.installActions(null, toolBar, null, null, null);

    updaterPanel.add(new ExtJLabel(resourceBundle, isFullEditor ? "Set_following_global_fields" : "SetDataLabel")
        , new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST
            , GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
    updaterPanel.add(toolBar, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST
        , GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
    updaterPanel.add(fieldUpdaterPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER
        , GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

    preamblePanel.add(updaterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER
        , GridBagConstraints.BOTH, new Insets(7, 3, 3, 7), 0, 0));

    // The cleared-fields editor exists only in the full editor; set-data blocks show just the
    // updater panel.
    if (isFullEditor) {
      JPanel clearPanel = new JPanel();
      clearPanel.setLayout(new ExtGridBagLayout());
      clearPanel.setBorder(BorderFactory.createEtchedBorder());

      if (((BasicBlock)block).clearedFields != null) {
        // Cloning keeps grid edits off the block until applyChanges stores the clone.
        clearedBits = (BitSet) ((BasicBlock)block).clearedFields.clone();
      }
      else {
        clearedBits = new BitSet();
      }

      clearPanel.add(new ExtJLabel(resourceBundle, "Clear_the_following_Current_")
          , new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST
              , GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
      clearPanel.add(new ClearCurrentGrid(clearedBits), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER
          , GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));

      preamblePanel.add(clearPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER
          , GridBagConstraints.BOTH, new Insets(3, 3, 7, 7), 0, 0));
    }
    // Added last, so it follows the data, formatting and time tabs in the full editor.
    tabbedPane.addTabFromBundle(preamblePanel, resourceBundle, isFullEditor ? "Preamble" : "SetDataTabName");

    // Sets the help page at startup; onTabChanged calls it again on every tab switch.
    getFieldData();

    // Button Panel
    getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    // Apply needs the component to refresh the preview, so it is omitted without one.
    if (component != null) {
      buttonPanel.add(applyButton, null);
    }
    buttonPanel.add(helpButton, null);
  }

  /**
   * Opens the calendar dialog for the start date.
   * 
   * @param e the action event which was triggered
   */
  public void pickStartDate(ActionEvent e) {
    WorkSchedule calendar;
    if (calendarCombo.getSelectedIndex() > 0) {
      calendar = (WorkSchedule) calendarCombo.getSelectedItem();
    }
    else {
      calendar = sandbox.getDefaultWorkSchedule();
    }
    CalendarDialog dialog = CalendarDialog.showFromText(this, sandbox
        , calendar, startField.getText());
    dialog.show();
    String date = dialog.getFormattedDate();
    if (date != null) {
      startField.setText(date);
    }
  }

  /**
   * This opens the formula editing dialog for start date. 
   * 
   * @param e the action event which was triggered
   */
  public void pickStartFormula(ActionEvent e) {
    // Tracks whether the formula was created just now, so a cancelled editor can drop it and
    // startFormula returns to null as before.
    boolean needCleanup = false;
    if (startFormula == null) {
      startFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
      startFormula.setDefaultText(resourceBundle.getString("startDateFormulaName"));
      needCleanup = true;
    }
    
    // The default-date text is not parsed, so the editor opens on an empty formula rather than
    // trying to read the placeholder as an expression.
    if (!startField.getText().equals(resourceBundle.getString("startDateDefault"))) {
      startFormula.tryParse(sandbox, sandbox.getDefaultFieldListProvider(), startField.getText());
    }

    // The editor changes startFormula in place; on confirmation its expression text replaces the
    // field text, which applyChanges parses again.
    ExpressionEditDialog dialog = new ExpressionEditDialog(sandbox, sandbox.getDefaultFieldListProvider(), startFormula, false, true, new FieldDateData());
    dialog.show();
    if (dialog.isConfirmed()) {
      startField.setText(startFormula.getExpressionText((FieldSandbox) sandbox));
    }
    else if (needCleanup) {
      startFormula = null;
    }
  }


  /**
   * This displays the modal calendar picker.  Based off the
   * cal value in the combo box cbCalendar.
   *
   * @param e	Action event for button press.
   */
  public void pickFinishDate(ActionEvent e) {
    // Same calendar choice as pickStartDate: a chosen schedule for index above 0, else the sandbox
    // default.
    WorkSchedule calendar;
    if (calendarCombo.getSelectedIndex() > 0) {
      calendar = (WorkSchedule) calendarCombo.getSelectedItem();
    }
    else {
      calendar = sandbox.getDefaultWorkSchedule();
    }
    CalendarDialog dialog = CalendarDialog.showFromText(this, sandbox
        , calendar, finishField.getText());
    dialog.show();
    String date = dialog.getFormattedDate();
    if (date != null) {
      finishField.setText(date);
    }
  }

  /**
   * This opens the formula editing dialog for finish date.
   */
  public void pickFinishFormula(ActionEvent e) {
    // Finish-date counterpart of pickStartFormula: a formula created here is discarded when the
    // editor is not confirmed, and the finishDateDefault text is not parsed.
    boolean needCleanup = false;
    if (finishFormula == null) {
      finishFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
      finishFormula.setDefaultText(resourceBundle.getString("endDateFormulaName"));
      needCleanup = true;
    }
    
    if (!finishField.getText().equals(resourceBundle.getString("finishDateDefault"))) {
      finishFormula.tryParse(sandbox, sandbox.getDefaultFieldListProvider(), finishField.getText());
    }

    // The editor is built with FieldDateData as its data type, so the formula is edited as a date
    // expression.
    ExpressionEditDialog dialog = new ExpressionEditDialog(sandbox, sandbox.getDefaultFieldListProvider(), finishFormula, false, true, new FieldDateData());
    dialog.show();
    if (dialog.isConfirmed()) {
      finishField.setText(finishFormula.getExpressionText((FieldSandbox) sandbox));
    }
    else if (needCleanup) {
      finishFormula = null;
    }
  }


  /**
   * Distribute over time action.  This toggles the state of the
   * Distribute Over Time controls, as well as cleans up the timePanel
   * fields, if necessary.
   *
   * @param e Event from Distributed Over Time check box.
   */
  public void onTimeDistributionToggled(ActionEvent e) {
    // Refills blank fields with the placeholder texts when distribution is switched on; switching
    // off keeps the texts so they return on re-enabling.
    if (timeDistributionCheckBox.isSelected()) {
      if (startField.getText().length() == 0) {
        startField.setText(resourceBundle.getString("startTextField_Text"));
      }
      if (finishField.getText().length() == 0) {
        finishField.setText(resourceBundle.getString("finishTextField_Text"));
      }
    }
    setControlsEnabled(timeDistributionCheckBox.isSelected());
  }


  /**
   * User clickede on the help button.
   *
   * @param e Help event
   */
  public void onHelp(ActionEvent e) {
    showHelp();
  }


  /**
   * Hits when user clicks the apply button, or ok button.  Updates
   * the block info from the edit data, and refreshes the preview.
   *
   * @param e	Either Apply or OK event data
   */
  public void applyChanges(ActionEvent e) {
    // Every block change below is grouped into one undo step when the component's report has an
    // undo manager; without a component there is no undo step and no rollback.
    ExtUndoManager undoManager = (component != null) ? component.getReport().getUndoManager() : null;
    if (undoManager != null) {
      undoManager.startUndo("Edit_Report_Loop");
    }
    // Records the block's state before any field is overwritten, so undoUndo can restore it when
    // input proves invalid.
    block.saveUndoState2();


    // get block data to report
    inputInvalid = !dataPanel.applyToBlock();
    // save the field updaters
    block.fieldUpdaters = fieldUpdaters;
    ((BasicBlock)block).clearedFields = clearedBits;


    // TIME DISTRIBUTION POPULATION

    // copy timeDistributionCheckBox
    if (timeDistributionCheckBox.isSelected()) {
      ((BasicBlock)block).spanEnabled = true;
      // START DATE
      String start = startField.getText();
      // Empty text or the default-date text means "use the default": no formula and an offset of
      // -1, which the constructor later leaves as placeholder text because it is not above 0.
      if (start == null || start.length() == 0
          || start.equals(resourceBundle.getString("startDateDefault"))) {
        // default start date
        ((BasicBlock)block).startSpanFormula = null;
        ((BasicBlock)block).spanStartOffset = -1;
      }
      else {
        // custom start date
        if (startFormula == null) {
          startFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
          startFormula.setDefaultText(resourceBundle.getString("startDateFormulaName"));
        }
        // On a parse failure inputInvalid is set; the start formula is then assigned to the block
        // in either case by the statement after this check.
        if (startFormula.tryParse(sandbox, sandbox.getDefaultFieldListProvider(), start)) {
          ((BasicBlock)block).startSpanFormula = startFormula;
        }
        else {
          inputInvalid = true;
        }

        ((BasicBlock)block).startSpanFormula = startFormula;
      }

      // FINISH DATE
      String finish = finishField.getText();
      if (finish == null || finish.length() == 0
          || finish.equals(resourceBundle.getString("finishDateDefault"))) {
        // default end date
        ((BasicBlock)block).endSpanFormula = null;
        ((BasicBlock)block).spanEndOffset = -1;
      }
      else {
        // custom end date
        if (finishFormula == null) {
          finishFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
          finishFormula.setDefaultText(com.selsaza.psnext.reports.ReportEditBlockDlg.resourceBundle.getString("endDateFormulaName"));
        }
        // A failed finish parse marks the input invalid and leaves the block's previous
        // endSpanFormula in place.
        if (finishFormula.tryParse(sandbox, sandbox.getDefaultFieldListProvider(), finish)) {
          ((BasicBlock)block).endSpanFormula = finishFormula;
        }
        else {
          inputInvalid = true;
        }
      }

      // PERIOD AND CALENDAR

      // period
      TimeScale timeScale = (TimeScale) intervalCombo.getSelectedItem();
      // A null selection keeps the block's existing time scale.
      if (timeScale != null) {
        ((BasicBlock)block).timeScale = timeScale;
      }

      // calendar
      if (calendarCombo.getSelectedIndex() > 0) {
        block.schedule = (WorkSchedule) calendarCombo.getSelectedItem();
      }
      else {
        block.schedule = null;
      }

      // FORMAT
      if (timeFormatCombo.getSelectedIndex() > 0) {
        ((BasicBlock)block).dateFormat = (FieldDateData.DateFieldFormat) timeFormatCombo.getSelectedItem();
        ((BasicBlock)block).dateFormat = (FieldDateData.DateFieldFormat) ((BasicBlock)block).dateFormat
            .withPrecision(precisionCombo.getSelectedIndex(), -1, false);
      } else {
        ((BasicBlock)block).dateFormat = null;
      }
    }
    else {
      ((BasicBlock)block).spanEnabled = false;
    }

    // copy formatPanel data back to block
    block.formatInfo = (BlockFormatInfo) formatPanel.getFormat();

    // Runs whether or not the input was valid, before the rollback decision.
    fieldUpdaterPanel.removeInvalidUpdaters();

    // Invalid input undoes the grouped changes and shows a notice; saved is not touched, so it
    // keeps the value from any earlier successful Apply.
    if (inputInvalid) {
      if (undoManager != null) {
        undoManager.undoUndo();
      }
      MessageDialog.showNotice(resourceBundle, "BadInputMessage");
    }
    else {
      saved = true;
      // The preview is refreshed only for Apply; OK closes the dialog without refreshing here.
      if (e.getSource() == applyButton) {
        if (component != null) {
          component.refresh();
        }
      }
    }
    // The transaction is always ended, and the mark undo step is added only after a valid Apply.
    if (undoManager != null) {
      undoManager.endUndo();
      if (!inputInvalid && e.getSource() == applyButton) {
        undoManager.addMarkUndo(101);
      }
    }
  }


  /**
   * Ok button -- applyChanges then dispose of the dlg
   *
   * @param e	Either Apply or OK event data
   */
  public void onOk(ActionEvent e) {
    // The dialog stays open on invalid input so the user can correct it.
    applyChanges(e);

    if (!inputInvalid) {
      dispose();
    }
  }


  /**
   * Cancel Button -- dispose, no other action.
   *
   * @param e Cancel event data
   */
  public void onCancel(ActionEvent e) {
    // Closes without applying; changes already applied by Apply remain on the block and saved
    // stays true.
    dispose();
  }

  /**
   * Tab Change.  Update the help page.
   *
   * @param e Tab changed event data
   */
  public void onTabChanged(ChangeEvent e) {
    // The tab index test has an empty body; only the getFieldData call has an effect.
    if (tabbedPane.getSelectedIndex() == 1) {
    }
    getFieldData();
  }

  /**
   * Determines the currently active page on Edit Dialog (for help)
   */
  public void getFieldData() {
    // Every tab uses the same help page.
    setHelpPage("dlgEditReportLoop");
  }


  /**
   * Change the precision displayed by the Time Format field.
   *
   * */
  public void onPrecisionChanged(ActionEvent e) {
    // Rebuilds the format list so each entry shows the chosen precision. For example, with entry 0
    // selected and precision index 2, the sandbox default format is converted with
    // withPrecision(2, -1, false) and becomes the base of the new model.
    if (updatingFormat) {
      // skip if it's an internal change
      return;
    }

    FieldDateData dateField = new FieldDateData();
    FieldFormat format;
    if (timeFormatCombo.getSelectedIndex() > 0) {
      format = (FieldFormat) timeFormatCombo.getSelectedItem();
    }
    else {
      format = dateField.getDefaultFormat();
    }


    // convert to new precision format
    format = format.withPrecision(precisionCombo.getSelectedIndex(), -1, false);

    timeFormatCombo.setModel(dateField.buildFormatModel(format, false));
  }


  /**
   * Change the precision displayed by the Time Format field.
   *
   * @param e ActionEvent fired off.
   */
  public void onTimeFormatChanged(ActionEvent e) {
    // Only entry 0 (the default format) is handled: when the default format's precision differs
    // from the precision combo, the combo is reset to it and the format model rebuilt, with
    // updatingFormat raised so onPrecisionChanged skips its own rebuild.
    if (timeFormatCombo.getSelectedIndex() == 0) {
      // set to default (custom) format
      FieldDateData dateField = new FieldDateData();
      if (dateField.getDefaultFormat().getPrecision() != precisionCombo.getSelectedIndex()) {
        updatingFormat = true;
        precisionCombo.setSelectedIndex(dateField.getDefaultFormat().getPrecision());
        timeFormatCombo.setModel(dateField.buildFormatModel((FieldFormat) null, true));
        updatingFormat = false;
      }
    }
  }


  // ------------------------------------------------------------
  static class ClearCurrentGrid extends PopupMenuGrid implements GridDataModel {
    public Object[] values;
    /**
     * The same BitSet the dialog later stores on the block; the grid changes it directly.
     */
    public BitSet cleared;


    public ClearCurrentGrid(BitSet cleared) {
      super(null, null, null, false, true);

      setBorder(BorderFactory.createLineBorder(Color.BLACK));

      // set data model
      setDataModel((GridDataModel) this);

      values = FieldListProvider.CURRENT_FIELDS;
      this.cleared = cleared;

      // hide headers
      setRowHeadersVisible(false);
      setColumnHeadersVisible(false);

      setHeaderHeight(0);
      setSelectionMode(2);
      setScrollPolicy(1 + 2);
      updateLayout();

      setRowModel(new DefaultGridRowModel(this) {
        @Override
        public int getRowHeight(int row) {
          // Negative row indexes get zero height, so no header row takes space.
          return row < 0 ? 0 : super.getRowHeight(row);
        }
      });

      setColumnModel(new DefaultGridColumnModel() {
        @Override
        public int getColumnWidth(int column) {
          // Column 0 is fixed at 22 pixels for the check box; negative column indexes get zero
          // width, so no header column takes space.
          return column < 0 ? 0
              : column == 0 ? 22 : super.getColumnWidth(column);
        }
      });
    }

    @Override
    public void customizeRendererInfo(int row, int column,
                                       GridCellRendererInfo rendererInfo) {
      // Clears the selection highlight and focus look so cells render in the plain grid colours.
      super.customizeRendererInfo(row, column, rendererInfo);
      rendererInfo.setForeground(getForegroundColor(false));
      rendererInfo.setBackground(getBackgroundColor(false));
      rendererInfo.setHighlighted(false);
      rendererInfo.setFocused(false);
    }

    @Override
    public void configureEditor(int row, int column,
                                      EventObject anEvent, GridCellEditorInfo editInfo,
                                      Object value) {
      // Editing cells also get no highlight or focus look, matching the renderer.
      super.configureEditor(row, column, anEvent, editInfo, value);
      editInfo.setHighlighted(false);
      editInfo.setFocused(false);
    }


    // GridDataModel implementation
    public Object getRowHeaderValue(int row) {
      return null;
    }

    public HelpInfo getColumnHeaderHelpInfo(int column) {
      return null;
    }

    public int getNumRows() {
      // The first entry of CURRENT_FIELDS is never shown; with n entries the grid has n - 1 rows.
      return values.length - 1;
    }

    public int getNumColumns() {
      return 2;
    }

    public Object getColumnHeaderValue(int column) {
      return "";
    }

    public boolean isCellEditable(int row, int column) {
      // Only the check box column can be edited; field names are read-only.
      return column == 0;
    }

    public Object getCellValue(int row, int column) {
      // The row index is the bit index, while the field shown is offset by one into values.
      return column == 0 ? new Boolean(cleared.get(row)) : values[row + 1];
    }

    public boolean setCellValue(Object value, int row,
                                int column) {
      // Only Boolean values change the BitSet; any other value is refused by returning false.
      if (value instanceof Boolean) {
        if (((Boolean) value).booleanValue()) {
          cleared.set(row);
        }
        else {
          cleared.clear(row);
        }
        return true;
      }
      return false;
    }

    public boolean clear(int row, int column) {
      // Clearing a cell is refused, so a check box is only changed through setCellValue.
      return false;
    }
  }

}
