/*
 * Dialog for editing a report's network block: task and project filter and formula settings, a
 * hierarchy level range, the view preference, layout options and initial zoom. The constructor
 * first copies a saved view preference whose name equals the block's title into the block's own
 * preference. It then builds the tabs in initialize and fills the preference list and layout
 * controls from the block. Controls hold working values until apply writes them back to the block
 * and its primitive and basic sub-blocks inside one undo step; OK applies and closes only when
 * that apply was accepted. Toggle handlers stash a control's value while its checkbox is cleared
 * and restore it when it is ticked again, and setLevelFieldsEnabled keeps the level range in
 * startLevel and endLevel while the level fields are blank.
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
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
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

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Controls hold working copies of the block's settings and apply copies them back. The
 * constructor's preference copy is different: it writes into the block's view preference as soon
 * as the dialog is built, before any button is pressed.
 */
public class ReportEditNetwork extends ExtJDialog {

    /**
     * Shared by every instance for all labels and for the custom preference name that apply and
     * the constructor give to the block's own preference.
     */
    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportEditNetwork");
    /**
     * The block being edited; the code casts it to ReportNodeGrid to reach title, primitiveBlock
     * and basicBlock.
     */
    public ReportNetwork reportNetwork;
    /**
     * Tabbed panel built around the block's own view preference; initialize inserts this dialog's
     * tabs into it, and its reset() in apply commits the preference edits.
     */
    private NetworkView.ViewPreferencePlugin viewPreferencePlugin;

    /**
     * Set true only at the end of an apply that gets past the extra-settings check, and false when
     * that check fails; onOk reads it to decide whether to close.
     */
    public boolean accepted = false;
    private Sandbox sandbox = null;
    private ReportComponent reportComponent = null;

    /**
     * Working expressions edited by the formula dialogs. They are created only when a sandbox is
     * given, and apply hands these same objects to the blocks, not copies.
     */
    private ExpressionField projectFilterField = null;
    private ExpressionField taskFilterField = null;
    /**
     * Hierarchy combo index saved when the hierarchy box is cleared, so ticking it again can
     * restore it.
     */
    private int hierarchyIndex;
    /**
     * Level range kept while the level fields are disabled and blank; setLevelFieldsEnabled writes
     * these when disabling and puts them back when enabling.
     */
    private int startLevel,
                endLevel;

    private JPanel buttonPanel      = new JPanel();
    private ExtJButton 
                    cancelButton    = new ExtJButton(),    
                    okButton        = new ExtJButton(),
                    applyButton     = new ExtJButton(),
                    helpButton      = new ExtJButton();

    private JPanel 
                    projectFilterPanel = new JPanel();
    private ExtJCheckBox
                projectFormulaCheckBox = new ExtJCheckBox(),
                projectFilterCheckBox = new ExtJCheckBox();
    private JScrollPane 
                projectFormulaScroll = new JScrollPane();
    private JTextArea
                projectFormulaArea = new JTextArea();
    private ExtJButton
                projectEditFormulaButton = new ExtJButton();
    private ExtJComboBox
                projectFilterCombo = new ExtJComboBox();
    /**
     * Formula text stashed while the formula box is unticked. The filter index defaults to 0, so
     * ticking the filter box before it was ever cleared selects the first filter.
     */
    private String projectFormulaText;
    private int projectFilterIndex;
    
    private JPanel
                 taskPanel = new JPanel();
    private ExtJLabel
                dataTypeLabel = new ExtJLabel(),
                taskLabel = new ExtJLabel();
    private ExtJCheckBox
                taskFormulaCheckBox = new ExtJCheckBox();
    private JScrollPane 
                taskFormulaScroll = new JScrollPane();
    private JTextArea 
                taskFormulaArea = new JTextArea();
    private ExtJCheckBox
                taskFilterCheckBox = new ExtJCheckBox();
    private ExtJButton
                taskEditFormulaButton = new ExtJButton();
    private String taskFormulaText;
    private int taskFilterIndex;
    private ExtJComboBox
                taskFilterCombo = new ExtJComboBox();
    private ExtJCheckBox
                hierarchyFilterCheckBox = new ExtJCheckBox();
    /**
     * Index 0 means no hierarchy filter (onHierarchyChanged unticks the box for it), and only
     * index 3 enables the level fields.
     */
    private ExtJComboBox
                hierarchyCombo = new ExtJComboBox(FieldIteratorProvider.levelNames);
    private JPanel 
                levelPanel = new JPanel();
    private ExtJTextField
                startLevelField = new ExtJTextField(),
                endLevelField = new ExtJTextField();
    private ExtJLabel
                startLevelLabel = new ExtJLabel(),
                endLevelLabel = new ExtJLabel();
    
