/*
 * A modal editor for one time-entry rule: name, rule type, basis, description, start and stop day
 * offsets, and optional minimum and maximum work limits, each an effort amount per duration span.
 * The constructor copies the caller's rule into ruleItem and builds and fills the widgets.
 * Listeners on the basis and duration-scale combos re-run updateLimitControls, which hides, shows,
 * enables and disables the limit widgets. OK runs onOk, which checks each field in turn, writes it
 * into ruleItem and sets result to 1 only when every check passes. Cancel sets result to 0. The
 * caller then reads getFieldData and getRuleItem. TimeLimitsGrid is a one-column grid that edits a
 * list of limits as text.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldWorkLimitData;
import com.selsaza.psnext.fieldengine.FieldWorkLimitSandbox;
import com.selsaza.psnext.framework.PopupMenuCheckBox;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * The dialog keeps its own TimeRuleItem, so the caller's item is not written to directly. The
 * widgets, existingRules and ruleIndex are the state that the handlers share.
 */
public class MinMaxTimeRulesDialog extends ExtJDialog {
  //~ Static fields ------------------------------------------------------------

  static public ResourceBundle resources = ExtResourceBundle.forBaseName("setup.MinMaxTimeRulesDialog");

  //~ Instance fields ----------------------------------------------------------

  public JPanel mainPanel = new JPanel();
  public JPanel buttonPanel = new JPanel();
  public ExtJButton okButton = new ExtJButton();
  public ExtJButton cancelButton = new ExtJButton();
  private GridLayout gridLayout = new GridLayout();
  private Border border;
  private ExtJButton helpButton = new ExtJButton();
  private ExtJLabel ruleNameLabel = new ExtJLabel();
  private PopupMenuTextField ruleNameField = new PopupMenuTextField();
  private ExtJLabel startOffsetLabel = new ExtJLabel();
  private ExtJLabel stopOffsetLabel = new ExtJLabel();
  private PopupMenuTextField startOffsetField = new PopupMenuTextField();
  private PopupMenuTextField stopOffsetField = new PopupMenuTextField();
  private ExtJLabel startDaysLabel = new ExtJLabel();
  private ExtJLabel stopDaysLabel = new ExtJLabel();

  //Min limit widgets
  private ExtJLabel minValueLabel = new ExtJLabel();
  private PopupMenuTextField minValueField = new PopupMenuTextField();
  private ExtJTitledPanel minLimitPanel = new ExtJTitledPanel(resources, "Min_limit");
  private ExtJLabel minBasisLabel = new ExtJLabel();
  private ExtJLabel minEffortScaleLabel = new ExtJLabel();
  private PopupMenuComboBox minEffortScaleCombo = new PopupMenuComboBox();
  private ExtJLabel minPerLabel = new ExtJLabel();
  private ExtJLabel minDurationScaleLabel = new ExtJLabel();
  private PopupMenuComboBox minDurationScaleCombo = new PopupMenuComboBox();
  private ExtJLabel minDurationSpanLabel = new ExtJLabel();
  private PopupMenuTextField minDurationSpanField = new PopupMenuTextField();
  private PopupMenuCheckBox useCalendarForMinCheckBox = new PopupMenuCheckBox();

  //Max limit widgets
  private PopupMenuTextField maxValueField = new PopupMenuTextField();
  private ExtJLabel maxPerLabel = new ExtJLabel();
  private ExtJLabel maxValueLabel = new ExtJLabel();
  private PopupMenuTextField maxDurationSpanField = new PopupMenuTextField();
  private ExtJLabel maxBasisLabel = new ExtJLabel();
  private ExtJLabel maxEffortScaleLabel = new ExtJLabel();
  private PopupMenuComboBox maxDurationScaleCombo = new PopupMenuComboBox();
  private ExtJLabel maxDurationScaleLabel = new ExtJLabel();
  private PopupMenuComboBox maxEffortScaleCombo = new PopupMenuComboBox();
  private ExtJLabel maxDurationSpanLabel = new ExtJLabel();  
  private ExtJTitledPanel maxLimitPanel = new ExtJTitledPanel(resources, "Max_limit");
  private ExtJLabel descriptionLabel = new ExtJLabel();
  private PopupMenuTextField descriptionField = new PopupMenuTextField();

  //Grid layout Objects
  public ExtGridBagLayout maxLimitLayout = new ExtGridBagLayout();
  public ExtGridBagLayout minLimitLayout = new ExtGridBagLayout();
  public ExtGridBagLayout mainLayout = new ExtGridBagLayout();

  // param objs
  private TimeRuleItem ruleItem = new TimeRuleItem();
  private Vector existingRules;
  /**
   * Passed with existingRules to TimeTrackingObject.timeEntryRuleExists when onOk checks the name
   * for duplicates.
   */
  private int ruleIndex;

  // output objs
  private int result; //0 = cancel, 1 = ok
  private ExtJLabel ruleTypeLabel = new ExtJLabel();
  // listener for the basis combo
  public ItemListener basisListener;
  /**
   * Holds the ENFORCEMENT_LABELS entries. onOk saves its index through setSource.
   */
  private PopupMenuComboBox ruleTypeCombo = new PopupMenuComboBox();
  private ExtJLabel basisLabel = new ExtJLabel();
  private PopupMenuComboBox basisCombo = new PopupMenuComboBox();
  private boolean newRule;
  private boolean confirmed = false;

