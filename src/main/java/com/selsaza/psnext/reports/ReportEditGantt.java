/*
 * Dialog that edits a report's Gantt component in three areas: a defaults tab choosing a view
 * preference, a project tab with filter and formula, and a task tab with filter, formula and level
 * hierarchy. The constructor may copy a saved preference into reportGantt.viewPreference, wraps
 * that preference in a ViewPreferencePlugin tabbed pane, and calls buildLayout to add the three
 * tabs and load them from the component's primitive and basic blocks. The checkbox and combo
 * handlers keep the saved* fields, startLevel and endLevel current, so turning an option off and
 * on again restores what was there before. onOk writes every control back to the blocks inside one
 * undo group, sets confirmed and disposes; onCancel only disposes.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.projectplanner.TaskGanttView;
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
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog for editing a report's Gantt component: the default view preference,
 * the project filter and formula, and the task filter, formula and hierarchy.
 */
public class ReportEditGantt extends ExtJDialog {
  /** the appropriate ResourceBundle */
  public static final ResourceBundle resources = ExtResourceBundle.getBundle("reports.ReportEditGantt");

  // Output variables
  public ReportGantt reportGantt; // Gantt component being modified
  /**
   * onOk reaches the undo manager through this, and onEditProjectFormula reaches the report's
   * field provider through it; buildLayout adds the extend panel only when it is non-null and
   * locked.
   */
  public ReportComponent reportComponent = null; // ReportComponent being modified
  /**
   * Supplies the project and task field providers and renders expression text; buildLayout builds
   * the two ExpressionFields and fills the filter lists only when it is non-null.
   */
  public Sandbox sandbox = null;

  // Filter Fields
  public ExpressionField projectFilterField = null; // Filter formula used for filter
  // for projects
  public ExpressionField taskFilterField = null; // Filter formula used for filter/
  // formula for tasks
  public int savedLevelIndex; // Remembers the levelCombo setting for hierarchy
  // checkbox
  public String savedProjectFormula; // Stashes the project
  // formula if it is off
  public String savedTaskFormula; // Same for the task formula
  /**
   * Stays 0 when the block has no project filter, so checking the filter box later selects the
   * first list entry.
   */
  public int savedProjectFilterIndex; // Same for project filters...
  /**
   * Task counterpart of savedProjectFilterIndex, restored by onTaskFilterToggled.
   */
  public int savedTaskFilterIndex;

  // Level values for hierarchy (task sorting)
  public int startLevel; // Saves the startLevel value when the level fields are disabled
  /**
   * Together with startLevel, filled from the block in buildLayout, replaced by the field values
   * (or 0 and 99) in setLevelFieldsEnabled(false), and written back into the fields when they are
   * enabled again.
   */
  public int endLevel; // Saves the endLevel value when the level fields are disabled

  /**
   * Set to true only at the end of onOk, after any extend panel has accepted its changes; stays
   * false on cancel or when applyChanges refuses.
   */
  public boolean confirmed = false;

  private ExtJTabbedPane tabs;
  private JPanel buttonPanel = new JPanel();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton okButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();

  // Project tab
  private JPanel projectPanel = new JPanel();
  private JTextArea projectFormulaArea = new JTextArea();
  private JScrollPane projectFormulaScroll = new JScrollPane();
  private ExtJCheckBox projectFormulaCheck = new ExtJCheckBox();
  private ExtJCheckBox implicitCheck = new ExtJCheckBox();
  private ExtJCheckBox projectFilterCheck = new ExtJCheckBox();
  private ExtJButton editProjectFormulaButton = new ExtJButton();
  private ExtJComboBox projectFilterCombo = new ExtJComboBox();

  private JPanel taskPanel = new JPanel();
  private JTextArea taskFormulaArea = new JTextArea();
  private ExtJButton editTaskFormulaButton = new ExtJButton();
  private JScrollPane taskFormulaScroll = new JScrollPane();
  private JPanel levelPanel = new JPanel(); // Sub-panel in task formula
  private ExtJTextField startLevelField = new ExtJTextField();
  private ExtJLabel startLevelLabel = new ExtJLabel();
  private ExtJLabel endLevelLabel = new ExtJLabel();
  private ExtJTextField endLevelField = new ExtJTextField();
  private ExtJCheckBox taskFormulaCheck = new ExtJCheckBox();
  private ExtJCheckBox taskFilterCheck = new ExtJCheckBox();
  private ExtJComboBox taskFilterCombo = new ExtJComboBox();

