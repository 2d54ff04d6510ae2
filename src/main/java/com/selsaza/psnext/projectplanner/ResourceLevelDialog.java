/*
 * Collects resource-leveling settings in a modal dialog and, on OK, runs the leveling through a
 * status dialog. The constructor reads the scheduling direction from the project and clones the
 * caller's preference into a working copy. It then calls getFieldData to build and lay out the
 * widgets, and populateFields to load the copy into them; this order matters because
 * populateFields selects items in combo boxes that getFieldData fills. Checkbox and radio
 * listeners call updateEnabledStates, so dependent controls are usable only while their
 * controlling option is on. applyLeveling reads the widgets back into the copy and checks
 * scheduling direction, date range and percentage; only when every check passes does it copy into
 * the caller's preference, close, and show a ResourceLevelStatusDialog whose result is kept.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.criticalchain.SyncErrors;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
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
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * This dialog accepts parameters from the user for the
 * resource leveling process.
 */
public class ResourceLevelDialog extends ExtJDialog {
    /**
     * Shared by the title, labels, buttons, combo names and error messages; every bundle key used
     * below is looked up here.
     */
    static public ResourceBundle bundle =
	ExtResourceBundle.forBaseName("projectplanner.ResourceLevelDialog");
    
    private Sandbox sandbox = null;
    private Scheduler scheduler = null;
    /**
     * The caller's preference object. It is written only through copyFrom after a fully validated
     * OK, and it is the object handed to the status dialog.
     */
    private ResourceLevel.Preference preference = null;
    /**
     * Working clone that the widgets are loaded from and read back into. A rejected OK can leave
     * partial writes here, but they reach preference only on a later OK that passes every check.
     */
    private ResourceLevel.Preference editedPreference = null;
    /**
     * Selects which panels getFieldData hides. 1 keeps only the options column. 2 hides the delay,
     * pin and gap checkboxes, the projects and tasks panels, and the splitting and dates
     * sub-panels. Any other value shows everything.
     */
    private int mode = 0;
    /**
     * Stays true when the sandbox has no project for projectKey. It picks the dialog title,
     * decides whether "remove pin dates" can be used, and is compared against each leveled
     * project's direction in applyLeveling.
     */
    private boolean forward = true;
    private long projectKey;
    /**
     * Overwritten only by a status dialog's result, in applyLeveling or runLeveling. If neither
     * runs a status dialog, it keeps this initial value.
     */
    private int result = -11;
    /**
     * True only when a scheduler with a task Gantt view exists. Without one, the "selected tasks"
     * option is disabled in populateFields.
     */
    private boolean hasScheduleSelection = false;
    public JPanel mainPanel = new JPanel();
    public ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    public ExtJTitledPanel priorPanel = new ExtJTitledPanel();
    public ExtJTitledPanel projectsPanel = new ExtJTitledPanel();
    public ExtJTitledPanel resourcesPanel = new ExtJTitledPanel();
    public ExtJTitledPanel tasksPanel = new ExtJTitledPanel();
    public ExtJTitledPanel optionsPanel = new ExtJTitledPanel();
    public ExtGridBagLayout priorLayout = new ExtGridBagLayout();
    public ExtGridBagLayout projectsLayout = new ExtGridBagLayout();
    public ExtGridBagLayout resourcesLayout = new ExtGridBagLayout();
    public ExtGridBagLayout tasksLayout = new ExtGridBagLayout();
    public ExtJCheckBox removeTaskDelays = new ExtJCheckBox();
    public ExtJCheckBox removePinDates = new ExtJCheckBox();
    public ExtJCheckBox removeRemainingGaps = new ExtJCheckBox();
    public ExtJCheckBox saveBaseline = new ExtJCheckBox();
    public ExtJRadioButton allProjects = new ExtJRadioButton();
    public ExtJRadioButton currentProjectOnly = new ExtJRadioButton();
    public ButtonGroup projectScopeGroup = new ButtonGroup();
    public ExtJRadioButton allResources = new ExtJRadioButton();
    public ExtJRadioButton filterResources = new ExtJRadioButton();
    public ButtonGroup resourceScopeGroup = new ButtonGroup();
    public ExtJComboBox resourceFilterCombo = new ExtJComboBox();
    public ExtJRadioButton allTasks = new ExtJRadioButton();
    public ExtJRadioButton selectedTasks = new ExtJRadioButton();
    public ExtJRadioButton filterTasks = new ExtJRadioButton();
    public ButtonGroup taskScopeGroup = new ButtonGroup();
    public ExtJComboBox taskFilterCombo = new ExtJComboBox();
    public JPanel timeScalePanel = new JPanel();
    public FlowLayout timeScaleLayout = new FlowLayout();
    public ExtJLabel timeScaleLabel = new ExtJLabel();
    public ExtJComboBox timeScaleCombo = new ExtJComboBox();
    public JPanel datesPanel = new JPanel();
    public ExtGridBagLayout datesLayout = new ExtGridBagLayout();
    public ExtJCheckBox levelBetweenDates = new ExtJCheckBox();
    public ExtJLabel startDateLabel = new ExtJLabel();
    public ExtJLabel finishDateLabel = new ExtJLabel();
    public ExtJTextField startDateField = new ExtJTextField();
    public ExtJTextField finishDateField = new ExtJTextField();
    public JPanel splittingPanel = new JPanel();
    public ExtGridBagLayout splittingLayout = new ExtGridBagLayout();
    public ExtJCheckBox allowSplitting = new ExtJCheckBox();
    public ExtJRadioButton moveAllAssignments = new ExtJRadioButton();
    public ExtJRadioButton moveAssignmentsSeparately = new ExtJRadioButton();
    public ButtonGroup assignmentMoveGroup = new ButtonGroup();
    public JPanel scaledPanel = new JPanel();
    public ExtGridBagLayout scaledLayout = new ExtGridBagLayout();
    public ExtJCheckBox useScaledAvailabilities = new ExtJCheckBox();
    public ExtJLabel percentLabel = new ExtJLabel();
    public ExtJTextField percentField = new ExtJTextField();
    public JPanel calendarPanel = new JPanel();
    public ExtGridBagLayout calendarLayout = new ExtGridBagLayout();
    public ExtJCheckBox honorCalendarGaps = new ExtJCheckBox();
    public JPanel buttonPanel = new JPanel();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    public ExtJButton helpButton = new ExtJButton();
    public ExtJButton startDateButton = new ExtJButton();
    public ExtJButton finishDateButton = new ExtJButton();
    public GridLayout buttonLayout = new GridLayout();
    public ExtGridBagLayout optionsLayout = new ExtGridBagLayout();