  /**
   * The field named in the min and max basis labels. When it is null the basis combo is disabled,
   * so the basis stays at the index loaded from the rule.
   */
  public Field basisField = null;

  //~ Constructors -------------------------------------------------------------

  public MinMaxTimeRulesDialog(Vector existingRules, int ruleIndex, TimeRuleItem item, boolean newRule, Field basisField) {
    // There is no title text here; the title comes from the resource bundle a few lines down.
    super (Client.getMainFrame(), "", true);
    // ruleItem is filled through copyFrom before initComponents runs, because every widget reads
    // its first value from ruleItem.
    setName("dlgTimeRule");
    this.existingRules = existingRules;
    this.ruleIndex = ruleIndex;
    this.newRule = newRule;
    this.basisField = basisField;
    ruleItem.copyFrom(item);
    setBundleTitle(MinMaxTimeRulesDialog.resources, "Time_Entry_Rule");
    try {
      // Any exception while building the widgets is only reported quietly. The constructor still
      // returns, and the dialog may then be shown only partly built.
      initComponents();
      pack();
    }
    catch (Exception e) {
      ErrorProcessing.reportQuietlyWithContext(e,
                                  "Initialization error in MinMaxTimeRulesDialog. ");
    }
  }

  //~ Methods ------------------------------------------------------------------