  private ExtJCheckBox hierarchyCheck = new ExtJCheckBox();
  /**
   * Index 0 means no hierarchy, and index 3 is the only one that enables the start and end level
   * fields (see getFieldData); onOk stores the index with basic.setLevel.
   */
  private ExtJComboBox levelCombo = new ExtJComboBox(FieldIteratorProvider.levelNames);

  // Defaults tab
  private JPanel defaultsPanel = new JPanel();
  // Panel to hold an extend panel
  private ExtendPanel extendPanel = null;

  /**
   * Entry 0 is always the component's own viewPreference and the saved preferences follow it, so
   * onOk and onPreferenceChanged treat index 0 as the component's own settings.
   */
  private ExtJComboBox prefCombo = new ExtJComboBox();

  // Dialog related layouts
  private ExtGridBagLayout taskLayout = new ExtGridBagLayout();
  private ExtGridBagLayout projectLayout = new ExtGridBagLayout();
  private GridLayout levelLayout = new GridLayout();
  private ExtGridBagLayout defaultsLayout = new ExtGridBagLayout();
  private ExtJLabel prefLabel = new ExtJLabel();

  public GridLayout buttonLayout = new GridLayout();
  public ExtGridBagLayout dialogLayout = new ExtGridBagLayout();

  /**
   * Constructs panel.
   */
  @SuppressWarnings("unchecked")
  public ReportEditGantt(ReportGantt ganttBlock, Sandbox session, ReportComponent reportComponent) {
    // The dialog is owned by the client's main frame.
    super(Client.getMainFrame());
    sandbox = session;
    reportGantt = ganttBlock;
    this.reportComponent = reportComponent;
    try {
      if (reportGantt.preferenceName != null) {
        // If the component refers to a saved preference by name, that preference is found in the
        // same list used below to fill prefCombo.
        Iterator prefsIter = session.getViewPreferences().getPreferenceList(1, 4L).iterator();
        while (prefsIter.hasNext()) {
          PreferenceItem item = (PreferenceItem) prefsIter.next();
          // If a preference of this name already exists, reset this gantt
          // chart to use a copy of it.
          if (item.getName().equals(reportGantt.preferenceName)) {
            // The copy keeps the saved settings but gets internal id -1 and the localized custom
            // name, the same name onOk assigns again.
            reportGantt.viewPreference.copyFrom((TaskGanttView.ViewPreference) item);
            reportGantt.viewPreference.setInternalId(-1L);
            reportGantt.viewPreference.setName(resources.getString("customPref_Name"));
            break;
          }
        }
      }
      // The plugin must exist before buildLayout, which inserts the defaults tab at index 0 of
      // this pane and appends the project and task tabs; buildLayout creates a plain tabbed pane
      // only if this is missing.
      tabs = new TaskGanttView.ViewPreferencePlugin(reportGantt.viewPreference);
      buildLayout();

      // set up preferences list
      DefaultComboBoxModel prefCbModel = (DefaultComboBoxModel) prefCombo.getModel();
      // Added first, so the component's own preference is index 0 and is the fallback selection
      // below.
      prefCbModel.addElement(reportGantt.viewPreference);
      Iterator prefsIter = session.getViewPreferences().getPreferenceList(1, 4L).iterator();
      PreferenceItem selected = null;
      while (prefsIter.hasNext()) {
        PreferenceItem item = (PreferenceItem) prefsIter.next();
        // The loop does not stop at a match, so with duplicate names the last match is selected;
        // every item is still added to the list.
        if (reportGantt.preferenceName != null && item.getName().equals(reportGantt.preferenceName)) {
          selected = item;
        }
        prefCbModel.addElement(item);
      }
      // Selecting a saved entry (index above 0) runs onPreferenceChanged through the listener
      // added in buildLayout, which loads that preference into the plugin tabs.
      if (selected != null) {
        prefCombo.setSelectedItem(selected);
      }
      else {
        prefCombo.setSelectedIndex(0);
      }
    } catch (Exception e) {
      // Any failure during setup is reported here and construction still completes, leaving the
      // dialog with whatever was built before the exception.
      ErrorProcessing.handleException(e, "Initialization of Edit GANTT Dialog failed");
    }
  }

