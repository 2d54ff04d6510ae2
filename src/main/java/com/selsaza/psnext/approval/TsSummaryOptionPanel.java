/*
 * Builds the options panel for the timesheet summary view and copies its values back into an
 * ApprovalSummaryPrefItem. The constructor fills the review-period combo, the initial-display
 * combo and the two radio buttons from the preference item, then calls layoutComponents to arrange
 * them. The time-tracking override section is built only when the system's time-tracking settings
 * let users change their own time preferences. restoreTimeTrackingSelection and savePreferences
 * check the same setting, so the override combos are read and written only when they were laid
 * out. savePreferences writes each value only when it differs from what the preference item
 * already holds.
 */
package com.selsaza.psnext.approval;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.setup.TimeTrackingPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/** Panel where user sets preferences for the timesheet summarize tab */
public class TsSummaryOptionPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  /**
   * Shared by every instance; all label, radio and title texts below are looked up from it by key.
   */
  static public ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.ApprovalOptionDialogPlugin");
  /**
   * Read by the constructor and restoreTimeTrackingSelection, and updated by savePreferences.
   */
  private ApprovalSummaryPrefItem prefItem;
  /**
   * Grid holding the review-period and initial-display rows; it is added first, so it sits at the
   * top of the vertical flow.
   */
  private JPanel optionsPanel = new JPanel(); // Dialog box main panel
  private ExtJLabel reviewPeriodLabel = new ExtJLabel();
  /**
   * Created in the constructor rather than here, because its item list depends on the system's
   * timesheet range time scale.
   */
  private ExtJComboBox reviewPeriodCombo;
  private ExtJLabel initialDisplayLabel = new ExtJLabel();
  private ExtJComboBox initialDisplayCombo;
  private ExtJTitledPanel spreadsheetPanel = new ExtJTitledPanel();
  private ExtJRadioButton perPeriodRadio = new ExtJRadioButton();
  private ExtJRadioButton summarizeRadio = new ExtJRadioButton();
  private ButtonGroup radioGroup = new ButtonGroup();
  private ExtJTitledPanel timeTrackingPanel = new ExtJTitledPanel();
  private ExtJLabel timesheetRangeLabel = new ExtJLabel();
  private ExtJLabel timeEntryLabel = new ExtJLabel();
  /**
   * Filled only in layoutComponents and only when individual time preference overrides are
   * allowed; otherwise it stays empty and is not added to the panel.
   */
  private ExtJComboBox timesheetRangeCombo = new ExtJComboBox();
  private ExtJComboBox timeEntryCombo = new ExtJComboBox();
  
  public TsSummaryOptionPanel(ApprovalSummaryPrefItem pref) {
    this.prefItem = pref;
    
    try {
      // A weekly timesheet range gets the reviewPeriods list and any other scale gets
      // flexibleReviewPeriods.
      if (Util.getSystemData().getTimeTrackingObject().getTimesheetRangeTimeScale(1).equals(TimeScale.week)) {
        reviewPeriodCombo = new ExtJComboBox(ApprovalUserOptions.reviewPeriods);
      } else {
        reviewPeriodCombo = new ExtJComboBox(ApprovalUserOptions.flexibleReviewPeriods);
      }
      // The stored index is taken as a position in whichever list was chosen above.
      reviewPeriodCombo.setSelectedIndex(prefItem.getReviewPeriodNdx());

      initialDisplayCombo = new ExtJComboBox(ApprovalUserOptions.initialDisplayOptions);
      initialDisplayCombo.setSelectedIndex(prefItem.getInitialDisplayNdx());

      perPeriodRadio.setSelected(prefItem.isPerPeriod());
      // Both radios are set from the same flag, so exactly one starts selected; the ButtonGroup
      // set up in layoutComponents keeps it that way.
      summarizeRadio.setSelected(! prefItem.isPerPeriod());

      // Must run after both combos exist, because layoutComponents names them and binds labels to
      // them.
      layoutComponents();
    } catch (Throwable e) {
      // Any failure while building, including one inside layoutComponents, goes to ErrorProcessing
      // and can leave the panel partly built.
      ErrorProcessing.process(e);
    }
  }

  //Component initialization
  public void layoutComponents() throws Exception{
    // One layout instance serves both this panel and spreadsheetPanel, stacking their children top
    // to bottom.
    VerticalFlowLayout dialogLayout = new VerticalFlowLayout();

    this.reviewPeriodLabel.setName("labelReviewPeriod");
    this.initialDisplayLabel.setName("labelInitiallyDisplay");
    this.perPeriodRadio.setName("rbPerPeriod");
    this.summarizeRadio.setName("rbSummerize");
    this.timesheetRangeLabel.setName("labelTSDateRangeTimescale");
    this.timesheetRangeCombo.setName("cbTSDateRangeTimescale");
    this.timeEntryLabel.setName("labelTimeEntry");
    this.timeEntryCombo.setName("cbTimeEntry");
    this.reviewPeriodCombo.setName("cbReviewPeriod");
    this.initialDisplayCombo.setName("cbInitialDisplay");

    this.setLayout(dialogLayout);

    reviewPeriodLabel.setBundleText(bundle, "Review_Period_");
    reviewPeriodLabel.setLabelFor(reviewPeriodCombo);

    initialDisplayCombo.setActionCommand("comboBoxChanged");
    initialDisplayLabel.setBundleText(bundle, "Initially_Display_");
    initialDisplayLabel.setLabelFor(initialDisplayCombo);

    optionsPanel.setLayout(new ExtGridBagLayout());
    perPeriodRadio.bindBundle(bundle, "Show_one_row_per_Timesheet");
    summarizeRadio.setToolTipText("");
    summarizeRadio.bindBundle(bundle, "Summarize_data_to_one_row");

    spreadsheetPanel.setLayout(dialogLayout);
    spreadsheetPanel.setTitleFromBundle(bundle, "Spreadsheet_Row_Data");

    this.add(optionsPanel, null);
    // Row 0 holds the review period and row 1 the initial display; labels in column 0 keep their
    // natural size, while the combos in column 1 take all extra width (weightx 1.0) and fill
    // horizontally.
    optionsPanel.add(initialDisplayCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    optionsPanel.add(reviewPeriodCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    optionsPanel.add(initialDisplayLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    optionsPanel.add(reviewPeriodLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    
    this.add(spreadsheetPanel, null);
    spreadsheetPanel.add(perPeriodRadio, null);
    spreadsheetPanel.add(summarizeRadio, null);

    // Grouping makes the two radios mutually exclusive, so savePreferences can read the choice
    // from perPeriodRadio alone.
    radioGroup.add(perPeriodRadio);
    radioGroup.add(summarizeRadio);

    TimeTrackingObject timeTrackingObject = Util.getSystemData().getTimeTrackingObject();
    // Same test as in restoreTimeTrackingSelection and savePreferences; when it is false the
    // override section is never added.
    if (timeTrackingObject.getAllowUserToIndividuallyModifyTimePreferences()) {
      timeTrackingPanel.setLayout(new ExtGridBagLayout());
      timeTrackingPanel.setTitleFromBundle(bundle, "Time_Tracking_Overrides");

      timeEntryLabel.setBundleText(bundle, "Actual_time_entry_units_");
      timesheetRangeLabel.setBundleText(bundle,"_Timesheet_date_range_scale_");

      timeEntryLabel.setLabelFor(timeEntryCombo);
      timesheetRangeLabel.setLabelFor(timesheetRangeCombo);

      // Index 0 is the system-default entry showing the system's time entry units; items added
      // next start at index 1, so combo index equals stored override value plus one.
      timeEntryCombo.addItem(bundle.getString("_HTML_NOBR_B_System_default_B_")
              + TimeTrackingObject.getTimeEntryUnits(timeTrackingObject.getActualTimeEntryUnits(0))
              + "\"</NOBR></HTML>");
      TimeTrackingObject.fillTimeEntryCombo(timeEntryCombo);
      TimeTrackingPanel.fillScaleCombo(timesheetRangeCombo, true);

      // The label and combo pairs stack in a single column, rows 1 to 4.
      timeTrackingPanel.add(timeEntryLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 3, 0), 0, 0));
      timeTrackingPanel.add(timeEntryCombo, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 12, 9, 0), 0, 0));
      timeTrackingPanel.add(timesheetRangeLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 12, 3, 0), 0, 0));
      timeTrackingPanel.add(timesheetRangeCombo, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 12, 6, 0), 0, 0));
      // Empty spacer in row 5 takes all extra vertical space (weighty 1.0, fill both), pushing the
      // rows above to the top.
      timeTrackingPanel.add(new JPanel(), new GridBagConstraints(0, 5, 1, 1, 1.1, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      this.add(timeTrackingPanel, null);
    }
  }

  /** Initialize combo boxes to user's preferences
   * @param uop UserOptionsMasterDialog that constructed this panel */
  public void restoreTimeTrackingSelection(UserOptionsMasterDialog uop) {
    TimeTrackingObject timeTrackingObject = Util.getSystemData().getTimeTrackingObject();
    if (timeTrackingObject.getAllowUserToIndividuallyModifyTimePreferences()) {
      // Restore time preferences.
      timeEntryCombo.setSelectedIndex(prefItem.getOverrideTimeEntryUnits() + 1);
      TimeTrackingPanel.selectTimeScale(prefItem.getOverrideDateRangeTimeScale(), timesheetRangeCombo, 1);
    }
  }

  /** Save user options to the preference item. */
  public void savePreferences() {
    // Each setter runs only when the control differs from the stored value.
    if (prefItem.getReviewPeriodNdx() != reviewPeriodCombo.getSelectedIndex())
      prefItem.setReviewPeriodNdx(reviewPeriodCombo.getSelectedIndex());
    if (prefItem.getInitialDisplayNdx() != initialDisplayCombo.getSelectedIndex())
      prefItem.setInitialDisplayNdx(initialDisplayCombo.getSelectedIndex());
    if (prefItem.isPerPeriod() != perPeriodRadio.isSelected())
      prefItem.setPerPeriod(perPeriodRadio.isSelected());
    if (Util.getSystemData().getTimeTrackingObject().getAllowUserToIndividuallyModifyTimePreferences()) {
      // Reverses the +1 offset: index 0 (system default) is stored as -1, index 3 as 2.
      if (prefItem.getOverrideTimeEntryUnits() != timeEntryCombo.getSelectedIndex() - 1)
        prefItem.setOverrideTimeEntryUnits(timeEntryCombo.getSelectedIndex() - 1);
      int selectedIndex = timesheetRangeCombo.getSelectedIndex();
      // A change is found when there is no stored scale but a non-default entry is chosen, or when
      // the stored scale's getIndex() differs from the selected position; no stored scale with
      // index 0 means nothing to save.
      if ((prefItem.getOverrideDateRangeTimeScale() == null && selectedIndex != 0)
              || (prefItem.getOverrideDateRangeTimeScale() != null && prefItem.getOverrideDateRangeTimeScale().getIndex() != selectedIndex)) {
        // Positions 0 to 2 are fixed as no override, week and month; any later position is a
        // fiscal time scale named by its combo text.
        if (selectedIndex == 0) {
          prefItem.setOverrideDateRangeTimeScale((TimeScale) null);
        } else if (selectedIndex == 1) {
          prefItem.setOverrideDateRangeTimeScale(TimeScale.week);
        } else if (selectedIndex == 2) {
          prefItem.setOverrideDateRangeTimeScale(TimeScale.month);
        } else {
          FiscalTimeScale timeScale =
            (FiscalTimeScale)Util.getSystemData().getFiscalTimeScales().getByName(timesheetRangeCombo.getSelectedItem().toString());
          if (timeScale == null) {
            // If no fiscal scale has that name, Verify.check reports it and week is stored
            // instead.
            Verify.check(false, "FiscalTimeScale not found.");
            prefItem.setOverrideDateRangeTimeScale(TimeScale.week);
          } else
            prefItem.setOverrideDateRangeTimeScale(timeScale);
        }
      }
    }
  }
}