  public int getFieldData() {
    // Returns 1 after a successful OK and 0 after Cancel. Until either button is pressed it holds
    // the int default of 0, so a dialog closed another way also reads as cancelled.
    return result;
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public TimeRuleItem getRuleItem() {
    // Returns the dialog's own copy. onOk writes into it, so after a result of 1 it holds the
    // edited rule.
    return ruleItem;
  }

  /**Component initialization*/
  private void initComponents() throws Exception {
    // Builds all widgets, fills them from ruleItem, wires the listeners and lays out the panels.
    // It ends with updateLimitControls so the visible and enabled state matches the final combo
    // selections.
    border = BorderFactory.createEmptyBorder();
    getContentPane().setLayout(new ExtGridBagLayout());
    okButton.setBundleText(resources, "OK");
    okButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) {
      onOk(e);
    } });
    // Setting OK as the default button makes Enter in a text field run onOk and all of its
    // validation.
    getRootPane().setDefaultButton(okButton);
    cancelButton.setHorizontalAlignment(SwingConstants.RIGHT);
    cancelButton.setBundleText(resources, "Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) {
      onCancel(e);
    } });
    buttonPanel.setLayout(gridLayout);
    buttonPanel.setBorder(border);
    helpButton.setBundleText(resources, "Help");
    helpButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) {
      onHelp(e);
    } });
    mainPanel.setLayout(mainLayout);
    ruleNameLabel.setBundleText(resources, "Rule_name_");
    ruleNameField.setText(ruleItem.getName());
    ruleNameField.setResourceKey("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.RuleName");
    ruleNameField.setName("tfRuleName");
    ruleNameLabel.setLabelFor(ruleNameField);
    ruleTypeCombo.setBundle(resources, "cbViolationType");
    ruleTypeLabel.setBundleText(resources, "Rule_type_");
    ruleTypeLabel.setLabelFor(ruleTypeCombo);
    for (int i = 0; i < TimeRuleItem.ENFORCEMENT_LABELS.length; i++) {
      ruleTypeCombo.addItem(TimeRuleItem.ENFORCEMENT_LABELS[i]);
    }
    // The rule-type combo gets the index from getSource, and onOk saves it back through setSource,
    // so the two stay paired.
    ruleTypeCombo.setSelectedIndex(ruleItem.getSource());
    basisCombo.setBundle(resources, "cbBasis");
    basisLabel.setBundleText(resources, "Rule_Basis");
    basisLabel.setLabelFor(basisCombo);
    for (int i = 0; i < TimeRuleItem.SOURCE_LABELS.length; i++) {
      basisCombo.addItem(TimeRuleItem.SOURCE_LABELS[i]);
    }
    basisListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onBasisChanged(e);
      }
    };
    // The listener is added before the index is set, so setting the index can call
    // updateLimitControls while the scale combos are still empty. That early run is harmless
    // because initComponents calls updateLimitControls again at the end.
    basisCombo.addItemListener(basisListener);
    // The basis combo gets the index from getEnforcement, and onOk saves it back through
    // setEnforcement. Index 0 is the field-basis mode checked in updateLimitControls and onOk.
    basisCombo.setSelectedIndex(ruleItem.getEnforcement());
    if (basisField == null)
        basisCombo.setEnabled(false);
    descriptionLabel.setBundleText(resources, "Description_");
    descriptionLabel.setLabelFor(descriptionField);
    descriptionField.setText(ruleItem.getDescription());
    descriptionField.bindResource(resources, "tfRuleDesc");
    startOffsetLabel.setBundleText(resources, "Start_offset_");
    startOffsetLabel.setLabelFor(startOffsetField);
    startOffsetField.setText(String.valueOf(ruleItem.getStartUnit()));
    startOffsetField.setResourceKey("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.StartOffset");
    startOffsetField.bindResource(resources, "tfStartOffset");
    stopOffsetLabel.setBundleText(resources, "Stop_offset_");
    stopOffsetLabel.setLabelFor(stopOffsetField);
    stopOffsetField.setText(String.valueOf(ruleItem.getEndUnit()));
    stopOffsetField.setResourceKey("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.StopOffset");
    stopOffsetField.bindResource(resources, "tfStopOffset");
    startDaysLabel.setBundleText(resources, "_days_");
    stopDaysLabel.setBundleText(resources, "_days_1");
    minLimitPanel.setLayout(minLimitLayout);
    minValueLabel.setBundleText(resources, "Value");
    minValueLabel.setLabelFor(minValueField);
    minValueField.setText("");
    minValueField.setResourceKey("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MinLimitValue");
    minValueField.bindResource(resources, "tfMinValue");
    int enf = 0;   
    int src = 0;
    // The same enable rule as a few lines above, applied again before the basis labels are built.
    if (basisField == null)
         basisCombo.setEnabled(false);
    else
         basisCombo.setEnabled(true);
    Object[] arguments = {basisField};
    // The basis field fills the placeholder of the resource pattern through MessageFormat. The
    // text of this label is fixed here; it is not rebuilt if the basis changes later.
    String fieldBasis = MessageFormat.format(resources.getString("Min_fieldbasis_label"), arguments);
    minBasisLabel.setText(fieldBasis);
    minEffortScaleLabel.setBundleText(resources, "Effort_scale");
    minEffortScaleLabel.setLabelFor(minEffortScaleCombo);
    minEffortScaleCombo.setHelpId("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MinLimitEffortScale");
    // The combo is filled first and the bundle applied after, in the same order as for every other
    // scale combo.
    TimeTrackingObject.fillTimeRuleEffortScaleCombo(minEffortScaleCombo);
    minEffortScaleCombo.setBundle(resources, "cbMinEffort");
    minPerLabel.setBundleText(resources, "per");
    minDurationScaleLabel.setBundleText(resources, "Duration_scale");
    minDurationScaleLabel.setLabelFor(minDurationScaleCombo);
    minDurationScaleCombo.setHelpId("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MinLimitDurationScale");
    TimeTrackingObject.fillTimeRuleDurationScaleCombo(minDurationScaleCombo);
    minDurationScaleCombo.setBundle(resources, "cbMinDuration");
    minDurationSpanLabel.setBundleText(resources, "Duration_span");
    minDurationSpanLabel.setLabelFor(minDurationSpanField);
    minDurationSpanField.setText("");
    minDurationSpanField.setResourceKey("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MinLimitDurationSpan");
    minDurationSpanField.bindResource(resources, "tfMinSpan");
    //Populating Min Limits Section
    FieldWorkLimitData minData = ruleItem.getStartLimit();
    // A rule with no start limit leaves the min widgets blank. Their listeners are added only
    // after this block, so the selections made here do not fire onMinEffortChanged or
    // onMinDurationChanged.
    if (minData != null) {
      minValueField.setText(String.valueOf(minData.formatAmount()));
      // The effort combo index is the amount unit's ordinal minus the hour ordinal, so hour maps
      // to index 0 and the next scale up maps to index 1.
      int val = minData.getAmountUnit().getOrdinal();
      TimeScale hourOrd = TimeScale.hour;
      val -= hourOrd.getOrdinal();
      minEffortScaleCombo.setSelectedIndex(val);
      // The period unit becomes a duration index: day is 0, week is 1, year is 2. Any other
      // ordinal is passed to setSelectedIndex unchanged.
      val = minData.getPeriodUnit().getOrdinal();
      TimeScale dayUnit = TimeScale.day;
      if (val == dayUnit.getOrdinal()) {
        val = 0;
      }
      else {
        TimeScale weekUnit = TimeScale.week;
        if (val == weekUnit.getOrdinal()) {
          val = 1;
        }
        else {
          TimeScale yearUnit = TimeScale.year;
          if (val == yearUnit.getOrdinal())
            val = 2;
        }
      }
      minDurationScaleCombo.setSelectedIndex(val);
      // This span text can later be replaced by updateLimitControls when the duration scale is not
      // the week entry.
      minDurationSpanField.setText(String.valueOf(minData.getPeriodCount()));
    }
    //end min
    minEffortScaleCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onMinEffortChanged(e);
      }
    });
    minDurationScaleCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onMinDurationChanged(e);
      }
    });
    useCalendarForMinCheckBox.setBundle(resources, "Use_Calendar_for_min");
    useCalendarForMinCheckBox.setName("chkUseCalForMin");
    // The checkbox stores its state through isActive and setActive on the rule.
    useCalendarForMinCheckBox.setSelected(ruleItem.isActive());
    maxLimitPanel.setLayout(maxLimitLayout);
    maxValueLabel.setBundleText(resources, "Value1");
    maxValueLabel.setLabelFor(maxValueField);
    maxValueField.setText("");
    maxValueField.setResourceKey("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MaxLimitValue");
    maxValueField.bindResource(resources, "tfMaxValue");
    String fieldBasis1 = MessageFormat.format(resources.getString("Max_fieldbasis_label"), arguments);
    maxBasisLabel.setText(fieldBasis1);
    maxEffortScaleLabel.setBundleText(resources, "Effort_scale1");
    maxEffortScaleLabel.setLabelFor(maxEffortScaleCombo);
    maxEffortScaleCombo.setHelpId("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MaxLimitEffortScale");
    TimeTrackingObject.fillTimeRuleEffortScaleCombo(maxEffortScaleCombo);
    maxEffortScaleCombo.setBundle(resources, "cbMaxEffort");
    maxPerLabel.setBundleText(resources, "per");
    maxDurationScaleLabel.setBundleText(resources, "Duration_scale1");
    maxDurationScaleLabel.setLabelFor(maxDurationScaleCombo);
    maxDurationScaleCombo.setHelpId("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MaxLimitDurationScale");
    TimeTrackingObject.fillTimeRuleDurationScaleCombo(maxDurationScaleCombo);
    maxDurationScaleCombo.setBundle(resources, "cbMaxDuration");
    maxDurationSpanLabel.setBundleText(resources, "Duration_span1");
    maxDurationSpanLabel.setLabelFor(maxDurationSpanField);
    maxDurationSpanField.setText("");
    maxDurationSpanField.setResourceKey("fldTimeTracking.tabTimeEntryRules.dlgTimeEntryRule.MaxLimitDurationSpan");
    maxDurationSpanField.bindResource(resources, "tfMaxSpan");
    //start max limits populating section
    FieldWorkLimitData maxData2 = ruleItem.getEndLimit();
    // Fills the max widgets the same way as the min block above. A null end limit leaves them
    // blank.
    if (maxData2 != null) {
      maxValueField.setText(String.valueOf(maxData2.formatAmount()));
      int val = maxData2.getAmountUnit().getOrdinal();
      TimeScale hourOrd = TimeScale.hour;
      val -= hourOrd.getOrdinal();
      maxEffortScaleCombo.setSelectedIndex(val);
      val = maxData2.getPeriodUnit().getOrdinal();
      TimeScale dayUnit = TimeScale.day;
      if (val == dayUnit.getOrdinal())
        val = 0;
      else {
        TimeScale weekUnit = TimeScale.week;
        if (val == weekUnit.getOrdinal())
          val = 1;
        else {
          TimeScale yearUnit = TimeScale.year;
          if (val == yearUnit.getOrdinal())
            val = 2;
        }
      }
      maxDurationScaleCombo.setSelectedIndex(val);
      maxDurationSpanField.setText(String.valueOf(maxData2.getPeriodCount()));
    }
    // end max limit section
    maxDurationScaleCombo.addItemListener(new ItemListener() {
      // Changing the max duration scale only refreshes visibility and enabled state. The effort
      // and duration ordering rule is kept by onMaxEffortChanged.
      public void itemStateChanged(ItemEvent e) {
        onMaxDurationChanged(e);
      }
    });
    // Sets the horizontal gap of the one-row GridLayout that holds the OK, Cancel and Help
    // buttons.
    gridLayout.setHgap(5);
    minLimitPanel.setName("panelMinLimit");
    maxLimitPanel.setName("panelMaxLimit");
    maxEffortScaleCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        onMaxEffortChanged(e);
      }
    });
    // In the min panel, row 0 holds the labels, row 1 the inputs and row 2 the calendar checkbox
    // across all five columns.
    minLimitPanel.add(minValueLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 19, 0));
    minLimitPanel.add(minValueField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 0), 0, 0));
    // The basis label spans columns 1 to 4 of row 1, on top of the scale combos and span field.
    // updateLimitControls shows either this label or those controls, never both.
    minLimitPanel.add(minBasisLabel, new GridBagConstraints(1, 1, 4, 1, 1.0, 0.0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 12, 12), 0, 0));
    minLimitPanel.add(minEffortScaleCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 0), -49, 0));
    minLimitPanel.add(minEffortScaleLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
    minLimitPanel.add(minPerLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 12, 0), 0, 0));
    minLimitPanel.add(minDurationSpanLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
    minLimitPanel.add(minDurationSpanField, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 12, 0), 0, 0));
    minLimitPanel.add(minDurationScaleLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 12), 0, 0));
    minLimitPanel.add(minDurationScaleCombo, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 12), 0, 0));
    minLimitPanel.add(useCalendarForMinCheckBox, new GridBagConstraints(0, 2, 5, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 12), -36, 0));
    // The min panel sits in row 5 of mainPanel and the max panel in row 6. Both span all five
    // columns and grow in both directions.
    mainPanel.add(minLimitPanel, new GridBagConstraints(0, 5, 5, 1, 1.0, 1.0,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.BOTH,
                                                        new Insets(0, 0, 0, 0),
                                                        40, 6));
    maxLimitPanel.add(maxValueLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 19, 0));
    maxLimitPanel.add(maxValueField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 0), 0, 0));
    // The basis label overlaps the max scale controls in the same way as in the min panel.
    maxLimitPanel.add(maxBasisLabel, new GridBagConstraints(1, 1, 4, 1, 1.0, 0.0,
                                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 12, 12), 0, 0));
    maxLimitPanel.add(maxEffortScaleCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                                                  GridBagConstraints.CENTER,
                                                                  GridBagConstraints.HORIZONTAL,
                                                                  new Insets(0, 12, 12, 0), -49, 0));
    maxLimitPanel.add(maxEffortScaleLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                                  GridBagConstraints.WEST,
                                                                  GridBagConstraints.NONE,
                                                                  new Insets(0, 12, 0, 0), 0, 0));
    maxLimitPanel.add(maxPerLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.WEST,
                                                          GridBagConstraints.NONE, new Insets(0, 6, 12, 0),
                                                          0, 0));
    maxLimitPanel.add(maxDurationSpanLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets(0, 6, 0, 0),
                                                                   0, 0));
    maxLimitPanel.add(maxDurationSpanField, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
                                                                   GridBagConstraints.WEST,
                                                                   GridBagConstraints.HORIZONTAL, new Insets(0, 6, 12, 0),
                                                                   0, 0));
    maxLimitPanel.add(maxDurationScaleLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                                    GridBagConstraints.WEST,
                                                                    GridBagConstraints.NONE,
                                                                    new Insets(0, 12, 0, 12), 0, 0));
    maxLimitPanel.add(maxDurationScaleCombo, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0,
                                                                    GridBagConstraints.CENTER,
                                                                    GridBagConstraints.HORIZONTAL,
                                                                    new Insets(0, 12, 12, 12), -36, 0));
    mainPanel.add(maxLimitPanel, new GridBagConstraints(0, 6, 5, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 40, 6));
    // The content pane has two rows: mainPanel on top, filling the space, and the button panel
    // below it, anchored to the right.
    getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));
    getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 0, 12, 12), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
    // Columns 0 and 1 of mainPanel hold name, type, basis and description. Columns 2 to 4 of rows
    // 0 and 1 hold the start and stop offsets with their day labels.
    mainPanel.add(ruleNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 10,
                                                           4));
    mainPanel.add(ruleNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
    mainPanel.add(ruleTypeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
    mainPanel.add(ruleTypeCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
    mainPanel.add(basisLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
    mainPanel.add(basisCombo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
    mainPanel.add(descriptionLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
    // The description spans columns 1 to 4, so it reaches under the offset fields.
    mainPanel.add(descriptionField, new GridBagConstraints(1, 3, 4, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 4), 277, 0));
    mainPanel.add(startOffsetLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
    mainPanel.add(startOffsetField, new GridBagConstraints(3, 0, 1, 1, 0.2, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 30, 0));
    mainPanel.add(startDaysLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
    mainPanel.add(stopOffsetLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
    mainPanel.add(stopOffsetField, new GridBagConstraints(3, 1, 1, 1, 0.2, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 28, 0));
    mainPanel.add(stopDaysLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
    // This final call matters because the basis listener may have run before the scale combos were
    // filled, and the min and max population blocks fire no listeners.
    updateLimitControls();
  }

  /**
   * Only hands off to the superclass.
   */
  public void show() {
    super.show();
  }

  /**
   * Applies two rules to each limit section. The span field is enabled only when duration index 1
   * (the week entry) is selected; otherwise its text is reset to a resource string and the span
   * label and field are disabled. Basis index 0 shows the basis label and hides all the scale
   * controls; any other basis index does the reverse.
   */
  public void updateLimitControls() {
    if (minDurationScaleCombo.getSelectedIndex() != 1) {
      minDurationSpanField.setText(MinMaxTimeRulesDialog.resources.getString("single_char_1"));
      minDurationSpanLabel.setEnabled(false);
      minDurationSpanField.setEnabled(false);
    }
    else {
      minDurationSpanLabel.setEnabled(true);
      minDurationSpanField.setEnabled(true);
    }
    if (maxDurationScaleCombo.getSelectedIndex() != 1) {
      maxDurationSpanField.setText(MinMaxTimeRulesDialog.resources.getString("single_char_1"));
      maxDurationSpanLabel.setEnabled(false);
      maxDurationSpanField.setEnabled(false);
    }
    else {
      maxDurationSpanLabel.setEnabled(true);
      maxDurationSpanField.setEnabled(true);
    }
    // the first basis entry shows the field basis labels instead of the scale controls
    int ins = basisCombo.getSelectedIndex();
    // For example, with basis index 0, isValid is false: both basis labels become visible and the
    // effort combo, duration combo, span and per widgets are hidden.
    boolean isValid = true;
    if (ins == 0) {
        isValid = false;
    }
    minBasisLabel.setVisible(!isValid);
    minEffortScaleLabel.setVisible(isValid);
    minEffortScaleCombo.setVisible(isValid);
    minDurationSpanLabel.setVisible(isValid);
    minDurationSpanField.setVisible(isValid);
    minDurationScaleLabel.setVisible(isValid);
    minDurationScaleCombo.setVisible(isValid);
    minPerLabel.setVisible(isValid);
    maxBasisLabel.setVisible(!isValid);
    maxEffortScaleLabel.setVisible(isValid);
    maxEffortScaleCombo.setVisible(isValid);
    maxDurationSpanLabel.setVisible(isValid);
    maxDurationSpanField.setVisible(isValid);
    maxDurationScaleLabel.setVisible(isValid);
    maxDurationScaleCombo.setVisible(isValid);
    maxPerLabel.setVisible(isValid);
  }

  /**
   * The handler reacts only to SELECTED events. A selection change also fires a DESELECTED event
   * for the old item, and skipping it avoids a second refresh.
   */
  public void onBasisChanged(ItemEvent ie) {
    if (ie.getStateChange() == ItemEvent.SELECTED) {
      updateLimitControls();
    }
  }

  /**
   * Checks in this order: rule name, duplicate name, start offset, stop offset, min limit, max
   * limit against min, and at least one limit given. Each failure shows a message, usually moves
   * focus to the field at fault, and returns with the dialog still open and result unchanged. The
   * setters run as the checks go, so a later failure leaves the earlier values already written
   * into ruleItem.
   */
  public void onOk(ActionEvent ae) {
    String name = "";
    String ruleName = ruleNameField.getText().trim();
    // The name is checked after trimming, so a name of only spaces counts as blank.
    if (ruleName.length() < 1) {
        MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Rule_name_must_not_be_blank_n"), JOptionPane.ERROR_MESSAGE);
        ruleNameField.requestFocus();
        return;
    }
    ruleItem.setName(ruleName);
    ruleItem.setDescription(descriptionField.getText());
    ruleItem.setSource(ruleTypeCombo.getSelectedIndex());
    // Enforcement must be set here, before the limit sections, because they read
    // ruleItem.enforcement to pick the scales.
    ruleItem.setEnforcement(basisCombo.getSelectedIndex());
    ruleItem.setActive(useCalendarForMinCheckBox.isSelected());
    // check for duplicate name here
    if (TimeTrackingObject.timeEntryRuleExists(existingRules, ruleItem.getName(), ruleIndex)) {
        // The check runs on the name already stored in ruleItem, together with existingRules and
        // ruleIndex.
        MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Rule_name_already_exists_n"), JOptionPane.ERROR_MESSAGE);
        ruleNameField.requestFocus();
        return;
    }
    String start = startOffsetField.getText();
    int tmp = 0;
    boolean inv = false;
    // An empty offset is kept as 0. A negative or non-integer value is rejected: "-3" and "2.5"
    // both fail, and "" becomes 0.
    if (start != null && start.length() > 0) {
      try {
        // this call will throw exception if invalid integer.
        tmp = Integer.parseInt(start);
        if (tmp < 0) {
          inv = true;
        }
      }
      catch (NumberFormatException e) {
         inv = true;
      }
    }
    if (inv) {
        MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Start_offset_must_be_a_valid"), JOptionPane.ERROR_MESSAGE);
        startOffsetField.requestFocus();
        return;
    }
    ruleItem.setStartUnit(tmp);
    // end value
    start = stopOffsetField.getText();
    tmp = 0;
    inv = false;
    if (start != null && start.length() > 0) {
      try {
        // this call will throw exception if invalid integer.
        tmp = Integer.parseInt(start);
        if (tmp < 0) {
          inv = true;
        }
      }
      catch (NumberFormatException e) {
        inv = true;
      }
    }
    if (inv) {
        MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Stop_offset_must_be_a_valid"), JOptionPane.ERROR_MESSAGE);
        stopOffsetField.requestFocus();
        return;
    }
    ruleItem.setEndUnit(tmp);
    String sVal = minValueField.getText();
    // The -1 values mark "not given". If the min value text is blank, val stays at -1.0, and that
    // is how the final check knows no minimum was entered.
    int unit1 = -1;
    int unit2 = -1;
    double val = -1.0;
    int span = 1;
    TimeScale scale1 = TimeScale.hour;
    TimeScale scale2 = TimeScale.day;
    boolean invVal = false;
    // The start limit is cleared first, so a blank min value field removes any earlier minimum
    // from the rule.
    ruleItem.setStartLimit( (FieldWorkLimitData) null);
    if (sVal != null && sVal.length() > 0) {
      try {
        unit1 = minEffortScaleCombo.getSelectedIndex();
        /*Try to parse as hh:mm if the effort scale selection is hour.*/
        if (unit1 == 0 && sVal.indexOf(':') > 0) {
          // The hh:mm form is tried only when the effort combo index is 0 and the colon is not the
          // first character. For example, "1:30" gives hh 1 and mm 30, so val is 1 + 30/60 = 1.5.
          // "1:75" is rejected. A non-numeric part throws NumberFormatException and is caught
          // below.
          int colonIndex = sVal.indexOf(':');
          int hh = Integer.parseInt(sVal.substring(0, colonIndex));
          int mm = Integer.parseInt(sVal.substring(colonIndex + 1));
          if ( (mm < 0) || (mm > 59)) {
            MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Improper_HHMM_format"), JOptionPane.ERROR_MESSAGE);
            return;
          }
          val = hh + (double) mm/60.0;
        }
        else {
          val = Util.parseDouble(sVal);
        }
        unit2 = minDurationScaleCombo.getSelectedIndex();
        // Effort index must not exceed duration index. Effort index 1 with duration index 0 is
        // refused; equal indexes are allowed.
        if (unit1 > unit2) {
            MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Minimum_Duration_scale_must"), JOptionPane.ERROR_MESSAGE);
            minEffortScaleCombo.requestFocus();
            return;
          }
      }
      catch (NumberFormatException e) {
          invVal = true;
      }
      // A negative result is rejected as well; for example "-1:30" gives -1 + 0.5 = -0.5.
      if (invVal || val < 0) {
          MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Minimum_value_must_be_a_valid"), JOptionPane.ERROR_MESSAGE);
          minValueField.requestFocus();
          return;
        }
      // duration span section
      sVal = minDurationSpanField.getText();
      // A blank span keeps the default of 1. A parsed span of 0 or more is accepted for the
      // minimum.
      invVal = false;
      if (sVal != null && sVal.length() > 0) {
        try {
          span = Integer.parseInt(sVal);
          if (span < 0) {
            invVal = true;
          }
        }
        catch (NumberFormatException e) {
          invVal = true;
        }
        if (invVal) {
          MessageDialog.showMessage(MinMaxTimeRulesDialog.resources, "Minimum_duration_span_must", JOptionPane.ERROR_MESSAGE);
          minDurationSpanField.requestFocus();
          return;
        }
      }
      // With basis index 0, the combo choices are ignored: the limit is always hour per day, and
      // span is set to the -99 marker.
      if (ruleItem.enforcement == 0) {
        scale1 = TimeScale.hour;
        scale2 = TimeScale.day;
        span = -99;
      }
      else {
        // Otherwise effort index 1 means day and any other index keeps hour. Duration index 1
        // means week, index 2 means year and any other index keeps day. For example, effort 0 with
        // duration 1 and span 2 gives hours per 2 weeks.
        if (unit1 == 1) {
          scale1 = TimeScale.day;
        }
        if (unit2 == 1) {
          scale2 = TimeScale.week;
        }
        else if (unit2 == 2) {
          scale2 = TimeScale.year;
        }
      }
      // A new FieldWorkLimitData with its own FieldWorkLimitSandbox is built for each save.
      ruleItem.setStartLimit(new FieldWorkLimitData(new FieldWorkLimitSandbox(), val, scale1, scale2, span));
    }
    // end min sub dialog parameter section
    // keep the minimum values for the comparison with the maximum
    double minVal = val;
    // These copies keep the min values after the variables are reset for the max section. If no
    // minimum was given they hold -1.0, hour, day and 1.
    TimeScale minScale1 = scale1;
    TimeScale minScale2 = scale2;
    int minSpan = span;
    // start max sub dialog parameter section now
    sVal = maxValueField.getText();
    // The max section repeats the min parsing steps, with its own messages and focus targets.
    unit1 = -1;
    unit2 = -1;
    val = -1.0;
    span = 1;
    scale1 = TimeScale.hour;
    scale2 = TimeScale.day;
    invVal = false;
    // A blank max value field removes any earlier end limit.
    ruleItem.setEndLimit( (FieldWorkLimitData) null);
    if (sVal != null && sVal.length() > 0) {
      try {
        unit1 = maxEffortScaleCombo.getSelectedIndex();
        /*Try to parse as hh:mm if the effort scale selection is hour.*/
        if (unit1 == 0 && sVal.indexOf(':') > 0) {
          int colonIndex = sVal.indexOf(':');
          int hh = Integer.parseInt(sVal.substring(0, colonIndex));
          int mm = Integer.parseInt(sVal.substring(colonIndex + 1));
          if ( (mm < 0) || (mm > 59)) {
            MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Improper_HHMM_format"), JOptionPane.ERROR_MESSAGE);
            return;
          }
          val = hh + (double) mm/60.0;
        }
        else {
          val = Util.parseDouble(sVal);
        }
        unit2 = maxDurationScaleCombo.getSelectedIndex();
        if (unit1 > unit2) {
            MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Maximum_Duration_scale_must"), JOptionPane.ERROR_MESSAGE);
            maxDurationScaleCombo.requestFocus();
            return;
          }
      }
      catch (NumberFormatException e) {
          invVal = true;
      }
      if (invVal || val < 0) {
          MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Maximum_value_must_be_a_valid"), JOptionPane.ERROR_MESSAGE);
          maxValueField.requestFocus();
          return;
        }
      // duration span section
      sVal = maxDurationSpanField.getText();
      invVal = false;
      if (sVal != null && sVal.length() > 0) {
        try {
          span = Integer.parseInt(sVal);
          // The maximum's span must be at least 1, so 0 is rejected here, although the minimum
          // accepts it.
          if (span < 1) {
            invVal = true;
          }
        }
        catch (NumberFormatException e) {
          invVal = true;
        }
        if (invVal) {
            MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Maximum_duration_span_must"), JOptionPane.ERROR_MESSAGE);
            maxDurationSpanField.requestFocus();
            return;
        }
      }
      // As for the minimum, basis index 0 forces hour per day with the -99 span marker.
      if (ruleItem.enforcement == 0) {
          scale1 = TimeScale.hour;
          scale2 = TimeScale.day;
          span = -99;
      }
      else {
        if (unit1 == 1) {
          scale1 = TimeScale.day;
        }
        if (unit2 == 1) {
           scale2 = TimeScale.week;
        }
        else if (unit2 == 2) {
           scale2 = TimeScale.year;
        }
      }
      // Max and min are compared only when both use the same effort scale, duration scale and
      // span. For example, min 8 and max 6, both hours per day with span 1, is rejected. Max 6
      // hours per week is not compared. An empty min has -1.0, so it never triggers this check.
      if (scale1 == minScale1)
        if (scale2 == minScale2) {
          if (span == minSpan) {
            if (val < minVal) {
              MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("Max_value_lessthan_min"),
                                         JOptionPane.ERROR_MESSAGE);
              maxValueField.requestFocus();
              return;
            }
          }
        }
      // The end limit is stored only after it passes the comparison with the minimum.
      ruleItem.setEndLimit(new FieldWorkLimitData(new FieldWorkLimitSandbox(), val, scale1, scale2, span));
    }
    // end max sub dialog parameter section now
    if ( (minVal == -1.0) && (val == -1.0)) {
       // Both values still at -1.0 means neither limit field held text, so the rule would have no
       // limit at all.
       MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("You_must_specify_a_valid_minimum"), JOptionPane.ERROR_MESSAGE);
       minValueField.requestFocus();
       return;
    }
    // everything was valid
    result = 1;
    // result is set to 1 only on this path, after every check has passed.
    dispose();
  }

  /**
   * Closes the dialog with result 0. Any values an earlier failed OK wrote into ruleItem are still
   * there, so callers should check getFieldData before using the rule.
   */
  public void onCancel(ActionEvent ae) {
    result = 0;
    dispose();
  }

  /**
   * Opens the help topic under the same key as the dialog's help ids.
   */
  public void onHelp(ActionEvent ae) {
    openHelp("dlgTimeEntryRule");
  }

  public void onMinEffortChanged(ItemEvent ie) {
    // make sure the duration scale index is not less than the effort scale index.
    int minIndex = minEffortScaleCombo.getSelectedIndex();
    // For example, effort index 1 with duration index 0 or 1 moves the duration to index 1. That
    // selection change then fires onMinDurationChanged.
    int maxIndex = minDurationScaleCombo.getSelectedIndex();
    // When the two indexes are equal, setting the same index again leaves the selection as it is.
    if (maxIndex <= minIndex) {
        minDurationScaleCombo.setSelectedIndex(minIndex);
    }
  }

  /**
   * Keeps the max duration index at or above the max effort index, in the same way as
   * onMinEffortChanged does for the minimum.
   */
  public void onMaxEffortChanged(ItemEvent ie) {
    int minIndex = maxEffortScaleCombo.getSelectedIndex();
    int maxIndex = maxDurationScaleCombo.getSelectedIndex();
    if (maxIndex <= minIndex) {
        maxDurationScaleCombo.setSelectedIndex(minIndex);
    }
  }

  /**
   * The duration scale decides whether the span field is enabled, so each change refreshes the
   * controls.
   */
  public void onMinDurationChanged(ItemEvent ie) {
    updateLimitControls();
  }

  public void onMaxDurationChanged(ItemEvent ie) {
    updateLimitControls();
  }

  //~ Inner Classes ------------------------------------------------------------

  class TimeLimitsGrid extends PopupMenuGrid implements GridDataModel,
      GridCellRenderer {
    public FieldListData limitList; //List of FieldWorkLimitData's.

    //Methods from GridDataModel interface.
    public int getNumRows() {
      // With three limits in the list the grid shows four rows; the last one is the empty entry
      // row.
      return limitList.size() + 1;
    } //Plus one for the blank row

    /**
     * Everything in this grid is in column 0.
     */
    public int getNumColumns() {
      return 1;
    } //Only one column.

    public Object getRowHeaderValue(int rowIndex) {
      return "";
    } //No row headers.

    /**
     * Column 0 has the resource header text; any other index gets null.
     */
    public Object getColumnHeaderValue(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return MinMaxTimeRulesDialog.resources.getString("Limits");
      }
      return null;
    }

    public HelpInfo getColumnHeaderHelpInfo(int columnIndex) {
      return null;
    }

    public Object getCellValue(int row, int column) {
      // Rows inside the list show the limit formatted through format2 with a null format. The
      // entry row and any row past the list show an empty string.
      if (column >= 0) {
        if (row < limitList.size()) {
          return ( (FieldWorkLimitData) limitList.get(row)).format2(
              (FieldFormat) null);
        }
      }
      return "";
    }

    /**
     * A value typed into the entry row adds a new limit to the end of the list before it is
     * parsed; a value in another row re-parses that row's limit. Returns false when parse2 returns
     * 0.
     */
    public boolean setCellValue(Object value, int row, int column) {
      boolean result = true;
      String valueString = value.toString();
      FieldWorkLimitData limitData = null;
      // Any row at or past the list size counts as the entry row, so the new limit is always
      // appended at the end.
      if (row >= limitList.size()) {
        limitData = new FieldWorkLimitData(new FieldWorkLimitSandbox());
        limitList.add(limitData);
      }
      else
        limitData = (FieldWorkLimitData) limitList.get(row);

      // A parse2 result of 0 means the text was not accepted. The limit is then removed from the
      // list, whether it was just added or already there.
      if (limitData.parse2(valueString, (FieldFormat) null) == 0) {
        result = false; //Don't accept it.
        if (limitData != null) //Remove the entry from the list.
          limitList.remove(limitData);
        // The error message appears only for non-empty text, so clearing a cell removes its limit
        // without a message.
        if ( (valueString != null) && (valueString.length() > 0))
          MessageDialog.showMessage(MinMaxTimeRulesDialog.resources.getString("error_parsing_limit") +
                                     MinMaxTimeRulesDialog.resources.getString("Ensure_that_format_is_limit") +
                                     MinMaxTimeRulesDialog.resources.getString("and_effort_is_of_smaller_units") +
                                     MinMaxTimeRulesDialog.resources.getString("_ie_2_h_d_5_d_w_52_w_y_"),
                                     JOptionPane.ERROR_MESSAGE);
      }
      else {
        // The parsed limit is stored back at its row and the grid is repainted to show the new
        // text.
        limitList.set(row, limitData);
        repaint();
      }
      return result;
    }

    public boolean isCellEditable(int rowIndex, int colIndex) {
      return true;
    }

    /**
     * Always returns false; clearing a cell here does nothing.
     */
    public boolean clear(int r1, int c1) {
      return false;
    } //Not implemented for Limits.

    //Methods from GridCellRenderer interface.

    public Component prepareRenderer(GridCellRendererInfo info, Object item) {
      return prepareRenderer(info, item);
    }
  }
}