  /**
   * Builds the dialog's components and layout.
   */
  private void buildLayout() throws Exception {
    setBundleTitle(resources, "Edit_GANTT_Component");
    if (tabs == null) {
      tabs = new ExtJTabbedPane();
    }
    cancelButton.setBundleText(resources, "cancelButton_Text");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });
    okButton.setBundleText(resources, "okButton_Text");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOk(e);
      }
    });
    // Pressing Enter in the dialog runs onOk.
    getRootPane().setDefaultButton(okButton);
    helpButton.setBundleText(resources, "helpButton_Text");
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onHelp(e);
      }
    });
    setBundleTitle(resources, "Title");
    setName("dlgReportEditGanttBlock");
    getContentPane().setLayout(dialogLayout);

    // ----------------------------------------------------------------------------
    // Project filter panel
    // ----------------------------------------------------------------------------
    projectPanel.setLayout(projectLayout);
    implicitCheck.setTextFromBundle(resources, "implicitCheckBox_Text");
    projectFormulaCheck.setTextFromBundle(resources, "formulaCheckBox_Text");
    projectFormulaCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onProjectFormulaToggled(e);
      }
    });
    // The formula areas are read-only: their text changes only through the Edit buttons and the
    // formula checkboxes.
    projectFormulaArea.setEditable(false);
    editProjectFormulaButton.setBundleText(resources, "editFormulaButton_Text");
    editProjectFormulaButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onEditProjectFormula(e);
      }
    });

    projectFilterCheck.setTextFromBundle(resources, "filterCheckBox_Text");
    projectFilterCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onProjectFilterToggled(e);
      }
    });
    // Start with no filter selected; the block's own filter, if any, is selected further down.
    projectFilterCombo.setSelectedIndex(-1);
    if (sandbox != null) {
      ExtIterator projectFilterIter = sandbox.getProjectFieldProvider().getFieldIterator(4);
      projectFilterIter.reset();
      // The combo and checkbox are enabled only when at least one filter exists, so with an empty
      // list the project filter can never be turned on.
      if (projectFilterIter != null && projectFilterIter.hasNext()) {
        projectFilterCombo.setEnabled(true);
        projectFilterCombo.setModel(new IteratorListModel(projectFilterIter));
        projectFilterCheck.setEnabled(true);
      }
      else {
        projectFilterCombo.setEnabled(false);
        projectFilterCheck.setEnabled(false);
      }

      // Construct project formula expression field and fill in text
      // name
      projectFilterField =
          new ExpressionField(sandbox, sandbox.getProjectFieldProvider().getFieldDataProviderId(), -1,
              2, FieldDataOperator.getParentOperator());
      // The default text shown for the project formula is the same localized name used for the
      // project tab.
      projectFilterField.setDefaultText(resources.getString("projectFilterFormulaName"));
    }
    projectFilterCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onProjectFilterChanged(e);
      }
    });

    // Initialize Project filters sub panel
    PrimitiveBlock gantt = reportGantt.primitiveBlock;
    // Only a block that already has a formula fills the area; the checkbox is ticked when the
    // rendered text is non-empty, and that text is kept as the value to restore on re-check.
    if (gantt.formulaField != null) {
      projectFilterField.copyFrom(gantt.getExpressionField());
      projectFormulaArea.setText(gantt.getExpressionField().getExpressionText((FieldSandbox) sandbox));
      savedProjectFormula = projectFormulaArea.getText();
      projectFormulaCheck.setSelected(savedProjectFormula.length() > 0);
    }
    // Ticked means the block is inactive; onOk writes the inverse back into gantt.enabled.
    implicitCheck.setSelected(!gantt.isActive());
    // If the stored filter is not in the list the selection stays at -1, so the checkbox remains
    // clear and -1 is saved as the index to restore.
    if (gantt.filterField != null) {
      projectFilterCombo.setSelectedItem(gantt.filterField);
      projectFilterCheck.setSelected(projectFilterCombo.getSelectedIndex() != -1);
      savedProjectFilterIndex = projectFilterCombo.getSelectedIndex();
    }

    // ----------------------------------------------------------------------------
    // Task filter panel
    // ----------------------------------------------------------------------------
    levelCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onLevelChanged(e);
      }
    });
    endLevelLabel.setBundleText(resources, "endLevelLabel_Text");
    endLevelField.setName("tfEndLevel");
    endLevelLabel.setLabelFor(endLevelField);
    startLevelField.setColumns(2);
    startLevelLabel.setBundleText(resources, "startLevelLabel_Text");
    startLevelField.setName("tfStartLevel");
    startLevelLabel.setLabelFor(startLevelField);
    endLevelField.setColumns(2);
    taskFormulaCheck.setTextFromBundle(resources, "formulaCheckBox_Text");
    taskFormulaCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onTaskFormulaToggled(e);
      }
    });
    taskFilterCheck.setTextFromBundle(resources, "filterCheckBox_Text");
    taskFilterCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onTaskFilterToggled(e);
      }
    });
    levelLayout.setHgap(5);

    taskFilterCombo.setSelectedIndex(-1);
    if (sandbox != null) {
      ExtIterator iter = sandbox.getTaskFieldProvider().getFieldIterator(4);
      iter.reset();
      if (iter != null && iter.hasNext()) {
        taskFilterCombo.setEnabled(true);
        taskFilterCombo.setModel(new IteratorListModel(iter));
        taskFilterCheck.setEnabled(true);
      }
      else {
        taskFilterCombo.setEnabled(false);
        taskFilterCheck.setEnabled(false);
      }

      // Construct task formula expression field and fill in text
      // name
      taskFilterField =
          new ExpressionField(sandbox, sandbox.getTaskFieldProvider().getFieldDataProviderId(), -1,
              2, FieldDataOperator.getParentOperator());
      taskFilterField.setDefaultText(resources.getString("taskFilterFormulaName"));
    }
    taskFilterCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onTaskFilterChanged(e);
      }
    });
    levelPanel.setLayout(levelLayout);
    hierarchyCheck.setTextFromBundle(resources, "hierarchyFilterLabel_Text");
    hierarchyCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onHierarchyToggled(e);
      }
    });
    taskFormulaArea.setEditable(false);
    editTaskFormulaButton.setBundleText(resources, "editFormulaButton_Text");
    editTaskFormulaButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onEditTaskFormula(e);
      }
    });
    taskPanel.setLayout(taskLayout);

    // Initialize task tab
    BasicBlock basic = reportGantt.basicBlock;
    // The basic block is cast to PrimitiveBlock to reach its formulaField and filterField, which
    // onOk sets the same way.
    if (((PrimitiveBlock) basic).formulaField != null) {
      taskFilterField.copyFrom(basic.getExpressionField());
      taskFormulaArea.setText(basic.getExpressionField().getExpressionText((FieldSandbox) sandbox));
      savedTaskFormula = taskFormulaArea.getText();
      taskFormulaCheck.setSelected(savedTaskFormula.length() > 0);
    }
    if (((PrimitiveBlock) basic).filterField != null) {
      taskFilterCombo.setSelectedItem(((PrimitiveBlock) basic).filterField);
      taskFilterCheck.setSelected(taskFilterCombo.getSelectedIndex() != -1);
      savedTaskFilterIndex = taskFilterCombo.getSelectedIndex();
    }

    // Initialize Level sub-panel
    startLevel = basic.minLevel;
    endLevel = basic.maxLevel;
    startLevelField.setText(Integer.toString(startLevel));
    endLevelField.setText(Integer.toString(endLevel));
    savedLevelIndex = basic.getLevel();

    // The level listener is already attached, so this also runs onLevelChanged: for index 3 the
    // fields stay enabled with the block's values, while for any other index they are disabled,
    // their values saved into startLevel and endLevel, and cleared.
    levelCombo.setSelectedIndex(savedLevelIndex);
    // Level 0 means no hierarchy, so the checkbox is ticked for any other stored level.
    hierarchyCheck.setSelected(basic.getLevel() != 0);

    // ----------------------------------------------------------------------------
    // Defaults panel
    // ----------------------------------------------------------------------------
    defaultsPanel.setLayout(defaultsLayout);
    prefLabel.setBundleText(resources, "prefComboLabel_Text");
    prefCombo.setBundle(resources, "cbPref");
    prefLabel.setLabelFor(prefCombo);
    prefCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onPreferenceChanged(e);
      }
    });
    // Button panel layout
    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setHgap(12);
    // Add the buttons panel, tab panel
    getContentPane().add(
        buttonPanel,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6,
            6, 6, 6), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);

    getContentPane().add(
        tabs,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
            0, 0, 0), 0, 0));
    // Layout Nesting...

    taskFormulaScroll.getViewport().add(taskFormulaArea, null);
    projectFormulaScroll.getViewport().add(projectFormulaArea, null);

    // Layout project sub panel
    projectPanel.add(projectFilterCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 10, 5, 0), 0, 0));
    projectPanel.add(projectFormulaCheck, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
    projectPanel.add(projectFilterCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
    projectPanel.add(editProjectFormulaButton, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST,
        GridBagConstraints.NONE, new Insets(0, 5, 0, 7), 0, 0));

    // Layout task sub panel
    taskPanel.add(hierarchyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 10, 5, 0), 0, 0));
    taskPanel.add(taskFilterCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
    taskPanel.add(taskFormulaCheck, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
    taskPanel.add(taskFilterCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    taskPanel.add(levelCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

    taskPanel.add(editTaskFormulaButton, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST,
        GridBagConstraints.NONE, new Insets(0, 5, 0, 7), 0, 0));
    taskPanel.add(taskFormulaScroll, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
    taskPanel.add(levelPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));

    // Layout level subpanel
    levelPanel.add(startLevelLabel, null);
    levelPanel.add(startLevelField, null);
    levelPanel.add(endLevelLabel, null);
    levelPanel.add(endLevelField, null);

    // Layout defaults subpanel
    defaultsPanel.add(prefLabel, new GridBagConstraints(0, 0, // x, y
        1, 1, // width, height
        0.0, 0.0, // weight x, weight y
        GridBagConstraints.NORTHWEST, // anchor
        GridBagConstraints.NONE, // fill
        new Insets(20, 10, 0, 0), // insets
        0, 0)); // pad x, pad y

    defaultsPanel.add(prefCombo, new GridBagConstraints(1, 0, // x, y
        1, 1, // width, height
        1.0, 0.0, // weight x, weight y
        GridBagConstraints.NORTHWEST, // anchor
        GridBagConstraints.NONE, // fill
        new Insets(20, 5, 0, 0), // insets
        0, 0)); // pad x, pad y
    // Only a locked component gets an extend panel; onOk calls its applyChanges and keeps the
    // dialog open if that returns false.
    if (reportComponent != null && reportComponent.isLocked()) {
      extendPanel = new ExtendPanel(reportComponent.getGenerator());
      defaultsPanel.add(extendPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    // Filler that takes up the remaining vertical space
    defaultsPanel.add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, // x, y,
        // width, height
        0.0, 1.0, // weight x, weight y
        GridBagConstraints.CENTER, // anchor
        GridBagConstraints.BOTH, // fill
        new Insets(0, 0, 0, 0), 0, 0)); // insets, pad x, pad y

    // Layout remaining project sub panel parts
    projectPanel.add(projectFormulaScroll, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
    projectPanel.add(implicitCheck, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(0, 20, 3, 5), 0, 0));
    // The defaults tab goes in front of the plugin's own preference tabs, and the project and task
    // tabs are appended after them; selecting index 0 opens the defaults tab.
    tabs.insertBundleTabAt(defaultsPanel, resources, "DefaultsTabName", 0);
    tabs.addTabFromBundle(projectPanel, resources, "projectFilterFormulaName");
    tabs.addTabFromBundle(taskPanel, resources, "taskFilterFormulaName");

    // Replacing the selection model makes every tab selection set the dialog's help page.
    tabs.setModel(new TabbedPanelModel());
    tabs.setSelectedIndex(0);
  }

  /**
   * Sets the help page on every call, even when the same tab is chosen again, but passes the index
   * to the superclass only when it changes, so reselecting a tab fires no change event.
   */
  private class TabbedPanelModel extends DefaultSingleSelectionModel {
    public void setSelectedIndex(int index) {
      String pageName = "dlgEditGantt";
      ReportEditGantt.this.setHelpPage(pageName);
      if (index != getSelectedIndex()) {
        super.setSelectedIndex(index);
      }
    }
  }

  /**
   * called when OK button is pressed User wants to keep the changes.
   */
  public void onOk(ActionEvent e) {
    // All edits below are grouped into one undo step; both return paths end the group.
    ExtUndoManager mgr = reportComponent.getReport().getUndoManager();
    mgr.startUndo("Edit_Gantt_Block");

    reportGantt.recordEdit();

    // The component's preference always carries the custom name, whichever entry is selected.
    reportGantt.viewPreference.setName(resources.getString("customPref_Name"));
    // Index 0 (the component's own preference) or no selection clears the link; otherwise the
    // entry's toString() is stored, and the constructor later compares it with getName() of each
    // saved preference.
    if (prefCombo.getSelectedIndex() < 1) {
      reportGantt.preferenceName = null;
    }
    else {
      reportGantt.preferenceName = prefCombo.getSelectedItem().toString();
    }

    PrimitiveBlock gantt = reportGantt.primitiveBlock;
    BasicBlock basic = reportGantt.basicBlock;
    // Undo state for both blocks is recorded before any of their fields are changed.
    gantt.saveUndoState();

    // Apply level values to determine hierarchy
    basic.recordUndo();
    // Levels are read only when a hierarchy is chosen, and one bad number resets both values:
    // start "2" and end "x" sets minLevel to 2, then the failed end parse resets both to 0 and 99.
    // For indexes 1 and 2 the fields are cleared, so parsing "" fails and gives 0 and 99.
    basic.setLevel(levelCombo.getSelectedIndex());
    if (basic.getLevel() != 0) {
      try {
        basic.minLevel = Integer.parseInt(startLevelField.getText());
        basic.maxLevel = Integer.parseInt(endLevelField.getText());
      } catch (Exception exception) {
        basic.minLevel = 0;
        basic.maxLevel = 99;
      }
    }
    // onTaskFilterChanged keeps this checkbox in step with the combo, so a ticked box normally
    // means a filter is selected.
    if (taskFilterCheck.isSelected()) {
      ((PrimitiveBlock) basic).filterField = (FilterField) taskFilterCombo.getSelectedItem();
    }
    else {
      ((PrimitiveBlock) basic).filterField = null;
    }
    // A formula is kept only when ticked and non-empty; the dialog's own taskFilterField, edited
    // by the Task Edit button, becomes the block's formula field.
    if (taskFormulaCheck.isSelected() && taskFormulaArea.getText().length() != 0) {
      ((PrimitiveBlock) basic).formulaField = taskFilterField;
    }
    else {
      ((PrimitiveBlock) basic).formulaField = null;
    }

    // Same rule as the task filter: the ticked combo entry or no filter at all.
    if (projectFilterCheck.isSelected()) {
      gantt.filterField = (FilterField) projectFilterCombo.getSelectedItem();
    }
    else {
      gantt.filterField = null;
    }
    // The project formula follows the same rule as the task formula, assigning projectFilterField
    // itself.
    if (projectFormulaCheck.isSelected() && projectFormulaArea.getText().length() != 0) {
      gantt.formulaField = projectFilterField;
    }
    else {
      gantt.formulaField = null;
    }

    // The implicit checkbox is stored inverted, matching how buildLayout read it from isActive().
    gantt.enabled = !implicitCheck.isSelected();

    // If the extend panel rejects its changes the undo group is closed and the dialog stays open
    // with confirmed false; the block edits already made above remain applied.
    if (extendPanel != null) {
      if (!extendPanel.applyChanges()) {
        mgr.endUndo();
        return;
      }
    }
    // The plugin's reset runs with undo suspended, so its changes are not recorded in this edit's
    // undo group.
    ExtUndoManager.suspendUndo();

    ((TaskGanttView.ViewPreferencePlugin) tabs).reset();
    ExtUndoManager.resumeUndo();

    // Only reached when every step above succeeded.
    confirmed = true;
    mgr.endUndo();
    dispose();
  }

  /**
   * Called when CANCEL is pressed User does NOT want to keep the changes.
   */
  public void onCancel(ActionEvent e) {
    // Nothing is written back, so confirmed stays false.
    dispose(); // close the dialog box
  }

  /** Shows help. */
  public void onHelp(ActionEvent e) {
    showHelp();
  }

  /**
   * Returns whether the level option that uses the start and end level fields
   * (index 3) is selected.
   */
  public boolean getFieldData() {
    return (levelCombo.getSelectedIndex() == 3);
  }

  /**
   * Enables or disables the level fields. When disabled, the entered values are
   * remembered in startLevel and endLevel (0 and 99 if none) and the fields are
   * cleared; when enabled again, the remembered values are restored.
   */
  public void setLevelFieldsEnabled(boolean enabled) {
    // The values are captured only on an enabled-to-disabled change; disabling twice would
    // otherwise read the already cleared fields and replace the saved values with 0 and 99.
    boolean wasEnabled = startLevelField.isEnabled();
    startLevelField.setEnabled(enabled);
    endLevelField.setEnabled(enabled);
    startLevelLabel.setEnabled(enabled);
    endLevelLabel.setEnabled(enabled);

    if (enabled) {
      startLevelField.setText(Integer.toString(startLevel));
      endLevelField.setText(Integer.toString(endLevel));
    }
    else if (wasEnabled) {
      // Defaults used when a field is blank or does not parse.
      startLevel = 0;
      endLevel = 99;

      // If the start level parses but the end does not, the start value is kept and the end stays
      // 99: "2" and "x" give 2 and 99.
      if (startLevelField.getText().length() > 0) {
        try {
          String startStr = startLevelField.getText();
          if (startStr != null && startStr.length() > 0) {
            startLevel = Integer.parseInt(startStr);
          }

          String endStr = endLevelField.getText();
          if (endStr != null && endStr.length() > 0) {
            endLevel = Integer.parseInt(endStr);
          }
        } catch (Exception exceptionOnStartOrEndLevel) {

        }
      }

      // Disabled fields are shown empty, which is why onOk falls back to 0 and 99 whenever a
      // non-zero level other than 3 is chosen.
      startLevelField.setText("");
      endLevelField.setText("");
    }
  }

  /**
   * Handles all actions to perform when the project formula checkbox is
   * toggled.
   */
  public void onProjectFormulaToggled(ActionEvent e) {
    // Clearing the area is what makes onOk drop the formula, since it checks the text length;
    // projectFilterField itself is untouched, so re-checking restores the text and onOk reuses the
    // same field.
    if (!projectFormulaCheck.isSelected()) {
      savedProjectFormula = projectFormulaArea.getText();
      projectFormulaArea.setText("");
    }
    else {
      projectFormulaArea.setText(savedProjectFormula);
    }
  }

  /**
   * Handles toggling of the project filter checkbox.
   */
  public void onProjectFilterToggled(ActionEvent e) {
    // Remember the selection while the filter is off and restore it when on
    if (!projectFilterCheck.isSelected()) {
      // Setting -1 fires onProjectFilterChanged, which leaves the checkbox clear.
      savedProjectFilterIndex = projectFilterCombo.getSelectedIndex();
      projectFilterCombo.setSelectedIndex(-1);
    }
    else {
      // Restoring also fires onProjectFilterChanged; if the saved index is -1 (no filter had been
      // selected) the checkbox is cleared again at once.
      projectFilterCombo.setSelectedIndex(savedProjectFilterIndex);
    }
    projectFilterCombo.repaint();
  }

  /**
   * Handles all actions to perform when the task formula checkbox is toggled.
   */
  public void onTaskFormulaToggled(ActionEvent e) {
    // Works like onProjectFormulaToggled: the area text is what onOk checks, while taskFilterField
    // keeps its expression.
    if (!taskFormulaCheck.isSelected()) {
      savedTaskFormula = taskFormulaArea.getText();
      taskFormulaArea.setText("");
    }
    else {
      taskFormulaArea.setText(savedTaskFormula);
    }
  }

  /**
   * Handles toggling of the task filter checkbox.
   */
  public void onTaskFilterToggled(ActionEvent e) {
    // Remember the selection while the filter is off and restore it when on
    if (!taskFilterCheck.isSelected()) {
      // Setting -1 fires onTaskFilterChanged, which leaves the checkbox clear; re-checking with a
      // saved -1 clears it again.
      savedTaskFilterIndex = taskFilterCombo.getSelectedIndex();
      taskFilterCombo.setSelectedIndex(-1);
    }
    else {
      taskFilterCombo.setSelectedIndex(savedTaskFilterIndex);
    }
    taskFilterCombo.repaint();
  }

  /**
   * The callback invoked by the ActionPerformed method if the project filter
   * combo box is changed. It will change the state of the checkbox.
   */
  public void onProjectFilterChanged(ActionEvent e) {
    // Keeps the checkbox true exactly when some filter is selected, including when the toggle
    // handler or buildLayout changes the selection.
    projectFilterCheck.setSelected(projectFilterCombo.getSelectedIndex() != -1);
  }

  /**
   * The callback invoked by the ActionPerformed method if the task filter combo
   * box is changed. It will change the state of the checkbox.
   */
  public void onTaskFilterChanged(ActionEvent e) {
    // Same rule as onProjectFilterChanged for the task filter.
    taskFilterCheck.setSelected(taskFilterCombo.getSelectedIndex() != -1);
  }

  /**
   * Handles all actions to perform when the "Edit..." button in the Project
   * pane is pressed.
   */
  public void onEditProjectFormula(ActionEvent e) {
    // The project formula is edited against the report's field provider and works on
    // projectFilterField in place.
    ExpressionEditDialog dmd =
        new ExpressionEditDialog(sandbox, reportComponent.getReport().getFieldProvider(sandbox,
            1), projectFilterField, false, true, new FieldBooleanData());

    dmd.show();

    // The area is refreshed from the field after show() returns; the checkbox is ticked only if
    // the text is non-blank after trimming, so whitespace-only text leaves it clear and onOk drops
    // the formula.
    projectFormulaArea.setText(projectFilterField.getExpressionText((FieldSandbox) sandbox));
    projectFormulaCheck.setSelected(projectFormulaArea.getText().trim().length() > 0);
  }

  /**
   * Handles all actions to perform when the "Edit..." button in the Task pane
   * is pressed.
   */
  public void onEditTaskFormula(ActionEvent e) {
    // Unlike the project formula, the task formula uses the sandbox's task field provider;
    // taskFilterField is edited in place.
    ExpressionEditDialog dmd =
        new ExpressionEditDialog(sandbox, sandbox.getTaskFieldProvider(), taskFilterField, false, true, new FieldBooleanData());

    dmd.show();

    // Refreshed after show() returns, so onOk sees the edited text; the checkbox follows whether
    // the trimmed text is empty.
    taskFormulaArea.setText(taskFilterField.getExpressionText((FieldSandbox) sandbox));

    taskFormulaCheck.setSelected(taskFormulaArea.getText().trim().length() > 0);
  }

  /**
   * Handles all actions to perform when the level checkbox is toggled.
   */
  public void onHierarchyToggled(ActionEvent e) {
    // Unchecking remembers the current level and selects 0; checking restores it, but never below
    // 1, so a remembered 0 becomes level 1.
    if (!hierarchyCheck.isSelected()) {
      savedLevelIndex = levelCombo.getSelectedIndex();
      levelCombo.setSelectedIndex(0);
    }
    else {
      levelCombo.setSelectedIndex(Math.max(savedLevelIndex, 1));
    }
    // setSelectedIndex above already ran onLevelChanged; repeating the call is harmless because
    // setLevelFieldsEnabled saves values only on an actual enabled-to-disabled change.
    setLevelFieldsEnabled(getFieldData());
  }

  /**
   * Coordinates the actions when the levelComboBox value is changed.
   */
  public void onLevelChanged(ActionEvent e) {
    // Enables the level fields only for index 3, then ticks the hierarchy box for any level above
    // 0, so the combo and checkbox stay in step.
    setLevelFieldsEnabled(getFieldData());
    hierarchyCheck.setSelected(levelCombo.getSelectedIndex() > 0);
  }

  /** Loads the selected view preference into the preference tabs. */
  public void onPreferenceChanged(ActionEvent e) {
    // Index 0 (the component's own preference) and no selection load nothing; any saved entry is
    // loaded into the plugin tabs.
    if (prefCombo.getSelectedIndex() > 0) {
      TaskGanttView.ViewPreference selectedView = (TaskGanttView.ViewPreference) prefCombo.getSelectedItem();
      ((TaskGanttView.ViewPreferencePlugin) tabs).loadPreference(selectedView);
    }
  }
}
