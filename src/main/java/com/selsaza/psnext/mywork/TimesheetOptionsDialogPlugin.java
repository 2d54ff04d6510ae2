/*
 * Builds and runs the timesheet page of a user options dialog as a tabbed Swing panel. The tabs
 * are Control, Spreadsheet, Distribution and Fonts, plus a Time Tracking tab when scopeType is 0
 * and the sandbox's time tracking object lets users change their own time preferences. The
 * constructor builds every control and takes working copies of the preference and its grid
 * preferences; the edit panels work on those copies. attachDialog then loads the check boxes,
 * combos and tolerance fields from the live preference. isAvailable checks the percentages and the
 * spreadsheet columns, and reset writes the copies and control values back into the live
 * preference.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.ExtIteratorFLP;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.HasColDefCriteria;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.projectplanner.DistrFieldsEditPanel;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.setup.TimeTrackingPanel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJFormattedTextField;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A plugin user options dialog for the timesheet options.
 *
 */

public class TimesheetOptionsDialogPlugin extends JPanel implements UserOptionsDialogPlugin, ActionListener {
	/**
	 * Loaded once, when the class initializes, and shared by every instance; all labels, tab
	 * titles and messages come from it, except the fonts tab, which supplies its own bundle.
	 */
	public static ResourceBundle bundle =
			ExtResourceBundle.loadBundle( "mywork.TimesheetOptionsDialogPlugin");
	private JPanel spreadsheetPanel = new JPanel();
	private JPanel distributionPanel = new JPanel();
	private JPanel controlPanel = new JPanel();
	private JPanel timeTrackingPanel = new JPanel();
	private ExtJLabel timeScaleLabel = new ExtJLabel();
	private ExtJLabel actualUnitsLabel = new ExtJLabel();
	private ExtJComboBox dateRangeScaleCombo = new ExtJComboBox();
	private ExtJComboBox actualTimeUnitsCombo = new ExtJComboBox();
	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
	public int selectedTab = 0;
	public ExtJToolBar toolBar = new ExtJToolBar();
	private FieldGridColumnModelEditPanel fieldGridEditPanel;
	private DistrFieldsEditPanel distrFieldsEditPanel;
	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	private ExtGridBagLayout controlLayout = new ExtGridBagLayout();
	private ExtGridBagLayout spreadsheetLayout = new ExtGridBagLayout();
	private ExtGridBagLayout distributionLayout = new ExtGridBagLayout();
	private ExtJCheckBox showParentTasksCheck = new ExtJCheckBox();
	private ExtJCheckBox showOldTasksCheck = new ExtJCheckBox();
	private ExtJCheckBox showIntersectTasksCheck = new ExtJCheckBox();
	private ExtJCheckBox showUnreadNotesCheck = new ExtJCheckBox();
	private ExtJCheckBox showDistrTotalsCheck = new ExtJCheckBox();
	private ExtJCheckBox adjustStartCheck = new ExtJCheckBox();
	private ExtJCheckBox setLaborZeroCheck = new ExtJCheckBox();
	private ExtJCheckBox showExpectedTotalsCheck = new ExtJCheckBox();
	private ExtJCheckBox showCorrectionsCheck = new ExtJCheckBox();
    private ExtJCheckBox showSubmittedNoActualsCheck = new ExtJCheckBox();
    private ExtJCheckBox showSubmittedZeroActualsCheck = new ExtJCheckBox();
	private ExtJLabel expectedTotalsLabel = new ExtJLabel();
	private ExtJLabel minTotalsLabel = new ExtJLabel();
	private ExtJLabel maxTotalsLabel = new ExtJLabel();
	private ExtJLabel underTotalLabel = new ExtJLabel();
	private ExtJLabel aboveTotalLabel = new ExtJLabel();
	private ExtJFormattedTextField minTotalsField = new ExtJFormattedTextField();
	private ExtJFormattedTextField maxTotalsField = new ExtJFormattedTextField();
	/**
	 * Stays null until attachDialog runs, so refreshHelpKey does nothing and getHelpKey returns
	 * null before that.
	 */
	private UserOptionsMasterDialog masterDialog = null;
	private JLabel spacerLabel = new JLabel();
	private Border emptyBorder;
	private ExtJLabel noHoursLabel = new ExtJLabel();
	private EditPanel fontsEditPanel;
	/**
	 * The live preference handed to the constructor; it is read for display and only written in
	 * reset.
	 */
	private TimesheetPreference preference;
	/**
	 * Copy of preference taken during initComponents; reset copies it back into preference before
	 * the control values are applied.
	 */
	private TimesheetPreference originalPreference;
	/**
	 * Copy of the live grid preferences whose columnModel and viewOptions are handed to the two
	 * field edit panels, so their edits stay off the live preference until reset copies them back.
	 */
	private TimesheetGridPreferences gridPreferences = null;
	/**
	 * The value 0 turns on the Time Tracking tab (together with the time tracking permission) and
	 * adds bit 0x400 to the first column flag mask.
	 */
	private int scopeType;
	/**
	 * Set only by getHelpKey(UserOptionsTreeNode); until then getHelpKey() returns null.
	 */
	private UserOptionsTreeNode treeNode = null;

