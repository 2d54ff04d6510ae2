/*
 * Lets the user add, remove and replace task assignments in a non-modal dialog, acting on the
 * tasks selected in a task grid or, when no grid is attached, on the single task found by id. A
 * new selection arrives through onMessage or TaskGridSelectionListener and goes to
 * setSelectedTasks, which rebuilds the shared state that the rest of the dialog reads:
 * selectedTasks, workSlots, performingOrgs and selectedProjectId. Three tabs hold the pickers:
 * organization, classification and skill trees (index 0), labor resources (1) and cost items (2).
 * Each tab shows a match-status icon per row and drives the button states. Assign and Remove run
 * the apply*Assignments method for the current tab inside one undo edit, and removals first make a
 * dry run that asks about actuals and baselines. Replace opens ReplaceDialog, and grid layouts,
 * sort order and the synthetic columns live in Options, taken from the user's preferences.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.framework.CategoryGrid;
import com.selsaza.psnext.framework.CategoryGridDataModel;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellIconRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.awt.datatransfer.Transferable;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AssignDialog extends ExtJDialog implements ActionListener, GridSelectionListener, MessageListener, ChangeListener
{
  /**
   * Shared by the dialog, its inner panels and the static nested field classes for every label,
   * message and tooltip key.
   */
  public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.AssignDialog");
  /**
   * Keeps the divider position of the classification split pane from one closing of the dialog to
   * the next opening, with -1 meaning nothing is saved; setBounds applies it once and then resets
   * it to -1.
   */
  public static int savedDividerLocation = -1;
  /**
   * Does the same as savedDividerLocation, but for the classification pane inside ReplaceDialog.
   */
  public static int replaceDividerLocation = -1;

  public Sandbox sandbox;
  private Grid taskGrid;
  /**
   * Holds the id of the task that onMessage looks up through sandbox.findTask whenever no task
   * grid is attached.
   */
  public long taskId;
  /**
   * Holds the tasks every assign, remove and replace acts on; setSelectedTasks adds only
   * work-schedulable Task objects.
   */
  public LinkedNodeList selectedTasks;
  /**
   * Collects the work slots of every selected task; the constructor hands this same list to the
   * work-slots-percent field so that its column reads the current selection.
   */
  public WorkSlotList workSlots;
  public Options options;

  private TaskGridSelectionListener taskSelectionListener;

  public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
  public ExtJTextField tasksField = new ExtJTextField();

  private JPanel assignPanel = new JPanel();
  public SoftAsgnPanel softAsgnPanel;
  public ResourcePanel resourcePanel;
  public CostPanel costPanel;

  private JPanel mainPanel = new JPanel();
  private ExtJLabel tasksLabel = new ExtJLabel();
  /**
   * Holds the performing organizations of the selected tasks. ResOrgCriteria and CostOrgCriteria
   * filter the resource and cost grids through it, so it is recomputed each time selectedTasks
   * changes.
   */
  public PerformingOrgs performingOrgs;
  private ExtGridBagLayout assignLayout = new ExtGridBagLayout();
  private ExtJTitledPanel removalPanel = new ExtJTitledPanel();
  private ButtonGroup modeGroup = new ButtonGroup();
  private ExtJRadioButton oneSkillButton = new ExtJRadioButton();
  private ExtJRadioButton allSkillsButton = new ExtJRadioButton();
  private ExtJRadioButton ignoreSkillsButton = new ExtJRadioButton();
  private GridLayout removalLayout = new GridLayout();
  private ExtJTitledPanel duringAssignPanel = new ExtJTitledPanel();
  private ExtJLabel rateLabel = new ExtJLabel();
  private ExtJTextField rateField = new ExtJTextField();
  private ExtGridBagLayout duringAssignLayout = new ExtGridBagLayout();

  public JPanel assignButtonsPanel = new JPanel();
  public JPanel closeButtonsPanel = new JPanel();
  public ExtJButton assignButton = new ExtJButton(bundle, "AssignBtn");
  public ExtJButton replaceButton = new ExtJButton();
  public ExtJButton removeButton = new ExtJButton();
  public GridLayout assignButtonsLayout = new GridLayout(3, 1, 0, 12);
  public GridLayout closeButtonsLayout = new GridLayout(1, 2, 12, 0);
  public ExtJButton closeButton = new ExtJButton(bundle, "CloseBtn");
  public ExtJButton helpButton = new ExtJButton();

  private JPanel iconsPanel = new JPanel();
  private GridLayout iconsLayout = new GridLayout(2, 1, 0, 6);
  private ExtJLabel subsetIconLabel = new ExtJLabel();
  private ExtJLabel allIconLabel = new ExtJLabel();
  /**
   * The partial icon marks match state 1 (some selected tasks) and the full icon marks state 2
   * (all selected tasks); IconRenderer and the legend labels both use them.
   */
  private Icon partialIcon;
  private Icon fullIcon;

  public boolean dirty = false;
  /**
   * Is -1 when no task is kept, the common owner id when all selected tasks share one owner, and
   * Long.MIN_VALUE when owners differ; the commitments column and the commitments handed to the
   * work-slots field are used only for values of 0 or more.
   */
  public long selectedProjectId = -1;

  /**
   * Order matters here. Options must be loaded before the panels are built, because their column
   * and data models read its fields. The status field gets this dialog so that its fetchData can
   * call getMatchState, and the commitments field gets it so that it can read selectedProjectId.
   * getFieldData then lays out the panels that already exist. The closing onMessage call with id
   * 100 attaches the task grid, or falls back to the task with id tksByWk, and fills the first
   * selection.
   */
  public AssignDialog(Sandbox sandbox, TaskGridProvider taskGridProvider, long tksByWk)
  {
    super(Client.getMainFrame(), bundle, "AssignDlg", false);
    this.sandbox = sandbox;
    taskId = tksByWk;
    selectedTasks = new LinkedNodeList();
    workSlots = new WorkSlotList();
    performingOrgs = new PerformingOrgs();
    options = sandbox.getUserPreferences().getAssignDialogOptions();
    options.getStatusField(sandbox).dialog = this;
    options.getStatusField(sandbox).renderer = new IconRenderer();
    options.getWorkSlotsPercentField(sandbox).slotList = workSlots;
    options.getCommitmentsField(sandbox).assignDialog = this;

    softAsgnPanel = new SoftAsgnPanel(true);
    resourcePanel = new ResourcePanel(false);
    costPanel = new CostPanel(false);
    partialIcon = ImageUtil.loadIcon("status0-2.gif");
    fullIcon = ImageUtil.loadIcon("status2-2.gif");

    getFieldData();

    assignButton.addActionListener(this);
    replaceButton.addActionListener(this);
    removeButton.addActionListener(this);
    closeButton.addActionListener(this);
    helpButton.addActionListener(this);
    oneSkillButton.addActionListener(this);
    allSkillsButton.addActionListener(this);
    ignoreSkillsButton.addActionListener(this);
    softAsgnPanel.orgGrid.addGridSelectionListener((GridSelectionListener)this);
    softAsgnPanel.classGrid.addGridSelectionListener((GridSelectionListener)this);
    softAsgnPanel.skillGrid.addGridSelectionListener((GridSelectionListener)this);
    resourcePanel.grid.addGridSelectionListener((GridSelectionListener)this);
    costPanel.grid.addGridSelectionListener((GridSelectionListener)this);
    tabbedPane.addChangeListener(this);
    taskGrid = null;
    taskSelectionListener = new TaskGridSelectionListener();

    // Sets the buttons before any task is selected; with selectedTasks still empty, all three
    // start disabled.
    updateButtons();
    refreshHelp();

    onMessage(taskGridProvider, 100);
  }

  /**
   * Moves the private selection listener from the old task grid to the new one. Passing null only
   * detaches it, which removeNotify uses so that a closed dialog stops following the grid.
   */
  private void setTaskGrid(TaskGridProvider taskGProvider)
  {
    if (taskGrid != null)
      taskGrid.removeGridSelectionListener(taskSelectionListener);

    if (taskGProvider != null) {
      taskGrid = taskGProvider.getGrid();
      taskGrid.addGridSelectionListener(taskSelectionListener);
    }
  }

  @Override
  public void addNotify()
  {
    // Registers for sandbox messages and sets printing on the current StaticContainer only while
    // the dialog has a native peer; removeNotify undoes both.
    super.addNotify();
    sandbox.getMessageCenter().addListener(this);
    StaticContainer.getCurrentContainer().printing = true;
  }

  @Override
  public void removeNotify()
  {
    super.removeNotify();
    setTaskGrid((TaskGridProvider)null);

    // These null checks let the dialog close even when the sandbox has no message center or there
    // is no current container, which addNotify does not guard against.
    if (sandbox.getMessageCenter() != null) {
      sandbox.getMessageCenter().removeListener(this);
    }
    if (StaticContainer.getCurrentContainer() != null)
      StaticContainer.getCurrentContainer().printing = false;

    // Saves the divider position so that the next AssignDialog opens with the same split; see
    // setBounds.
    savedDividerLocation = softAsgnPanel.getDividerLocation();
  }

  @Override
  public void setBounds(Rectangle R)
  {
    super.setBounds(R);
    // Waits for the first bounds with a positive width, applies the saved divider there once, and
    // then clears it so that later resizes leave the user's divider alone.
    if ((R.width > 0) && (savedDividerLocation > 0)) {
      softAsgnPanel.setDividerLocation(savedDividerLocation);
      savedDividerLocation = -1;
    }
  }

  /**
   * Builds the whole layout. It sets the component names, the bundle texts and the three radio
   * buttons that decide how skills match in isAssignmentSelected. It also adds the rate field read
   * by applyOrgAssignments, the three tabs whose indexes the rest of the class switches on, the
   * button column and the legend for the two status icons. It must run after the three panels
   * exist.
   */
  public void getFieldData()
  {
    setName("dlgAssign");
    tabbedPane.setName("tbpAssign");
    tasksField.setName("tfTasks");
    rateField.setName("tfRate");

    getContentPane().setLayout(new BorderLayout());

    tasksLabel.setBundleText(bundle, "SelectedTasksLabel");
    tasksLabel.setLabelFor(tasksField);
    tasksField.setEditable(false);

    assignPanel.setLayout(assignLayout);
    oneSkillButton.bindBundle(bundle, "OneSkillBtn");
    // Makes "all skills" the starting matching mode; the ButtonGroup keeps exactly one of the
    // three selected afterwards.
    allSkillsButton.setSelected(true);
    allSkillsButton.bindBundle(bundle, "AllSkillsBtn");
    ignoreSkillsButton.bindBundle(bundle, "IgnoreSkillsBtn");
    duringAssignPanel.setTitleFromBundle(bundle, "DuringAssignBox");
    duringAssignPanel.setLayout(duringAssignLayout);
    duringAssignPanel.add(rateLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, 10, 0, new Insets(6, 6, 6, 6), 0, 0));
    duringAssignPanel.add(rateField, new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
    rateLabel.setBundleText(bundle, "RateLbl");
    rateLabel.setLabelFor(rateField);
    replaceButton.setBundleText(bundle, "AssignReplaceBtn");
    removeButton.setBundleText(bundle, "AssignRemoveBtn");
    helpButton.setBundleText(bundle, "AssignHelpBtn");
    modeGroup.add(oneSkillButton);
    modeGroup.add(allSkillsButton);
    modeGroup.add(ignoreSkillsButton);
    removalPanel.setLayout(removalLayout);
    removalLayout.setColumns(1);
    removalLayout.setRows(3);

    subsetIconLabel.setIcon(partialIcon);
    subsetIconLabel.setBundleText(bundle, "SubsetTasksLabel");
    allIconLabel.setIcon(fullIcon);
    allIconLabel.setBundleText(bundle, "AllTasksLabel");
    iconsPanel.setLayout(iconsLayout);
    iconsPanel.add(subsetIconLabel);
    iconsPanel.add(allIconLabel);
    removalPanel.setTitleFromBundle(bundle, "DuringRemovalBox");
    removalPanel.add(allSkillsButton, null);

    getContentPane().add(mainPanel, "Center");
    mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
    mainPanel.setLayout(new ExtGridBagLayout());
    assignPanel.add(duringAssignPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    assignPanel.add(removalPanel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    removalPanel.add(oneSkillButton, null);
    removalPanel.add(ignoreSkillsButton, null);

    assignPanel.add(softAsgnPanel, new GridBagConstraints(0, 0, 2, 1, 1.0D, 1.0D, 18, 1, new Insets(0, 0, 0, 0), 0, 0));

    // The tab order fixes the indexes used by updateButtons, actionPerformed and ReplaceDialog: 0
    // is classifications, 1 is resources and 2 is costs.
    tabbedPane.appendBundleTab(bundle, "ClassificationsTab", assignPanel);
    tabbedPane.appendBundleTab(bundle, "ResourcesTab", resourcePanel);
    tabbedPane.appendBundleTab(bundle, "CostItemsTab", costPanel);

    assignButtonsPanel.setLayout(assignButtonsLayout);
    assignButtonsPanel.add(assignButton, null);
    assignButtonsPanel.add(removeButton, null);
    assignButtonsPanel.add(replaceButton, null);
    closeButtonsPanel.setLayout(closeButtonsLayout);
    closeButtonsPanel.add(closeButton);
    closeButtonsPanel.add(helpButton);

    // Pressing Enter in the dialog triggers Close, not Assign.
    getRootPane().setDefaultButton(closeButton);

    mainPanel.add(tasksLabel, new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 0, 6), 0, 0));
    mainPanel.add(tasksField, new GridBagConstraints(0, 1, 3, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 6, 6, 6), 0, 0));
    mainPanel.add(tabbedPane, new GridBagConstraints(0, 2, 2, 1, 1.0D, 1.0D, 18, 1, new Insets(0, 6, 6, 6), 0, 0));
    mainPanel.add(iconsPanel, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(5, 5, 5, 5), 0, 0));

    mainPanel.add(assignButtonsPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, 18, 0, new Insets(6, 6, 6, 6), 0, 0));
    mainPanel.add(closeButtonsPanel, new GridBagConstraints(1, 3, 2, 1, 0.0D, 0.0D, 13, 0, new Insets(6, 6, 6, 6), 0, 0));

    pack();
    // The size is fixed to the packed preferred size, so later changes to the content do not
    // resize the dialog by themselves.
    setSize(getPreferredSize());
  }

  /**
   * For each listed id the current selection and work slots are cleared, the resource and cost
   * grids are refreshed, and the selection is rebuilt: from the attached task grid if there is
   * one, otherwise from the single task with taskId. Id 110 first reloads the resource and cost
   * snapshots taken by loadResources and loadCosts. Id 100 also attaches the sender's grid when it
   * is a TaskGridProvider, or detaches any grid and falls back to taskId. All other ids are
   * ignored.
   */
  @Override
  public void onMessage(Object object, int messageId)
  {
    switch (messageId) {
    case 100:
    case 101:
    case 102:
    case 103:
    case 104:
    case 105:
    case 106:
    case 107:
    case 108:
    case 110:
    case 113:
    case 158:
    case 218:
      if (messageId == 110) {
        resourcePanel.dataModel.loadResources();
        costPanel.dataModel.loadCosts();
      }
      selectedTasks.clear();
      workSlots.clear();
      tasksField.setText("");
      // Recomputed from the emptied list so that the grid filters match the cleared selection
      // until the code below rebuilds it.
      performingOrgs = PerformingOrgs.collectTaskOrgs(selectedTasks.iterate());
      resourcePanel.dataModel.refresh(true);
      costPanel.dataModel.refresh(true);
      tabbedPane.repaint();
      if (messageId == 100) {
        if ((object instanceof TaskGridProvider)) {
          setTaskGrid((TaskGridProvider)object);
          // A synthetic event of type 4 makes the listener read the grid's current selection, just
          // as a user change of selection would.
          taskSelectionListener.onSelectionChanged(new GridSelectionEvent(((TaskGridProvider)object).getGrid(), 4, 0, 0));
        }
        else {
          setTaskGrid((TaskGridProvider)null);
          Task task = sandbox.findTask(taskId);
          if (task != null) {
            setSelectedTasks(new OneObjectExtIterator(task));
          }
        }
      }
      else if (taskGrid != null) {
        taskSelectionListener.onSelectionChanged(new GridSelectionEvent(taskGrid, 4, 0, 0));
      } else {
        Task task = sandbox.findTask(taskId);
        if (task != null)
          setSelectedTasks(new OneObjectExtIterator(task));
      }
      break;
    default:
      break;
    }
  }

  /**
   * Enables Assign, Remove and Replace for the current tab, and all three stay disabled while no
   * task is selected. On tab 0, Assign needs an organization, classification or skill to be
   * picked, while Remove and Replace need at least one task with a matching labor assignment. On
   * tabs 1 and 2, Assign and Remove are always on, and Replace needs some selected item to be on
   * at least one task. For example, with resource R on task 1 but not on task 2, R's state is 1,
   * so Replace is enabled.
   */
  public void updateButtons()
  {
    boolean canAssign = false;
    boolean canRemove = false;
    boolean canReplace = false;

    if (selectedTasks.size() > 0) {
      switch (tabbedPane.getSelectedIndex()) {
      case 0:
        Organization org = softAsgnPanel.getOrganization();
        JobClassification jc = softAsgnPanel.getJobClassification();
        ExtIterator skills = softAsgnPanel.getSkills();
        // The reset puts the skill iterator at its start before hasNext, and the same iterator is
        // then read again by matchAssignments.
        skills.reset();
        canAssign = (org != null) || (jc != null) || (skills.hasNext());
        canRemove = matchAssignments(org, jc, skills) > 0;
        canReplace = canRemove;
        break;
      case 1:
        canAssign = true;

        canRemove = true; ExtIterator resources = resourcePanel.getSelectedResources();
        resources.reset();
        while (resources.hasNext()) {
          if (getMatchState((FieldDataProvider)resources.next()) > 0) {
            canReplace = true;
            break;
          }
        }
        break;
      case 2:
        canAssign = true;
        canRemove = true; ExtIterator costs = costPanel.getSelectedCosts();
        costs.reset();
        while (costs.hasNext()) {
          if (getMatchState((FieldDataProvider)costs.next()) > 0) {
            canReplace = true;
            break;
          }
        }
        break;
      default:
        break;
      }

    }

    assignButton.setEnabled(canAssign);
    removeButton.setEnabled(canRemove);
    replaceButton.setEnabled(canReplace);
  }

  /**
   * Switching tabs changes which pickers the buttons depend on and which help page applies.
   */
  @Override
  public void stateChanged(ChangeEvent e)
  {
    if (e.getSource() == tabbedPane) {
      updateButtons();
      refreshHelp();
    }
  }

  /**
   * Gathers, during a removal dry run, whether any assignment about to be removed has actuals or
   * baseline data, so that confirm asks at most once per kind. A null assignment, which comes from
   * a task that lacks the resource or cost, is ignored.
   */
  class ActBaseWarnings
  {
    public boolean hasActuals = false;
    public boolean hasBaseline = false;

    public ActBaseWarnings() {
    }
    public void addWarning(Assignment assignment) {
      if (assignment != null) {
        if (assignment.hasActuals())
          hasActuals = true;
        if (assignment.hasBaseline())
          hasBaseline = true;
      }
    }
    /**
     * Returns false when a flagged kind needs a right the current user lacks (a notice is shown)
     * or when the alert returns 1, and true when nothing was flagged. Actuals are handled before
     * baseline, so stopping at actuals never asks about baseline.
     */
    public boolean confirm() {
      if (hasActuals) {
        if (!Client.getCurrentUser().hasRight(Rights.rightBit7AltSet))
        {
          MessageDialog.showNotice(AssignDialog.bundle, "NoRightToDelActMsg");
          return false;
        }
        if (MessageDialog.showAlertConfirm(AssignDialog.bundle, "HasActMsg") == 1)
          return false;
      }
      if (hasBaseline) {
        if (!Client.getCurrentUser().hasRight(Rights.rightBit4AltSet))
        {
          MessageDialog.showNotice(AssignDialog.bundle, "NoRightToDelBaseMsg");
          return false;
        }
        if (MessageDialog.showAlertConfirm(AssignDialog.bundle, "HasBaseMsg") == 1)
          return false;
      }
      return true;
    }
  }

  /**
   * Is called twice by applyOrgAssignments. In a dry run it only records warnings for every labor
   * assignment that isAssignmentSelected picks, and returns the user's answer from confirm; dirty
   * starts as true there, so a confirmation yields true. In the real run it removes those
   * assignments and returns whether any task changed.
   */
  private boolean removeMatchingAssignments(Organization rateOrg, JobClassification jobClass, ExtIterator skills, boolean dryrun)
  {
    boolean dirty = dryrun;
    ActBaseWarnings awarn = new ActBaseWarnings();

    ExtIterator taskIterator = selectedTasks.iterate();
    taskIterator.reset();
    while (taskIterator.hasNext()) {
      Task task = (Task)taskIterator.next();
      ExtIterator assignmentIterator = task.getLaborAssignments();
      assignmentIterator.reset();
      while (assignmentIterator.hasNext()) {
        LaborAssignment assignment = (LaborAssignment)assignmentIterator.next();
        if (isAssignmentSelected(assignment, rateOrg, jobClass, skills))
          if (dryrun) {
            awarn.addWarning(assignment);
          }
          else if (task.removeAssignment(assignment)) {
            task.markModified();
            dirty = true;
          }
      }
    }
    if (dryrun) {
      if (!awarn.confirm())
        return false;
    }
    return dirty;
  }

  /**
   * When assigning, it creates one labor assignment per selected task carrying the picked
   * organization, classification and skills, plus the typed rate if one parsed. A task whose
   * performing orgs lack the picked organization is skipped, and a single notice after the loop
   * reports any skip. With nothing picked it does nothing and returns false. When removing, a
   * confirmed dry run comes before the real removal.
   */
  private boolean applyOrgAssignments(boolean isRemoval)
  {
    boolean dirty = false;

    Organization rateOrg = softAsgnPanel.getOrganization();
    JobClassification jobClass = softAsgnPanel.getJobClassification();
    ExtIterator skills = softAsgnPanel.getSkills();
    FieldRateData data = new FieldRateData(sandbox);
    data.setRate(-1.0D);
    String rateStr = rateField.getText().trim();
    // parse the typed rate into data; a rate below zero means none was given
    if ((rateStr.length() > 0) && (data.parsesFully(rateStr, null))) {
    }
    // Reset before the emptiness test; the same skills iterator is then handed to the removal code
    // or to setSkillsFrom for every task.
    skills.reset();
    if ((rateOrg != null) || (jobClass != null) || (skills.hasNext()))
      if (isRemoval) {
        if (removeMatchingAssignments(rateOrg, jobClass, skills, true))
          dirty = removeMatchingAssignments(rateOrg, jobClass, skills, false);
      } else {
        boolean orgError = false;
        ExtIterator tasks = selectedTasks.iterate();
        tasks.reset();
        while (tasks.hasNext()) {
          Task task = (Task)tasks.next();
          if ((rateOrg != null) && (!task.getPerformingOrgs().contains((Object)rateOrg)))
          {
            orgError = true;
          }
          else {
            LaborAssignment assignment = new LaborAssignment(sandbox, task, null, false);
            assignment.setOrganization(rateOrg);
            assignment.setJobClassification(jobClass);
            assignment.setSkillsFrom(skills);
            // Without a parsed rate the new assignment keeps whatever rate and time scales its
            // constructor gave it; the parsed effort scale goes to the cost time scale and the
            // rate scale goes to the work time scale.
            if (data.getRate() >= 0.0D) {
              assignment.setRate(data.getRate());
              assignment.setCostTimeScale(data.getEffortScale());
              assignment.setWorkTimeScale(data.getRateScale());
            }
            task.markModified();
            task.initAssignment(assignment);
            dirty = true;
          }
        }
        if (orgError) {
          MessageDialog.showNotice(bundle, "OrgNotInPerfOrgErr");
        }
      }
    return dirty;
  }

  /**
   * Follows the same two-pass protocol as removeMatchingAssignments, over every pair of selected
   * resource and selected task. The dry run finds each pair's assignment with findAssignment, and
   * the real run calls removeResourceAssignment and counts only the tasks where it reports a
   * removal.
   */
  private boolean removeResourceAssignments(boolean dryrun) {
    boolean dirty = dryrun;
    ActBaseWarnings awarn = new ActBaseWarnings();

    ExtIterator resources = resourcePanel.getSelectedResources();
    resources.reset();
    while (resources.hasNext()) {
      LaborResource resource = (LaborResource)resources.next();
      ExtIterator tasks = selectedTasks.iterate();
      tasks.reset();
      while (tasks.hasNext()) {
        Task task = (Task)tasks.next();
        if (dryrun) {
          awarn.addWarning((LaborAssignment)task.findAssignment((Resource)resource, (Assignment)null));
        }
        else if (task.removeResourceAssignment(resource)) {
          task.markModified();
          dirty = true;
        }
      }
    }

    if (dryrun) {
      if (!awarn.confirm())
        return false;
    }
    return dirty;
  }

  /**
   * Adds each selected resource to each selected task that does not already contain it. A resource
   * outside a task's performing orgs is skipped and reported once after the loops. A rate typed
   * for that resource in the grid's rate column, held in the rate field's rateByProvider map,
   * overrides the rate and both time scales. For example, 2 resources and 3 tasks, where one task
   * already holds one of them, give 5 new assignments if all are in the performing orgs.
   */
  private boolean applyResourceAssignments(boolean isRemoval)
  {
    boolean dirty = false;
    if (isRemoval) {
      if (removeResourceAssignments(true))
        dirty = removeResourceAssignments(false);
    }
    else {
      boolean resError = false;
      ExtIterator resources = resourcePanel.getSelectedResources();
      resources.reset();
      while (resources.hasNext()) {
        LaborResource resource = (LaborResource)resources.next();
        ExtIterator tasks = selectedTasks.iterate();
        tasks.reset();
        while (tasks.hasNext()) {
          Task task = (Task)tasks.next();
          if (!task.containsResource(resource))
            if (!task.getPerformingOrgs().containsResource((Resource)resource)) {
              resError = true;
            }
            else {
              LaborAssignment assignment = new LaborAssignment(sandbox, task, resource, false);
              FieldRateData rateData = (FieldRateData)options.getRateField(sandbox).rateByProvider.get(resource);

              if (rateData != null) {
                assignment.setRate(rateData.getRate());
                assignment.setCostTimeScale(rateData.getEffortScale());
                assignment.setWorkTimeScale(rateData.getRateScale());
              }
              task.markModified();
              task.initAssignment(assignment);
              dirty = true;
            }
        }
      }
      if (resError) {
        MessageDialog.showNotice(bundle, "ResNotActiveOrNonOrgMsg");
      }
    }
    return dirty;
  }

  /**
   * Mirrors removeResourceAssignments for the selected cost items, using removeCostAssignment and
   * non-labor assignments.
   */
  private boolean removeCostAssignments(boolean dryrun) {
    boolean dirty = dryrun;
    ActBaseWarnings awarn = new ActBaseWarnings();

    ExtIterator costs = costPanel.getSelectedCosts();
    costs.reset();
    while (costs.hasNext()) {
      Cost cost = (Cost)costs.next();
      ExtIterator tasks = selectedTasks.iterate();
      tasks.reset();
      while (tasks.hasNext()) {
        Task task = (Task)tasks.next();
        if (dryrun) {
          awarn.addWarning((NonLaborAssignment)task.findAssignment((Resource)cost, (Assignment)null));
        }
        else if (task.removeCostAssignment(cost)) {
          task.markModified();
          dirty = true;
        }
      }
    }

    if (dryrun) {
      if (!awarn.confirm())
        return false;
    }
    return dirty;
  }

  /**
   * Mirrors applyResourceAssignments for cost items. It skips tasks that already have the cost,
   * reports costs outside the performing orgs once, and takes the unit, rate and time scale typed
   * for the cost in the unit-rate column.
   */
  private boolean applyCostAssignments(boolean isRemoval)
  {
    boolean dirty = false;
    if (isRemoval) {
      if (removeCostAssignments(true))
        dirty = removeCostAssignments(false);
    }
    else {
      boolean costError = false;
      ExtIterator costs = costPanel.getSelectedCosts();
      costs.reset();
      while (costs.hasNext()) {
        Cost cost = (Cost)costs.next();
        ExtIterator tasks = selectedTasks.iterate();
        tasks.reset();
        while (tasks.hasNext()) {
          Task task = (Task)tasks.next();
          if (!task.hasCostAssignment(cost))
            if (!task.getPerformingOrgs().containsResource((Resource)cost)) {
              costError = true;
            }
            else {
              NonLaborAssignment assignment = new NonLaborAssignment(sandbox, task, cost);
              FieldUnitRateData rateData = (FieldUnitRateData)options.getUnitRateField(sandbox).rateByProvider.get(cost);

              if (rateData != null) {
                assignment.setRate(rateData.getRate());
                assignment.setUnit(rateData.getUnit());
                assignment.setWorkTimeScale(rateData.getTimeScale());
              }
              task.markModified();
              task.initAssignment(assignment);
              dirty = true;
            }
        }
      }
      if (costError) {
        MessageDialog.showNotice(bundle, "CostNotActiveOrNonOrgMsg");
      }
    }
    return dirty;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    boolean dirty = false;
    // Only the Remove button turns the apply methods into removals; Assign uses the same path with
    // isRemoval false.
    boolean isRemoval = e.getSource() == removeButton;

    if ((e.getSource() == assignButton) || (isRemoval)) {
      // One undo edit wraps the whole action, so a single undo reverts every task touched. The
      // edit is ended even when nothing changed.
      sandbox.getUndoManager().beginEdit(isRemoval ? "Remove_Assignments" : "Make_Assignments", 101);

      switch (tabbedPane.getSelectedIndex()) {
      case 0:
        dirty = applyOrgAssignments(isRemoval);
        break;
      case 1:
        dirty = applyResourceAssignments(isRemoval);
        break;
      case 2:
        dirty = applyCostAssignments(isRemoval);
        break;
      default:
        break;
      }
      sandbox.getUndoManager().endEdit();
    }
    else if (e.getSource() == replaceButton) {
      // ReplaceDialog recalculates and broadcasts on its own, so this dialog only repaints its
      // status icons afterwards.
      ReplaceDialog rdlg = new ReplaceDialog();
      rdlg.show();
      tabbedPane.repaint();
    }
    else if (e.getSource() == closeButton) {
      dispose();
    }
    else if (e.getSource() == helpButton) {
      showHelp();
    } else {
      // The skill-mode radio buttons land here, because changing the mode changes which
      // assignments match for Remove and Replace.
      updateButtons();
    }
    // After a change the recalculator refreshes everything and message 101 goes out; this dialog
    // also receives that message in onMessage, which rebuilds the selection and refreshes the
    // grids.
    if (dirty) {
      sandbox.getRecalculator().refreshAll();
      sandbox.getMessageCenter().broadcast(this, 101);
      tabbedPane.repaint();
    }
  }

  public void refreshHelp()
  {
    setHelpPage("dlgAssign");
  }

  @Override
  public void onSelectionChanged(GridSelectionEvent gSEvent) {
    // Only events of type 4 from the pickers' grids change the button state.
    if (gSEvent.type == 4)
      updateButtons();
  }

  /**
   * Computes the status shown in each picker's first column. It returns 2 when every selected task
   * holds the provider as resource, cost, organization, classification or skill, 1 when only some
   * do, and 0 when none do or no task is selected. For example, with tasks A and B and resource R
   * only on A, the loop sees contained true and then false, leaving hasOneTask true and isAllTasks
   * false, so the result is 1.
   */
  public int getMatchState(FieldDataProvider provider)
  {
    int matchState = 0;

    if (selectedTasks.size() > 0) {
      boolean isAllTasks = true;
      boolean hasOneTask = false;
      ExtIterator taskIterator = selectedTasks.iterate();
      taskIterator.reset();
      while (taskIterator.hasNext()) {
        Task task = (Task)taskIterator.next();
        boolean contained = false;
        if ((provider instanceof LaborResource)) {
          contained = task.containsResource((LaborResource)provider);
        }
        else if ((provider instanceof Cost)) {
          contained = task.hasCostAssignment((Cost)provider);
        }
        else if ((provider instanceof Organization)) {
          contained = task.hasOrganization((Organization)provider);
        }
        else if ((provider instanceof JobClassification)) {
          contained = task.hasJobClassification((JobClassification)provider);
        }
        else if ((provider instanceof Skill))
          contained = task.hasSkill((Skill)provider);
        else
          continue;
        if (contained)
          hasOneTask = true; else {
          isAllTasks = false;
        }
      }
      if (isAllTasks)
        matchState = 2;
      else if (hasOneTask)
        matchState = 1;
    }
    return matchState;
  }

  /**
   * Only labor assignments without a resource qualify. A null organization or classification
   * matches any value, and a given one must be the same object. Skills then match according to the
   * radio mode: "ignore" always passes, "one skill" needs any overlap, and "all skills" needs the
   * assignment to contain every picked skill. For example, picking organization O alone with
   * "ignore skills" selects every resource-less assignment of O.
   */
  public boolean isAssignmentSelected(LaborAssignment assignment, Organization rateOrg, JobClassification jobClass, ExtIterator skills)
  {
    if ((assignment.getResource() == null) && ((rateOrg == null) || (assignment.getAssignedOrganization() == rateOrg)) && ((jobClass == null) || (assignment.getJobClassification2() == jobClass)))
    {
      if (ignoreSkillsButton.isSelected())
        return true;
      if (oneSkillButton.isSelected()) {
        if (assignment.containsAnySkill(skills))
          return true;
      } else if ((allSkillsButton.isSelected()) && 
        (assignment.containsAllSkills(skills))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same 0/1/2 scale as getMatchState, but a task counts when any one of its labor
   * assignments passes isAssignmentSelected; the inner loop stops at the first hit.
   */
  public int matchAssignments(Organization rateOrg, JobClassification jobClass, ExtIterator skills)
  {
    int matchState = 0;
    if (selectedTasks.size() > 0) {
      boolean isAllTasks = true;
      boolean hasOneTask = false;
      ExtIterator taskIterator = selectedTasks.iterate();
      taskIterator.reset();
      while (taskIterator.hasNext()) {
        Task task = (Task)taskIterator.next();
        boolean contained = false;
        ExtIterator assignmentIterator = task.getLaborAssignments();
        assignmentIterator.reset();
        while (assignmentIterator.hasNext()) {
          LaborAssignment assignment = (LaborAssignment)assignmentIterator.next();
          if (isAssignmentSelected(assignment, rateOrg, jobClass, skills))
          {
            contained = true;
            break;
          }
        }
        if (contained)
          hasOneTask = true; else {
          isAllTasks = false;
        }
      }
      if (isAllTasks)
        matchState = 2;
      else if (hasOneTask)
        matchState = 1;
    }
    return matchState;
  }

  /**
   * Opens the column editor for a resource or cost grid. The choices are the supplied fields, the
   * dialog's three synthetic fields and the grid's own rate field, gathered in a throwaway list
   * provider whose id is 0 and whose initialize does nothing. Only when the user confirms are the
   * model's grid-line and selected-index settings copied onto the grid, and the method returns
   * whether the user confirmed.
   */
  public boolean editColumns(ExtIterator fields, DefaultFieldGridColumnModel columnModel, FieldGrid grid, Field requiredField)
  {
    DefaultFieldListProvider fieldListProvider = new DefaultFieldListProvider()
    {
      @Override
      public int getFieldDataProviderId()
      {
        return 0;
      }

      @Override
      public void initialize(Sandbox mprojSandbox)
      {
      }
    };
    fields.reset();
    while (fields.hasNext()) {
      fieldListProvider.addField((Field)fields.next());
    }

    fieldListProvider.addField(options.getWorkSlotsPercentField(sandbox));
    fieldListProvider.addField(options.getStatusField(sandbox));
    fieldListProvider.addField(options.getCommitmentsField(sandbox));
    fieldListProvider.addField(requiredField);
    FieldGridColumnModelEditDialog dlg = new FieldGridColumnModelEditDialog(sandbox, columnModel, fieldListProvider);
    dlg.show();

    if (dlg.isConfirmed()) {
      grid.setShowHorizontalGridLines(columnModel.isShowHorizontalGridLines());
      grid.setShowVerticalGridLines(columnModel.isShowVerticalGridLines());
      grid.setSelectedIndex(columnModel.getSelectedIndex());
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the selection from any iterator, keeping only work-schedulable Task objects, and
   * fills workSlots from each one. It writes their numbers to tasksField, so tasks 4 and 9 give
   * "4,9," trimmed to "4,9". It then recomputes performingOrgs and, when there is one owner, hands
   * the work-slots field the commitments to check. It finishes by refreshing both grids and the
   * buttons.
   */
  public void setSelectedTasks(ExtIterator tasks)
  {
    selectedProjectId = -1;

    boolean foundFirstTask = true;
    StringBuffer taskStr = new StringBuffer();
    selectedTasks.clear();
    workSlots.clear();
    tasks.reset();
    while (tasks.hasNext()) {
      Object obj = tasks.next();
      if ((obj instanceof Task)) {
        Task task = (Task)obj;
        if (task.isWorkSchedulable()) {
          taskStr.append(Integer.toString(task.getTaskNumber()));
          taskStr.append(',');
          selectedTasks.add(task);
          task.fillWorkSlots(workSlots);
          // The first kept task sets the owner; after that any different owner switches
          // selectedProjectId to Long.MIN_VALUE, where it stays. For example, owners 7, 9, 7 give
          // 7, then MIN_VALUE, then MIN_VALUE.
          if (foundFirstTask) {
            selectedProjectId = task.getOwnerInternalId();
            foundFirstTask = false;
          }
          else if ((selectedProjectId != Long.MIN_VALUE) && (selectedProjectId != task.getOwnerInternalId()))
          {
            selectedProjectId = Long.MIN_VALUE;
          }
        }
      }
    }
    if (taskStr.length() > 0) {
      taskStr.deleteCharAt(taskStr.length() - 1);
    }
    tasksField.setText(taskStr.toString());
    performingOrgs = PerformingOrgs.collectTaskOrgs(selectedTasks.iterate());
    options.getWorkSlotsPercentField(sandbox).dataId = selectedProjectId;
    // With one owner, the commitments come from the project when its kind is 1, and otherwise from
    // the first task itself.
    if (selectedProjectId >= 0L) {
      Verify.checkState(!selectedTasks.isEmpty());
      Task firstTask = (Task)selectedTasks.getFirst();
      ExtIterator commitments;
      if (firstTask.getProject().getKind() == 1)
      {
        Verify.checkState(selectedProjectId == firstTask.getProjectID());
        commitments = firstTask.getProject().getCommitments();
      } else {
        commitments = firstTask.getCommitments();
      }
      options.getWorkSlotsPercentField(sandbox).assignmentIterator = commitments;
    }

    resourcePanel.dataModel.refresh(true);
    costPanel.dataModel.refresh(true);
    updateButtons();
    tabbedPane.repaint();
  }

  /**
   * Column field with id 1002 whose value is the dialog's getMatchState for the row's provider,
   * painted by the IconRenderer that the dialog constructor installs. Options keeps one instance
   * shared by all grids, so its dialog and renderer fields point to the most recently constructed
   * AssignDialog.
   */
  static class AssignStatusField extends DefaultField implements FieldGridCellRendererProvider
  {
    public static final long serialVersionUID = 1951901759213939585L;
    public GridCellRenderer renderer;
    public AssignDialog dialog;

    public AssignStatusField()
    {
    }

    public AssignStatusField(FieldSandbox sandbox)
    {
      // Integer data with an empty title; the header tooltip for column 0 in the data models
      // explains the icons instead.
      super(-1, 1002, 1, null, "", new FieldIntegerData(sandbox), FieldDataOperator.getDefault());

      setOptionOne(true);
    }

    @Override
    public Object resolveSelf(FieldSandbox sandbox)
    {
      return this;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot)
    {
      return new FieldIntegerData(sandbox, dialog.getMatchState(provider));
    }

    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer fieldCellRendererContainer)
    {
      return renderer;
    }
  }

  /**
   * On type 4 events it turns the task grid's selected rows into their providers and passes them
   * to setSelectedTasks, which drops everything that is not a schedulable task.
   */
  class TaskGridSelectionListener
    implements GridSelectionListener
  {
    public TaskGridSelectionListener()
    {
    }
    @Override
    public void onSelectionChanged(GridSelectionEvent e) {
      if (e.type == 4) {
        FieldGrid grid = (FieldGrid)e.getSource();
        ExtIterator iterator = ((FieldGridDataModel)grid.getDataModel()).getProviders(grid.getSelectedRows(true), false);
        setSelectedTasks(iterator);
      }
    }
  }

  /**
   * Is stored with the user's preferences through writeExternal: a format int (written as 0 and
   * ignored on read), then the resource grid options (taskOptions) and the cost grid options
   * (assignOptions). The synthetic fields are not written. Their getters create each one lazily so
   * that all grids share one instance, and applyToGrids installs them in the column models by
   * field id after loading.
   */
  public static class Options
    implements Externalizable
  {
    public static final long serialVersionUID = -7838454950218105584L;
    public SortableDialogGridOptions taskOptions;
    public SortableDialogGridOptions assignOptions;
    public WorkSlotsPercentAvailField workSlotsPercentField = null;

    public AssignStatusField statusField = null;
    public HasCommitmentsField commitmentsField = null;
    public RateField rateField = null;
    public RateField unitRateField = null;

    public Options()
    {
    }

    /**
     * Builds the default layouts. The resource grid shows status, id, RBS, name, work-slot percent
     * and rate, sorted by name. The cost grid shows status, id, description, work-slot percent and
     * unit rate, sorted by id.
     */
    public Options(Sandbox mprojSandbox)
    {
      DefaultFieldGridColumnModel columnModel = new DefaultFieldGridColumnModel();
      columnModel.addColumnWithWidth(getStatusField(mprojSandbox), 24);
      columnModel.addColumnWithWidth(mprojSandbox.getLaborResourceFields().idField, 56);
      columnModel.addColumnWithWidth(mprojSandbox.getLaborResourceFields().rbsField, 80);
      columnModel.addColumnWithWidth(mprojSandbox.getLaborResourceFields().nameField, 208);
      columnModel.addColumnWithWidth(getWorkSlotsPercentField(mprojSandbox), 80);
      columnModel.addColumnWithWidth(getRateField(mprojSandbox), 80);
      taskOptions = new SortableDialogGridOptions(columnModel, mprojSandbox.getLaborResourceFields().nameField);

      columnModel = new DefaultFieldGridColumnModel();
      columnModel.addColumnWithWidth(getStatusField(mprojSandbox), 24);
      columnModel.addColumnWithWidth(mprojSandbox.getCostFields().idField, 208);
      columnModel.addColumnWithWidth(mprojSandbox.getCostFields().descriptionField, 168);
      columnModel.addColumnWithWidth(getWorkSlotsPercentField(mprojSandbox), 80);
      columnModel.addColumnWithWidth(getUnitRateField(mprojSandbox), 80);
      assignOptions = new SortableDialogGridOptions(columnModel, mprojSandbox.getCostFields().idField);
    }

    public WorkSlotsPercentAvailField getWorkSlotsPercentField(FieldSandbox sandbox) {
      if (workSlotsPercentField == null) {
        workSlotsPercentField = new WorkSlotsPercentAvailField(sandbox);
      }
      return workSlotsPercentField;
    }

    /**
     * Returns the field without creating it, so that header tooltips can compare against it
     * without side effects; it is null until a getter has run.
     */
    public WorkSlotsPercentAvailField currentWorkSlotsPercentField()
    {
      return workSlotsPercentField;
    }

    public AssignStatusField getStatusField(FieldSandbox sandbox) {
      if (statusField == null) {
        statusField = new AssignDialog.AssignStatusField(sandbox);
      }
      return statusField;
    }

    public HasCommitmentsField getCommitmentsField(FieldSandbox sandbox) {
      if (commitmentsField == null) {
        commitmentsField = new AssignDialog.HasCommitmentsField(sandbox);
      }
      return commitmentsField;
    }

    public RateField getRateField(FieldSandbox sandbox) {
      if (rateField == null) {
        rateField = new AssignDialog.RateField(sandbox, new FieldRateData(sandbox));
      }
      return rateField;
    }

    public RateField getUnitRateField(FieldSandbox sandbox) {
      if (unitRateField == null) {
        unitRateField = new AssignDialog.RateField(sandbox, new FieldUnitRateData(sandbox));
      }
      return unitRateField;
    }

    @Override
    public void writeExternal(ObjectOutput out)
      throws IOException
    {
      // The leading int is written as 0, and readExternal reads it and discards it.
      out.writeInt(0);
      out.writeObject(taskOptions);
      out.writeObject(assignOptions);
    }

    @Override
    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      in.readInt();
      taskOptions = ((SortableDialogGridOptions)in.readObject());
      assignOptions = ((SortableDialogGridOptions)in.readObject());
    }

    /**
     * Field ids 1000 to 1003 in the loaded column models are replaced by the live synthetic fields
     * before resolving. The cost grid gets no commitments field and uses the unit-rate field under
     * id 1001. It always returns true.
     */
    public boolean applyToGrids(FieldSandbox sandbox) {
      taskOptions.replaceField(1000, getWorkSlotsPercentField(sandbox));
      taskOptions.replaceField(1002, getStatusField(sandbox));
      taskOptions.replaceField(1003, getCommitmentsField(sandbox));
      taskOptions.replaceField(1001, getRateField(sandbox));
      assignOptions.replaceField(1000, getWorkSlotsPercentField(sandbox));
      assignOptions.replaceField(1002, getStatusField(sandbox));
      assignOptions.replaceField(1001, getUnitRateField(sandbox));

      taskOptions.resolve(sandbox);
      assignOptions.resolve(sandbox);

      return true;
    }
  }

  /**
   * An integer value of 0, or data that is not integer data, gets no icon; 1 gets the partial icon
   * and anything above 1 gets the full icon. The icon is cleared first because a single renderer
   * instance paints many cells.
   */
  public class IconRenderer extends GridCellIconRenderer
  {
    public IconRenderer() {
      setHorizontalAlignment(0);
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo rendererInfo, Object value) {
      GridCellComponent.applyStyle(rendererInfo, this);
      setIcon(null);
      int status = 0;
      if ((value instanceof FieldIntegerData)) {
        status = ((FieldIntegerData)value).getIntValue();
        if (status > 0)
          setIcon(status == 1 ? AssignDialog.this.partialIcon : AssignDialog.this.fullIcon);
      }
      return this;
    }
  }

  /**
   * Editable text column with id 1001, used for both rate kinds. Its text is parsed into rate data
   * per provider and kept in rateByProvider, which applyResourceAssignments and
   * applyCostAssignments read when they create assignments. rateData is the parse template:
   * FieldRateData for resources and FieldUnitRateData for costs.
   */
  static class RateField extends DefaultField
  {
    public static final long serialVersionUID = 3425614995046928819L;
    public HashMap rateByProvider;
    private FieldData rateData;

    public RateField()
    {
    }

    public RateField(FieldSandbox sandbox, FieldData data)
    {
      super(-1, 1001, 1, AssignDialog.bundle, "RateFld", new FieldStringData(sandbox), FieldDataOperator.getDefault());

      rateByProvider = new HashMap();
      rateData = data;
    }

    @Override
    public Object resolveSelf(FieldSandbox sandbox)
    {
      return this;
    }

    /**
     * Empty text removes the provider's entry. Otherwise the template is first seeded with the
     * provider's own rate, unit and time scale, and then the text is parsed into it. If parsing
     * fails, a FieldPutDataException with the format-error message is thrown and the map keeps its
     * old entry. A clone is stored because the template is reused for the next edit.
     */
    @Override
    public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot, FieldContext context)
      throws FieldPutDataException
    {
      String rateStr = ((FieldStringData)data).format2((FieldFormat)null).trim();
      if (rateStr.length() == 0) {
        rateByProvider.remove(provider);
      }
      else {
        if ((provider instanceof Cost)) {
          Cost cost = (Cost)provider;
          ((FieldUnitRateData)rateData).setUnit(cost.getUnit());
          ((FieldUnitRateData)rateData).setRate(cost.getRate());
          ((FieldUnitRateData)rateData).setTimeScale(cost.getTimeScale());
        }
        else if ((provider instanceof LaborResource)) {
          LaborResource resource = (LaborResource)provider;
          ((FieldRateData)rateData).setRate(resource.getRate());
          ((FieldRateData)rateData).setEffortScale(resource.getRateTimeScale());
        }
        if (!rateData.parsesFully(rateStr, null)) {
          throw new FieldPutDataException(AssignDialog.bundle.getString("Data_format_error_"));
        }
        rateByProvider.put(provider, rateData.clone());
      }
    }

    /**
     * A provider without an entry shows an empty cell; otherwise the stored rate is formatted back
     * to text.
     */
    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slotView)
    {
      String rateText = null;
      FieldData rateData = (FieldData)rateByProvider.get(provider);
      if (rateData == null)
        rateText = "";
      else
        rateText = rateData.format2((FieldFormat)null);
      return new FieldStringData(sandbox, rateText);
    }
  }

  /**
   * Organization tree on the left, with classifications and skills in a nested split on the right.
   * Organization and classification grids take a single selection, while the skill grid is given
   * different flags and is read as many skills. isDialog changes only the visible row count, 2 or
   * 3.
   */
  class SoftAsgnPanel extends JSplitPane
  {
    public CategoryGridDataModel orgDataModel;
    public CategoryGridDataModel classDataModel;
    public CategoryGridDataModel skillDataModel;
    public CategoryGrid orgGrid;
    public CategoryGrid classGrid;
    public CategoryGrid skillGrid;

    public SoftAsgnPanel(boolean isDialog)
    {
      OrgColumnModel orgColumnModel = new OrgColumnModel(sandbox);
      orgDataModel = new HierModel(sandbox.getOrganization(), sandbox, orgColumnModel);
      ((HierModel)orgDataModel).setFilterText("fldOther.dlgAssign.ssOrganizations.AssignmentMatch");
      orgGrid = new HierGrid(sandbox, this, orgDataModel, orgColumnModel);
      orgGrid.setSelectionMode(1, false, false);
      orgGrid.setVisibleRows(isDialog ? 2 : 3);
      orgGrid.setRowHeight(15);
      orgGrid.setFolderIcon(ImageUtil.loadIcon("aclcorp.png"));
      orgGrid.setExpandedIcon(ImageUtil.loadIcon("aclorgtree.png"));
      orgGrid.setCollapsedIcon(ImageUtil.loadIcon("aclorgtree.png"));
      orgGrid.setLeafIcon(ImageUtil.loadIcon("orgtreechild.png"));

      JobClassColumnModel jobClassColumnModel = new JobClassColumnModel(sandbox);
      classDataModel = new HierModel(sandbox.getJobClassifications(), sandbox, jobClassColumnModel);
      ((HierModel)classDataModel).setFilterText("fldOther.dlgAssign.ssClassifications.AssignmentMatch");
      classGrid = new HierGrid(sandbox, this, classDataModel, jobClassColumnModel);
      classGrid.setSelectionMode(1, false, false);
      classGrid.setVisibleRows(isDialog ? 2 : 3);
      classGrid.setRowHeight(15);
      classGrid.setFolderIcon(ImageUtil.loadIcon("aclcorp.png"));
      classGrid.setExpandedIcon(ImageUtil.loadIcon("jobclassparent.png"));
      classGrid.setCollapsedIcon(ImageUtil.loadIcon("jobclassparent.png"));
      classGrid.setLeafIcon(ImageUtil.loadIcon("jobclass.png"));

      SkillsColumnModel skillsColumnModel = new SkillsColumnModel(sandbox);
      skillDataModel = new HierModel(sandbox.getSkills(), sandbox, skillsColumnModel);
      ((HierModel)skillDataModel).setFilterText("fldOther.dlgAssign.ssSkills.AssignmentMatch");
      skillGrid = new HierGrid(sandbox, this, skillDataModel, skillsColumnModel);
      skillGrid.setSelectionMode(1, true, true);
      skillGrid.setVisibleRows(isDialog ? 2 : 3);
      skillGrid.setRowHeight(15);
      skillGrid.setFolderIcon(ImageUtil.loadIcon("aclcorp.png"));
      skillGrid.setExpandedIcon(ImageUtil.loadIcon("skillparent.png"));
      skillGrid.setCollapsedIcon(ImageUtil.loadIcon("skillparent.png"));
      skillGrid.setLeafIcon(ImageUtil.loadIcon("skill.png"));

      JSplitPane splitPane = new JSplitPane();
      splitPane.add(classGrid, "left");
      splitPane.add(skillGrid, "right");
      add(orgGrid, "left");
      add(splitPane, "right");
    }

    /**
     * Returns the first selected organization, or null when none is selected; getJobClassification
     * works the same way for classifications.
     */
    public Organization getOrganization()
    {
      ExtIterator iterator = orgDataModel.getProviders(orgGrid.getSelectedRows(true), true);
      iterator.reset();
      if (iterator.hasNext()) {
        return (Organization)iterator.next();
      }
      return null;
    }

    public JobClassification getJobClassification()
    {
      ExtIterator iterator = classDataModel.getProviders(classGrid.getSelectedRows(true), true);
      iterator.reset();
      if (iterator.hasNext()) {
        return (JobClassification)iterator.next();
      }
      return null;
    }

    /**
     * Returns a fresh iterator over every selected skill on each call, so callers reset it before
     * reading.
     */
    public ExtIterator getSkills()
    {
      return skillDataModel.getProviders(skillGrid.getSelectedRows(true), true);
    }
  }

  class SkillsColumnModel extends DefaultFieldGridColumnModel
  {
    public SkillsColumnModel(Sandbox mprojSandbox)
    {
      addColumnWithWidth(options.getStatusField(mprojSandbox), 24);

      addColumnWithWidth(mprojSandbox.getSkillFields().nameField, 156);

      addColumnWithWidth(mprojSandbox.getSkillFields().descriptionField, 156);
    }
  }

  class JobClassColumnModel extends DefaultFieldGridColumnModel
  {
    public JobClassColumnModel(Sandbox mprojSandbox)
    {
      addColumnWithWidth(options.getStatusField(mprojSandbox), 24);

      addColumnWithWidth(mprojSandbox.getJobClassificationFields().nameField, 156);

      addColumnWithWidth(mprojSandbox.getJobClassificationFields().descriptionField, 156);

      addColumnWithWidth(mprojSandbox.getJobClassificationFields().costRateField, 80);
    }
  }

  class OrgColumnModel extends DefaultFieldGridColumnModel
  {
    public OrgColumnModel(Sandbox mprojSandbox)
    {
      addColumnWithWidth(options.getStatusField(mprojSandbox), 24);

      addColumnWithWidth(mprojSandbox.getOrganizationFields().nameField, 156);

      addColumnWithWidth(mprojSandbox.getOrganizationFields().descriptionField, 156);

      addColumnWithWidth(mprojSandbox.getOrganizationFields().costRateField, 80);
    }
  }

  /**
   * Makes each tree a read-only pick list: the drop target is removed, drag and incoming data are
   * refused, and outline node editing is disabled.
   */
  class HierGrid extends CategoryGrid
  {
    public HierGrid(Sandbox mprojSandbox, Container parentContainer, CategoryGridDataModel categoryGridDataModel, DefaultFieldGridColumnModel columnModel)
    {
      super(mprojSandbox, parentContainer, categoryGridDataModel, columnModel);
      getGridComponent().setDropTarget(null);
    }

    @Override
    public GridCellEditor getCellEditor(int row, int col, Object obj)
    {
      GridCellEditor editor = super.getCellEditor(row, col, obj);
      if ((editor instanceof OutlineNodeEditor)) {
        ((OutlineNodeEditor)editor).setEditingDisabled(true);
      }
      return editor;
    }

    @Override
    public boolean isDragEnabled()
    {
      return false;
    }

    @Override
    public boolean acceptsFlavor(Transferable t, DataFlavor chosen, DataFlavor flavor)
    {
      return false;
    }
  }

  /**
   * Tree model for the pickers; column 0's header tooltip explains the match icons.
   */
  class HierModel extends CategoryGridDataModel
  {
    private String filterText = null;

    public HierModel(HierarchicalCategory hierarchicalCategory, Sandbox mprojSandbox, FieldGridColumnModel fieldGridColumnModel) {
      super(hierarchicalCategory, new LinkedNodeList(), mprojSandbox, fieldGridColumnModel);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
      Field field = getField(row, col, null);
      // Name cells count as editable on every row but the last, while HierGrid disables editing in
      // the outline editor itself.
      if (((field instanceof HierarchicalCategory.NameField)) && (row < getNumRows() - 1))
      {
        return true;
      }
      return false;
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int col)
    {
      if (col == 0) {
        return new HelpInfo(new GridColHeaderInfo(AssignDialog.bundle, null, "AssignMatch_Tip"));
      }

      return super.getColumnHeaderHelpInfo(col);
    }

    public void setFilterText(String filterText)
    {
      this.filterText = filterText;
    }
  }

  /**
   * Its rows are a snapshot of costs whose status is not 2, taken by loadCosts, and
   * getBackingIterator filters that snapshot through CostOrgCriteria. Only the rate column is
   * editable. After refresh, the first cell read calls ProjectHash.refresh once. Sorting writes
   * the field and direction back into options.assignOptions so that they are stored with the
   * preferences.
   */
  class CostItemDataModel extends IndexerFieldGridDataModel
  {
    private String filterText = null;

    private boolean needsRefresh = false;
    public List costs;
    private CostPanel costPanel;

    public CostItemDataModel(Sandbox mprojSandbox, FieldGridColumnModel fieldGridColumnModel, CostPanel costPanel)
    {
      super(mprojSandbox, fieldGridColumnModel);

      this.costPanel = costPanel;
    }

    public void loadCosts() {
      // The list is sized from the sandbox count, and status 2 entries are left out of it.
      costs = new ArrayList(AssignDialog.this.sandbox.getCosts().count());
      ExtIterator itor = AssignDialog.this.sandbox.getCosts().elements();
      itor.reset();
      while (itor.hasNext()) {
        Cost cost = (Cost)itor.next();
        if (cost.getStatus() != 2)
          costs.add(cost);
      }
    }

    @Override
    public ExtIterator getRowIterator()
    {
      return new CollectionExtIterator(costs);
    }

    @Override
    public ExtIterator getBackingIterator()
    {
      return new CriteriaExtIterator(new CollectionExtIterator(costs), new CostOrgCriteria());
    }

    @Override
    public void refresh(boolean needFullRefresh)
    {
      super.refresh(needFullRefresh);
      needsRefresh = true;
    }

    @Override
    public int getNumRows()
    {
      // Reports one row fewer than the base model, floored at zero, so an empty model never
      // reports -1.
      return Math.max(0, super.getNumRows() - 1);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
      Field field = getField(row, col, null);
      return (field instanceof AssignDialog.RateField);
    }

    @Override
    public Object getCellValue(int row, int col)
    {
      // Header reads use a negative row and so skip the deferred refresh; the first real row read
      // pays for it once.
      if ((row >= 0) && (needsRefresh)) {
        ProjectHash.refresh(AssignDialog.this.sandbox);
        needsRefresh = false;
      }
      Object value = super.getCellValue(row, col);
      return value;
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int col)
    {
      if (col == 0) {
        return new HelpInfo(new GridColHeaderInfo(AssignDialog.bundle, null, "AssignMatch_Tip"));
      }

      Field field = getField(0, col, null);
      if (field == options.currentWorkSlotsPercentField()) {
        return new HelpInfo(new GridColHeaderInfo(AssignDialog.bundle, null, "Cost_PercentAvailable_Tip"));
      }

      return super.getColumnHeaderHelpInfo(col);
    }

    public void setFilterText(String filterText)
    {
      this.filterText = filterText;
    }

    @Override
    public FieldGridComparator getComparator()
    {
      // Builds the comparator from the stored options, so reSort restores the saved column and
      // direction.
      return new DefaultFieldGridComparator(getSandbox(), options.assignOptions.getField(), options.assignOptions.isEnabled());
    }

    /**
     * Sorts the costs list in place and notifies the grid through fireDataChanged.
     */
    public void applyComparator(FieldGridComparator comparator)
    {
      Collections.sort(costs, comparator);
      options.assignOptions.setField(comparator.getField());
      options.assignOptions.setEnabled(comparator.isAscending());
      fireDataChanged();
    }

    public void sortByField(Field field) {
      // Sorts ascending unless isSortField reports the field; a null field, such as a missing
      // column, does nothing.
      if (field != null)
        applyComparator(new DefaultFieldGridComparator(getSandbox(), field, !isSortField(field)));
    }

    @Override
    public void sortByColumn(int index)
    {
      sortByField(getColumnModel().getField(index));
      costPanel.grid.repaint();
    }

    @Override
    public void reSort()
    {
      applyComparator(getComparator());
      if (costPanel != null)
        costPanel.grid.repaint();
    }
  }

  /**
   * Reads the outer performingOrgs on every call, so the filter follows the current selection
   * without being rebuilt; clone simply returns a new instance because it holds no state.
   */
  class CostOrgCriteria
    implements Criteria
  {
    public CostOrgCriteria()
    {
    }

    @Override
    public boolean accepts(Object obj)
    {
      Cost cost = (Cost)obj;
      return performingOrgs.containsResource((Resource)cost);
    }

    @Override
    public Object clone()
    {
      return new CostOrgCriteria();
    }
  }

  class CostPanel extends JPanel
    implements FieldGrid.EditDialogProvider
  {
    public FieldGrid grid;
    public DefaultFieldGridColumnModel columnModel;
    public CostItemDataModel dataModel;

    /**
     * loadCosts must run before the grid is built and before reSort, since both read the costs
     * list.
     */
    public CostPanel(boolean isDialog)
    {
      setLayout(new BorderLayout());

      columnModel = options.assignOptions.getColumnModel();
      dataModel = new CostItemDataModel(sandbox, columnModel, this);
      dataModel.setFilterText("fldOther.dlgAssign.ssCostItems.AssignmentMatch");
      dataModel.loadCosts();
      grid = new SchedulerFieldGrid(sandbox, null, dataModel, null, columnModel, true, true);
      grid.setSelectionMode(1, true, true);
      grid.setVisibleRows(isDialog ? 2 : 4);
      grid.setRowHeight(15);
      grid.setEditDialogProvider((FieldGrid.EditDialogProvider)this);
      dataModel.reSort();
      add(grid, "Center");
    }

    public ExtIterator getSelectedCosts() {
      return dataModel.getProviders(grid.getSelectedRows(true), true);
    }

    @Override
    public boolean handleDoubleClick(MouseEvent e)
    {
      // A double-click opens editColumns with the cost fields returned for getFields(8203), plus
      // the unit-rate field.
      ExtIterator fields = sandbox.getCostFields().getFields(8203);
      return AssignDialog.this.editColumns(fields, columnModel, grid, options.getUnitRateField(sandbox));
    }
  }

  /**
   * Boolean column with id 1003 in the resource grid. It reads the dialog that the AssignDialog
   * constructor assigns, so fetchData needs that assignment to have happened.
   */
  static class HasCommitmentsField extends DefaultField
  {
    public static final long serialVersionUID = 1L;
    public AssignDialog assignDialog;

    public HasCommitmentsField()
    {
    }

    public HasCommitmentsField(FieldSandbox sandbox)
    {
      super(-1, 1003, 1, null, AssignDialog.bundle.getString("HasCommitsFld"), new FieldBooleanData(sandbox), FieldDataOperator.getDefault());

      setOptionOne(true);
    }

    @Override
    public Object resolveSelf(FieldSandbox sandbox)
    {
      return this;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot)
    {
      // The flag comes from checkSlot and stays false when no single project is selected.
      boolean hasCommitments = false;
      if ((provider instanceof LaborResource)) {
        LaborResource resource = (LaborResource)provider;
        if (assignDialog.selectedProjectId >= 0L) {
          hasCommitments = resource.checkSlot(1, (Sandbox)sandbox, assignDialog.selectedProjectId);
        }
      }
      return new FieldBooleanData(sandbox, hasCommitments);
    }
  }

  /**
   * Works like CostItemDataModel, but for labor resources: the snapshot leaves out status 2,
   * filtering goes through ResOrgCriteria, and sort state is kept in options.taskOptions.
   */
  class ResourceDataModel extends IndexerFieldGridDataModel
  {
    private String filterText = null;

    private boolean needsRefresh = false;
    public List resources;
    private ResourcePanel resourcePanel;

    public ResourceDataModel(Sandbox mprojSandbox, FieldGridColumnModel fieldGridColumnModel, ResourcePanel resourcePanel)
    {
      super(mprojSandbox, fieldGridColumnModel);

      this.resourcePanel = resourcePanel;
    }

    /**
     * The snapshot is reloaded only here, in the constructor's panel setup and in onMessage for id
     * 110.
     */
    public void loadResources() {
      resources = new ArrayList(AssignDialog.this.sandbox.getLaborResources().count());
      ExtIterator itor = AssignDialog.this.sandbox.getLaborResources().elements();
      itor.reset();
      while (itor.hasNext()) {
        LaborResource resource = (LaborResource)itor.next();
        if (resource.getStatus() != 2)
          resources.add(resource);
      }
    }

    @Override
    public ExtIterator getRowIterator()
    {
      return new CollectionExtIterator(resources);
    }

    @Override
    public ExtIterator getBackingIterator()
    {
      return new CriteriaExtIterator(new CollectionExtIterator(resources), new ResOrgCriteria());
    }

    @Override
    public void refresh(boolean needFullRefresh)
    {
      super.refresh(needFullRefresh);
      needsRefresh = true;
    }

    @Override
    public int getNumRows()
    {
      return Math.max(0, super.getNumRows() - 1);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
      Field field = getField(row, col, null);
      return (field instanceof AssignDialog.RateField);
    }

    @Override
    public Object getCellValue(int row, int col)
    {
      if ((row >= 0) && (needsRefresh)) {
        // Deferred once per refresh, as in CostItemDataModel.getCellValue.
        ProjectHash.refresh(AssignDialog.this.sandbox);
        needsRefresh = false;
      }
      Object value = super.getCellValue(row, col);
      return value;
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int col)
    {
      if (col == 0) {
        return new HelpInfo(new GridColHeaderInfo(AssignDialog.bundle, null, "AssignMatch_Tip"));
      }

      Field field = getField(0, col, null);
      if (field == options.currentWorkSlotsPercentField()) {
        return new HelpInfo(new GridColHeaderInfo(AssignDialog.bundle, null, "Res_PercentAvailable_Tip"));
      }

      return super.getColumnHeaderHelpInfo(col);
    }

    public void setFilterText(String filterText)
    {
      this.filterText = filterText;
    }

    @Override
    public FieldGridComparator getComparator()
    {
      return new DefaultFieldGridComparator(getSandbox(), options.taskOptions.getField(), options.taskOptions.isEnabled());
    }

    public void applyComparator(FieldGridComparator comparator)
    {
      // Sorts the resources list in place and stores the chosen field and direction in
      // taskOptions.
      Collections.sort(resources, comparator);
      options.taskOptions.setField(comparator.getField());
      options.taskOptions.setEnabled(comparator.isAscending());
      fireDataChanged();
    }

    public void sortByField(Field field) {
      if (field != null)
        applyComparator(new DefaultFieldGridComparator(getSandbox(), field, !isSortField(field)));
    }

    @Override
    public void sortByColumn(int index)
    {
      sortByField(getColumnModel().getField(index));
      if (resourcePanel != null)
        resourcePanel.grid.repaint();
    }

    @Override
    public void reSort()
    {
      applyComparator(getComparator());
      if (resourcePanel != null)
        resourcePanel.grid.repaint();
    }
  }

  class ResOrgCriteria
    implements Criteria
  {
    public ResOrgCriteria()
    {
    }

    @Override
    public boolean accepts(Object obj)
    {
      // Checks each resource against the outer performingOrgs at the moment of filtering.
      LaborResource resource = (LaborResource)obj;
      return performingOrgs.containsResource((Resource)resource);
    }

    @Override
    public Object clone()
    {
      return new ResOrgCriteria();
    }
  }

  class ResourcePanel extends JPanel
    implements FieldGrid.EditDialogProvider
  {
    public FieldGrid grid;
    public DefaultFieldGridColumnModel columnModel;
    public ResourceDataModel dataModel;

    /**
     * Sets the resource tab, named "gridAsgnDlgResources"; isDialog picks 4 visible rows instead
     * of 5.
     */
    public ResourcePanel(boolean isDialog)
    {
      setLayout(new BorderLayout());

      columnModel = options.taskOptions.getColumnModel();
      dataModel = new ResourceDataModel(sandbox, columnModel, this);
      dataModel.setFilterText("fldOther.dlgAssign.ssResources.AssignmentMatch");
      dataModel.loadResources();
      grid = new SchedulerFieldGrid(sandbox, null, dataModel, null, columnModel, true, true);
      grid.setGridName("gridAsgnDlgResources");
      grid.setSelectionMode(1, true, true);
      grid.setVisibleRows(isDialog ? 4 : 5);
      grid.setRowHeight(15);
      grid.setEditDialogProvider((FieldGrid.EditDialogProvider)this);
      dataModel.reSort();
      add(grid, "Center");
    }

    public ExtIterator getSelectedResources() {
      return dataModel.getProviders(grid.getSelectedRows(true), true);
    }

    @Override
    public boolean handleDoubleClick(MouseEvent e)
    {
      // A double-click opens editColumns with the resource fields returned for getFields(8203),
      // plus the rate field.
      ExtIterator fields = sandbox.getLaborResourceFields().getFields(8203);
      return AssignDialog.this.editColumns(fields, columnModel, grid, options.getRateField(sandbox));
    }
  }

  /**
   * The assignments to replace are those picked on the outer dialog's current tab, and this dialog
   * picks what replaces them. From tab 0 or 1 it offers its own classification and resource tabs,
   * so either kind can replace either. From tab 2 it offers only a cost panel. selectedPanel
   * tracks the current target, and its softAsgnPanel and resourcePanel fields shadow the outer
   * ones, which are reached through AssignDialog.this.
   */
  class ReplaceDialog extends ExtJDialog
    implements ActionListener, GridSelectionListener, ChangeListener
  {
    private JComponent selectedPanel;
    private JComponent contentPane;
    public SoftAsgnPanel softAsgnPanel = null;
    public ResourcePanel resourcePanel = null;
    private ExtJTextField toReplaceField = new ExtJTextField();
    private JPanel centerPanel = new JPanel();
    private ExtJLabel toReplaceLabel = new ExtJLabel();
    private JPanel replaceButtonsPanel = new JPanel();
    private GridLayout replaceButtonsLayout = new GridLayout();
    private ExtJButton replaceButton = new ExtJButton();
    private JPanel closeButtonsPanel = new JPanel();
    private ExtJButton closeButton = new ExtJButton(AssignDialog.bundle, "ReplaceCloseBtn");
    private ExtJButton helpButton = new ExtJButton();
    private GridLayout closeButtonsLayout = new GridLayout();

    public ReplaceDialog()
    {
      super(AssignDialog.this, AssignDialog.bundle, "ReplaceDlg", true);

      if ((tabbedPane.getSelectedIndex() == 0) || (tabbedPane.getSelectedIndex() == 1))
      {
        // This local pane shadows the outer tabbedPane only inside this block; everywhere else in
        // ReplaceDialog, tabbedPane means the outer dialog's tabs.
        ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

        softAsgnPanel = new SoftAsgnPanel(true);
        resourcePanel = new ResourcePanel(true);
        resourcePanel.grid.addGridSelectionListener((GridSelectionListener)this);
        tabbedPane.appendBundleTab(AssignDialog.bundle, "ClassificationsTab", softAsgnPanel);
        tabbedPane.appendBundleTab(AssignDialog.bundle, "ResourcesTab", resourcePanel);
        tabbedPane.addChangeListener(this);

        selectedPanel = softAsgnPanel;
        contentPane = tabbedPane;
      }
      else if (tabbedPane.getSelectedIndex() == 2) {
        selectedPanel = new CostPanel(true);
        ((CostPanel)selectedPanel).grid.addGridSelectionListener((GridSelectionListener)this);
        contentPane = selectedPanel;
      }
      initLayout();

      replaceButton.addActionListener(this);
      closeButton.addActionListener(this);
      helpButton.addActionListener(this);

      updateHelp();
      updateTargetText();
      updateButtonState();
    }

    /**
     * Shows what will be replaced, as a comma list taken from the outer dialog's current tab:
     * organization, classification and skill names, resource internal numbers, or cost display
     * names. For example, organization OrgA plus skill SkillB give "OrgA,SkillB," trimmed to
     * "OrgA,SkillB".
     */
    private void updateTargetText() {
      StringBuffer buffer = new StringBuffer();
      if (tabbedPane.getSelectedIndex() == 0) {
        Organization org = AssignDialog.this.softAsgnPanel.getOrganization();
        if (org != null) {
          buffer.append(org.getName());
          buffer.append(',');
        }
        JobClassification jc = AssignDialog.this.softAsgnPanel.getJobClassification();
        if (jc != null) {
          buffer.append(jc.getName());
          buffer.append(',');
        }
        ExtIterator skills = AssignDialog.this.softAsgnPanel.getSkills();
        skills.reset();
        while (skills.hasNext()) {
          buffer.append(((Skill)skills.next()).getName());
          buffer.append(',');
        }
      }
      else if (tabbedPane.getSelectedIndex() == 1) {
        ExtIterator iterator = AssignDialog.this.resourcePanel.getSelectedResources();
        iterator.reset();
        while (iterator.hasNext()) {
          LaborResource resource = (LaborResource)iterator.next();
          buffer.append(Integer.toString(resource.getInternalNumber()));
          buffer.append(',');
        }
      }
      else {
        ExtIterator iterator = costPanel.getSelectedCosts();
        iterator.reset();
        while (iterator.hasNext()) {
          Cost cost = (Cost)iterator.next();
          buffer.append(cost.getDisplayName());
          buffer.append(',');
        }
      }
      if (buffer.length() > 0) {
        buffer.setLength(buffer.length() - 1);
      }
      toReplaceField.setText(buffer.toString());
    }

    @Override
    public void removeNotify()
    {
      super.removeNotify();
      // Saves only when a classification panel exists, that is when the dialog was opened from tab
      // 0 or 1.
      if (softAsgnPanel != null)
        AssignDialog.replaceDividerLocation = softAsgnPanel.getDividerLocation();
    }

    @Override
    public void setBounds(Rectangle R)
    {
      super.setBounds(R);
      // Restores the saved divider once the first bounds with a positive width arrive, then clears
      // it.
      if ((R.width > 0) && (softAsgnPanel != null) && (AssignDialog.replaceDividerLocation > 0)) {
        softAsgnPanel.setDividerLocation(AssignDialog.replaceDividerLocation);
        AssignDialog.replaceDividerLocation = -1;
      }
    }

    /**
     * Content goes on the left, the read-only target text at the top, and the Replace button and
     * the Close/Help column on the right.
     */
    public void initLayout()
    {
      getContentPane().setLayout(new BorderLayout());

      toReplaceField.setName("tfToReplace");
      toReplaceLabel.setBundleText(AssignDialog.bundle, "ToReplaceLabel");
      toReplaceLabel.setLabelFor(toReplaceField);
      toReplaceField.setEditable(false);
      replaceButtonsPanel.setLayout(replaceButtonsLayout);
      replaceButtonsLayout.setColumns(1);
      replaceButtonsLayout.setRows(3);
      replaceButtonsLayout.setVgap(12);
      replaceButton.setBundleText(AssignDialog.bundle, "ReplaceBtn");
      helpButton.setBundleText(AssignDialog.bundle, "ReplaceHelpBtn");
      closeButtonsPanel.setLayout(closeButtonsLayout);
      closeButtonsLayout.setColumns(1);
      closeButtonsLayout.setRows(2);
      closeButtonsLayout.setVgap(12);

      getContentPane().add(centerPanel, "Center");
      centerPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
      centerPanel.setLayout(new ExtGridBagLayout());
      centerPanel.add(contentPane, new GridBagConstraints(0, 2, 1, 2, 1.0D, 1.0D, 18, 1, new Insets(0, 6, 6, 6), 0, 0));
      centerPanel.add(toReplaceLabel, new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 0, 6), 0, 0));
      centerPanel.add(toReplaceField, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 6, 6, 6), 0, 0));

      replaceButtonsPanel.add(replaceButton, null);
      centerPanel.add(closeButtonsPanel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, 15, 2, new Insets(6, 6, 6, 6), 0, 0));
      centerPanel.add(replaceButtonsPanel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 11, 0, new Insets(6, 6, 6, 6), 0, 0));
      closeButtonsPanel.add(closeButton, null);
      closeButtonsPanel.add(helpButton, null);
      pack();
      setSize(getPreferredSize());
    }

    /**
     * A classification target is always enabled. A resource or cost target needs a non-empty
     * selection in which every selected item is in every selected task's performing orgs, and a
     * single miss disables the button. With no selected task, any non-empty selection enables it.
     */
    private void updateButtonState() {
      boolean canReplace = false;
      ExtIterator resources;
      if ((selectedPanel instanceof SoftAsgnPanel)) {
        canReplace = true;
      }
      else {
        if ((selectedPanel instanceof ResourcePanel))
          resources = ((ResourcePanel)selectedPanel).getSelectedResources();
        else if ((selectedPanel instanceof CostPanel))
          resources = ((CostPanel)selectedPanel).getSelectedCosts();
        else {
          Verify.check(false);
          return;
        }
        resources.reset();
        if (resources.hasNext()) {
          canReplace = true;
          ExtIterator tasks = AssignDialog.this.selectedTasks.iterate();
          tasks.reset();
          while (tasks.hasNext()) {
            Task task = (Task)tasks.next();
            resources.reset();
            while (resources.hasNext()) {
              Resource resource = (Resource)resources.next();
              if (!task.getPerformingOrgs().containsResource(resource)) {
                canReplace = false;
                break;
              }
            }
          }
        }
      }
      replaceButton.setEnabled(canReplace);
    }

    /**
     * Replaces, on one task, the assignments picked in the outer dialog with the targets picked
     * here, and returns whether the task changed. It collects the old assignments while summing
     * their work and merging their distribution types. Then it builds or reuses target assignments
     * and tries an in-place one-for-one swap. Failing that, it initializes the new assignments,
     * retires the old ones and spreads the old total work over every touched assignment.
     */
    private boolean replaceAssignments(Task task)
    {
      // Starts at -1 until the first old assignment sets it, and any disagreement falls back to
      // the client's default distribution. For example, types 2 and 2 give 2, while types 2 and 3
      // give the default.
      int commonDistType = -1;
      int mixedDistType = Client.getInstance().getAssignmentOptions().getDefaultDistribution();

      LinkedNodeList oldAssignments = new LinkedNodeList();
      LinkedNodeList newAssignments = new LinkedNodeList();
      LinkedNodeList touchedAssignments = new LinkedNodeList();
      double newSum = 0.0D;

      ExtIterator iterator = null;
      switch (tabbedPane.getSelectedIndex()) {
      case 0: {
        Organization org = AssignDialog.this.softAsgnPanel.getOrganization();
        JobClassification jobClass = AssignDialog.this.softAsgnPanel.getJobClassification();
        ExtIterator skills = AssignDialog.this.softAsgnPanel.getSkills();
        // Classification replacing classification: matching assignments are rewritten in place and
        // keep their work, and nothing is added or removed.
        if ((selectedPanel instanceof SoftAsgnPanel)) {
          Organization newOrg = ((SoftAsgnPanel)selectedPanel).getOrganization();
          JobClassification newJobClass = ((SoftAsgnPanel)selectedPanel).getJobClassification();
          ExtIterator newSkills = ((SoftAsgnPanel)selectedPanel).getSkills();
          boolean dirty = false;

          iterator = task.getLaborAssignments();
          iterator.reset();
          while (iterator.hasNext()) {
            LaborAssignment assignment = (LaborAssignment)iterator.next();
            if (isAssignmentSelected(assignment, org, jobClass, skills))
            {
              assignment.setOrganization(newOrg);
              assignment.setJobClassification(newJobClass);
              assignment.setSkillsFrom(newSkills);
              task.markModified();
              dirty = true;
            }
          }
          return dirty;
        }
        iterator = task.getLaborAssignments();
        iterator.reset();
        while (iterator.hasNext()) {
          LaborAssignment assignment = (LaborAssignment)iterator.next();
          if (isAssignmentSelected(assignment, org, jobClass, skills))
          {
            oldAssignments.add(assignment);
            if (commonDistType == -1)
              commonDistType = assignment.getDistributionType();
            else if (assignment.getDistributionType() != commonDistType) {
              commonDistType = mixedDistType;
            }
            newSum += assignment.getWork();
            // only the first matching assignment is taken
            break;
          }
        }
        break;
      }
      case 1:
        iterator = AssignDialog.this.resourcePanel.getSelectedResources();
        iterator.reset();
        while (iterator.hasNext()) {
          // Selected resources the task does not hold give null and are skipped; each hit adds its
          // work to newSum.
          Assignment assignment = task.findAssignment((Resource)(LaborResource)iterator.next(), (Assignment)null);
          if (assignment != null) {
            oldAssignments.add(assignment);
            if (commonDistType == -1)
              commonDistType = assignment.getDistributionType();
            else if (assignment.getDistributionType() != commonDistType) {
              commonDistType = mixedDistType;
            }
            newSum += assignment.getWork();
          }
        }
        break;
      case 2:
        iterator = costPanel.getSelectedCosts();
        iterator.reset();
        while (iterator.hasNext()) {
          Assignment assignment = task.findAssignment((Resource)(Cost)iterator.next(), (Assignment)null);
          if (assignment != null) {
            oldAssignments.add(assignment);
            if (commonDistType == -1)
              commonDistType = assignment.getDistributionType();
            else if (assignment.getDistributionType() != commonDistType) {
              commonDistType = mixedDistType;
            }
            newSum += assignment.getWork();
          }
        }
        break;
      default:
        break;
      }

      // Nothing on this task matched, so it stays unchanged and performReplace moves on to the
      // next task.
      if (oldAssignments.size() == 0)
      {
        return false;
      }
      // Resource to classification: every old assignment gets the new organization, classification
      // and skills and loses its resource, keeping its work. Here softAsgnPanel is this dialog's
      // own panel, and tab 0 never reaches this point because it returned above.
      if ((selectedPanel instanceof SoftAsgnPanel)) {
        Organization org = softAsgnPanel.getOrganization();
        JobClassification jobClass = softAsgnPanel.getJobClassification();
        ExtIterator skills = softAsgnPanel.getSkills();
        iterator = oldAssignments.iterate();
        iterator.reset();
        while (iterator.hasNext()) {
          LaborAssignment la = (LaborAssignment)iterator.next();
          la.setOrganization(org);
          la.setJobClassification(jobClass);
          la.setSkillsFrom(skills);
          la.setResource((Resource)null);
        }
        return true;
      }
      if ((selectedPanel instanceof ResourcePanel))
      {
        iterator = ((ResourcePanel)selectedPanel).getSelectedResources();
        iterator.reset();
        while (iterator.hasNext()) {
          LaborResource resource = (LaborResource)iterator.next();
          Assignment newAssignment = task.findAssignment((Resource)resource, (Assignment)null);
          boolean needsNew = true;
          if (newAssignment != null) {
            // A target the task already holds outside the replaced set stops this task with a
            // notice before anything on it is changed; tasks handled earlier by performReplace
            // keep their changes.
            if (!oldAssignments.contains(newAssignment)) {
              MessageDialog.showNoticeFor(this, AssignDialog.bundle, "NoSameResMsg");
              return false;
            }
            // An existing target that has a commitment or baseline is reused and only receives
            // work; in every other case a fresh assignment is made, and the existing one is
            // removed below as an old one.
            if ((newAssignment.getCommitmentId() > -1L) || (newAssignment.hasBaseline())) {
              needsNew = false;
              touchedAssignments.add(newAssignment);
            }
          }
          if (needsNew) {
            LaborAssignment la = new LaborAssignment(sandbox, task, resource, false);
            newAssignments.add(la);
            touchedAssignments.add(la);
          }
        }
      }
      else if ((selectedPanel instanceof CostPanel))
      {
        iterator = ((CostPanel)selectedPanel).getSelectedCosts();
        iterator.reset();
        while (iterator.hasNext()) {
          Cost cost = (Cost)iterator.next();
          Assignment newAssignment = task.findAssignment((Resource)cost, (Assignment)null);
          boolean needsNew = true;
          if (newAssignment != null) {
            if (!oldAssignments.contains(newAssignment)) {
              MessageDialog.showNoticeFor(this, AssignDialog.bundle, "NoSameCostMsg");
              return false;
            }
            if ((newAssignment.getCommitmentId() > -1L) || (newAssignment.hasBaseline())) {
              needsNew = false;
              touchedAssignments.add(newAssignment);
            }
          }
          if (needsNew) {
            NonLaborAssignment nla = new NonLaborAssignment(sandbox, task, cost);
            newAssignments.add(nla);
            touchedAssignments.add(nla);
          }
        }
      }
      else {
        Verify.check(false);
      }
      // One-for-one case. If the resource is the same, nothing changes and the unused new
      // assignment is dropped. If the old assignment has neither actuals nor baseline, it is
      // pointed at the new resource or cost in place, keeping its work and distribution. Otherwise
      // the full replacement below runs.
      if ((oldAssignments.size() == 1) && (newAssignments.size() == 1))
      {
        Assignment oldAssignment = (Assignment)oldAssignments.getFirst();
        Assignment newAssignment = (Assignment)newAssignments.getFirst();
        if (oldAssignment.getResource() == newAssignment.getResource()) {
          return true;
        }
        if ((!oldAssignment.hasActuals()) && (!oldAssignment.hasBaseline())) {
          if ((selectedPanel instanceof ResourcePanel)) {
            ((LaborAssignment)oldAssignment).setResource(newAssignment.getResource());
          }
          else if ((selectedPanel instanceof CostPanel)) {
            ((NonLaborAssignment)oldAssignment).setCost((Cost)newAssignment.getResource());
          }
          else {
            Verify.check(false);
          }
          return true;
        }
      }

      // New assignments take the merged distribution type before they are initialized on the task.
      if (newAssignments.size() > 0) {
        iterator = newAssignments.iterate();
        iterator.reset();
        while (iterator.hasNext()) {
          Assignment newAssignment = (Assignment)iterator.next();
          newAssignment.setDistributionType(commonDistType);
          task.initAssignment(newAssignment);
          task.markModified();
        }
      }
      iterator = oldAssignments.iterate();
      iterator.reset();
      while (iterator.hasNext()) {
        Assignment oldAssignment = (Assignment)iterator.next();
        // Old assignments with a commitment or baseline stay on the task with their remaining work
        // cleared; the others are removed.
        if ((oldAssignment.getCommitmentId() > -1L) || (oldAssignment.hasBaseline()))
          oldAssignment.clearRemainingWork();
        else {
          task.removeAssignment(oldAssignment);
        }
      }
      // Spreads the old total over the touched assignments. For example, old assignments of 30 and
      // 10 replaced by two new resources put 40 across those two, and a reused old assignment
      // shares the same total.
      task.distributeWorkAcrossAssignments(touchedAssignments.iterate(), newSum);

      return true;
    }

    /**
     * Runs one undo edit for all selected tasks, and recalculates and broadcasts only when some
     * task changed. The result tells actionPerformed whether to close the dialog.
     */
    private boolean performReplace() {
      boolean dirty = false;
      ExtIterator tasks = selectedTasks.iterate();
      sandbox.getUndoManager().beginEdit("Replace_Assignments", 101);
      tasks.reset();
      while (tasks.hasNext()) {
        Task task = (Task)tasks.next();
        if (replaceAssignments(task)) {
          dirty = true;
        }
      }
      sandbox.getUndoManager().endEdit();

      if (dirty) {
        sandbox.getRecalculator().refreshAll();
        sandbox.getMessageCenter().broadcast(this, 101);
        return true;
      }
      return false;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == replaceButton) {
        // On failure, such as a refused target or no match on any task, the dialog stays open for
        // another choice.
        boolean success = performReplace();
        if (success)
          dispose();
      }
      else if (event.getSource() == closeButton) {
        dispose();
      }
      else if (event.getSource() == helpButton) {
        showHelp();
      }
    }

    public void updateHelp() {
      setHelpPage("dlgReplaceAssignments");
    }

    /**
     * Only the resource and cost grids report here; classification picks need no update because
     * that target is always enabled.
     */
    @Override
    public void onSelectionChanged(GridSelectionEvent e) {
      if (e.type == 4)
        updateButtonState();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
      // Only the inner tab pane is registered for this listener; the target panel follows the
      // chosen tab, so replaceAssignments and updateButtonState switch between classification and
      // resource targets.
      selectedPanel = (JComponent)((JTabbedPane)e.getSource()).getSelectedComponent();
      updateHelp();
      updateButtonState();
    }
  }
}