    private JPanel
                preferencesPanel = new JPanel();
    private ExtJLabel
                prefComboLabel = new ExtJLabel();
    private ExtJComboBox
                prefCombo = new ExtJComboBox();
    /**
     * Created only for a locked report component; apply consults it only when it is non-null.
     */
    private ExtendPanel
            extendPanel = null;
    private ExtJRadioButton
                usePlannerRadio = new ExtJRadioButton(),
                alwaysAutoRadio = new ExtJRadioButton();
    private ExtJCheckBox
            onlyConnectedCheckBox = new ExtJCheckBox();
    private ExtJLabel
            zoomLabel = new ExtJLabel();
    /**
     * Index 0 is the default-zoom entry; the selected index is stored unchanged in the block's
     * selectedIndex.
     */
    private ExtJComboBox
            zoomCombo = new ExtJComboBox(new String[]{resourceBundle.getString("DefaultZoom"),
                                          resourceBundle.getString("zoom1"),
                                          resourceBundle.getString("zoom2"),
                                          resourceBundle.getString("zoom3"),
                                          resourceBundle.getString("zoom4"),
                                          resourceBundle.getString("zoom5")});

    /**
     * Makes the two positioning radio buttons mutually exclusive.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private ExtGridBagLayout 
                    taskLayout = new ExtGridBagLayout(),
                    filterLayout = new ExtGridBagLayout();
    private GridLayout
                    levelLayout = new GridLayout();
    private ExtGridBagLayout
                    preferencesLayout = new ExtGridBagLayout();
    private GridLayout buttonLayout = new GridLayout();    
    private ExtGridBagLayout
                    contentLayout = new ExtGridBagLayout();

    /**
     * Order matters here. The matching saved preference is copied into the block's preference
     * before the plugin is created from it, so the plugin opens with those values. initialize must
     * run before the preference combo is filled, because it builds that combo and registers its
     * listener.
     */
    public ReportEditNetwork(ReportNetwork block, Sandbox sandbox,ReportComponent reportComponent) {
        super(Client.getMainFrame());
        this.reportComponent = reportComponent;
        this.sandbox = sandbox;
        this.reportNetwork = block;
        try {
            // look for a preference whose name equals the stored title
            String title = ((ReportNodeGrid)block).title;
            // With no stored title, nothing is copied and the combo starts on the block's own
            // preference.
            if (title != null) {
                PreferenceItem again = null;
                // Stops at the first listed preference whose name equals the title.
                Iterator iter = sandbox.getViewPreferences().getPreferenceList(2, 4L).iterator();
                while (iter.hasNext()) {
                    PreferenceItem item = (PreferenceItem)iter.next();
                    if (item.getName().equals(title)) {
                        again = item;
                        break;
                    }
                }
                // copy the matching preference into the block's custom preference
                if (again != null) {
                    // Only the copy gets the reset id and the custom name; the saved preference
                    // keeps its own, so it still appears as a separate entry in the combo.
                    block.viewPreference.copyFrom((NetworkView.ViewPreference)again);
                    block.viewPreference.setInternalId(-1L);
                    block.viewPreference.setName(resourceBundle.getString("customPref_Name"));
                }
            }
            // create the preference plugin before initialize(), which adds tabs to it
            viewPreferencePlugin = new NetworkView.ViewPreferencePlugin(block.viewPreference);
            initialize();
            DefaultComboBoxModel model = (DefaultComboBoxModel) prefCombo.getModel();
            // Entry 0 is always the block's own preference, which onPreferenceChanged never
            // applies; saved preferences follow from index 1.
            model.addElement(block.viewPreference); //index == 0
            PreferenceItem selected = null;
            Iterator iter = sandbox.getViewPreferences().getPreferenceList(2, 4L).iterator();
            // Every listed preference is added. Because the loop does not break, selected ends up
            // holding the last one whose name equals the title.
            while (iter.hasNext()) {
                PreferenceItem item = (PreferenceItem)iter.next();
                if ((block.title != null) && (item.getName().equals(block.title))) {
                    selected = item;
                }
                model.addElement(item);
            }
            if (selected != null) {
                prefCombo.setSelectedItem(selected);
            } else {
                prefCombo.setSelectedIndex(0);
            }
            // Both radios are set explicitly so that exactly one of the pair is selected:
            // customPositions true selects "always auto arrange".
            alwaysAutoRadio.setSelected(block.customPositions);
            usePlannerRadio.setSelected(!block.customPositions);
            onlyConnectedCheckBox.setSelected(block.autoFit);
            // Stored zoom indexes of 0 or below select the default entry; for example, -1 gives
            // index 0.
            if (block.selectedIndex > 0)
                zoomCombo.setSelectedIndex(block.selectedIndex);
            else
                zoomCombo.setSelectedIndex(0);
        } catch (Exception e) {
            // Any failure during setup is reported, and the dialog stays constructed with whatever
            // controls had been filled by then.
            ErrorProcessing.reportWithContext(e, "Initialization of Edit GANNT Dialog failed");
        }
    }