    public JPanel blankPanel = new JPanel();

    /**
     * Creates a modal resource level dialog.
     * @param sandbox sandbox for this dialog.
     * @param scheduler scheduler for this dialog.
     * @param preference initial resource level preference settings.
     * @param projectKey which project that user began leveling.
     * @param mode specify which parts of the dialog are shown.
     */
    public ResourceLevelDialog(Sandbox sandbox, Scheduler scheduler,
			       ResourceLevel.Preference preference,
			       long projectKey, int mode) {
	// true makes the dialog modal, so show() blocks the caller until it is disposed.
	super(Client.getMainFrame(), true);
	// getProject is called twice. When it returns null, forward keeps its default of true and the
	// forward title is used.
	if (sandbox.getProject(projectKey) != null)
	    this.forward = sandbox.getProject(projectKey).isForwardScheduled();
	// initialize the dialog title : Level Resources - forward or reverse
	if (forward)
	    setBundleTitle(bundle, "Level_Resources_Forward");
	else
	    setBundleTitle(bundle, "Level_Resources_Reverse");
	setHelpPage("dlgLevelResources");
	this.sandbox = sandbox;
	this.scheduler = scheduler;
	this.projectKey = projectKey;
	this.mode = mode;
	this.preference = preference;
	// Clones the preference so edits, and partial writes from a rejected OK, never touch the
	// caller's object until applyLeveling calls copyFrom.
	editedPreference = (ResourceLevel.Preference)this.preference.clone();
	hasScheduleSelection =
	    ((scheduler != null) && (scheduler.getTaskGanttView() != null));
	// If building or populating throws, the error is reported and the constructor still returns.
	// pack() is skipped in that case, so the dialog may be incompletely built.
	try {
	    getFieldData();
	    populateFields();
	    pack();
        } catch (Exception ex) {
	    ErrorProcessing.handleException
		(ex, "Initialization error in ResourceLevelDialog");
        }
    }

