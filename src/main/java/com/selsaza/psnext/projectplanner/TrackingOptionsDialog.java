/*
 * Edits a project's tracking options in a dialog: the tracking source, submittal start date,
 * interval and day, early-submit days, and several entry flags. The constructor works in a fixed
 * order. It builds the list of offered modes, lays out the components through buildUi, and loads
 * each control from the project's TrackingOptions. It then sets enable states with
 * updateControlStates and only after that registers itself as listener. actionPerformed routes
 * each event by its source: option changes re-run updateControlStates, the scale combo switches
 * the card panel, and OK parses the start date and writes every control back between a change-list
 * begin and commit. Callers read getFieldData afterwards to learn whether OK saved.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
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

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TrackingOptionsDialog 
	extends ExtJDialog
	implements ActionListener
{

	/**
	 * Static, so every dialog shares it; all labels, titles, combo strings and the invalid-date
	 * notice are looked up from it.
	 */
	public static ResourceBundle bundle = 
		ExtResourceBundle.load("projectplanner.TrackingOptionsDialog");

	/**
	 * Indexed by the options' unit (0, 1, 2). The same strings also name the three cards in
	 * cardPanel, so switching cards needs only the index.
	 */
	private String[] scaleNames = {
		bundle.getString("day_s_"), bundle.getString("week_s_"), 
		bundle.getString("month_s_")   
	};                      

	/**
	 * Parallel to weekdayNumbers and dayRadioButtons: index i is the same weekday in all three,
	 * Sunday first.
	 */
	private BundleString[] dayNames = {
		new BundleString(bundle, "Sunday"),
		new BundleString(bundle, "Monday"),
		new BundleString(bundle, "Tuesday"),
		new BundleString(bundle, "Wednesday"),
		new BundleString(bundle, "Thursday"),
		new BundleString(bundle, "Friday"),
		new BundleString(bundle, "Saturday")
	}; 
	/**
	 * Maps a radio-button index to the Calendar constant stored as the weekly interval day. Since
	 * Calendar.SUNDAY is 1 and SATURDAY is 7, each constant equals its index plus one, which is
	 * why Calendar.FRIDAY - 1 gives index 5.
	 */
	private int[] weekdayNumbers = {
		Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, 
		Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, 
		Calendar.SATURDAY
	}; 

	/**
	 * Set only after OK has committed the options; read through getFieldData.
	 */
	private boolean saved;
	/**
	 * When true, updateControlStates disables the source combo and OK, so nothing can be written
	 * back.
	 */
	private boolean readOnly;
	private Sandbox sandbox;
	private Project project;
	private FieldFormat dateFormat; 

	/**
	 * Mode entries offered in sourceCombo; how many depends on the project's getEg() value (see
	 * constructor).
	 */
	private Vector modes;

	// -1 while no choice was made in the timesheet estimates dialog
	private int timesheetEstimateAction = -1;
	
	private JPanel contentPanel = new JPanel();
	private ExtGridBagLayout rootLayout = new ExtGridBagLayout();
	private ExtJLabel sourceLabel = new ExtJLabel();
	private ExtJComboBox sourceCombo = new ExtJComboBox();
	private ExtJLabel startLabel = new ExtJLabel();
	private ExtJTextField startField = new ExtJTextField();
	private ExtJButton calendarButton = new ExtJButton();
	private JPanel intervalPanel = new JPanel();
	private ExtJLabel countLabel = new ExtJLabel();
	private ExtJComboBox scaleCombo = new ExtJComboBox();
	private ExtJComboBox countCombo = new ExtJComboBox();
	private GridLayout intervalGrid = new GridLayout();
	private JPanel cardPanel = new JPanel();
	private CardLayout cardLayout = new CardLayout();
	private JPanel noneCard = new JPanel();
	/**
	 * Filled in buildUi, so every element is null until it runs; index i matches dayNames[i] and
	 * weekdayNumbers[i].
	 */
	private ExtJRadioButton dayRadioButtons[] = new ExtJRadioButton[7];
	private GridLayout weeklyLayout = new GridLayout();
	private ExtJTitledPanel weeklyPanel = new ExtJTitledPanel();
	private ButtonGroup dayGroup = new ButtonGroup();
	private ExtJTitledPanel monthlyPanel = new ExtJTitledPanel();
	private ExtGridBagLayout monthlyLayout = new ExtGridBagLayout();
	private JPanel monthlyInner = new JPanel();
	private ExtJLabel dayOfMonthLabel = new ExtJLabel();
	private ExtJComboBox dayOfMonthCombo = new ExtJComboBox();
	private ExtJLabel onTheLabel = new ExtJLabel();
	private ExtGridBagLayout innerLayout = new ExtGridBagLayout();
	private JPanel earlyPanel = new JPanel();
	private ExtJLabel daysEarlyLabel = new ExtJLabel();
	private ExtJComboBox earlySubmitCombo = new ExtJComboBox();
	private ExtJLabel submitUptoLabel = new ExtJLabel();
	private ExtGridBagLayout earlyLayout = new ExtGridBagLayout();

	private GridLayout buttonLayout = new GridLayout();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton okButton = new ExtJButton();

	private ExtJCheckBox allowEtcCheck = new ExtJCheckBox();
	private ExtJButton timesheetButton = new ExtJButton();
	private ExtJCheckBox completedDateCheck = new ExtJCheckBox();
	private ExtJCheckBox interpretRemainingCheck = new ExtJCheckBox();
	private ExtJCheckBox actualEffortCheck = new ExtJCheckBox();
	private ExtJCheckBox useEstFinishCheck = new ExtJCheckBox();
	private ExtJCheckBox estStartCheck = new ExtJCheckBox();  
	private ExtJComboBox estStartApplyCombo = new ExtJComboBox();	  
	private ExtJCheckBox actualsFromSourceCheck = new ExtJCheckBox();

	public TrackingOptionsDialog(Sandbox sb, Project proj, boolean ro)
	{
		super(Client.getMainFrame(), 
			TrackingOptionsDialog.bundle, "Tracking_Options", true);

		sandbox = sb;
		project = proj;
		readOnly = ro;
		saved = false;

		// The same format is used to show the start date and to parse it on OK, so what is
		// displayed can be read back; its year has four digits, since a two-digit year reads back
		// within 1980-2079.
		FieldDateData.StyleDateFormat startFormat = new FieldDateData.StyleDateFormat(3, 0, true);
		startFormat.forceFourDigitYear();
		dateFormat = startFormat;


		TrackingOptions options = proj.getTrackingOptions();

		// None (0) is always offered. A getEg() of 1 leaves None alone, 2 adds modes 1 to 3 (four
		// entries), and any other value also adds mode 4 (five entries, the Vector's initial
		// capacity).
		modes = new Vector(5);
		modes.add(new Mode(bundle.getString("None"), 0));     
		if (proj.getEg()!=1)
		{
			modes.add(new Mode(bundle.getString("Assignment_Timesheet"), 1));
			modes.add(new Mode(bundle.getString("Assignment_List"), 2));
			modes.add(new Mode(bundle.getString("Managed_Task_List"), 3));
			if (proj.getEg()!=2)
			{
				modes.add(new Mode(bundle.getString("Multistage_Tracking"), 4));
			}
		}

		// buildUi creates dayRadioButtons, so it must run before they are selected below; an
		// exception from it is reported, not thrown.
		try
		{
			buildUi();

			startField.setText(FieldDateData.formatDate(sandbox.getDateContext(), options.getStartDate(), dateFormat));

			pack();
		}
		catch(Exception e)
		{
			ErrorProcessing.reportWithContext(e,
				"Initialization error in TrackingOptionsDialog");
		}

		// The unit indexes scaleNames, whose strings are the card names: unit 1 shows weeklyPanel,
		// unit 2 monthlyPanel, and unit 0 the empty noneCard.
		cardLayout.show(cardPanel, scaleNames[options.getUnit() ]);

		completedDateCheck.setSelected(options.isCompletedDateEntry());

		sourceCombo.setModel(new DefaultComboBoxModel(modes));
		// Vector.indexOf calls equals on the probe, whose mode is not -99, so entries match by
		// mode number. A stored mode the project does not offer, such as 4 when getEg() is 2,
		// gives -1, and Math.max turns that into index 0, None.
		sourceCombo.setSelectedIndex(Math.max(modes.indexOf(new Mode(null, options.getTrackingMode())), 0));

		countCombo.setModel(new DefaultComboBoxModel(createNumberList(90, true)));
		// countCombo holds 1..90, so the index is the count minus one: a stored count of 2 selects
		// index 1. OK adds the one back.
		countCombo.setSelectedIndex(options.getIntervalCount()-1);

		scaleCombo.setModel(new DefaultComboBoxModel(scaleNames));
		scaleCombo.setSelectedIndex(options.getUnit());

		// weekly submittals
		if (options.getUnit() == 1) {
			// Selects the button whose Calendar constant equals the stored day; if none matches,
			// no weekday button is selected.
			for (int i = 0; i < 7; i++) {
				if (options.getIntervalDay() == weekdayNumbers[i]) {
					dayRadioButtons[i].setSelected(true);
					break;
				}
			}
		}
		else 
		{
			// For any other unit the weekly choice defaults to Friday: Calendar.FRIDAY is 6,
			// giving index 5.
			dayRadioButtons[Calendar.FRIDAY - 1].setSelected(true);
		}

		dayOfMonthCombo.setModel(new DefaultComboBoxModel(createNumberList(31, true)));
		// monthly submittals
		if (options.getUnit() == 2) 
		{
			// The combo holds 1..31, so day 15 selects index 14.
			dayOfMonthCombo.setSelectedIndex(options.getIntervalDay() - 1);
		}
		else 
		{
			// Any other unit defaults to the 1st.
			dayOfMonthCombo.setSelectedIndex(0);
		}

		earlySubmitCombo.setModel(new DefaultComboBoxModel(createNumberList(90, false)));
		// earlySubmitCombo holds 0..89, so its index equals the number of days.
		earlySubmitCombo.setSelectedIndex(options.getEarlySubmitDays());

		allowEtcCheck.setSelected(options.isAllowTimesheetRemaining());
		interpretRemainingCheck.setSelected(options.isInterpretRemaining());
		actualEffortCheck.setSelected(options.isAllowActualEffort());
		estStartCheck.setSelected(options.isAllowEstimatedStart());
		useEstFinishCheck.setSelected(options.isUseEstimatedFinish());
		// Index 0 is the primary date field, index 1 the secondary. A stored value of 21 selects 0
		// and any other value selects 1; OK writes back 21 or 22.
		estStartApplyCombo.addItem(sandbox.getTaskFields().primaryDateField.getName());
		estStartApplyCombo.addItem(sandbox.getTaskFields().secondaryDateField.getName());
		if (options.getEstimatedStartApplyTo()==21)
		{
			estStartApplyCombo.setSelectedIndex(0);
		}
		else
		{
			estStartApplyCombo.setSelectedIndex(1);
		}
		actualsFromSourceCheck.setSelected(options.isActualsFromSource());

		// Must come after sourceCombo's model is set, since it casts the selected item to Mode and
		// reads its number.
		updateControlStates();   

		// Listeners are added only after every control is loaded. JComboBox fires action events on
		// setSelectedIndex, so the selections above never reach actionPerformed.
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);

		sourceCombo.addActionListener(this);
		scaleCombo.addActionListener(this);
		calendarButton.addActionListener(this);
		timesheetButton.addActionListener(this);
		allowEtcCheck.addActionListener(this);
		actualEffortCheck.addActionListener(this);
		useEstFinishCheck.addActionListener(this);
		estStartCheck.addActionListener(this);    
		estStartApplyCombo.addActionListener(this);    
	}

	/**
	 * Derives each control's enabled state from readOnly, the selected Mode and a few check boxes,
	 * and in some modes also its value. It runs once at start-up and again whenever the source or
	 * one of four checks changes.
	 */
	private void updateControlStates()
	{
		if (readOnly)
		{
			sourceCombo.setEnabled(false);
			okButton.setEnabled(false);
		}

		boolean mainCategoryEnabled;
		Mode currentMode = (Mode)sourceCombo.getSelectedItem();

		// Mode 0 (None) disables every submittal control and the actuals-from-source check;
		// read-only disables them whatever the mode.
		mainCategoryEnabled = ! readOnly && currentMode.getMode() != 0;

		boolean etcEnabled;

		startLabel.setEnabled(mainCategoryEnabled);
		startField.setEnabled(mainCategoryEnabled);
		calendarButton.setEnabled(mainCategoryEnabled);

		countLabel.setEnabled(mainCategoryEnabled);
		scaleCombo.setEnabled(mainCategoryEnabled);

		countCombo.setEnabled(mainCategoryEnabled);

		daysEarlyLabel.setEnabled(mainCategoryEnabled);
		earlySubmitCombo.setEnabled(mainCategoryEnabled);
		submitUptoLabel.setEnabled(mainCategoryEnabled);

		for (int i = 0; i < 7; i++)
		{
			dayRadioButtons[i].setEnabled(mainCategoryEnabled);
		}
		dayOfMonthLabel.setEnabled(mainCategoryEnabled);
		dayOfMonthCombo.setEnabled(mainCategoryEnabled);

		onTheLabel.setEnabled(mainCategoryEnabled);

		actualsFromSourceCheck.setEnabled(mainCategoryEnabled);

		// Remaining-estimate entry on timesheets is enabled only in mode 1, and its button further
		// needs that check ticked.
		etcEnabled = ! readOnly && currentMode.getMode() == 1;
		allowEtcCheck.setEnabled(etcEnabled);
		timesheetButton.setEnabled(etcEnabled && allowEtcCheck.isSelected());

		// Mode 4 alone enables completed-date entry and switches the early-submit row to its other
		// label text.
		boolean isCompletedModeEnabled = !readOnly && currentMode.getMode() == 4;
		completedDateCheck.setEnabled(isCompletedModeEnabled);
		if(isCompletedModeEnabled) {
			submitUptoLabel.setBundleText(bundle, "Tasks_may_be_started_up_to");
		}
		else {
			submitUptoLabel.setBundleText(bundle, "Data_may_be_submitted_upto");
		}
			
		// Mode 1 forces values as well as enable states: actual effort on, estimated finish and
		// estimated start off. OK reads the check states, so saving in mode 1 stores those three
		// values.
		if (currentMode.getMode()==1)
		{
			actualEffortCheck.setEnabled(false);
			actualEffortCheck.setSelected(true);
			useEstFinishCheck.setEnabled(false);
			useEstFinishCheck.setSelected(false);
			estStartCheck.setSelected(false);
			estStartCheck.setEnabled(false);
			estStartApplyCombo.setEnabled(false);
			interpretRemainingCheck.setEnabled(mainCategoryEnabled);
		}
		else
		{
			// Mode 4 clears and locks actual effort. Other modes keep its value and enable it
			// along with the main category.
			if(isCompletedModeEnabled) {
				actualEffortCheck.setSelected(false);
				actualEffortCheck.setEnabled(false);
			}
			else {
				actualEffortCheck.setEnabled(mainCategoryEnabled);
			}
			useEstFinishCheck.setEnabled(mainCategoryEnabled);

			estStartCheck.setEnabled(mainCategoryEnabled);
			// The apply-to combo is enabled only while estimated start is ticked.
			estStartApplyCombo.setEnabled(mainCategoryEnabled && estStartCheck.isSelected());

			// A ticked estimated-finish check disables interpreting the remaining estimate; that
			// check's value is kept, not cleared, and OK still saves it.
			interpretRemainingCheck.setEnabled(mainCategoryEnabled && !useEstFinishCheck.isSelected());
		}
	}

	/**
	 * Creates the day radio buttons and assembles all panels, setting names and texts but no
	 * values; the constructor loads values afterwards.
	 */
	private void buildUi()
		throws Exception
	{
		// setName gives each control a fixed component name, separate from the bundle text it
		// displays.
		this.setName("dlgTrackingOptions");
		sourceCombo.setName("cbTrackingSource");
		calendarButton.setBundleName(bundle, "btnSubmitStart");
		startField.setName("tfStart");
		scaleCombo.setBundle(bundle, "cbIntervalScale");
		countCombo.setName("cbIntervalCount");
		dayOfMonthCombo.setName("cbDayOfMonth");
		earlySubmitCombo.setName("cbEarlySubmit");
		allowEtcCheck.setName("cballowETC");
		completedDateCheck.setName("chkCompDateEntry");
		interpretRemainingCheck.setName("chkIntRemainingDur");
		actualEffortCheck.setName("chkAllowActEffortEntry");  
		useEstFinishCheck.setName("chkUseEstFinish");  
		estStartCheck.setName("chkAllowEstStart");
		estStartApplyCombo.setBundle(bundle, "cbEstStartApplyTo");
		actualsFromSourceCheck.setName("btnActualsFromSource");
		helpButton.setName("btnHelp");
		cancelButton.setName("btnCancel");
		okButton.setName("btnOk");
		timesheetButton.setName("btnTimesheetEst&Publish");
	
		sourceLabel.setBundleText(bundle, "Tracking_Source_");  
		sourceLabel.setLabelFor(sourceCombo);
		JPanel sourcePanel = new JPanel();
		sourcePanel.setLayout(new BorderLayout(6,0));
		sourcePanel.add(sourceLabel, BorderLayout.WEST);
		sourcePanel.add(sourceCombo, BorderLayout.CENTER);

		dayOfMonthLabel.setBundleText(bundle, "day_of_the_month");
		onTheLabel.setBundleText(bundle, "On_the");
		onTheLabel.setLabelFor(dayOfMonthCombo);

		monthlyInner.setLayout(innerLayout);

		earlyPanel.setLayout(earlyLayout);
		daysEarlyLabel.setBundleText(bundle, "days_early");

		submitUptoLabel.setBundleText(bundle, "Data_may_be_submitted_upto");
		submitUptoLabel.setLabelFor(earlySubmitCombo);
		// Position comes from gridx, not from the order of add: the label is in column 0, the
		// combo in 1 and the days-early label in 2.
		earlyPanel.add(submitUptoLabel, new GridBagConstraints(0,0,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		earlyPanel.add(daysEarlyLabel, new GridBagConstraints(2,0,1,1,1.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		earlyPanel.add(earlySubmitCombo, new GridBagConstraints(1,0,1,1,1.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		startLabel.setBundleText(bundle, "Submittal_Start_Date_");      
		startLabel.setLabelFor(startField);

		startField.setText("");
		calendarButton.setMargin(new Insets(0, 0, 0, 0));
		calendarButton.setIcon(ImageUtil.loadIcon("calendar.png"));

		countLabel.setBundleText(bundle, "Submittals_required_every");
		countLabel.setLabelFor(countCombo);

		intervalGrid.setColumns(2);
		intervalGrid.setHgap(12);
		intervalPanel.setLayout(intervalGrid);
		intervalPanel.add(countCombo, null);
		intervalPanel.add(scaleCombo, null); 

		// A 3x3 grid holds the seven weekday buttons, leaving two cells empty.
		weeklyLayout.setColumns(3);
		weeklyLayout.setHgap(12);
		weeklyLayout.setRows(3);

		for (int i=0;i<7;i++)
		{
			dayRadioButtons[i]= new ExtJRadioButton(dayNames[i]);
			// All seven share dayGroup, so selecting one deselects the others.
			dayGroup.add(dayRadioButtons[i]);
			weeklyPanel.add(dayRadioButtons[i]);
		}

		weeklyPanel.setLayout(weeklyLayout); 
		weeklyPanel.setCompoundTitle(bundle, "Weekly_occurences");

		// Names follow array indices; Calendar.FRIDAY - 1 and Calendar.SATURDAY - 1 are 5 and 6.
		dayRadioButtons[0].setName("rbDay0");
		dayRadioButtons[1].setName("rbDay1");
		dayRadioButtons[2].setName("rbDay2");
		dayRadioButtons[3].setName("rbDay3");
		dayRadioButtons[4].setName("rbDay4");
		dayRadioButtons[Calendar.FRIDAY - 1].setName("rbDay5");
		dayRadioButtons[Calendar.SATURDAY - 1].setName("rbDay6");
		

		monthlyInner.add(onTheLabel, new GridBagConstraints(0,0,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		monthlyInner.add(dayOfMonthCombo, new GridBagConstraints(1,0,1,1,1.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		monthlyInner.add(dayOfMonthLabel, new GridBagConstraints(2,0,1,1,1.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));


		monthlyPanel.setLayout(monthlyLayout);
		monthlyPanel.setCompoundTitle(bundle, "Monthly_occurrences");
		monthlyPanel.add(monthlyInner, new GridBagConstraints(0,0,1,1,1.0,1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


		cardPanel.setLayout(cardLayout);
		// Card names are the scaleNames strings, so cardLayout.show(cardPanel, scaleNames[i])
		// picks the card for unit i.
		cardPanel.add(noneCard, scaleNames[0]);
		cardPanel.add(weeklyPanel, scaleNames[1]);
		cardPanel.add(monthlyPanel, scaleNames[2]);

		ExtJTitledPanel submittalsPanel = new ExtJTitledPanel();
		submittalsPanel.setLayout(new ExtGridBagLayout());
		submittalsPanel.setCompoundTitle(bundle, "Submittals");

		// Rows start at 1; row 0 holds nothing, so GridBagLayout gives it no height.
		submittalsPanel.add(startLabel, new GridBagConstraints(0,1,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		submittalsPanel.add(startField, new GridBagConstraints(1,1,1,1,1.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
		submittalsPanel.add(calendarButton, new GridBagConstraints(2,1,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));

		submittalsPanel.add(countLabel, new GridBagConstraints(0,2,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		submittalsPanel.add(intervalPanel, new GridBagConstraints(1,2,2,1,1.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		// The card area spans all three columns and takes the panel's spare space in both
		// directions.
		submittalsPanel.add(cardPanel, new GridBagConstraints(0,3,3,1,1.0,1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		submittalsPanel.add(earlyPanel, new GridBagConstraints(0,4,3,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


		timesheetButton.setBundleText(bundle, "Timesheet_Estimates_and_Publishing_");

		actualsFromSourceCheck.setTextFromBundle(bundle, "ActsFromTrackSource");

		allowEtcCheck.setTextFromBundle(bundle, "Allow_timesheet_remaining");    

		completedDateCheck.setTextFromBundle(bundle, "Allow_Completed_Date_entry");    

		interpretRemainingCheck.setTextFromBundle(bundle, "Interpret_Remaining_Estimate");  

		actualEffortCheck.setTextFromBundle(bundle, "Allow_Actual_Effort_entry");  

		estStartCheck.setTextFromBundle(bundle, "Allow_Estimated_Start_entry_");  

		useEstFinishCheck.setTextFromBundle(bundle, "Use_Estimated_Finish_instead");  


		JPanel estStartPanel = new JPanel();
		estStartPanel.setLayout(new BorderLayout(6,0));
		estStartPanel.add(estStartCheck, BorderLayout.WEST);
		estStartPanel.add(estStartApplyCombo, BorderLayout.CENTER);

		JPanel timesheetPanel = new JPanel();
		timesheetPanel.setLayout(new BorderLayout(6,0));
		timesheetPanel.add(allowEtcCheck, BorderLayout.WEST);
		timesheetPanel.add(timesheetButton, BorderLayout.CENTER);

		JPanel optionsPanel = new JPanel();
		optionsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(3, 6, 6, 6)));
		// Seven rows, one for each item added below.
		optionsPanel.setLayout(new GridLayout(7, 1, 0, 3));
		optionsPanel.add(actualsFromSourceCheck);
		optionsPanel.add(interpretRemainingCheck);
		optionsPanel.add(actualEffortCheck);
		optionsPanel.add(estStartPanel);
		optionsPanel.add(useEstFinishCheck);
		optionsPanel.add(timesheetPanel);
		optionsPanel.add(completedDateCheck);

	
		okButton.setBundleText(bundle, "OK");
		cancelButton.setBundleText(bundle, "Cancel"); 
		helpButton.setBundleText(bundle, "Help");   

		// Pressing Enter in the dialog activates OK.
		this.getRootPane().setDefaultButton(okButton);

		buttonPanel.setLayout(buttonLayout);
		buttonLayout.setHgap(12);

		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		this.getContentPane().add(contentPanel);

		contentPanel.setLayout(rootLayout);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

		contentPanel.add(sourcePanel, new GridBagConstraints(0,0,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		contentPanel.add(submittalsPanel, new GridBagConstraints(0,1,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		contentPanel.add(optionsPanel, new GridBagConstraints(0,2,1,1,0.0,0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		contentPanel.add(buttonPanel, new GridBagConstraints(0,3,1,1,1.0,0.0
			,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

	}



	/**
	 * Dispatches on the event source, checking sourceCombo first and then each other control in
	 * turn.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==sourceCombo)
		{
			updateControlStates();
		}
		else
		{
			if (e.getSource() == scaleCombo)
			{
				// Only the visible card changes here; the stored unit is updated on OK.
				cardLayout.show(cardPanel, scaleNames[scaleCombo.getSelectedIndex()]);
			}
			else
			{
				if (e.getSource() == calendarButton)
				{
					// The calendar opens on the date currently typed. Only a non-null result
					// replaces the field; otherwise the text stays as it was.
					CalendarDialog cdlg = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(), startField.getText());
					cdlg.show();
					if (cdlg.getFormattedDate()!=null)
					{
						startField.setText(cdlg.getFormattedDate());
					}
				}
				else
				{
					if (e.getSource() == okButton)
					{
						String[] dateArgs;

						// Receives the start date parsed from startField.
						FieldDateData endDate = new FieldDateData(sandbox);

						TrackingOptions options = project.getTrackingOptions();

						// Parses with dateFormat, the same format used to display the date. Text
						// that does not parse fully leaves the options untouched and the dialog
						// open.
						if (endDate.parsesFully(startField.getText(), dateFormat))
						{
							// Every setter below runs between begin and commit on the sandbox
							// change list, and enableTrackingUndo runs before the first of them.
							project.getSandbox().getChangeList().begin("Edit_Tracking_Options", 
								102);
							project.enableTrackingUndo();

							options.setCompletedDateEntry
								(completedDateCheck.isSelected());
							options.setInterpretRemaining
								(interpretRemainingCheck.isSelected());
							options.setTrackingMode
								(((Mode)sourceCombo.getSelectedItem()).getMode());

							options.setStartDate(endDate.getLongValue());
							// Adds back the one taken off on load: index 0 is a count of 1.
							options.setIntervalCount(countCombo.getSelectedIndex()+1);
							options.setIntervalScale(scaleCombo.getSelectedIndex());
						
							options.setAllowActualEffort(actualEffortCheck.isSelected());
							options.setUseEstimatedFinish(useEstFinishCheck.isSelected());
							options.setAllowEstimatedStart(estStartCheck.isSelected());
							// Index 0 (primary date field) stores 21, index 1 stores 22.
							if (estStartApplyCombo.getSelectedIndex()==0)
							{
								options.setEstimatedStartApplyTo(21); 
							}
							else
							{
								options.setEstimatedStartApplyTo(22);
							}


							// getUnit is read after setIntervalScale has run. Unit 1 stores the
							// selected button's Calendar constant (Friday gives Calendar.FRIDAY),
							// unit 2 stores the combo index plus one (index 14 gives day 15), and
							// any other unit stores 0.
							if (options.getUnit() == 1) {
								for (int i = 0; i < 7; i++) {
									if (dayRadioButtons[i].isSelected()) {
										options.setDayOfMonth(weekdayNumbers[i]);
										break;
									}
								}
							}
							else if (options.getUnit() == 2) {
								options.setDayOfMonth(dayOfMonthCombo.getSelectedIndex() + 1);
							}
							else {
								options.setDayOfMonth(0);
							}

							// The list starts at 0, so the index is the number of days.
							options.setEarlySubmitDays(earlySubmitCombo.getSelectedIndex());
							options.setAllowTimesheetRemaining(allowEtcCheck.isSelected());
							// A value of -1 means the timesheet choice dialog was never answered,
							// so the stored action is kept.
							if (timesheetEstimateAction!=-1)
							{
								options.setTimesheetEstimateAction(timesheetEstimateAction);
							}
							options.setActualsFromSource(actualsFromSourceCheck.isSelected());

							project.getSandbox().getChangeList().commit(); 

							// saved is set only here, after commit, so getFieldData reports true
							// only for a completed OK.
							saved = true;

							this.dispose();
						}
						else
						{
							dateArgs = new String[1];
							dateArgs[0] = startField.getText();

							MessageDialog.showNotice(TrackingOptionsDialog.bundle, "Value_0_is_not_a_valid_date_", dateArgs); 

							// After a rejected date the field is reset to the stored start date
							// and the dialog stays open for another try.
							startField.setText(FieldDateData.formatDate(sandbox.getDateContext(), options.getStartDate(), dateFormat));						

						}
					}
					else
					{
						if (e.getSource() == cancelButton)
						{
							// Closes without touching the options; saved stays false.
							this.dispose();
						}
						else
						{
							if (e.getSource() == helpButton)
							{ 
								openHelp("dlgTrackingOptions.html"); 
							}
							else  
							{
								if (e.getSource() == timesheetButton)
								{
									// Only records a choice in timesheetEstimateAction; the
									// options themselves change on OK.
									TrackingOptions options = project.getTrackingOptions();

									String[] values = new String[3];
									values[0] = bundle.getString("Keep_all_Timesheet_estimates_");
									values[1] = bundle.getString("Clear_all_Timesheet_estimates_");
									values[2] = bundle.getString("Clear_Timesheet_estimates");
									// The pending choice, or else the stored action, indexes values
									// as the initial choice, so
									// it must be 0..2.
									String action = (String)JOptionPane.showInputDialog(	
										this, 
										bundle.getString("When_the_project_is_published_") + 
										bundle.getString("Remaining_Estimate_entries") + 
										bundle.getString("clear_all_estimates_or_clear") + 
										bundle.getString("has_been_updated_since_you"), 
										bundle.getString("Remaining_Estimates_and_Publishing"),
										JOptionPane.PLAIN_MESSAGE, 
										null, 
										values, 
										values[timesheetEstimateAction != -1 ? timesheetEstimateAction : options.getTimesheetEstimateAction()]);
									
									// showInputDialog returns null on cancel, which keeps any
									// earlier choice. Otherwise the chosen string is matched back
									// to its position, so picking values[1] sets the action to 1.
									if (action!=null && action.length()>0)
									{
										for (int i=0;i<3;i++)
										{
											if (action.compareTo(values[i])==0)
											{
												timesheetEstimateAction = i;
												break;
											}
										}                        
									}
								}
								else  if (e.getSource() == allowEtcCheck)
								{
									// These four checks decide other controls' states, so the
									// states are recomputed.
									updateControlStates();
								}
								else  if (e.getSource() == useEstFinishCheck)
								{
									updateControlStates();
								}
								else  if (e.getSource() == actualEffortCheck)
								{
									updateControlStates();
								}
								else  if (e.getSource() == estStartCheck)
								{
									updateControlStates();
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Returns max consecutive Integers starting at 1 or 0: (31, true) gives 1..31 and (90, false)
	 * gives 0..89. That is why combo index and value differ by the start value.
	 */
	private Integer[] createNumberList(int max, boolean startAtOne) {

		Integer[] numbers = new Integer[max];

		int start = 0;

		if (startAtOne) {
			start = 1;
		}

		for (int i = 0; i < max; i++) {
			numbers[i] = new Integer(start++);
		}

		return numbers;
	}

	/**
	 * True only after OK has committed the options; false after Cancel, after closing the window,
	 * or while a date was rejected.
	 */
	public boolean getFieldData() {
		return saved;
	}

	/**
	 * Combo entry pairing a displayed title with a tracking-mode number; toString supplies the
	 * text that JComboBox shows.
	 */
	static class Mode {
		public String title;
		public int mode;

		public Mode(String title, int mode) {
			this.title = title;
			this.mode = mode;
		}

		public int getMode() {
			return mode;
		}

		@Override
		public String toString() {
			return title;
		}

		@Override
		public boolean equals(Object object) {
			// Only the receiver's mode decides between comparing numbers and comparing titles; an
			// argument that is not a Mode never matches.
			if (object instanceof Mode) {
				// -99 compares by title instead of mode
				if (mode == -99) {
					return title.equalsIgnoreCase(((Mode)object).title);
				}
				else {
					return mode == ((Mode)object).mode;
				}
			}

			return false;
		}
	}
}