    /**
     * Wires the buttons, builds the filter and preference panels and loads the block's current
     * filters, formulas, hierarchy and level range into them. It assumes reportNetwork is a
     * ReportNodeGrid.
     */
    private void initialize() throws Exception {
        setTitleFromBundle(resourceBundle,"Edit_Network_Component");
        cancelButton.setBundleText(resourceBundle,"cancelButton_Text");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });
        okButton.setBundleText(resourceBundle,"okButton_Text");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });
        // Pressing Enter in the dialog triggers OK, which means apply followed by close.
        getRootPane().setDefaultButton(okButton);
        applyButton.setBundleText(resourceBundle,"Apply");
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply(e);
            }
        });
        helpButton.setBundleText(resourceBundle,"helpButton_Text");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onHelp(e);
            }
        });
        setTitleFromBundle(resourceBundle,"Title");
        setName("dlgReportEditNetworkBlock");
        getContentPane().setLayout(contentLayout);
        projectFilterPanel.setLayout(filterLayout);
        projectFormulaCheckBox.setTextFromBundle(resourceBundle,"formulaCheckBox_Text");
        projectFormulaCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onProjectFormulaToggled(e);
            }
        });
        projectFormulaArea.setEditable(false);
        projectEditFormulaButton.setBundleText(resourceBundle,"editFormulaButton_Text");
        projectEditFormulaButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onEditProjectFormula(e);
            }
        });
        projectFilterCheckBox.setTextFromBundle(resourceBundle,"filterCheckBox_Text");
        projectFilterCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onProjectFilterToggled(e);
            }
        });
        // Starts with no selection, so an empty field list leaves the project filter unset.
        projectFilterCombo.setSelectedIndex(-1);
        if (sandbox != null) {
            // Candidate filters come from the project field provider. When it yields none, the
            // combo and its checkbox are disabled.
            ExtIterator iter = sandbox.getProjectFieldProvider().getFieldsOfType(4);
            iter.reset();
            if (iter != null && iter.hasNext()) {
                projectFilterCombo.setEnabled(true);
                projectFilterCombo.setModel(new IteratorListModel(iter));
                projectFilterCheckBox.setEnabled(true);
            } else {
                projectFilterCombo.setEnabled(false);
                projectFilterCheckBox.setEnabled(false);
            }
            // Working formula that the project formula editor edits; apply stores it only when its
            // box is ticked and its text is non-empty.
            projectFilterField =
                new ExpressionField(
                    sandbox,
                    sandbox.getProjectFieldProvider().getFieldDataProviderId(),
                    -1,
                    2,
                    FieldDataOperator.getParentOperator());
            projectFilterField.setDefaultText(resourceBundle.getString("projectFilterFormulaName"));
        }
        
        projectFilterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onProjectFilterChanged(e);
            }
        });
        PrimitiveBlock primitive = ((ReportNodeGrid)reportNetwork).primitiveBlock;
        // The working field copies the stored expression rather than sharing it, so editing does
        // not touch the block before apply. The box is ticked only if the expression text is
        // non-empty.
        if (primitive.formulaField != null) {
            projectFilterField.copyFrom(primitive.getExpressionField());
            projectFormulaArea.setText(
                primitive.getExpressionField().getExpressionText((FieldSandbox) sandbox));
            projectFormulaText = projectFormulaArea.getText();
            projectFormulaCheckBox.setSelected(projectFormulaText.length() > 0);
        }
        // If the stored filter is not among the combo's items, the index stays -1, so the box
        // stays unticked and -1 is kept as the index to restore.
        if (primitive.filterField != null) {
            projectFilterCombo.setSelectedItem(
                primitive.filterField);
            projectFilterCheckBox.setSelected(projectFilterCombo.getSelectedIndex() != -1);
            projectFilterIndex = projectFilterCombo.getSelectedIndex();
        }
        dataTypeLabel.setBundleText(resourceBundle,"Data_type_");
        taskLabel.setBundleText(resourceBundle,"Task");
        hierarchyCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onHierarchyChanged(e);
            }
        });
        endLevelLabel.setBundleText(resourceBundle,"endLevelLabel_Text");
        endLevelField.setName("tfEndLevel");
        endLevelLabel.setLabelFor(endLevelField);
        startLevelField.setColumns(2);
        startLevelLabel.setBundleText(resourceBundle,"startLevelLabel_Text");
        startLevelField.setName("tfStartLevel");
        startLevelLabel.setLabelFor(startLevelField);
        endLevelField.setColumns(2);
        taskFormulaCheckBox.setTextFromBundle(resourceBundle,"formulaCheckBox_Text");
        taskFormulaCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onTaskFormulaToggled(e);
            }
        });
        taskFilterCheckBox.setTextFromBundle(resourceBundle,"filterCheckBox_Text");
        taskFilterCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onTaskFilterToggled(e);
            }
        });
        levelLayout.setHgap(5);
        taskFilterCombo.setSelectedIndex(-1);
        if (sandbox != null) {
            // Same setup as the project filter, but drawing on the task field provider.
            ExtIterator iter = sandbox.getTaskFieldProvider().getFieldsOfType(4);
            iter.reset();
            if (iter != null && iter.hasNext()) {
                taskFilterCombo.setEnabled(true);
                taskFilterCombo.setModel(new IteratorListModel(iter));
                taskFilterCheckBox.setEnabled(true);
            } else {
                taskFilterCombo.setEnabled(false);
                taskFilterCheckBox.setEnabled(false);
            }
            taskFilterField =
                new ExpressionField(
                    sandbox,
                    sandbox.getTaskFieldProvider().getFieldDataProviderId(),
                    -1,
                    2,
                    FieldDataOperator.getParentOperator());
            taskFilterField.setDefaultText(resourceBundle.getString("taskFilterFormulaName"));
        }
        
        taskFilterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onTaskFilterChanged(e);
            }
        });
        levelPanel.setLayout(levelLayout);
        hierarchyFilterCheckBox.setTextFromBundle(resourceBundle,"hierarchyFilterLabel_Text");
        hierarchyFilterCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onHierarchyToggled(e);
            }
        });
        taskFormulaArea.setEditable(false);
        taskEditFormulaButton.setBundleText(resourceBundle,"editFormulaButton_Text");
        taskEditFormulaButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onEditTaskFormula(e);
            }
        });
        taskPanel.setLayout(taskLayout);

        // The task settings live on the basic block, which is cast to PrimitiveBlock to reach its
        // filter and formula fields.
        BasicBlock block = ((ReportNodeGrid)reportNetwork).basicBlock;
        if (((PrimitiveBlock) block).formulaField != null) {
            taskFilterField.copyFrom(block.getExpressionField());
            taskFormulaArea.setText(
                block.getExpressionField().getExpressionText((FieldSandbox) sandbox));
            taskFormulaText = taskFormulaArea.getText();
            taskFormulaCheckBox.setSelected(taskFormulaText.length() > 0);
        }
        if (((PrimitiveBlock) block).filterField != null) {
            taskFilterCombo.setSelectedItem(
                ((PrimitiveBlock) block).filterField);
            taskFilterCheckBox.setSelected(taskFilterCombo.getSelectedIndex() != -1);
            taskFilterIndex = taskFilterCombo.getSelectedIndex();
        }
        // The range and field texts are set before the hierarchy index. onHierarchyChanged is
        // already registered, and changing the index can disable and blank the level fields, which
        // reads these texts into startLevel and endLevel.
        startLevel = block.minLevel;
        endLevel = block.maxLevel;
        startLevelField.setText(Integer.toString(startLevel));
        endLevelField.setText(Integer.toString(endLevel));
        hierarchyIndex = block.getLevel();
        hierarchyCombo.setSelectedIndex(hierarchyIndex);
        // Any nonzero stored level ticks the hierarchy box, matching onHierarchyChanged.
        hierarchyFilterCheckBox.setSelected(block.getLevel() != 0);

        preferencesPanel.setLayout(preferencesLayout);
        prefComboLabel.setBundleText(resourceBundle,"prefComboLabel_Text");
        prefCombo.setName("cbPref");
        prefComboLabel.setLabelFor(prefCombo);
        // Registered before the constructor fills this combo, so the constructor's selection of a
        // saved preference passes through onPreferenceChanged.
        prefCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPreferenceChanged(e);
            }
        });
        alwaysAutoRadio.bindBundle(resourceBundle, "Always_auto_arrange");
        usePlannerRadio.bindBundle(resourceBundle, "Use_Planner_positioning_if");
        onlyConnectedCheckBox.setTextFromBundle(resourceBundle, "Only_display_nodes_with_connections");
        zoomLabel.setBundleText(resourceBundle, "Initial_Zoom_level_");
        zoomCombo.setName("tfZoom");
        zoomLabel.setLabelFor(zoomCombo);
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);
        // Buttons sit in row 1 with no weight; the plugin takes row 0 with full weight, so it
        // absorbs any resizing.
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(helpButton, null);
        getContentPane().add(viewPreferencePlugin, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        taskFormulaScroll.getViewport().add(taskFormulaArea, null);
        projectFormulaScroll.getViewport().add(projectFormulaArea, null);
        projectFilterPanel.add(projectFilterCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 0), 0, 0));
        projectFilterPanel.add(projectFormulaCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
        projectFilterPanel.add(projectFilterCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
        projectFilterPanel.add(projectFormulaScroll, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
        projectFilterPanel.add(projectEditFormulaButton, new GridBagConstraints(3, 2, 1, 2, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 7), 0, 0));
        taskPanel.add(dataTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        taskPanel.add(taskLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        taskPanel.add(hierarchyFilterCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 0), 0, 0));
        taskPanel.add(hierarchyCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        taskPanel.add(levelPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        taskPanel.add(taskFilterCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
        taskPanel.add(taskFilterCombo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        taskPanel.add(taskFormulaCheckBox, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
        taskPanel.add(taskEditFormulaButton, new GridBagConstraints(3, 3, 1, 2, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 7), 0, 0));
        taskPanel.add(taskFormulaScroll, new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
        levelPanel.add(startLevelLabel, null);
        levelPanel.add(startLevelField, null);
        levelPanel.add(endLevelLabel, null);
        levelPanel.add(endLevelField, null);
        buttonGroup.add(usePlannerRadio);
        buttonGroup.add(alwaysAutoRadio);
        preferencesPanel.add(prefComboLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 0, 0), 0, 0));
        preferencesPanel.add(prefCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 5, 0, 0), 0, 0));
        preferencesPanel.add(zoomLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        preferencesPanel.add(zoomCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        preferencesPanel.add(onlyConnectedCheckBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        preferencesPanel.add(alwaysAutoRadio, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        preferencesPanel.add(usePlannerRadio, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 10, 0, 0), 0, 0));
        // The data filter and preference tabs are inserted at positions 0 and 1, ahead of the
        // plugin's own tabs.
        viewPreferencePlugin.insertBundleTabAt(taskPanel, resourceBundle, "Data_Filter", 0);
        viewPreferencePlugin.insertBundleTabAt(preferencesPanel,resourceBundle, "Preferences", 1);
        
        // The extras tab exists only for locked components. The empty label in row 1 takes all
        // vertical weight, which keeps the extend panel at the top.
        if (reportComponent != null && reportComponent.isLocked()){
            extendPanel = new ExtendPanel(reportComponent.getGenerator());
            JPanel extendHost = new JPanel(new ExtGridBagLayout());
            extendHost.add(extendPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            extendHost.add(new JLabel(), new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            viewPreferencePlugin.addTabFromBundle(extendHost, Report.strings, "Extras");
        }
        // The custom selection model sets the help page on every tab selection; the initial
        // selection of tab 0 goes through it.
        viewPreferencePlugin.setModel(new TabbedPanelModel());
        viewPreferencePlugin.setSelectedIndex(0);
    }

    /** Sets the dialog's help page whenever a tab is selected */
    private class TabbedPanelModel extends DefaultSingleSelectionModel {
        public void setSelectedIndex(int index) {
            setHelpPage("dlgEditNetwork");
            if (index != getSelectedIndex()) {
                super.setSelectedIndex(index);
            }
        }
    }

    /**
     * Runs the whole write-back as one undo step named "Edit_Network_Block". The block, the
     * primitive block and the basic block record their state before anything changes, and both
     * return paths close the step. reportComponent must be non-null here, because its report
     * supplies the undo manager.
     */
    public void apply(ActionEvent e) {
        ExtUndoManager undo = reportComponent.getReport().getUndoManager();
        undo.startUndo("Edit_Network_Block");
        reportNetwork.recordUndoState();
        PrimitiveBlock primitive =
            ((ReportNodeGrid)reportNetwork).primitiveBlock;//       will store the project filters and formulas
        BasicBlock block = ((ReportNodeGrid)reportNetwork).basicBlock;// will store the task filters and formulas
        primitive.saveUndoState();
        block.recordUndo();
        // The level is written even when the hierarchy box is unticked, in which case the combo
        // sits at index 0.
        block.setLevel(hierarchyCombo.getSelectedIndex());
        // Text that does not parse resets the range to 0..99. The fields are read only while they
        // are enabled; otherwise the block keeps its range.
        if (getFieldData()) {
            // The catch resets both bounds. For example, a start of "3" and an end of "x" give
            // 0..99, not 3..99.
            try {
                block.minLevel = Integer.parseInt(startLevelField.getText());
                block.maxLevel = Integer.parseInt(endLevelField.getText());
            } catch (Exception ex) {
                block.minLevel = 0;
                block.maxLevel = 99;
            }
        }
        // If the box is ticked but nothing is selected, the selected item is null and the block
        // gets no filter.
        if (taskFilterCheckBox.isSelected()) {
            ((PrimitiveBlock) block).filterField =
                (FilterField) taskFilterCombo.getSelectedItem();
        } else {
            ((PrimitiveBlock) block).filterField = null;
        }
        // The block receives the dialog's working expression object itself, so a later formula
        // edit in this dialog also changes what the block holds.
        if (taskFormulaCheckBox.isSelected()
            && taskFormulaArea.getText().length() != 0) {
            ((PrimitiveBlock) block).formulaField = taskFilterField;
        } else {
            ((PrimitiveBlock) block).formulaField = null;
        }

        // Same rules for the project-level block as for the task block above.
        if (projectFilterCheckBox.isSelected()) {
            primitive.filterField =
                (FilterField) projectFilterCombo.getSelectedItem();
        } else {
            primitive.filterField = null;
        }
        if (projectFormulaCheckBox.isSelected()
            && projectFormulaArea.getText().length() != 0) {
            primitive.formulaField = projectFilterField;
        } else {
            primitive.formulaField = null;
        }

        // stop if the extra settings could not be applied
        if ((extendPanel != null) && (!extendPanel.applyChanges())) {
            // Returns before the preference and layout options are stored. The filter, formula and
            // level changes made above stay inside the closed undo step, and onOk keeps the dialog
            // open.
            accepted = false;
            undo.endUndo();
            return;
        }

        // The guard is raised around reset() (which commits the edits), so changes made by the plugin are not recorded as
        // separate undo steps.
        ExtUndoManager.incrementGuard();
        viewPreferencePlugin.reset();
        ExtUndoManager.decrementGuard();

        ((ReportNodeGrid)reportNetwork).title = null;
        // Index 0 is the custom preference, so no title is kept. A saved preference keeps its name
        // as the title only if its border, color and content styles still equal the block's after
        // reset(). For example, picking a saved preference and then changing its color style
        // leaves the title null, and the constructor will not reload it next time.
        if (prefCombo.getSelectedIndex() > 0) {
            // if the selected preference still matches the block's preference,
            // remember its name as the title
            NetworkView.ViewPreference originalPref =
                (NetworkView.ViewPreference)prefCombo.getSelectedItem();
            if (originalPref.borderStyle.equals(reportNetwork.viewPreference.borderStyle)
                && originalPref.colorStyle.equals(((NetworkView.ViewPreference)reportNetwork.viewPreference).colorStyle)
                && originalPref.contentStyle.equals(reportNetwork.viewPreference.contentStyle))
            {
                ((ReportNodeGrid)reportNetwork).title = originalPref.toString();
            }
        }
        // the block's preference always carries the custom preference name
        reportNetwork.viewPreference.setName(resourceBundle.getString("customPref_Name"));

        // store position
        reportNetwork.customPositions = alwaysAutoRadio.isSelected();
        // Mirrors the constructor's reads: the connections box feeds autoFit, and the zoom index
        // is stored as-is, so index 0 reloads as the default zoom.
        reportNetwork.autoFit = onlyConnectedCheckBox.isSelected();
        reportNetwork.selectedIndex = zoomCombo.getSelectedIndex();
        accepted = true;
        // Only the Apply button refreshes the component here; OK goes on to close the dialog
        // instead.
        if (e.getSource() == applyButton && reportComponent != null) {
            reportComponent.refresh();
        }
        undo.endUndo();
    }

    /**
     * If the extra settings reject the changes, accepted is false and the dialog stays open for
     * correction.
     */
    public void onOk(ActionEvent e) {
        apply(e);
        if (accepted){
            this.dispose();
        }
    }

    /**
     * Closes without writing anything further. Changes made by earlier Apply presses, and the
     * constructor's preference copy, stay on the block.
     */
    public void onCancel(ActionEvent e) {
        dispose();
    }

    public void onHelp(ActionEvent e) {
        showHelp();
    }

    /**
     * Both the enabled state of the level fields and whether apply reads them depend on this one
     * check.
     */
    public boolean getFieldData() {
        return hierarchyCombo.getSelectedIndex() == 3;
    }

    /**
     * Disabling enabled fields keeps the numbers they last held, or 0..99 if they are empty, then
     * blanks them. Enabling them puts the kept numbers back. For example, "2" and "" become 2..99.
     */
    public void setLevelFieldsEnabled(boolean enabled) {
        // The previous state is read before the change, so disabling fields that are already
        // disabled does not overwrite the kept range with 0..99.
        boolean wasEnabled = startLevelField.isEnabled();
        startLevelField.setEnabled(enabled);
        endLevelField.setEnabled(enabled);
        startLevelLabel.setEnabled(enabled);
        endLevelLabel.setEnabled(enabled);
        // Enabling puts back the kept numbers, even if the fields held other text before they were
        // last disabled.
        if (enabled) {
            startLevelField.setText(Integer.toString(startLevel));
            endLevelField.setText(Integer.toString(endLevel));
        } else if (wasEnabled) {
            startLevel = 0;
            endLevel = 99;
            // Defaults of 0..99 apply unless parsing succeeds. For example, "5" and "z" keep
            // 5..99, "q" and "7" give 0..99, and an empty start skips the end entirely, so "" and
            // "7" give 0..99.
            if (startLevelField.getText().length() > 0) {
                try {
                    String temporary = startLevelField.getText();
                    if (temporary != null && temporary.length() > 0) {
                        startLevel = Integer.parseInt(startLevelField.getText());
                    }
                    temporary = endLevelField.getText();
                    if (temporary != null && temporary.length() > 0) {
                        endLevel = Integer.parseInt(endLevelField.getText());
                    }
                } catch (Exception e) {
                }
            }
            startLevelField.setText("");
            endLevelField.setText("");
        }
    }

    /**
     * Unticking stashes and clears the text. apply needs non-empty text to store a formula, so the
     * working expression itself stays untouched but goes unused; ticking again restores the text.
     */
    public void onProjectFormulaToggled(ActionEvent e) {
        if (!projectFormulaCheckBox.isSelected()) {
            projectFormulaText = projectFormulaArea.getText();
            projectFormulaArea.setText("");
        } else {
            projectFormulaArea.setText(projectFormulaText);
        }
    }
    
    /**
     * Unticking stashes the index and clears the selection. Ticking again restores it, and the
     * combo's change handler then sets the box from whether anything is selected, so restoring -1
     * can leave it unticked.
     */
    public void onProjectFilterToggled(ActionEvent e) {
        if (!projectFilterCheckBox.isSelected()) {
            projectFilterIndex = projectFilterCombo.getSelectedIndex();
            projectFilterCombo.setSelectedIndex(-1);
        } else {
            projectFilterCombo.setSelectedIndex(projectFilterIndex);
        }
        projectFilterCombo.repaint();
    }
    
    public void onTaskFormulaToggled(ActionEvent e) {
        if (!taskFormulaCheckBox.isSelected()) {
            taskFormulaText = taskFormulaArea.getText();
            taskFormulaArea.setText("");
        } else {
            taskFormulaArea.setText(taskFormulaText);
        }
    }
    
    public void onTaskFilterToggled(ActionEvent e) {
        if (!taskFilterCheckBox.isSelected()) {
            taskFilterIndex = taskFilterCombo.getSelectedIndex();
            taskFilterCombo.setSelectedIndex(-1);
        } else {
            taskFilterCombo.setSelectedIndex(taskFilterIndex);
        }
        taskFilterCombo.repaint();
    }
    
    /**
     * Keeps the box in step with the combo: any selection ticks it, and index -1 unticks it.
     */
    public void onProjectFilterChanged(ActionEvent e) {
        projectFilterCheckBox.setSelected(
            projectFilterCombo.getSelectedIndex() != -1);
    }

    public void onTaskFilterChanged(ActionEvent e) {
        taskFilterCheckBox.setSelected(
            taskFilterCombo.getSelectedIndex() != -1);
    }

    /**
     * The editor works on the dialog's working project expression with the report's field
     * provider. After show() returns, the area is refreshed from that expression, and text that is
     * empty or only whitespace leaves the box unticked.
     */
    public void onEditProjectFormula(ActionEvent e) {
        ExpressionEditDialog dlg =
            new ExpressionEditDialog(
                sandbox,
                reportComponent.getReport().getFieldProvider(sandbox, 1),
                projectFilterField, false, true, new FieldBooleanData());
        dlg.show();
        projectFormulaArea.setText(
            projectFilterField.getExpressionText((FieldSandbox) sandbox));
        projectFormulaCheckBox.setSelected(projectFormulaArea.getText().trim().length() > 0);
    }

    /**
     * Same as the project editor, but it uses the sandbox's task field provider and the working
     * task expression.
     */
    public void onEditTaskFormula(ActionEvent e) {
        ExpressionEditDialog dlg =
            new ExpressionEditDialog(
                sandbox, 
               sandbox.getTaskFieldProvider(),
                taskFilterField, false, true, new FieldBooleanData());
        dlg.show();
        taskFormulaArea.setText(
            taskFilterField.getExpressionText((FieldSandbox) sandbox));
        taskFormulaCheckBox.setSelected(taskFormulaArea.getText().trim().length() > 0);
    }

    /**
     * Unticking stashes the index and resets the combo to 0. Ticking again restores it but never
     * below 1, so a stashed 0 gives index 1. Afterwards the level fields follow whether index 3 is
     * selected.
     */
    public void onHierarchyToggled(ActionEvent e) {
        // special handling of level
        if (!hierarchyFilterCheckBox.isSelected()) {
            hierarchyIndex = hierarchyCombo.getSelectedIndex();
            hierarchyCombo.setSelectedIndex(0);
        } else {
            hierarchyCombo.setSelectedIndex(Math.max(hierarchyIndex, 1));
        }
        setLevelFieldsEnabled(getFieldData());

    }
    /**
     * Any index above 0 ticks the hierarchy box, so choosing a level in the combo also turns the
     * filter on.
     */
    public void onHierarchyChanged(ActionEvent e) {
        setLevelFieldsEnabled(getFieldData());
        hierarchyFilterCheckBox.setSelected(hierarchyCombo.getSelectedIndex() > 0);
    }

    /**
     * Only saved preferences, at index 1 and up, are pushed into the plugin. Switching back to
     * entry 0 leaves the plugin's current values as they are.
     */
    public void onPreferenceChanged(ActionEvent e) {
        if (prefCombo.getSelectedIndex() > 0) {
            NetworkView.ViewPreference pref =
                (NetworkView.ViewPreference)prefCombo.getSelectedItem();
            viewPreferencePlugin.applyPreference(pref);
        }
    }
}