    /**
     * Builds every widget: it names components, sets bundle texts, wires listeners, places each
     * control with GridBagConstraints (gridx, gridy, width, height, weightx, weighty, anchor,
     * fill, insets, pads), fills the time-scale combo, and finally hides panels according to mode.
     */
    public void getFieldData() throws Exception {
	timeScaleCombo.setName("cbTimeScale");
	startDateField.setName("tfEditStart");
	finishDateField.setName("tfEditFinish");
	percentField.setName("tfPctOfNormal");
	resourceFilterCombo.setBundle(bundle, "cbResFilter");
	taskFilterCombo.setBundle(bundle, "cbTaskFilter");
	startDateButton.setNameFromBundle(bundle, "bStartDate");
	finishDateButton.setNameFromBundle(bundle, "bFinishDate");

	// main dialog
	mainPanel.setLayout(mainLayout);
	priorPanel.setTitleFromBundle(bundle, "Prior_to_Leveling");
	priorPanel.setLayout(priorLayout);
	projectsPanel.setTitleFromBundle(bundle,"Projects_Leveled");
	projectsPanel.setLayout(projectsLayout);
	resourcesPanel.setTitleFromBundle(bundle,"Resources_Leveled");
	resourcesPanel.setLayout(resourcesLayout);
	tasksPanel.setTitleFromBundle(bundle,"Tasks_Leveled");
	tasksPanel.setLayout(tasksLayout);
	optionsPanel.setTitleFromBundle(bundle,"Options");
	optionsPanel.setLayout(optionsLayout);

        removeTaskDelays.setTextFromBundle(bundle,"Remove_task_delays");
        removePinDates.setTextFromBundle(bundle,"Remove_pin_dates");
        removeRemainingGaps.setTextFromBundle(bundle,"Remove_remaining_gaps");
        saveBaseline.setTextFromBundle(bundle,"Save_baseline");
       	allProjects.bindBundle(bundle, "All_projects");
	currentProjectOnly.bindBundle(bundle, "Current_project_only");
        // An item listener is used on the filter radios because it also fires on deselection. When
        // the user picks another radio in the same group, the ButtonGroup deselects this one and
        // the combo gets disabled; an action listener would fire only on a click of this button.
        filterResources.addItemListener( new ItemListener() {
               public void itemStateChanged(ItemEvent e) {
                  onResourceFilterItemChanged(e);
	       }
	   } );
	filterTasks.addItemListener( new ItemListener() {
               public void itemStateChanged(ItemEvent e) {
                  onTaskFilterItemChanged(e);
	       }
	   } );
        filterResources.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onResourceFilterAction(e);
	       }
	   } );
	filterTasks.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onTaskFilterAction(e);
	       }
	   } );
        // Checkboxes change state only through their own click, so action listeners are enough
        // here. Programmatic setSelected calls do not fire action events, which is why
        // populateFields calls updateEnabledStates itself.
        allowSplitting.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
		onSplittingToggled(e);
	       }
	   } );
        honorCalendarGaps.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
		onHonorGapsToggled(e);
	       }
	   } );
        levelBetweenDates.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onLevelDatesToggled(e);
	       }
	   } );
        useScaledAvailabilities.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onScaledToggled(e);
	       }
	   } );
        startDateButton.setIcon(ImageUtil.loadIcon("calendar.png"));
        startDateButton.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  browseStartDate(e);
	       }
	   } );
        finishDateButton.setIcon(ImageUtil.loadIcon("calendar.png"));
        finishDateButton.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  browseFinishDate(e);
	       }
	   } );
	buttonLayout.setHgap(12);
	buttonLayout.setVgap(12);

        projectScopeGroup.add(allProjects);
        projectScopeGroup.add(currentProjectOnly);
	allResources.bindBundle(bundle, "All<Resources>");
	filterResources.bindBundle(bundle, "Filter<Resources>");
	// Fills the combo from the resource field provider, then fixes its width to roughly 18
	// characters of text while keeping the preferred height, so long field names do not widen the
	// dialog.
	fillComboBox(resourceFilterCombo, sandbox.getResourceFieldProvider());
	Dimension d = resourceFilterCombo.getPreferredSize();
	resourceFilterCombo.setPreferredSize(new Dimension(
            Util.getTextDimension(18, 1).width, d.height));
	resourceScopeGroup.add(allResources);
        resourceScopeGroup.add(filterResources);
	allTasks.bindBundle(bundle, "All<Tasks>");
	selectedTasks.bindBundle(bundle, "Selected<Tasks>");
	filterTasks.bindBundle(bundle, "Filter<Tasks>");
	fillComboBox(taskFilterCombo, sandbox.getTaskFieldProvider());
	d = taskFilterCombo.getPreferredSize();
	taskFilterCombo.setPreferredSize(new Dimension(
            Util.getTextDimension(18, 1).width, d.height));
	taskScopeGroup.add(allTasks);
        taskScopeGroup.add(selectedTasks);
	taskScopeGroup.add(filterTasks);

	timeScalePanel.setLayout(timeScaleLayout);
	timeScaleLabel.setBundleText(bundle, "Time_scale");
	timeScaleLabel.setLabelFor(timeScaleCombo);
	datesPanel.setLayout(datesLayout);
	levelBetweenDates.setTextFromBundle(bundle,"Level_between_dates");
	startDateLabel.setBundleText(bundle, "Start_date");
	startDateLabel.setLabelFor(startDateField);
	d = startDateField.getPreferredSize();
	startDateField.setPreferredSize(new Dimension(
            Util.getTextDimension(10, 1).width, d.height));
	finishDateLabel.setBundleText(bundle, "Finish_date");
	finishDateLabel.setLabelFor(finishDateField);
	d = finishDateField.getPreferredSize();
	finishDateField.setPreferredSize(new Dimension(
            Util.getTextDimension(10,  1).width, d.height));
	splittingPanel.setLayout(splittingLayout);
        allowSplitting.setTextFromBundle(bundle,"Allow_task_splitting");
	moveAllAssignments.bindBundle(bundle, "Move_all_assignments");
	moveAssignmentsSeparately.bindBundle(bundle,
            "Move_assignments_separately");
	assignmentMoveGroup.add(moveAllAssignments);
        assignmentMoveGroup.add(moveAssignmentsSeparately);
	scaledPanel.setLayout(scaledLayout);
	useScaledAvailabilities.setTextFromBundle(bundle,
            "Use_scaled_availabilities");
	percentLabel.setBundleText(bundle, "Percent_of_normal");
	percentLabel.setLabelFor(percentField);
	d = percentField.getPreferredSize();
	percentField.setPreferredSize(new Dimension(
            Util.getTextDimension(10, 1).width, d.height));
	calendarPanel.setLayout(calendarLayout);
	honorCalendarGaps.setTextFromBundle(bundle,"Honor_cal_endar_gaps");
	buttonPanel.setLayout(buttonLayout);
	okButton.setBundleText(bundle, "OK");
	okButton.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   applyLeveling(e);
	      }
	   } );
	// Makes Enter trigger applyLeveling, with the same validation as clicking OK.
	getRootPane().setDefaultButton(okButton);
	cancelButton.setBundleText(bundle, "Cancel");
	cancelButton.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onCancel(e);
	       }
	 } );
	helpButton.setBundleText(bundle, "Help");
	helpButton.addActionListener( new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  onHelp(e);
	       }
	 } );

	timeScaleLayout.setAlignment(FlowLayout.LEFT);
        // left column panels
        priorPanel.add(removeTaskDelays,
		       new GridBagConstraints(0,0,1,1,1.0,0.0,
				     GridBagConstraints.WEST,
				     GridBagConstraints.NONE,
				     new Insets(0,12,0,12), 0, 0));
        priorPanel.add(removePinDates,
		       new GridBagConstraints(0,1,1,1,1.0,0.0,
				     GridBagConstraints.WEST,
				     GridBagConstraints.NONE,
				     new Insets(0,12,0,12), 0, 0));
        priorPanel.add(removeRemainingGaps,
		       new GridBagConstraints(0,2,1,1,1.0,0.0,
				     GridBagConstraints.WEST,
				     GridBagConstraints.NONE,
				     new Insets(0,12,0,12), 0, 0));
        priorPanel.add(saveBaseline,
		       new GridBagConstraints(0,3,1,1,1.0,0.0,
				     GridBagConstraints.WEST,
				     GridBagConstraints.NONE,
				     new Insets(0,12,0,12), 0, 0));
	projectsPanel.add(allProjects,
			  new GridBagConstraints(0,0,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,12,0,12),0,0));
	projectsPanel.add(currentProjectOnly,
			 new GridBagConstraints(0,1,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,12,0,12),0,0));
	resourcesPanel.add(allResources,
			   new GridBagConstraints(0,0,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,12,0,12),0,0));
	resourcesPanel.add(filterResources,
			   new GridBagConstraints(0,1,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,12,0,0),0,0));
	// The combo shares row 1 with its radio but sits in column 1 with weightx 1.0 and HORIZONTAL
	// fill, so it takes the panel's spare width next to the radio.
	resourcesPanel.add(resourceFilterCombo,
			   new GridBagConstraints(1,1,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(0,0,0,12),0,0));
	tasksPanel.add(allTasks,
		       new GridBagConstraints(0,0,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,12,0,0),0,0));
	tasksPanel.add(selectedTasks,
		       new GridBagConstraints(0,1,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,12,0,0),0,0));
	tasksPanel.add(filterTasks,
		       new GridBagConstraints(0,2,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,12,0,0),0,0));
	// Placed like the resource combo, on the same row as the task filter radio, in the column that
	// absorbs extra width.
	tasksPanel.add(taskFilterCombo,
		       new GridBagConstraints(1,2,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(0,0,0,12),0,0));
	optionsPanel.add(timeScalePanel,
			 new GridBagConstraints(0,0,1,1,1.0,0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH,
					new Insets(0,12,6,12),0,0));
	optionsPanel.add(splittingPanel,
			 new GridBagConstraints(0,1,1,1,0.0,0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH,
					new Insets(6,12,6,12),0,0));
	optionsPanel.add(datesPanel,
		         new GridBagConstraints(0,2,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					new Insets(6,12,6,12),0,0));
	optionsPanel.add(scaledPanel,
			 new GridBagConstraints(0,3,1,1,0.0,0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH,
					new Insets(6,12,6,12),0,0));
	// Only this sub-panel has weighty 1.0, so it absorbs the options column's spare height and the
	// sub-panels above stay packed at the top.
	optionsPanel.add(calendarPanel,
			 new GridBagConstraints(0,4,1,1,0.0,1.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE,
					new Insets(6,12,6,12),0,0));
	// in the timeScalePanel
	timeScalePanel.add(timeScaleLabel,null);
	timeScalePanel.add(timeScaleCombo,null);
	// in the splittingPanel
	splittingPanel.add(allowSplitting,
			   new GridBagConstraints(0,0,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
	splittingPanel.add(moveAllAssignments,
		           new GridBagConstraints(0,1,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,18,0,0),0,0));
	splittingPanel.add(moveAssignmentsSeparately,
		           new GridBagConstraints(0,2,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,18,0,0),0,0));
	// in datesPanel
	datesPanel.add(levelBetweenDates,
		       new GridBagConstraints(0,0,4,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
	// The labels in column 0 are indented 22 pixels, so the date rows read as subordinate to the
	// checkbox above them that spans all four columns.
	datesPanel.add(startDateLabel,
		       new GridBagConstraints(0,1,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,22,0,0),0,0));
	datesPanel.add(finishDateLabel,
		       new GridBagConstraints(0,2,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,22,0,0),0,0));
	datesPanel.add(startDateField,
		       new GridBagConstraints(1,1,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
	datesPanel.add(finishDateField,
		       new GridBagConstraints(1,2,2,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
	datesPanel.add(startDateButton,
		       new GridBagConstraints(2,1,2,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
	datesPanel.add(finishDateButton,
		       new GridBagConstraints(3,2,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
	// in scaledPanel
	scaledPanel.add(useScaledAvailabilities,
			new GridBagConstraints(0,0,2,1,1.0,0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE,
					new Insets(0,5,2,0),0,0));
	scaledPanel.add(percentLabel,
			new GridBagConstraints(0,1,1,1,0.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,23,0,0),0,0));
	scaledPanel.add(percentField,
			new GridBagConstraints(1,1,1,1,1.0,0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
	// in calendarPanel
	calendarPanel.add(honorCalendarGaps,
			  new GridBagConstraints(0,0,2,1,1.0,0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE,
					new Insets(0,5,0,0),0,0));
        // mainPanel
	mainPanel.add(priorPanel,
		      new GridBagConstraints(0,0,1,1,1.0,0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(12,12,6,6),0,0));
	mainPanel.add(projectsPanel,
		      new GridBagConstraints(0,1,1,1,1.0,0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(6,12,6,6),0,0));
        mainPanel.add(resourcesPanel,
		      new GridBagConstraints(0,2,1,1,1.0,0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(6,12,6,6),0,0));
	mainPanel.add(tasksPanel,
		      new GridBagConstraints(0,3,1,1,1.0,0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(6,12,0,6),0,0));
	// The options panel fills column 1 and spans rows 0 to 3, running alongside the four stacked
	// panels on the left.
	mainPanel.add(optionsPanel,
		      new GridBagConstraints(1,0,1,4,1.0,0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(12,6,0,12),0,0));
	// Row 4 with weights of 1.0 and a SOUTHEAST anchor pushes the OK, Cancel and Help row to the
	// bottom-right corner when the dialog is resized.
	mainPanel.add(buttonPanel,
		      new GridBagConstraints(1,4,2,1,1.0,1.0,
					GridBagConstraints.SOUTHEAST,
					GridBagConstraints.NONE,
					new Insets(16,6,6,6),0,0));
	buttonPanel.add(okButton,null);
	buttonPanel.add(cancelButton,null);
	buttonPanel.add(helpButton,null);
	getContentPane().setLayout( new BorderLayout() );
	// add the main panel to the content pane
	getContentPane().add(mainPanel,BorderLayout.CENTER);
	// These four entries are the only choices. populateFields selects the preference's timeScale
	// among them, and applyLeveling casts the selection back to TimeScale.
	timeScaleCombo.addItem(TimeScale.hour);
	timeScaleCombo.addItem(TimeScale.day);
	timeScaleCombo.addItem(TimeScale.week);
	timeScaleCombo.addItem(TimeScale.month);
	// Visibility is set after every component has been added, so hiding a panel also hides
	// everything inside it. In mode 2, saveBaseline remains visible in the otherwise emptied prior
	// panel.
	if (mode == 1) {
	    getPriorPanel().setVisible(false);
	    getProjectsPanel().setVisible(false);
	    getResourcesPanel().setVisible(false);
	    getTasksPanel().setVisible(false);
        } else if (mode == 2) {
	    removeTaskDelays.setVisible(false);
	    removePinDates.setVisible(false);
	    removeRemainingGaps.setVisible(false);
	    getProjectsPanel().setVisible(false);
	    getTasksPanel().setVisible(false);
	    splittingPanel.setVisible(false);
	    datesPanel.setVisible(false);
	}
    } // getFieldData()

    public JPanel getPriorPanel() { return priorPanel; }
    public JPanel getProjectsPanel() { return projectsPanel; }
    public JPanel getResourcesPanel() { return resourcesPanel; }
    public JPanel getTasksPanel() { return tasksPanel; }

    /**
     * Copies the working preference into the widgets and corrects choices the current data cannot
     * support. Missing filters, empty combos or no schedule selection all fall back to "all". It
     * ends by syncing the enabled states.
     */
    public void populateFields() {
	removeTaskDelays.setSelected(editedPreference.clampStart);
	// Pin dates are offered only for forward scheduling. In reverse mode the box shows unchecked
	// and disabled, and applyLeveling then leaves clampFinish as it was.
	removePinDates.setSelected(forward ?
                              editedPreference.clampFinish : false);
	removePinDates.setEnabled(forward);
	removeRemainingGaps.setSelected(editedPreference.alignToProject);
	saveBaseline.setSelected(editedPreference.resetTaskFlags);
	if (editedPreference.allProjects)
	    allProjects.setSelected(true);
	else
	    currentProjectOnly.setSelected(true);
	// A saved filter that is no longer among the combo's fields is dropped and a filter mode reset
	// to 0, so the dialog falls back to "all" instead of a filter that can't be shown.
	if (!fillSelection(resourceFilterCombo,
			   editedPreference.getResourceFilter())) {
	    editedPreference. resourceFilter = null;
	    editedPreference.resourceMode = 0;
        }
	// Unlike the resource case, taskMode is reset only from 2. A saved mode 1 (selected tasks)
	// does not use the filter and survives a missing filter.
	if (!fillSelection(taskFilterCombo, editedPreference.getTaskFilter()))
	{
	    editedPreference.taskFilter = null;
	    if (editedPreference.taskMode == 2)
		editedPreference.taskMode = 0;
        }
	// Only resourceMode 2 selects the filter radio; 0 or any other value falls to "all". The
	// ButtonGroup keeps exactly one of the pair selected.
	switch (editedPreference.resourceMode) {
	case 2:
	    filterResources.setSelected(true);
	    break;
	default:
	    allResources.setSelected(true);
	    break;
        }
	// An empty combo disables the filter radio. In that case fillSelection has already returned
	// false, so resourceMode was reset to 0 and "all" is the one selected.
	if (resourceFilterCombo.getItemCount() <= 0)
	    filterResources.setEnabled(false);
	switch (editedPreference.taskMode) {
	case 1:
	    selectedTasks.setSelected(true);
	    break;
	case 2:
	    filterTasks.setSelected(true);
	    break;
	default:
	    allTasks.setSelected(true);
	    break;
	}
	// Without a Gantt view there is no task selection to level. A saved mode 1 is switched to "all
	// tasks" before the radio is disabled; for example, taskMode 1 with no scheduler ends with
	// allTasks selected.
	if (!hasScheduleSelection) {
	    if (selectedTasks.isSelected())
		allTasks.setSelected(true);
	    selectedTasks.setEnabled(false);
        }
	// As with resources, an empty task combo has already forced a saved mode 2 back to 0 above, so
	// disabling the radio never leaves it selected.
	if (taskFilterCombo.getItemCount() <= 0)
	    filterTasks.setEnabled(false);
	timeScaleCombo.setSelectedItem(editedPreference.timeScale);
	levelBetweenDates.setSelected(editedPreference.useRange);
	// One FieldDateData formats both dates. It is created with rangeStart, then reset to rangeEnd
	// with setDateMillis, so the two setText calls must stay in this order.
	FieldDateData date = new FieldDateData(sandbox, editedPreference.rangeStart);
	startDateField.setText(date.format2((FieldFormat)null));
	date.setDateMillis(editedPreference.rangeEnd);
	finishDateField.setText(date.format2((FieldFormat)null));
	allowSplitting.setSelected(editedPreference.splitAssignments);
	if (editedPreference.keepSplits)
	    moveAllAssignments.setSelected(true);
	else
	    moveAssignmentsSeparately.setSelected(true);
	useScaledAvailabilities.setSelected(editedPreference.scaleResources);
	// The scale factor is shown with the same percent format that applyLeveling uses to parse it
	// back, so an unchanged value round-trips.
	percentField.setText(FieldDoubleData.formatValue(
	    editedPreference.scaleFactor,
	    FieldDoubleData.createPercentFormat()));
	honorCalendarGaps.setSelected(editedPreference.useCalendars);
	// Needed because setSelected above fires no action events, and the checkbox-driven enabled
	// states would otherwise stay at their defaults.
	updateEnabledStates();
    }

    /** Changes enabled states according to selected checkbox states. */
    public void updateEnabledStates() {
	// Each dependent control follows its controller on every call, so calling this repeatedly is
	// harmless. The text fields also switch their editable flag along with their enabled flag.
	resourceFilterCombo.setEnabled(filterResources.isSelected());
	taskFilterCombo.setEnabled(filterTasks.isSelected());
	startDateLabel.setEnabled(levelBetweenDates.isSelected());
	finishDateLabel.setEnabled(levelBetweenDates.isSelected());
	startDateField.setEnabled(levelBetweenDates.isSelected());
	finishDateField.setEnabled(levelBetweenDates.isSelected());
	startDateField.setEditable(levelBetweenDates.isSelected());
	finishDateField.setEditable(levelBetweenDates.isSelected());
        startDateButton.setEnabled(levelBetweenDates.isSelected());
        finishDateButton.setEnabled(levelBetweenDates.isSelected());
	moveAllAssignments.setEnabled(allowSplitting.isSelected());
	moveAssignmentsSeparately.setEnabled(allowSplitting.isSelected());
	percentLabel.setEnabled(useScaledAvailabilities.isSelected());
	percentField.setEnabled(useScaledAvailabilities.isSelected());
	percentField.setEditable(useScaledAvailabilities.isSelected());
    } // updateEnabledStates()

    /** Adds items in a field of a given category to a combo box. */
    public void fillComboBox(JComboBox comboBox,
                             DefaultFieldListProvider fieldsHolder) {
	// Clears the combo first, so refilling does not duplicate entries. A null iterator leaves the
	// combo empty, and populateFields then disables the matching filter radio.
	comboBox.removeAllItems();
	ExtIterator it = fieldsHolder.getFieldIterator(4);
	if (it != null) {
	    // reset() is called before iterating, so the provider's iterator is walked from its first
	    // field even if it was used before.
	    for (it.reset(); it.hasNext(); )
		comboBox.addItem(it.next());
        }
    }

    /**
     * Picks an item from a select box by specifying a filter field.
     * @param comboBox combo box to pick from.
     * @param filter field to use in selection process.
     * @return true if the filter was found and selected, else selects
     *		the first item, or null if the combo box is empty.
     */
    public boolean fillSelection(JComboBox comboBox, FilterField filter) {
	// The model must be a DefaultComboBoxModel. getIndexOf returns -1 for a null or absent filter.
	// For example, a filter at index 2 selects 2 and returns true; an absent filter with three
	// items selects index 0 and returns false; an empty combo selects null and returns false.
	int i = ((DefaultComboBoxModel)comboBox.getModel()).getIndexOf(filter);
        if (i >= 0)
	    comboBox.setSelectedIndex(i);
	else if ( comboBox.getItemCount() > 0)
            comboBox.setSelectedIndex(0);
	else
	    comboBox.setSelectedItem(null);
	return i >= 0;
    }

    /**
     * Fires on both selection and deselection of the resource filter radio, keeping the combo's
     * enabled state in step with it.
     */
    public void onResourceFilterItemChanged(ItemEvent e) {
	updateEnabledStates();
    }

    /**
     * Fires on both selection and deselection of the task filter radio, so choosing "all" or
     * "selected" disables the task combo.
     */
    public void onTaskFilterItemChanged(ItemEvent e) {
	updateEnabledStates();
    }

    public void onResourceFilterAction(ActionEvent e) {
    }

    public void onTaskFilterAction(ActionEvent e) {
    }

    /**
     * Enables or disables the two assignment-move radios to match the splitting checkbox.
     */
    public void onSplittingToggled(ActionEvent e) {
	updateEnabledStates();
    }

    public void onHonorGapsToggled(ActionEvent e) {
    }

    /**
     * Enables or disables both date labels, fields and calendar buttons to match the date-range
     * checkbox.
     */
    public void onLevelDatesToggled(ActionEvent e) {
	updateEnabledStates();
    }

    /**
     * Enables or disables the percent label and field to match the scaled-availabilities checkbox.
     */
    public void onScaledToggled(ActionEvent e) {
	updateEnabledStates();
    }

    /**
     * Opens a calendar seeded with the start field's current text and the sandbox's default work
     * schedule. After show() returns, the field takes whatever formatted date the dialog reports;
     * the text is validated only when OK is pressed.
     */
    public void browseStartDate(ActionEvent e) {
	CalendarDialog dialog = CalendarDialog.showFromText(this,
	    sandbox, sandbox.getDefaultWorkSchedule(), startDateField.getText());
	dialog.show();
	startDateField.setText(dialog.getFormattedDate());
    }
    /**
     * Opens a calendar for the finish field in the same way as browseStartDate. The field is
     * overwritten with the dialog's formatted date once show() returns.
     */
    public void browseFinishDate(ActionEvent e) {
	CalendarDialog dialog = CalendarDialog.showFromText(this,
	    sandbox, sandbox.getDefaultWorkSchedule(), finishDateField.getText());
	dialog.show();
	finishDateField.setText(dialog.getFormattedDate());
    }

    /**
     * Called when "OK" button is clicked.
     * Obtain field data and apply preference to a resource plan.
     */
    public void applyLeveling(ActionEvent e) {
	// abort collects every failed check. Each check runs only while abort is still false, so the
	// user sees at most one error message per click, and the dialog stays open so the input can be
	// corrected.
	boolean abort = false;
	editedPreference.clampStart = removeTaskDelays.isSelected();
        // clampFinish is written only in forward mode, matching the disabled checkbox. In reverse
        // mode the preference keeps its earlier value.
        if (forward)
	    editedPreference.clampFinish = removePinDates.isSelected();
	editedPreference.alignToProject = removeRemainingGaps.isSelected();
	editedPreference.resetTaskFlags = saveBaseline.isSelected();
	editedPreference.allProjects = allProjects.isSelected();
	if (filterResources.isSelected())
	    editedPreference.resourceMode = 2;
	else
	    editedPreference.resourceMode = 0;
	// Maps the task radios to modes: selected is 1, filter is 2, all is 0. The resource pair above
	// maps to 2 or 0.
	if (selectedTasks.isSelected())
	    editedPreference.taskMode = 1;
	else if (filterTasks.isSelected())
	    editedPreference.taskMode = 2;
  	else
	    editedPreference.taskMode = 0;
	// Both filters are stored even when their mode is not the filter mode, so the combo choice is
	// remembered. They are null when a combo is empty.
	editedPreference.resourceFilter =
            (FilterField)resourceFilterCombo.getSelectedItem();
	editedPreference.taskFilter =
            (FilterField)taskFilterCombo.getSelectedItem();
	editedPreference.timeScale = (TimeScale)timeScaleCombo.getSelectedItem();
	editedPreference.useRange = levelBetweenDates.isSelected();
	// Built from the working preference after the scope fields above have been written, so it must
	// stay after those assignments.
	ExtIterator projectIterator =
	    ResourceLevel.getProjectIterator(sandbox, projectKey,editedPreference);
	SyncErrors errors =
	    new SyncErrors(bundle.getString("Projects_with_wrong_sched_dir"));
	projectIterator.reset();
	// Each project whose scheduling direction differs from this dialog's is collected. For
	// example, forward leveling over two projects where one is reverse scheduled gives one error;
	// the list is shown and leveling is aborted.
	while (projectIterator.hasNext()) {
	    Project project = (Project)projectIterator.next();
	    if (project.isForwardScheduled() != forward)
		errors.add(project);
	}
	if (errors.getItemCount() > 0) {
	    errors.append(bundle.getString("SchedDirErrSummary"));
	    errors.showDialog();
	    abort = true;
	}

	// Dates are parsed only when range leveling is on; otherwise the stored range is left
	// untouched. A positive result from parse2 means the text was accepted, and date then holds
	// the parsed value.
	if (!abort && editedPreference.useRange) {
	    FieldDateData date = new FieldDateData(sandbox);
	    if (date.parse2(startDateField.getText(),
                            (FieldFormat)null) > 0 ) {
		editedPreference.rangeStart = date.getLongValue();
	    } else {
		Object[] args = new Object[] { startDateField.getText() };
		MessageDialog.showFormattedMessage(bundle, "The_value_0", args);
		// Selecting from 0 to 999 highlights the whole bad entry and focuses it, so the user can
		// retype it at once.
		startDateField.setSelectionStart(0);
		startDateField.setSelectionEnd(999);
		startDateField.requestFocus();
		abort = true;
	    }
	    // The finish date is parsed only if the start date succeeded, so a single bad field is
	    // reported at a time.
	    if (!abort)  {
		if (date.parse2(finishDateField.getText(),
                                (FieldFormat)null) > 0) {
		    editedPreference.rangeEnd = date.getLongValue();
	        } else {
		    Object[] args = new Object[] { finishDateField.getText() };
		    MessageDialog.showFormattedMessage(bundle, "The_value_0", args);
		    finishDateField.setSelectionStart(0);
		    finishDateField.setSelectionEnd(999);
		    finishDateField.requestFocus();
		    abort = true;
		}
	    }
	    // An equal start and finish date is accepted; only a finish strictly before the start is
	    // rejected.
	    if (!abort && editedPreference.rangeEnd <
                editedPreference.rangeStart) {
		MessageDialog.showErrorMessage(bundle, "Start_date_is");
		abort = true;
	    }
	}
	// These options are written even when an earlier check has aborted, so the working copy holds
	// them for the next attempt.
	editedPreference.splitAssignments = allowSplitting.isSelected();
	// keepSplits is the negation of "move separately". Because the radios are grouped,
	// moveAllAssignments selected gives true.
	editedPreference.keepSplits = !moveAssignmentsSeparately.isSelected();
	editedPreference.scaleResources =useScaledAvailabilities.isSelected();
	editedPreference.useCalendars = honorCalendarGaps.isSelected();
	// The percentage must parse and be non-negative: 0 is accepted, a negative value or
	// unparseable text shows a message. The text is checked only when scaling is enabled.
	if (!abort && editedPreference.scaleResources) {
	    FieldDoubleData pct = new FieldDoubleData(sandbox);
	    int  parsed = pct.tryParse(percentField.getText(),
                          FieldDoubleData.createPercentFormat());
	    double f = pct.getDoubleValue();
	    if (parsed > 0 && f >= 0) {
		editedPreference.scaleFactor = f;
	    } else {
		Object[] args = new Object[] { percentField.getText() };
		MessageDialog.showFormattedMessage(bundle, "The_value_0_is_not_a", args);
		abort = true;
	    }
	}
	// Only a fully validated edit reaches the caller's preference. The dialog is disposed before
	// the status dialog opens. Without a scheduler, nothing is leveled and result keeps its prior
	// value.
	if (!abort) {
	    preference.copyFrom(editedPreference);
	    dispose();
	    if (scheduler != null) {
                // display a ResourceLevelStatusDialog to show the status
		ResourceLevelStatusDialog dialog =
		    new ResourceLevelStatusDialog(sandbox, scheduler,
			     projectKey, preference, forward);
		dialog.show();
		result = dialog.getResult();
	    }
	}
    } // applyLeveling()

    /** Shows or hides the leveling options of the dialog. */
    public void setOptionsVisible(boolean visible) {
        // Hides or shows the whole right-hand column, including time scale, splitting, dates,
        // scaling and calendar options.
        optionsPanel.setVisible(visible);
    }

    /**
     * Levels with the preference as it is set, without waiting for OK: the status dialog shows the
     * progress, and its result is kept.
     */
    public void runLeveling(Scheduler scheduler) {
        // Replaces the stored scheduler. It passes the caller's preference as it stands, not the
        // working copy, and does none of applyLeveling's direction, date or percentage checks.
        this.scheduler = scheduler;
        ResourceLevelStatusDialog dialog =
            new ResourceLevelStatusDialog(sandbox, scheduler, projectKey, preference, forward);
        dialog.show();
        result = dialog.getResult();
    }

    /** Called when "Cancel" button is clicked: close dialog. */
    public void onCancel(ActionEvent e) {
	// Closes without copying, so the caller's preference is left unchanged and result is not
	// changed.
	dispose();
    }

    /** Called when help button clicked: display help. */
    public void onHelp(ActionEvent  e) {
	// Opens the help page that the constructor registered for this dialog.
	showHelp();
    }

} // ResourceLevelDialog