	//============================ Constructors ===========================//
    public TimesheetOptionsDialogPlugin(int scopeType,
    		TimesheetPreference preference) {
    	// Both fields must be set before initComponents runs, because it reads scopeType and
    	// copies preference.
    	this.scopeType = scopeType;
    	this.preference = preference;
        // Any exception during construction is passed to ErrorProcessing instead of propagating,
        // so the constructor still returns, possibly with only some components built.
        try {
            initComponents();
        } catch (Exception exc) {
            ErrorProcessing.handleException(exc,
            		"Initialization of TimesheetOptionsDialogPlugin failed");
        }
    }

    //========================= Non-Public Methods =========================//
    private void initComponents() throws Exception {
    	tabbedPane.setName("tbpTimesheetOptionsDialogPlugin");
        // Six-pixel margin applied to the whole plugin panel further down.
        this.emptyBorder = BorderFactory.createEmptyBorder(6,6,6,6);
        this.setLayout(mainLayout);
        controlPanel.setLayout(controlLayout);
        this.showParentTasksCheck.setBundleText(bundle,"Show_parent_tasks");
        this.showParentTasksCheck.setName("chkShowParentTasks");
        this.showOldTasksCheck.setBundleText(bundle,"Show_old_but");
        this.showOldTasksCheck.setName("chkShowOldTasks");
        this.showUnreadNotesCheck.setBundleText(bundle,"Show_tasks_that_have");
        this.showUnreadNotesCheck.setName("chkShowTasksWithUnreadNotes");
        this.showIntersectTasksCheck.setBundleText(bundle,"Show_all_tasks_that");
        this.showIntersectTasksCheck.setName("chkShowIntersectTasks");
        // Bottom alignment with the text above the box keeps this check close to noHoursLabel,
        // which sits directly under it with no top inset.
        this.showIntersectTasksCheck.setVerticalAlignment(SwingConstants.BOTTOM);
        this.showIntersectTasksCheck.setVerticalTextPosition(SwingConstants.TOP);
        this.showSubmittedNoActualsCheck.setBundleText(bundle,"Show_submitted_tasks_with");
        this.showSubmittedNoActualsCheck.setName("chkShowSubmittedNoActuals");
        this.showSubmittedZeroActualsCheck.setBundleText(bundle,"Show_submitted_zero_actuals");
        this.showSubmittedZeroActualsCheck.setName("chkShowSubmittedZeroActuals");
        this.adjustStartCheck.setBundleText(bundle, "AdjActStartDateCheckBox");
        this.adjustStartCheck.setName("chkAdjustStartIfActualsZero");
        // Added to the layout hidden; GridBagLayout gives invisible components no space, so their
        // rows collapse.
        this.adjustStartCheck.setVisible(false);
        this.setLaborZeroCheck.setBundleText(bundle, "ClearReqDateCheckBox");
        this.setLaborZeroCheck.setName("chkSetLaborValueZero");
        this.setLaborZeroCheck.setVisible(false);
        this.showDistrTotalsCheck.setBundleText(bundle, "Show_totals_for_Distribution");
        this.showDistrTotalsCheck.setName("chkShowDistrFieldsTotals");
        this.showCorrectionsCheck.setBundleText(bundle, "Show_Corrections_rows");
        this.showCorrectionsCheck.setName("chkShowCorrectionsRows");
        this.showExpectedTotalsCheck.setBundleText(bundle, "Show_expected_totals_row");
        this.showExpectedTotalsCheck.setName("chkShowExpectedTotalsRows");
        // Re-evaluates the totals controls on every click, so the percentage fields and their
        // labels follow the check box at once.
        this.showExpectedTotalsCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateTotalsEnabled();
            }
        });

        this.setBorder(emptyBorder);
        spacerLabel.setText("    ");
        // Unbounded maximum size, while the four-space text gives the label a real preferred
        // height; that height is the gap between the submitted-task checks and the distribution
        // totals check.
        spacerLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        noHoursLabel.setHorizontalAlignment(SwingConstants.LEFT);
        noHoursLabel.setBundleText(bundle, "when_no_hours_were");
        noHoursLabel.setVerticalAlignment(SwingConstants.TOP);
        expectedTotalsLabel.setBundleText(bundle, "Expected_totals_will_be_shown");
        minTotalsLabel.setBundleText(bundle, "Actuals_are_more_than");
        underTotalLabel.setBundleText(bundle, "_under_expected_total");
        maxTotalsLabel.setBundleText(bundle, "Actuals_are_more_than1");
        aboveTotalLabel.setBundleText(bundle, "_above_expected_total");
        minTotalsField.setName("tfExtTotalsMin");
        minTotalsLabel.setLabelFor(minTotalsField);
        maxTotalsField.setName("tfExtTotalsMax");
        maxTotalsLabel.setLabelFor(maxTotalsField);

		// These names replace the ones set a few lines above; a component keeps only the name from
		// its last setName call.
		minTotalsField.setName("tfExternalTotalsMinField");
		maxTotalsField.setName("tfExternalTotalsMaxField");

        // Width is pinned to 36 pixels for minimum, preferred and maximum, while the height keeps
        // the field's own preferred height, so the layout cannot stretch or shrink the field.
        int prefSize = minTotalsField.getPreferredSize().height;
        minTotalsField.setMaximumSize(new Dimension(36, prefSize));
        minTotalsField.setMinimumSize(new Dimension(36, prefSize));
        minTotalsField.setPreferredSize(new Dimension(36, prefSize));

        prefSize = maxTotalsField.getPreferredSize().height;
        maxTotalsField.setMaximumSize(new Dimension(36, prefSize));
        maxTotalsField.setMinimumSize(new Dimension(36, prefSize));
        maxTotalsField.setPreferredSize(new Dimension(36, prefSize));

		// With invalid input allowed, the formatter keeps whatever the user types; isAvailable,
		// reset and updateTotalsEnabled therefore parse getText themselves instead of relying on
		// the formatter's value.
		minTotalsField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter()));
		((NumberFormatter)minTotalsField.getFormatter()).setAllowsInvalid(true);
		maxTotalsField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter()));
		((NumberFormatter)maxTotalsField.getFormatter()).setAllowsInvalid(true);

        // Create inner totals panels
        JPanel minTotalsPanel = new JPanel();
        minTotalsPanel.add(minTotalsLabel);
        minTotalsPanel.add(minTotalsField);
        minTotalsPanel.add(underTotalLabel);

        JPanel maxTotalsPanel = new JPanel();
        maxTotalsPanel.add(maxTotalsLabel);
        maxTotalsPanel.add(maxTotalsField);
        maxTotalsPanel.add(aboveTotalLabel);

        // Make a copy of the preferences object that this dialog currently
        // cares about. If it accepts the changes these preferences will be replaced.
        originalPreference = new TimesheetPreference(preference);

        // Fonts tab
        fontsEditPanel = originalPreference.getEditPanel();

        // The extra columns we are going to make available: one field flag
        // mask per field list provider.
        int[] colFlags = new int[4];
        // Starting mask for the first provider; with scopeType 0 it gains bit 0x400, e.g. 136 |
        // 0x400 = 1160.
        int resTypes = 136;

		if (this.scopeType == 0) {
			resTypes |= 0x400;
		}

		colFlags[0] = resTypes;
        // The remaining three providers all use the same mask.
        colFlags[1] = 8203;
        colFlags[2] = 8203;
        colFlags[3] = 8203;

        // Spreadsheet Fields and Distribution Fields tabs
        Sandbox sandbox = Util.getSandbox();
        // The new object wraps the live grid preferences obtained from the sandbox; the edit
        // panels built below are given parts of this object, not of the live one.
        gridPreferences = new TimesheetGridPreferences(preference.getGridPreferences(Util.getSandbox()));
        // Provider order here is the order used by colFlags: sandbox fields, column-definition
        // fields, add-task available fields, then assignment fields.
        FieldListProvider[] gridColProviders = {sandbox.getFieldListProvider(),
        		createColDefFieldProvider(sandbox),
        		AddTaskGridDataModel.createAvailableFieldList(sandbox),
        		AddTaskGridDataModel.createAssignmentFieldProvider(sandbox)};
        // The distribution panel offers only the sandbox's own field list, and the same
        // one-element array is passed for both of its provider arguments.
        FieldListProvider[] distrProviders = {sandbox.getFieldListProvider()};

        fieldGridEditPanel = new FieldGridColumnModelEditPanel(Util.getSandbox(),
        		gridPreferences.columnModel, gridColProviders,
        		colFlags, null, 256);
        fieldGridEditPanel.setGridName("gridTimesheetOptionsFieldGridColModel");

        distrFieldsEditPanel = new DistrFieldsEditPanel(Util.getSandbox(),
        		gridPreferences.viewOptions, distrProviders,
                distrProviders, true, true, 0);
		distrFieldsEditPanel.setGridName("gridTimesheetOptionsDistrFields");

        // Control tab
        controlPanel.add(showParentTasksCheck, new GridBagConstraints(0,0,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 0), 0, 0));
        controlPanel.add(showOldTasksCheck, new GridBagConstraints(0,1,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 0), 0, 0));
        controlPanel.add(showIntersectTasksCheck,new GridBagConstraints(0,2,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 0), 0, 0));
        controlPanel.add(noHoursLabel,new GridBagConstraints(0,3,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 28, 6, 0), 0, 0));
        controlPanel.add(this.showUnreadNotesCheck,new GridBagConstraints(0,4,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 6, 6, 0), 0, 0));
        controlPanel.add(this.showSubmittedNoActualsCheck,new GridBagConstraints(0,5,1,1,1.0,0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(6, 6, 6, 0), 0, 0));
        controlPanel.add(this.showSubmittedZeroActualsCheck,new GridBagConstraints(0,6,1,1,1.0,0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(6, 6, 0, 0), 0, 0));
        controlPanel.add(spacerLabel,new GridBagConstraints(0,7,1,1,1.0,0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
       controlPanel.add(showDistrTotalsCheck,new GridBagConstraints(0,8,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 6, 6, 0), 0, 0));
		// The corrections check is added only when corrections are allowed, and attachDialog and
		// reset test the same condition before touching it; when it is left out, row 9 has no
		// component and takes no height.
		if (Util.getSandbox().getTimeTrackingObject().getAllowCorrections()) {
	        controlPanel.add(showCorrectionsCheck,new GridBagConstraints(0,9,1,1,1.0,0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(0, 6, 6, 0), 0, 0));
		}
        controlPanel.add(showExpectedTotalsCheck,new GridBagConstraints(0,10,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 6, 6, 0), 0, 0));
        controlPanel.add(expectedTotalsLabel,new GridBagConstraints(0,11,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 28, 6, 0), 0, 0));
        controlPanel.add(minTotalsPanel,new GridBagConstraints(0,12,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 24, 4, 0), 0, 0));
        controlPanel.add(maxTotalsPanel,new GridBagConstraints(0,13,1,1,1.0,0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 24, 6, 0), 0, 0));
        controlPanel.add(adjustStartCheck, new GridBagConstraints(0, 14, 3, 1, 1.0, 0.0,
										  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
										  new Insets(6, 6, 6, 0), 0, 0));
        controlPanel.add(setLaborZeroCheck, new GridBagConstraints(0, 15, 3, 1, 1.0, 0.0,
										   GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
										   new Insets(6, 6, 6, 0), 0, 0));

        // Create a dummy panel that takes up the vertical space and forces the
        // other controls to stay up at the top of their GridBagLayout cell.
        JPanel dummyPanel = new JPanel();
        controlPanel.add(dummyPanel,new GridBagConstraints(0,16,3,1,1.0,1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        // Spreadsheet tab
        spreadsheetPanel.setLayout(spreadsheetLayout);
        spreadsheetPanel.setBorder(new EmptyBorder(6,6,6,6));

        // Distribution Fields tab
        distributionPanel.setLayout(distributionLayout);
        distributionPanel.setBorder(new EmptyBorder(6,6,6,6));

        // Read once here and reused by both the tab construction and the tab-adding step below.
        TimeTrackingObject tto = Util.getSandbox().getTimeTrackingObject();

        // Time Tracking tab
        if ((this.scopeType == 0)
        	&& tto.getAllowUserToIndividuallyModifyTimePreferences()) {
            GridBagLayout timeTrackingLayout = new ExtGridBagLayout();
            timeTrackingPanel.setLayout(timeTrackingLayout);

            // Create controls
            actualUnitsLabel.setBundleText(bundle, "Actual_time_entry_units_");
            timeScaleLabel.setBundleText(bundle, "_Timesheet_date_range_scale_");

            // Assign mnemonics
            actualUnitsLabel.setLabelFor(actualTimeUnitsCombo);
            actualTimeUnitsCombo.setName("cbActualTimeUnits");

            dateRangeScaleCombo.setName("cbTimesheetDateRangeScale");
            timeScaleLabel.setLabelFor(dateRangeScaleCombo);

            // Populate their choices
            actualTimeUnitsCombo.addItem(
                bundle.getString("_HTML_NOBR_B_System_default_B_")
                + TimeTrackingObject.getTimeEntryUnits(
                    tto.getActualTimeEntryUnits(0)) + "\"</NOBR></HTML>");
            // Appends the selectable units after the default entry.
            TimeTrackingObject.fillTimeEntryCombo(actualTimeUnitsCombo);
            // Fills the scale combo in the order reset relies on when mapping a selected index
            // back to a TimeScale.
            TimeTrackingPanel.fillScaleCombo(dateRangeScaleCombo, true);

            timeTrackingPanel.add(this.actualUnitsLabel, new GridBagConstraints(0,1,1,1,1.0,0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(12, 12, 3, 0), 0, 0));
            timeTrackingPanel.add(this.actualTimeUnitsCombo, new GridBagConstraints(0,2,1,1,1.0,0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(3, 12, 9, 0), 0, 0));
            timeTrackingPanel.add(this.timeScaleLabel, new GridBagConstraints(0,3,1,1,1.0,0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						new Insets(3, 12, 3, 0), 0, 0));
            timeTrackingPanel.add(this.dateRangeScaleCombo, new GridBagConstraints(0,4,1,1,1.0,0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(3, 12, 6, 0), 0, 0));

            // Create a dummy panel that takes up the vertical space and forces the
            // other controls to stay up at the top of their GridBagLayout cell.
            JPanel timeTrackingDummyPanel = new JPanel();
            // Weight 1.0 vertically with BOTH fill absorbs the spare height, keeping the labels
            // and combos at the top.
            timeTrackingPanel.add(timeTrackingDummyPanel,new GridBagConstraints(0,5,1,1,1.1,1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        }

        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        spreadsheetPanel.add(fieldGridEditPanel,
        	new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
        		GridBagConstraints.WEST, GridBagConstraints.BOTH,
        		new Insets(6, 0, 0, 6), 0, 0));
        distributionPanel.add(distrFieldsEditPanel,
        	new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
        		GridBagConstraints.WEST, GridBagConstraints.BOTH,
        		new Insets(6, 0, 0, 6), 0, 0));

        // Add tabs to tab pane
        tabbedPane.addBundleTab(bundle, "Control", controlPanel);
        tabbedPane.addBundleTab(bundle, "Spreadsheet", spreadsheetPanel);
        tabbedPane.addBundleTab(bundle, "Distribution", distributionPanel);
        tabbedPane.addBundleTab(fontsEditPanel.getResourceBundle(), fontsEditPanel.getTitle(),
            (Component)fontsEditPanel);
        if ((this.scopeType == 0)
        	&& tto.getAllowUserToIndividuallyModifyTimePreferences()) {
            tabbedPane.addBundleTab(bundle, "Time_Tracking_Overrides", timeTrackingPanel);
        }
        // The tabbed pane fills the entire plugin panel, with both weights at 1.
        this.add(tabbedPane,
        			new GridBagConstraints(0, 0, 1, 1, 1, 1,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

        // Each tab switch records the new index and pushes the matching help page to the master
        // dialog, so help always follows the visible tab.
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int index = tabbedPane.getSelectedIndex();
                setSelectedTab(index);
    			refreshHelpKey();
            }
        });
    }

    //=========================== Public Methods ===========================//
    public void updateTotalsEnabled() {
    	boolean disable = false;
    	if (this.showExpectedTotalsCheck.isEnabled()) {
    		if (!showExpectedTotalsCheck.isSelected()) {
    			disable = true;
    		}
    	} else {
    		disable = true;
    	}

        expectedTotalsLabel.setEnabled(!disable);
        minTotalsLabel.setEnabled(!disable);
        maxTotalsLabel.setEnabled(!disable);
        underTotalLabel.setEnabled(!disable);
        aboveTotalLabel.setEnabled(!disable);
        minTotalsField.setEnabled(!disable);
        maxTotalsField.setEnabled(!disable);

         // Cleanup runs only when the controls end up disabled and the min field holds text; the
         // max field is then checked too, even if it is empty.
         if (disable && minTotalsField.getText() != null
            && minTotalsField.getText().length() > 0) {
            boolean invalidMin = false;
            boolean invalidMax = false;

            // Text is trimmed before parsing, so " 5 " gives 5; an empty or non-integer string
            // such as "5.5" throws NumberFormatException and counts as invalid.
            String min = minTotalsField.getText().trim();
            int minDeviation = 0;
            try {
                minDeviation = new Integer(min).intValue();
                // Both ends are allowed: 0 and 100 pass, while -1 or 101 mark the value invalid.
                if (minDeviation < 0 || minDeviation > 100) {
                    invalidMin = true;
                }
            } catch (NumberFormatException nfe) {
                invalidMin = true;
            }

            String max = maxTotalsField.getText().trim();
            int maxDeviation = 0;
            try {
                maxDeviation = new Integer(max).intValue();
                if (maxDeviation < 0 || maxDeviation > 100) {
                    invalidMax = true;
                }
            } catch (NumberFormatException nfe) {
                invalidMax = true;
            }

            //If invalid values exist, revert to default values
            if (invalidMin) {
                // Reverts from the live preference rather than from the working copy, e.g. a min
                // of "150" becomes the lower tolerance percent stored there.
                minTotalsField.setValue(
                    new Integer(preference.getGridPreferences(Util.getSandbox()).getLowerTolerancePercent()));
            }
            if (invalidMax) {
                maxTotalsField.setValue(
                    new Integer(preference.getGridPreferences(Util.getSandbox()).getUpperTolerancePercent()));
            }
        }
    }

    /**
     * Records the index of the currently selected tab.
     *
     * @param tabIndex - the index of the selected tab
     */
    public void setSelectedTab(int tabIndex) {
		if (selectedTab == 0 && tabIndex != 0) {

		} else {
			if (selectedTab == 1 && tabIndex == 1) {
			}
		}

		// getSelectedIndex returns -1 when no tab is selected, so selectedTab can hold -1.
		selectedTab = tabIndex;
    }

	//======================= Event Listener Methods =======================//
	@Override
	public void actionPerformed(ActionEvent e) {}

	//=================== UserOptionsDialogPlugin Methods ==================//
	@Override
	public void attachDialog(UserOptionsMasterDialog dialog) {
		// Must be stored first so that the refreshHelpKey call at the end can reach the dialog.
		masterDialog = dialog;
		showParentTasksCheck.setSelected(preference.isShowParentTasks());
		showOldTasksCheck.setSelected(preference.isShowOldTasks());
		showIntersectTasksCheck.setSelected(preference.isShowIntersectTasks());
		showUnreadNotesCheck.setSelected(preference.isShowUnreadNotesTasks());
        showSubmittedNoActualsCheck.setSelected(preference.isShowSubmittedNoActuals());
        showSubmittedZeroActualsCheck.setSelected(preference.isShowSubmittedZeroActuals());
		// The distribution totals check mirrors the grid preferences' show-all flag; reset writes
		// it back through setShowAll.
		showDistrTotalsCheck.setSelected(preference.getGridPreferences(Util.getSandbox()).isShowAll());
        if (scopeType == 0
    		&& Util.getSandbox().getTimeTrackingObject().getAllowUserToIndividuallyModifyTimePreferences()) {
            // The +1 skips the system-default entry, e.g. a stored index of -1 selects that
            // default entry at 0, and a stored 2 selects combo entry 3.
            actualTimeUnitsCombo.setSelectedIndex(preference.getTimeScaleIndex() + 1);
            TimeTrackingPanel.selectTimeScale(preference.getTimeScale(), dateRangeScaleCombo, 1);
        }
		// Selection and values are loaded before the enabled state is decided, because
		// updateTotalsEnabled reads both and may replace the field values.
		showExpectedTotalsCheck.setSelected(preference.getGridPreferences(Util.getSandbox()).hasExternalTotals());
		minTotalsField.setValue(new Integer(preference.getGridPreferences(Util.getSandbox()).getLowerTolerancePercent()));
		maxTotalsField.setValue(new Integer(preference.getGridPreferences(Util.getSandbox()).getUpperTolerancePercent()));

		// The check can only be used when the time tracking object has an external totals field;
		// otherwise it is greyed out and the totals controls are disabled with it.
		if (Util.getSandbox().getTimeTrackingObject().getExternalTotalsField() != null) {
			showExpectedTotalsCheck.setEnabled(true);
		} else {
			showExpectedTotalsCheck.setEnabled(false);
		}
		// Runs after both the check's selection and its enabled state are set, so the totals
		// controls match them.
		updateTotalsEnabled();

		if (Util.getSandbox().getTimeTrackingObject().getAllowCorrections()) {
			showCorrectionsCheck.setSelected(preference.isIncludeCorrections());
		}

		refreshHelpKey();
    }

	/**
	 * Any option change in the master dialog only refreshes the help page here.
	 */
	@Override
	public void onOptionChanged(UserOptionItem item) {
		refreshHelpKey();
    }

	@Override
	public boolean isAvailable() {
		int unclassifiedHoursColumns = 0;
		int totalColumns = 0;

    	String min = minTotalsField.getText().trim();
        try {
            // An empty trimmed string also lands in the NumberFormatException branch, so a blank
            // field gets the not-a-number message rather than the range message.
            int minDeviation = new Integer(min).intValue();

            if (minDeviation < 0 || minDeviation > 100) {
	            String errorMsg1 = bundle.getString("You_must_enter_a_value_between");
	            MessageDialog.showMessage(errorMsg1,
	            	bundle.getString("Invalid_percentage"),
	            	0);
	            return false;
            }
        } catch (NumberFormatException nfe) {
            String errorMsg =
            	bundle.getString("You_must_enter_a_value_between1");
            MessageDialog.showMessage(errorMsg,
            	bundle.getString("Invalid_percentage1"),
            	0);
        	return false;
        }

        String max = maxTotalsField.getText().trim();
        try {
            int maxDeviation = new Integer(max).intValue();

            if (maxDeviation < 0 || maxDeviation > 100) {
	            String errorMsg4 = bundle.getString("You_must_enter_a_value_between2");
	            MessageDialog.showMessage(errorMsg4,
	            	bundle.getString("Invalid_percentage2"),
	            	0);
	            return false;
            }
        } catch (NumberFormatException nfe) {
            String errorMsg5 =
            	bundle.getString("You_must_enter_a_value_between3");
            MessageDialog.showMessage(errorMsg5,
            	bundle.getString("Invalid_percentage3"),
            	0);
            return false;
        }

		// Column counting happens only if the grid panel accepts its changes; if it refuses, this
		// returns false without a message of its own.
		if (fieldGridEditPanel.applyChanges()) {
	        // Count the hours columns of the two field ids: exactly one of
	        // the first and at least one of the second are required.
	        for (int i = 0; i < gridPreferences.columnModel.getColumnCount(); i++) {
	            Field f = gridPreferences.columnModel.getField(i);

	            // Only the timesheet provider's fields (14) are counted, so a field with a matching
	            // id but of another provider does not satisfy either rule.
	            if (f.getProviderId() == 14 && f != null) {
	                // Each column adds to at most one counter, since the two field ids differ.
	                // Example: columns with ids 23, 11, 11 under provider 14 give totalColumns 1
	                // and unclassifiedHoursColumns 2, which passes.
	                if (f.getFieldId() == 23) {
	                    totalColumns++;
	                }
	                if (f.getFieldId() == 11) {
	                    unclassifiedHoursColumns++;
	                }
	            }
	        }

	        // The rule on totalColumns is "exactly one": zero columns gets one message, and more
	        // than one gets a message with the count inserted, e.g. two matching columns produce
	        // the second message with "2" between its bundle parts.
	        if (totalColumns < 1) {
	        	String mfa1a = bundle.getString("You_must_have_exactly_one");
	            String mfa1b = bundle.getString("You_need_to_add_this_column");
	            MessageDialog.showError(mfa1a + mfa1b);
	            return false;
	        } else if (totalColumns > 1) {
	        	String mfa2a = bundle.getString("You_must_have_exactly_one1");
	        	String mfa2b = bundle.getString("You_have");
	            String mfa2c = bundle.getString("columns_with_this_field_in");
	            String mfa2d = bundle.getString("one_from_your_spreadsheet");
	            MessageDialog.showError(mfa2a + mfa2b + totalColumns + mfa2c + mfa2d);
	            return false;
	        }

	        // This rule only needs at least one such column; extra copies are accepted.
	        if (unclassifiedHoursColumns < 1) {
	        	String mfb1a = bundle.getString("You_must_have_at_least_one");
	            String mfb1b = bundle.getString("You_need_to_add_this_column1");
	            MessageDialog.showError(mfb1a + mfb1b);
	            return false;
	        }
	        return true;
		} else {
			return false;
		}
    }

    @Override
    public void reset() {
    	// Ensure validity conditions are met.
    	if (!distrFieldsEditPanel.save()) {
    		return;
    	}
    	if (!fieldGridEditPanel.applyChanges()) {
    		return;
    	}

	    // Runs before originalPreference is copied into preference.
	    fontsEditPanel.apply();
        // The copies come first and the individual settings are written after them, so the control
        // values written below are what remain in preference.
        preference.copyFrom(originalPreference);
        preference.getGridPreferences(Util.getSandbox()).copyFrom(gridPreferences);
        preference.markChanged();
        // Written after the grid copy, so that copy does not override the checkbox value.
        preference.getGridPreferences(Util.getSandbox()).setShowAll(showDistrTotalsCheck.isSelected());

        int min = 0;
        int max = 0;

    	// On a parse failure this shows a message and returns, and none of the settings below this
    	// point are written.
    	String minTxt = minTotalsField.getText().trim();
        try {
            min = new Integer(minTxt).intValue();
        } catch (NumberFormatException nfe) {
            String errorMsg6 =
            	bundle.getString("You_must_enter_a_value_between4");
            MessageDialog.showMessage(errorMsg6,
            	bundle.getString("Invalid_percentage4"),
            	0);
            return;
        }

        String maxTxt = maxTotalsField.getText().trim();
        try {
            max = new Integer(maxTxt).intValue();
        } catch (NumberFormatException nfe) {
            String errorMsg7 =
            	bundle.getString("You_must_enter_a_value_between5");
            MessageDialog.showMessage(errorMsg7,
            	bundle.getString("Invalid_percentage5"),
            	0);
            return;
        }

        // The use flag and both deviations are stored whether or not the expected totals check is
        // enabled.
        preference.getGridPreferences(Util.getSandbox()).setUseExternalTotals(showExpectedTotalsCheck.isSelected());
        preference.getGridPreferences(Util.getSandbox()).setExpectedTotalsMinDeviation(min);
        preference.getGridPreferences(Util.getSandbox()).setExpectedTotalsMaxDeviation(max);
		// Same guard as when the check box was added, so the corrections setting is only written
		// when the box was shown.
		if (Util.getSandbox().getTimeTrackingObject().getAllowCorrections()) {
	        preference.setIncludeCorrections(showCorrectionsCheck.isSelected());
		}
    	preference.setShowParentTasks(showParentTasksCheck.isSelected());
        preference.setShowSubmittedNoActuals(showSubmittedNoActualsCheck.isSelected());
        preference.setShowSubmittedZeroActuals(showSubmittedZeroActualsCheck.isSelected());
    	preference.setShowOldTasks(showOldTasksCheck.isSelected());
        preference.setShowIntersectTasks(showIntersectTasksCheck.isSelected());
        preference.setShowUnreadNotesTasks(showUnreadNotesCheck.isSelected());
        if ((scopeType == 0)
        	&& Util.getSandbox().getTimeTrackingObject().getAllowUserToIndividuallyModifyTimePreferences()) {
            // Reverses the +1 from attachDialog, e.g. the system-default entry at index 0 stores
            // -1 and entry 3 stores 2.
            preference.setTimeScaleIndex(actualTimeUnitsCombo.getSelectedIndex() - 1);
			int scaleIndex = dateRangeScaleCombo.getSelectedIndex();
			// These indexes must match the order in which fillScaleCombo(…, true) fills
			// the combo: 0 is no override (null), 1 is week, 2 is month, and any later entry is a
			// fiscal scale looked up by its display name.
			if (scaleIndex == 0) {
				preference.setTimeScale((TimeScale)null);
			} else if (scaleIndex == 1) {
				preference.setTimeScale(TimeScale.week);
			} else if (scaleIndex == 2) {
				preference.setTimeScale(TimeScale.month);
			} else {
				// Later entries are matched to the sandbox's fiscal time scales by the entry's
				// display text.
				FiscalTimeScale scale = (FiscalTimeScale)Util.getSandbox()
					.getFiscalTimeScales().getByName(dateRangeScaleCombo.getSelectedItem().toString());
				if (scale == null) {
					// A display name with no matching fiscal scale is reported through
					// Verify.check, and week is stored in its place.
					Verify.check(false,
						"FiscalTimeScale not found.");
					preference.setTimeScale(TimeScale.week);
				} else {
					preference.setTimeScale(scale);
				}
			}
        }
    }

    /**
     * Return the component representation of this plugin.
     *
     * @return a component containing the main panel.
     */
    @Override
    public Component asComponent() {
        return this;
    }

	//======================= UserOptionsDialogPlugin Methods ======================== //
    @Override
    public String getHelpKey(UserOptionsTreeNode node) {
    	// Keeps the node so that later refreshHelpKey calls, triggered by tab switches or option
    	// changes, resolve against the same tree position.
    	treeNode = node;
        return getHelpKey();
    }

	/**
	 * Pushes the current help key to the master dialog; it does nothing until attachDialog has set
	 * the dialog.
	 */
	public void refreshHelpKey() {
		if (masterDialog != null) {
			masterDialog.setHelpPage(getHelpKey());
		}
	}

	public String getHelpKey() {
        // The key depends on two things: which tree branch holds the node (checked against the
        // myWork node first, then the approval node) and which tab component is visible. It
        // returns null without a dialog or node, when the node is under neither branch, or when no
        // case matches, e.g. the Time Tracking tab under approval.
        if (masterDialog != null && treeNode != null) {
        	if (treeNode.isNodeAncestor(masterDialog.myWorkNode)) {
	    		if (tabbedPane.getSelectedComponent() == controlPanel) {
	    			return "dlgOptions.cmpMyWork.modTimesheet.tabControl";
		     	} else if (tabbedPane.getSelectedComponent() == spreadsheetPanel) {
	    			return "dlgOptions.cmpMyWork.modTimesheet.tabSpreadsheet";
	    			} else if (tabbedPane.getSelectedComponent() == distributionPanel) {
		    			return "dlgOptions.cmpMyWork.modTimesheet.tabDistribution";
		     			} else if (tabbedPane.getSelectedComponent() == fontsEditPanel) {
		    			return "dlgOptions.cmpMyWork.modTimesheet.tabSpreadsheetFonts";
		    			} else if (tabbedPane.getSelectedComponent() == timeTrackingPanel) {
		    				return "dlgOptions.cmpMyWork.modTimesheet.tabTimeTrackingOverrides";
		    			}
        	} else if (treeNode.isNodeAncestor(masterDialog.approvalNode)) {
		    	if (tabbedPane.getSelectedComponent() == controlPanel) {
		    		return "dlgOptions.cmpApproval.modTimesheet.tabControl";
				} else if (tabbedPane.getSelectedComponent() == spreadsheetPanel) {
		    		return "dlgOptions.cmpApproval.modTimesheet.tabSpreadsheet";
	    			} else if (tabbedPane.getSelectedComponent() == distributionPanel) {
	    				return "dlgOptions.cmpApproval.modTimesheet.tabDistribution";
	     				} else if (tabbedPane.getSelectedComponent() == fontsEditPanel) {
		    				return "dlgOptions.cmpApproval.modTimesheet.tabSpreadsheetFonts";
		    				}

        	}
        }

        return null;
    }

    /**
     * Creates and returns the provider to use for the timesheet grid field
     * definitions.
     *
     * @param sandbox - The current sandbox.
     * @return The provider to use for the timesheet grid field definitions.
     */
    public static FieldListProvider createColDefFieldProvider(
    	Sandbox sandbox) {
        // Uses the sandbox's field engine iterator, filtered by HasColDefCriteria, as the source
        // of the provider; the constructor uses this provider as the second of the spreadsheet
        // field providers.
        return new ExtIteratorFLP(5,
        	new CriteriaExtIterator(sandbox.getFieldEngine().getFieldIterator(),
        		new HasColDefCriteria()));
    }
}
