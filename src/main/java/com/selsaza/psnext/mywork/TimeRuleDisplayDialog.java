/*
 * Evaluates a person's timesheet effort against time entry rule sets week by week and shows the
 * resulting HTML reports in a modal dialog. The static evaluate methods first pick the default or
 * override rule set and align the requested dates to whole timesheet weeks. For each limit period
 * they then total worked hours or days and compare the totals with each rule's minimum and maximum
 * limits, building one full report and one violations-only report through
 * ruleViolationTextFlagged. Each evaluation returns one TimeRuleViolations record per person. The
 * dialog takes a list of such records, lets the user step through them with a combo box and
 * wrapping arrow buttons, switches between the summary and detail text with a checkbox, and keeps
 * the button used to close it as a result code for getFieldData.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldWorkLimitData;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.TimeRuleItem;
import com.selsaza.psnext.setup.TimeRuleSetItem;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Dialog that displays time entry rule evaluation results.
 */
public class TimeRuleDisplayDialog extends ExtJDialog {
    /**
     * Supplies the dialog labels and every heading and message string that the static report
     * builders join into their text.
     */
    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.TimeRuleDisplayDialog");
    
    private static Log log = Log.getLoggerFor(TimeRuleDisplayDialog.class);

    public JPanel mainPanel = new JPanel();
    public JPanel buttonPanel = new JPanel();;
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton noButton = new ExtJButton();
    public ExtJButton cancelButton = new ExtJButton();
    private GridLayout buttonLayout = new GridLayout();
    private Border emptyBorder;

    private ExtJButton helpButton = new ExtJButton();

    private ExtJTitledPanel rulesPanel = new ExtJTitledPanel();

    public ExtGridBagLayout mainLayout = new ExtGridBagLayout();

    public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    private JScrollPane resultsScroll = new JScrollPane();
    private JEditorPane resultsPane = new JEditorPane();

    private ImageIcon forwardIcon;
    private ImageIcon backIcon;
    private ExtJLabel resourceLabel = new ExtJLabel();
    private ActionListener comboListener;
    private ExtJComboBox resultsCombo = new ExtJComboBox();
    private ExtJButton nextButton = new ExtJButton();
    private ExtJButton previousButton = new ExtJButton();
    private JPanel navPanel = new JPanel();
    /**
     * Records shown by the dialog, kept in the same order as the combo items, so that a combo
     * index also indexes this list.
     */
    private Vector violationsList;
    /**
     * Index of the record currently shown. The constructor reads that element directly, so the
     * index must be valid for the list.
     */
    private int currentIndex;
    
    private boolean violationsOnly;  // Display violations only if true, false means display all the rule results.
	/**
	 * Record whose text is in the results pane; the checkbox handler reads its detail or summary
	 * text from here.
	 */
	private TimeRuleViolations currentViolations;
    
    /**
     * One of the modes listed on the constructor; it decides which close buttons are added and
     * whether the first button reads Yes or OK.
     */
    private int buttonMode;
    private int result; // 0 = Ok, 1 = No, 2 = Cancel
    private ExtJCheckBox violationsOnlyCheck = new ExtJCheckBox();
    private ExtGridBagLayout rulesLayout = new ExtGridBagLayout();
        
    
    /**
     * buttonMode's:
     * -1 for nothing, just Ok buttton
     * 0 for Yes/No
     * 1 for Yes/No/Cancel
     * 2 for Ok/Cancel
     * 
     * @param violationsList The list of evaluate time rule records to display
     * @param index which record should be displayed when opened
     * @param buttonMode Which mode the dialog should show
     * @param boolPrefInitialCheckboxValue Value of the "violations only" checkbox
     * @param parent not used
     */
    public TimeRuleDisplayDialog(Vector violationsList, int index, int buttonMode, boolean boolPrefInitialCheckboxValue, int parent) {
        // Modal dialog owned by the client main frame; the title is set below from the bundle
        // instead of here.
        super(Client.getMainFrame(), "", true);
        
        this.violationsList = violationsList;
        this.currentIndex = index;
        // Throws if index is out of range for the list, so an empty list cannot be shown.
        this.currentViolations = (TimeRuleViolations)this.violationsList.get(currentIndex);
        this.violationsOnly = boolPrefInitialCheckboxValue;

        this.buttonMode = buttonMode;
        this.setBundleTitle(resourceBundle, "Time_Entry_Rule_Display");

        // A failure while building the components is reported, and the dialog is still created,
        // possibly only partly filled.
        try {
            this.initComponents();
        } catch (Exception exception) {
            ErrorProcessing.reportWithContext(exception, "Initialization error in TimeRuleDisplayDialog");
        }
        
        // Runs after initComponents, which sets 800 by 400, so this size is the one in effect when
        // the dialog is shown.
        setSize(600, 350);
    }

    /**
     * @return the button chosen to close the dialog: 0 = Ok/Yes, 1 = No, 2 = Cancel
     */
    public int getFieldData() {
    	// result keeps its initial 0 until onOk, onNo or onCancel sets it, so a dialog closed any
    	// other way reads as 0.
    	return result;
    }
    
    /**
     * Constructs and initializes the GUI components
     * 
     * @throws Exception implementation allows for.
     */
    private void initComponents() throws Exception {
        setName("dlgTimeRuleDisplay");
        resultsPane.setName("textpaneResults");
        resultsCombo.setName("cbCurRes");

        emptyBorder = BorderFactory.createEmptyBorder();

        forwardIcon = ImageUtil.loadIcon("forward.png");
        backIcon = ImageUtil.loadIcon("back.png");
        
        // Build up the previous button
        previousButton.setHighlighted(true);
        previousButton.setIcon(backIcon);
        previousButton.setMargin(new Insets(2, 2, 2, 2));
        previousButton.setMaximumSize(new Dimension(24, 24));
        previousButton.setMinimumSize(new Dimension(24, 24));
        previousButton.setPreferredSize(new Dimension(24, 24));
        previousButton.setFocusPainted(false);
        // The arrow buttons and the combo go through the static onPreviousClicked, onNextClicked
        // and onSelectionClicked helpers, which call the private navigation handlers of this
        // dialog.
        previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPreviousClicked(TimeRuleDisplayDialog.this, e);
            }
        });
        
        
        // Build up the next button
        nextButton.setHighlighted(true);
        nextButton.setIcon(forwardIcon);
        nextButton.setMargin(new Insets(2, 2, 2, 2));
        nextButton.setMnemonic('0');
        nextButton.setMaximumSize(new Dimension(24, 24));
        nextButton.setMinimumSize(new Dimension(24, 24));
        nextButton.setPreferredSize(new Dimension(24, 24));
        nextButton.setFocusPainted(false);
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onNextClicked(TimeRuleDisplayDialog.this, e);
            }
        });
        
        // Build up the resource label
        resourceLabel.setBundleText(resourceBundle, "Resource_");
        resourceLabel.setLabelFor(resultsCombo);

        // Build up the results dropdown combo box
        comboListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSelectionClicked(TimeRuleDisplayDialog.this, e);
            }
        };

        resultsCombo.addActionListener(comboListener);
        resultsCombo.setMinimumSize(new Dimension(150, 24));
        resultsCombo.setPreferredSize(new Dimension(150, 24));
        resultsCombo.setMaximumSize(new Dimension(150, 24));
        // The custom renderer draws each record with an icon for its violation state and the
        // person's name.
        ComboBoxRenderer renderer = new ComboBoxRenderer();
        resultsCombo.setRenderer(renderer);

        // Combo and button panel
        navPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
       
        // Violations Only checkbox
        violationsOnlyCheck.setTextFromBundle(resourceBundle, "Violations_only");
        // Toggling swaps the pane between the detail text and the summary text of the current
        // record.
        violationsOnlyCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                onViolationsOnlyToggled(e);
            }
        });
        violationsOnlyCheck.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onStateChanged(e);
            }
        });
        
        // Rule selection panel
        rulesPanel.setTitleFromBundle(resourceBundle, "Rules_Display");
        rulesPanel.setMinimumSize(new Dimension(300, 89));
        rulesPanel.setPreferredSize(new Dimension(300, 98));
        rulesPanel.setLayout(rulesLayout);
        navPanel.add(resourceLabel);
        navPanel.add(previousButton);
        navPanel.add(resultsCombo);
        navPanel.add(nextButton);
        previousButton.enableHoverEffect();
        nextButton.enableHoverEffect();

        // 
        // Dialog main panel
        //
        getContentPane().setLayout(new ExtGridBagLayout());

        // 
        // OK button 
        //
        okButton.setBundleText(resourceBundle, "Yes");
        // Modes 2 and -1 label the first button OK instead of Yes; in every mode it sets result 0.
        if ((this.buttonMode == 2) || (this.buttonMode == -1))
            okButton.setBundleText(resourceBundle, "OK");
        // Pressing Enter in the dialog triggers this button, which closes the dialog with result
        // 0.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });

        //
        // No button 
        //
        noButton.setHorizontalAlignment(SwingConstants.RIGHT);
        noButton.setBundleText(resourceBundle, "No");
        noButton.setHorizontalTextPosition(SwingConstants.CENTER);
        noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onNo(e);
            }
        });

        //
        // Cancel button 
        //
        cancelButton.setHorizontalAlignment(SwingConstants.RIGHT);
        cancelButton.setBundleText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });

        //
        // Build button panel 
        //
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setBorder(emptyBorder);

        //
        // Help button 
        //
        helpButton.setBundleText(resourceBundle, "Help");

        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onHelp(e);
            }
        });

        //
        // Build main panel
        //
        mainPanel.setLayout(contentLayout);

        //
        // Results text pane
        //
        Font font = new Font("Monospaced", Font.PLAIN, 12);
        resultsPane.setFont(font);
        resultsPane.setContentType("text/html");
        // The HTML kit is needed because the report strings are joined with HTML tags such as BR
        // and font; the pane is read-only.
        HTMLEditorKit kit = new HTMLEditorKit();
        resultsPane.setEditorKit(kit);
        resultsPane.setEditable(false);
        resultsPane.setMargin(new Insets(6, 6, 6, 6));
        resultsScroll.getViewport().add( resultsPane );

        buttonLayout.setHgap(5);

        // The report takes all spare space in the rules panel, and the checkbox sits below it
        // without stretching.
        rulesPanel.add(resultsScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        rulesPanel.add(violationsOnlyCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
        
        this.getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(12, 12, 0, 12), 0, 0));
        this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 12, 12), 0, 0));
        buttonPanel.add(okButton, null);

        // Mode 0 and Mode 1 have a "No" button
        if ((this.buttonMode == 0) || (this.buttonMode == 1)) {
            buttonPanel.add(noButton, null);
        }

        // Mode 2 and Mode 1 have a "Cancel" button
        if ((this.buttonMode == 2) || (this.buttonMode == 1)) {
            buttonPanel.add(cancelButton, null);
        }

        // Every mode has a help button
        buttonPanel.add(helpButton, null);

        mainPanel.add(navPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 6, 0, 6), 150, 0));

        mainPanel.add(rulesPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(6, 0, 0, 0), 40, 6));
     
        
        // Display the violations
        setViolations( violationsList, currentIndex );
        // Selecting the checkbox fires the item listener and switches to the detail text; setting
        // it to false leaves it unchanged, so the summary stays.
        violationsOnlyCheck.setSelected(this.violationsOnly);

        this.setSize(800, 400);

    }
    
    /**
     * This function shows the dialog.
     */
    @Override
    public void show() {
        // The dialog is modal, so this call blocks until a button handler disposes the dialog.
        super.show();
    }
        

    /**
     * Replaces the displayed text, or clears it when the text is null.
     * 
     * @param text as a string message to be displayed
     * @param attrib not used
     */
    public void insertText(String text, AttributeSet attrib) {
        try {
            if (text != null) {
                resultsPane.setText(text);
            } else {
               // Null text clears the document instead of calling setText with null.
               resultsPane.getDocument().remove(0,resultsPane.getDocument().getLength());
            }
            // Moving the caret to the start scrolls a long report back to its beginning.
            resultsPane.setCaretPosition(0);
        } catch (Exception exception) {
            ErrorProcessing.reportWithContext(exception, "Error displaying text in TimeRuleDisplayDialog.insertText():");
        }
    }

    /**
     * Compare two values with a specified allowable error, measured in units in the last place.
     */
    public static int compareWithTolerance (double val1, double val2, int eps) {
        int cmp = 0;
        
        // Exact equality needs no bit work; this includes 0.0 against -0.0, which compare equal in
        // Java.
        if (val1 == val2) {
            cmp = 0;
        } else if (val1 >= 0 && val2 < 0) {
            // Opposite signs decide the order at once, so the bit distance below is only taken
            // between values of the same sign.
            cmp = 1;
        } else if (val2 >= 0 && val1 < 0) {
            cmp = -1;
        } else {
                // Maps the raw bits to a signed long that rises with the double value. Positive
                // doubles already order by their bits, and negative ones are flipped by
                // subtracting them from Long.MIN_VALUE, so adjacent doubles differ by exactly 1.
                long x1 = Double.doubleToLongBits(val1);
                if (x1 < 0)
                    x1 = Long.MIN_VALUE - x1;
                long x2 = Double.doubleToLongBits(val2);
                if (x2 < 0)
                    x2 = Long.MIN_VALUE - x2;
                // Values fewer than eps representable doubles apart count as equal. Example: 8.0
                // and the next double above it are 1 apart and compare as 0 with the eps of 100
                // used by compareValues, while 8.0 and 8.001 are far more than 100 apart and
                // compare as -1.
                if (Math.abs(x1 - x2) < eps)
                    cmp = 0;
                else if (x1 - x2 > 0)
                    cmp = 1;
                else
                    cmp = -1;
        }
        return cmp;
    }

    private static int compareValues (double val1, double val2) {
        // A tolerance of 100 units in the last place makes totals that differ from a limit only by
        // floating point rounding of millisecond divisions compare as equal.
        final int EPS = 100;
        return compareWithTolerance(val1, val2, EPS);
    }

    public static TimeRuleViolations evaluateRules(Sandbox sandbox, TimeTrackingObject ttsObj, 
    										Person person, PlainDate startDate, PlainDate endDate,
    										WorkSchedule wschedule, int displayMode ) {
    	// Starts with no range end and no preloaded list, so the timesheet is queried. minOnly,
    	// summaryReport and displayMode are false, and the int displayMode parameter is passed on
    	// as currSummaryUnit.
    	return evaluateRulesWithList( sandbox, ttsObj, person, startDate, endDate,
    													null, null, wschedule, false, false, false, displayMode );
    }
    
    /** 
     * Analyze person's timesheet data for compliance with time rules.  The input list may
     * be null, in which case we will query timesheet data for the person.
     * @param sandbox  the sandbox to use 
     * @param ttsObj 
     * @param person 
     * @param startDate 
     * @param endDate 
     * @param rangeEnd 
     * @param wschedule 
     * @param summaryReport 
     * @return TimeRuleViolations
     */
    public static TimeRuleViolations evaluateRulesWithList(Sandbox sandbox, TimeTrackingObject ttsObj, 
    										Person person, PlainDate startDate, PlainDate endDate, PlainDate rangeEnd,
    										ArrayList list, WorkSchedule wschedule, boolean minOnly, boolean summaryReport, boolean displayMode, 
    										int currSummaryUnit) {
    	// Passes a null locale, so dates and formats use the default locale.
    	return evaluateRulesFull(sandbox,ttsObj,person,startDate,endDate,rangeEnd,list,wschedule,minOnly,summaryReport,displayMode, currSummaryUnit,null);
    }

    /*
	 * Creates a date formatter for the pattern.  With a null locale the
	 * default locale is used, otherwise the locale of the given language.
	 */
	public static SimpleDateFormat createDateFormat(String pattern, String locale){
		SimpleDateFormat dateFormatter;
		if(locale==null){
			dateFormatter = new SimpleDateFormat(pattern);
		}
		else {
			// Combines the language code with the country that Util maps it to.
			dateFormatter = new SimpleDateFormat(pattern, new Locale(locale,Util.getCountryForLanguage(locale)));
		}
		return dateFormatter;
	}    
    
    /**
     * Evaluates every timesheet week from the aligned start up to the aligned end. For each week
     * it picks the rule set, and for every applicable rule it runs one or two passes over the
     * start and end limits. Each pass appends an entry per checked period to ruleText, and for a
     * failed limit also to that week's violationText. Only weeks with a violation add their text
     * to allViolationText; at the end summaryText holds the full report and detailText the
     * violations.
     */
    public static TimeRuleViolations evaluateRulesFull(Sandbox sandbox, TimeTrackingObject ttsObj, 
			Person person, PlainDate startDate, PlainDate endDate, PlainDate rangeEnd,
			ArrayList list, WorkSchedule wschedule, boolean minOnly, boolean summaryReport, boolean displayMode, 
			int currSummaryUnit, String locale) {
    	// A record returned early carries only the message in both texts and keeps violated and
    	// hardViolation false.
    	TimeRuleViolations violations = new TimeRuleViolations();
    	violations.person = person;
    	String ruleText = "";
    	String detailText = "";
    	String allViolationText = "";
    	boolean violated = false;
    	
    	// We don't evaluate the time entry rules at all if the timesheet is turned off.
    	if (ttsObj.getUseTimeEntryRules() == false) {
    		detailText = resourceBundle.getString("Time_Entry_Rules_not");
    		violations.summaryText = detailText;
    		violations.detailText = detailText;
    		return violations;
    	}    	
    	long personId = person.getPersonId();
    	long defaultTimeId = person.getDefaultTimeId();
    	long overrideTimeId = person.getTimeId();

    	// Determine which rule set to use, and the applicable date range
    	TimeRuleSetItem defaultRuleSet = ttsObj.getTimeEntryRuleSet( defaultTimeId );
    	TimeRuleSetItem overrideRuleSet = ttsObj.getTimeEntryRuleSet( overrideTimeId );
    	// The configured start day is reduced by one before it is compared with
    	// PlainDate.getDayOfWeek values; findEarliestDate below receives it with the one added
    	// back.
    	int timeSheetStartDay = ttsObj.getTimeSheetStartDay() - 1;
    	int dayBeforeStartDay = timeSheetStartDay - 1;
    	if (dayBeforeStartDay < 0)
            dayBeforeStartDay += 7;
    	TimeRuleSetItem finalRuleSet = defaultRuleSet;
    	boolean overrideHasStartDate = false; // true when the override rule set has an explicit first day
    	boolean overrideHasEndDate = false; // true when the override rule set has an explicit last day
    	boolean hardRuleViolation = false;
    	// Either set alone is enough to go on; a missing default is only reported later, for a
    	// week outside the override window.
    	if (defaultRuleSet == null && overrideRuleSet == null) {
    		detailText = resourceBundle.getString("No_Time_Rule_Set");
    		violations.summaryText = detailText;
    		violations.detailText = detailText;
    		return violations;
    	}
    	
    	// If the range end date is before the start date, evaluation data starts at the range end date.
    	PlainDate realEnd;
    	// realEnd marks the earliest date whose days are evaluated: startDate, or an earlier
    	// rangeEnd. Example: a startDate on the 10th and a rangeEnd on the 3rd give realEnd the
    	// 3rd, while a rangeEnd on the 12th leaves realEnd at the 10th.
    	if (rangeEnd == null || rangeEnd.getMillis() >= startDate.getMillis()) {
    		realEnd = new PlainDate(startDate);
    	} else {
    		realEnd = new PlainDate(rangeEnd);
    	}
    	// Start and end date of iteration, aligned to the timesheet start day
    	int startDayOfWeek = startDate.getDayOfWeek();
    	PlainDate workStartDate = new PlainDate(startDate);
    	if (startDayOfWeek != timeSheetStartDay) {
    		int daysBack = startDayOfWeek - timeSheetStartDay;
    		if (daysBack < 0)
    			daysBack = daysBack + 7;
    		workStartDate.subtractDays(daysBack);
    	}
    	// Each evaluated week runs from workStartDate to exactly one week later.
    	PlainDate workEndDate = new PlainDate(workStartDate);
    	workEndDate.addWeeks(1);
    	PlainDate iterationEndDate = new PlainDate(endDate);

    	// Moves the end forward to the next timesheet start day, so the last partly covered week
    	// is still evaluated. Example: with start day 1, an endDate on day 4 gives daysLeft -3,
    	// which wraps to 4 and lands on day 1.
    	int weekDaysOut = endDate.getDayOfWeek();
    	if (weekDaysOut != timeSheetStartDay) {
    		int daysLeft = timeSheetStartDay - weekDaysOut ;
    		if (daysLeft < 0)
    			daysLeft = daysLeft + 7;
    		iterationEndDate.addDays(daysLeft);
    	}
    	   			
    	// Check time entry rule violations for each week between start and end date
    	TimeRulesCriteria nonProjTaskCrit = new TimeRulesCriteria(sandbox);
    	// The labor resource is looked up only when an external totals field exists; without a
    	// resource, percentage limits are not computed and advisory rules are skipped.
    	Field rateField = Util.getSession().getTimeTrackingObject().getExternalTotalsField();
    	LaborResource laborRes = null;
    	if( rateField != null ) {
    		laborRes = sandbox.findPublishedResource( person.getPersonId() );
			if (laborRes == null)
				log.debug( "Resource could not be found in Published list for External Totals, name = " + person.getPersonName().getFullName() );
    	}

    	// A week is evaluated only while it ends on or before the aligned end date.
    	while(workEndDate.getMillis() <= iterationEndDate.getMillis()) {    		
    		PlainDate ruleStartDate = new PlainDate(workStartDate);
    		PlainDate ruleEndDate = new PlainDate(workEndDate);

    		boolean bViolatedThisWeek = false;
        	// Both texts get a heading for this week, but the violation text is kept only if the
        	// week has a violation.
        	String dateText = createDateFormat("MMM dd, yyyy", locale).format(workStartDate.getTime());
        	ruleText += resourceBundle.getString("_BR_B_Rule_evaluation") + dateText + resourceBundle.getString("_B_BR_");
        	String violationText = resourceBundle.getString("_BR_B_Rule_Violations") + dateText + resourceBundle.getString("_B_BR_");
        	boolean useOverride = false;
        	
        	// Determine if override rule set is applicable for this week,
        	// and choose the rule set appropriately
        	if (overrideRuleSet != null) {
        		ruleStartDate = person.getOverrideStartDate();
        		if (ruleStartDate == null) {
        			ruleStartDate = new PlainDate(workStartDate);
        		} else {
        			overrideHasStartDate = true;
        		}
        		ruleEndDate = person.getOverrideEndDate();
        		if (ruleEndDate == null) {
        			ruleEndDate = new PlainDate(workEndDate);
        		} else {
        			overrideHasEndDate = true;
        		}
        		if (workStartDate.getMillis() >= ruleStartDate.getMillis() && workStartDate.getMillis() <= ruleEndDate.getMillis()) {
        			finalRuleSet = overrideRuleSet;
        			useOverride = true;
        		}  else {
        			// Outside the window the default set applies and the rule bounds reset to this
        			// week. A null default ends the whole evaluation with a message, dropping any
        			// text built for earlier weeks.
        			finalRuleSet = defaultRuleSet;
        			useOverride = false;
        			ruleStartDate.setMillis( workStartDate.getMillis() );
        			ruleEndDate.setMillis( workEndDate.getMillis() );
        			if (finalRuleSet == null) {
                        detailText = resourceBundle.getString("No_Default_Time_Rule");
                        violations.summaryText = detailText;                                                
                        violations.detailText = detailText;                        
                        return violations;
        			}
        		}
        	}
        	// The list is loaded only while it is null, that is in the first evaluated week, from
        	// the earliest date the rule set needs through endDate, and later weeks reuse it.
        	// realEnd then moves to that earliest date.
        	if (list == null) {
        		PlainDate earliestStart = finalRuleSet.findEarliestDate(timeSheetStartDay + 1, workStartDate);            	
	        	// Load all timesheet effort records for this summary period
	        	list = Client.getTimesheetService().loadAssignments(personId, earliestStart, endDate, false, false);
	        	realEnd = new PlainDate(earliestStart);
	        	log.debug("Timesheet query counter: " + list.size());
	        	ruleStartDate = new PlainDate(realEnd);
        	}

        	// A partial week lies outside the evaluated data range.
        	boolean partialWeek = summaryReport;
        	if ((workStartDate.getMillis() < realEnd.getMillis()) || (workEndDate.getMillis() > endDate.getMillis())) {
        		partialWeek = true;
        	}

            // Go through the whole list, check all the rules 
            if (list.size() > 0 && finalRuleSet != null) {
            	for (int i=0; i<finalRuleSet.getRules().size(); i++) {
	            	TimeRuleItem ruleItem = (TimeRuleItem)finalRuleSet.getRules().get(i);
	            	int source = ruleItem.getSource();
	            	int enforcement = ruleItem.getEnforcement();
	            	boolean active = ruleItem.isActive();
	        	    FieldWorkLimitData ruleData1 = ruleItem.getStartLimit();
	        	    FieldWorkLimitData ruleData2 = ruleItem.getEndLimit();
	        	    // The start limit acts as the minimum and the end limit as the maximum; a rule
	        	    // with neither never enters the pass loop.
	        	    boolean checkMin = ruleData1 != null;
	        	    boolean checkMax = ruleData2 != null;
	        	    boolean checkAny = checkMin || checkMax;
	        	    boolean ruleApplies = false;
	            	boolean bfirst = false;
	            	boolean needRuleHeader = true; // rule heading not yet added to the rule text
	            	boolean needViolationHeader = true; // rule heading not yet added to the violation text
	            	Object[] args = {TimeRuleItem.SOURCE_LABELS[enforcement], TimeRuleItem.ENFORCEMENT_LABELS[source], ruleItem.getName()};
	            	// The heading is built once per rule and added to each text at most once,
	            	// before that text's first entry for the rule.
	            	String ruleHeading = MessageFormat.format(resourceBundle.getString("Min_Max_violation_s"), args);
	            	String ruleHeader = "<BR>" + ruleHeading + "<BR>";
	            	// With explicit override dates each rule narrows the window: its start unit in
	            	// days is added to the override start, and its end unit in days is subtracted
	            	// from the override end.
	            	if (useOverride) {
	            		if (overrideHasStartDate) {
	            			ruleStartDate = person.getOverrideStartDate();
	            			ruleStartDate.addDays(ruleItem.getStartUnit());
	            		}
	            		if (overrideHasEndDate) {
	            			ruleEndDate = person.getOverrideEndDate();
	            			ruleEndDate.subtractDays(ruleItem.getEndUnit());
	            		}
	            	}
	            	// The rule applies when the week start falls inside the rule window, bounds
	            	// included.
	            	if (workStartDate.getMillis() >= ruleStartDate.getMillis() && workStartDate.getMillis() <= ruleEndDate.getMillis()) {
	            		ruleApplies = true;
	            	}
	            	// Advisory rules are skipped when no published resource was found.
	            	if (ruleItem.isAdvisory() && laborRes == null) {
	            		ruleApplies = false;
	            		log.debug("Bypass dynamic rule since we have no resource");
	            	}
	            	// First pass evaluates the minimum limit (and a maximum on the same scale),
	            	// a second pass evaluates a maximum limit on a different scale.
	            	while (ruleApplies && checkAny) {
	            		TimeScale maxUnit = null;
	            		TimeScale maxPeriodUnit = null;
	            		int maxPeriodCount = 0;
	            		double maxAmount = 0.0;
	            		FieldWorkLimitData limitData;
	            		// A minimum pass also loads the end limit, so that a maximum over the same
	            		// unit and period can be checked against the same total in this pass.
	            		if (checkMin) {
	            			limitData = ruleData1;
	            			if (ruleData2 != null) {
	            				maxUnit = ruleData2.getUnit();
	            				maxPeriodUnit = ruleData2.getPeriodUnit();
	            				maxAmount = ruleData2.getAmount();
	            				maxPeriodCount = ruleData2.getPeriodCount();
	            			}
	            		} else {
	            			limitData = ruleData2;
	            		}
	            		double limitAmount = limitData.getAmount();
	            		TimeScale limitUnit = limitData.getUnit();
	            		TimeScale limitPeriodUnit = limitData.getPeriodUnit();
	            		int limitPeriodCount = limitData.getPeriodCount();
	            		double daysWorked = 0.0;
	            		boolean sameScale = false;
	            		boolean limitReduced = false; // limit lowered to the scheduled work time
	            		double scheduledDays = 0.0;
	            		// For a partial week with a weekly period, the minimum is dropped and the
	            		// loop restarts to check the maximum alone, if there is one.
	            		if (partialWeek && limitPeriodUnit == TimeScale.WEEK && checkMin) {
	            			checkMin = false;
	            			checkAny = checkMin || checkMax;
	            			continue;
	            		}
	            		// sameScale needs the minimum and maximum to match in unit, period unit
	            		// and period count, and can only be true in a minimum pass.
	            		if (checkMin && limitUnit == maxUnit && limitPeriodUnit == maxPeriodUnit && limitPeriodCount == maxPeriodCount) {
	            			sameScale = true;
	            		}
	            		// The counted slot ends at the week end and starts where getPeriodStart of
	            		// the limit places it for that end.
	            		PlainDate periodEnd = new PlainDate(workEndDate);
	            		PlainDate periodStart = limitData.getPeriodStart(periodEnd);
	            		Slot currWeekInfo = new Slot(periodStart.getMillis(), periodEnd.getMillis());
	            		// With minOnly, only limits whose period is a day or a single week are
	            		// checked. A skipped minimum also drops a same-scale maximum, and a
	            		// skipped maximum pass ends the loop.
	            		if (minOnly && limitPeriodUnit != TimeScale.DAY && (limitPeriodUnit != TimeScale.WEEK || limitPeriodCount != 1)) {
	            			if (!checkMin || sameScale) {
	            				checkMax = false;
	            			}
	            			checkMin = false;
	            			checkAny = checkMin || checkMax;
	            			continue;
	            		}
	            		// Hour branch: neither the unit nor the period is a day, so work over the
	            		// whole slot is summed once.
	            		if (limitUnit != TimeScale.DAY && limitPeriodUnit != TimeScale.DAY) {
	            			long hourInMil = TimeScale.HOUR.getTickLength();
	            			double timeVal = 0.0;
	            			// Work is summed in milliseconds over every assignment and converted
	            			// to hours; rows with project id -99 count only when the tracking
	            			// settings allow their task id.
	            			for (TimesheetAssignment timesheetAssignment : (ArrayList<TimesheetAssignment>) list) {
	            				TimesheetSlotList currentList = timesheetAssignment.ensureSlotList(false);
	            				boolean bEnforceRule = true;
	            				// project id -99 marks non-project rows
	            				if (((TimesheetObject) timesheetAssignment).projectId == -99L) {
	            					bEnforceRule = ttsObj.useNonProjectIdInTimeRules(((TimesheetObject) timesheetAssignment).taskId);
	            				}
	            				if (bEnforceRule && currentList != null && currentList.getWorkBetween(currWeekInfo.getStart(), currWeekInfo.getEnd()) > 0) {
	            					timeVal += currentList.getWorkBetween(currWeekInfo.getStart(), currWeekInfo.getEnd()) / hourInMil;
	            				}
	            			}
	            			// Active rules lower a minimum to the scheduled hours in the slot.
	            			// Example: a 40 hour minimum in a week with 32 scheduled hours is
	            			// checked against 32, and limitReduced makes the entry show 32.
	            			if (checkMin && wschedule != null) {
	            				double workHours = (double) wschedule.workMillisBetween(nonProjTaskCrit, currWeekInfo.getStart(), currWeekInfo.getEnd()) / hourInMil;
	            				if (active && workHours < limitAmount) {
	            					limitAmount = workHours;
	            					limitReduced = true;
	            				}
	            			}
	            			// A total below the minimum is a violation written to both texts;
	            			// meeting the minimum writes an entry to the full rule text only.
	            			if (checkMin && compareValues(timeVal, limitAmount) < 0) {
	            				if (needViolationHeader) {
	            					violationText = violationText + ruleHeader;
	            					needViolationHeader = false;
	            				}
	            				if (needRuleHeader) {
	            					ruleText = ruleText + ruleHeader;
	            					needRuleHeader = false;
	            				}
	            				// Passing limitReduced as flaggey makes the entry show the lowered
	            				// limit instead of the configured one.
	            				String lineText = ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, limitAmount, timeVal, checkMin, bfirst, limitReduced, currSummaryUnit, locale);
	            				violationText = violationText + lineText;
	            				ruleText = ruleText + lineText;
	            				// A failed limit of a rule with source 1 makes the whole result a
	            				// hard violation, which changes the report heading at the end.
	            				if (source == 1) {
	            					hardRuleViolation = true;
	            				}
	            				if (!bfirst) {
	            					bfirst = true;
	            				}
	            				bViolatedThisWeek = true;
	            			} else if (checkMin) {
	            				if (needRuleHeader) {
	            					ruleText = ruleText + ruleHeader;
	            					needRuleHeader = false;
	            				}
	            				ruleText = ruleText + ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, limitAmount, timeVal, checkMin, bfirst, limitReduced, currSummaryUnit, locale);
	            				if (!bfirst) {
	            					bfirst = true;
	            				}
	            			}
	            			// Maximum entries show the end limit in a minimum pass, and the pass's
	            			// own limit in a maximum pass.
	            			double upperLimit = limitAmount;
	            			if (checkMin) {
	            				upperLimit = maxAmount;
	            			}
	            			// A maximum fails in its own pass, or in a minimum pass when it shares
	            			// the scale. A maximum on another scale waits for the second pass, and
	            			// nothing is written for it here.
	            			if (!checkMin && compareValues(timeVal, limitAmount) > 0 || checkMin && sameScale && compareValues(timeVal, maxAmount) > 0) {
	            				if (needViolationHeader) {
	            					violationText = violationText + ruleHeader;
	            					needViolationHeader = false;
	            				}
	            				if (needRuleHeader) {
	            					ruleText = ruleText + ruleHeader;
	            					needRuleHeader = false;
	            				}
	            				// This overload passes flaggey as false, so the entry shows the
	            				// configured end limit.
	            				String lineText = ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, upperLimit, timeVal, false, bfirst, currSummaryUnit, locale);
	            				violationText = violationText + lineText;
	            				ruleText = ruleText + lineText;
	            				if (source == 1) {
	            					hardRuleViolation = true;
	            				}
	            				if (!bfirst) {
	            					bfirst = true;
	            				}
	            				bViolatedThisWeek = true;
	            			} else if (checkMin && sameScale || !checkMin) {
	            				if (needRuleHeader) {
	            					ruleText = ruleText + ruleHeader;
	            					needRuleHeader = false;
	            				}
	            				ruleText = ruleText + ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, upperLimit, timeVal, false, bfirst, currSummaryUnit, locale);
	            				if (!bfirst) {
	            					bfirst = true;
	            				}
	            			}
	            		} else {
	            			// Day based rules are evaluated one day at a time
	            			long hourInMil = TimeScale.HOUR.getTickLength();
	            			// Walks the slot one day at a time until the day end passes the week
	            			// end; periodStart itself is advanced as the day cursor.
	            			PlainDate dayEnd = new PlainDate(periodStart);
	            			dayEnd.addDays(1);
	            			new Slot(periodStart.getMillis(), dayEnd.getMillis());
	            			while (dayEnd.getMillis() <= workEndDate.getMillis()) {
	            				Slot daySlot = new Slot(periodStart.getMillis(), dayEnd.getMillis());
	            				// Enforcement 0 with a resource turns the limits into percentages
	            				// around that day's external total. Example: a total of 8 hours
	            				// with a start limit of 10 gives a minimum of 7.2 hours, and an
	            				// end limit of 25 gives a maximum of 10.
	            				if (enforcement == 0 && laborRes != null) {
	            					// limits are percentages of the external totals
	            					FieldData totalsData = rateField.getData(sandbox, laborRes, daySlot);
	            					double externalTotal = 0.0;
	            					if (totalsData != null) {
	            						externalTotal = totalsData.getDoubleValue() / hourInMil;
	            					}
	            					limitAmount = externalTotal - externalTotal * (0.01 * limitData.getAmount());
	            					if (ruleData2 != null) {
	            						maxAmount = externalTotal + externalTotal * (0.01 * ruleData2.getAmount());
	            						// In a maximum pass the percentage maximum becomes the
	            						// limit being checked.
	            						if (!checkMin) {
	            							limitAmount = maxAmount;
	            						}
	            					}
	            				}
	            				// Only days from realEnd up to, but not including, endDate are
	            				// counted or reported; other days in the slot only advance the
	            				// cursor.
	            				if (periodStart.getMillis() >= realEnd.getMillis() && periodStart.getMillis() < endDate.getMillis()) {
	            					double dayHours = 0.0;
	            					double scheduledHours = 0.0;
	            					Iterator iterator = list.iterator();
	            					boolean beforeStart = false;
	            					// Days before startDate, reached when realEnd is earlier, add
	            					// to the day totals and scheduled days but get no daily entry.
	            					if (periodStart.getMillis() < startDate.getMillis()) {
	            						beforeStart = true;
	            					}
	            					while (iterator.hasNext()) {
	            						TimesheetAssignment timesheetAssignment = (TimesheetAssignment) iterator.next();
	            						TimesheetSlotList currentList = timesheetAssignment.ensureSlotList(false);
	            						boolean bEnforceRule = true;
	            						if (((TimesheetObject) timesheetAssignment).projectId == -99L) {
	            							bEnforceRule = ttsObj.useNonProjectIdInTimeRules(((TimesheetObject) timesheetAssignment).taskId);
	            						}
	            						if (bEnforceRule && currentList != null && currentList.getWorkBetween(daySlot.getStart(), daySlot.getEnd()) > 0) {
	            							dayHours += currentList.getWorkBetween(daySlot.getStart(), daySlot.getEnd()) / hourInMil;
	            						}
	            					}
	            					// Without a schedule the value 1 makes every day count as
	            					// scheduled in the tests below.
	            					long scheduledMillis = 1L;
	            					if (wschedule != null) {
	            						scheduledMillis = wschedule.workMillisBetween(nonProjTaskCrit, daySlot.getStart(), daySlot.getEnd());
	            						scheduledHours = (double) scheduledMillis / hourInMil;
	            						if (scheduledMillis > 0L) {
	            							// Scheduled days add up only for days with scheduled
	            							// time, converted from hours through the tracking
	            							// settings.
	            							scheduledDays += ttsObj.getDayFromHours(scheduledHours);
	            						}
	            					}
	            					// Day-unit limits only count worked days here, and the total
	            					// is compared after the walk. A day with no hours falls
	            					// through to the daily checks when the period is a day.
	            					if (dayHours > 0.0 && limitUnit == TimeScale.DAY) {
	            						daysWorked += ttsObj.getDayFromHours(dayHours);
	            					} else if (limitPeriodUnit == TimeScale.DAY && !beforeStart) {
	            						// An active daily minimum is lowered to that day's
	            						// scheduled hours and restored after the day.
	            						if (checkMin && active && scheduledHours < limitAmount) {
	            							limitAmount = scheduledHours;
	            							limitReduced = true;
	            						}
	            						// The minimum holds when an active rule has no scheduled
	            						// time that day, in a maximum-only pass, or when the hours
	            						// reach the limit. A held minimum still gets a full-text
	            						// entry when the day is scheduled, the rule is inactive or
	            						// hours were booked.
	            						if (scheduledMillis <= 0L && active || !checkMin || compareValues(dayHours, limitAmount) >= 0) {
	            							if (checkMin && (scheduledMillis > 0L || !active || dayHours > 0.0)) {
	            								if (needRuleHeader) {
	            									ruleText = ruleText + ruleHeader;
	            									needRuleHeader = false;
	            								}
	            								ruleText = ruleText + ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, daySlot, limitAmount, dayHours, checkMin, bfirst, limitReduced, currSummaryUnit, locale);
	            								if (!bfirst) {
	            									bfirst = true;
	            								}
	            							}
	            						} else {
	            							if (needViolationHeader) {
	            								violationText = violationText + ruleHeader;
	            								needViolationHeader = false;
	            							}
	            							if (needRuleHeader) {
	            								ruleText = ruleText + ruleHeader;
	            								needRuleHeader = false;
	            							}
	            							String lineText = ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, daySlot, limitAmount, dayHours, checkMin, bfirst, limitReduced, currSummaryUnit, locale);
	            							violationText = violationText + lineText;
	            							ruleText = ruleText + lineText;
	            							if (source == 1) {
	            								hardRuleViolation = true;
	            							}
	            							if (!bfirst) {
	            								bfirst = true;
	            							}
	            							bViolatedThisWeek = true;
	            						}
	            						double upperLimit = limitAmount;
	            						if (checkMin) {
	            							upperLimit = maxAmount;
	            						}
	            						// The maximum holds on an unscheduled day with no hours,
	            						// in a minimum pass whose maximum is on another scale
	            						// (checkMin && (!checkMin || !sameScale) reduces to
	            						// checkMin && !sameScale), or when the hours do not exceed
	            						// the upper limit.
	            						if (scheduledMillis <= 0L && !(dayHours > 0.0) || checkMin && (!checkMin || !sameScale) || compareValues(dayHours, upperLimit) <= 0) {
	            							// A held maximum is written only when it belongs to
	            							// this pass and the day had scheduled time or booked
	            							// hours.
	            							if ((checkMin && sameScale || !checkMin) && (scheduledMillis > 0L || dayHours > 0.0)) {
	            								if (needRuleHeader) {
	            									ruleText = ruleText + ruleHeader;
	            									needRuleHeader = false;
	            								}
	            								ruleText = ruleText + ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, daySlot, upperLimit, dayHours, false, bfirst, currSummaryUnit, locale);
	            								if (!bfirst) {
	            									bfirst = true;
	            								}
	            							}
	            						} else {
	            							if (needViolationHeader) {
	            								violationText = violationText + ruleHeader;
	            								needViolationHeader = false;
	            							}
	            							if (needRuleHeader) {
	            								ruleText = ruleText + ruleHeader;
	            								needRuleHeader = false;
	            							}
	            							String lineText = ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, daySlot, upperLimit, dayHours, false, bfirst, currSummaryUnit, locale);
	            							violationText = violationText + lineText;
	            							ruleText = ruleText + lineText;
	            							if (source == 1) {
	            								hardRuleViolation = true;
	            							}
	            							if (!bfirst) {
	            								bfirst = true;
	            							}
	            							bViolatedThisWeek = true;
	            						}
	            					}
	            				}
	            				periodStart.addDays(1);
	            				dayEnd.addDays(1);
	            				// Restores the configured amount so that a reduction for one day
	            				// does not carry into the next.
	            				if (limitReduced) {
	            					limitAmount = limitData.getAmount();
	            					limitReduced = false;
	            				}
	            			}
	            			// Rules counted in days compare the number of days worked over the period
	            			if (limitUnit == TimeScale.DAY) {
	            				if (checkMin && active && scheduledDays < limitAmount) {
	            					limitAmount = scheduledDays;
	            					limitReduced = true;
	            				}
	            				// Follows the same minimum and maximum pattern as the hour branch,
	            				// with days worked as the actual value.
	            				if (checkMin && compareValues(daysWorked, limitAmount) < 0) {
	            					if (needViolationHeader) {
	            						violationText = violationText + ruleHeader;
	            						needViolationHeader = false;
	            					}
	            					if (needRuleHeader) {
	            						ruleText = ruleText + ruleHeader;
	            						needRuleHeader = false;
	            					}
	            					String lineText = ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, limitAmount, daysWorked, checkMin, bfirst, limitReduced, currSummaryUnit, locale);
	            					violationText = violationText + lineText;
	            					ruleText = ruleText + lineText;
	            					if (source == 1) {
	            						hardRuleViolation = true;
	            					}
	            					if (!bfirst) {
	            						bfirst = true;
	            					}
	            					bViolatedThisWeek = true;
	            				} else if (checkMin) {
	            					if (needRuleHeader) {
	            						ruleText = ruleText + ruleHeader;
	            						needRuleHeader = false;
	            					}
	            					ruleText = ruleText + ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, limitAmount, daysWorked, checkMin, bfirst, limitReduced, currSummaryUnit, locale);
	            					if (!bfirst) {
	            						bfirst = true;
	            					}
	            				}
	            				double upperLimit = limitAmount;
	            				if (checkMin) {
	            					upperLimit = maxAmount;
	            				}
	            				if (!checkMin && compareValues(daysWorked, limitAmount) > 0 || checkMin && sameScale && compareValues(daysWorked, maxAmount) > 0) {
	            					if (needViolationHeader) {
	            						violationText = violationText + ruleHeader;
	            						needViolationHeader = false;
	            					}
	            					if (needRuleHeader) {
	            						ruleText = ruleText + ruleHeader;
	            						needRuleHeader = false;
	            					}
	            					String lineText = ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, upperLimit, daysWorked, false, bfirst, currSummaryUnit, locale);
	            					violationText = violationText + lineText;
	            					ruleText = ruleText + lineText;
	            					if (source == 1) {
	            						hardRuleViolation = true;
	            					}
	            					if (!bfirst) {
	            						bfirst = true;
	            					}
	            					bViolatedThisWeek = true;
	            				} else if (checkMin && sameScale || !checkMin) {
	            					if (needRuleHeader) {
	            						ruleText = ruleText + ruleHeader;
	            						needRuleHeader = false;
	            					}
	            					ruleText = ruleText + ruleViolationText(sandbox, ttsObj, ruleItem, workStartDate, currWeekInfo, upperLimit, daysWorked, false, bfirst, currSummaryUnit, locale);
	            					if (!bfirst) {
	            						bfirst = true;
	            					}
	            				}
	            			}
	            		}
	            		// The loop ends after a maximum pass or after a same-scale minimum pass;
	            		// otherwise one more pass checks the maximum alone.
	            		if (!checkMin || sameScale) {
	            			checkMax = false;
	            		}
	            		checkMin = false;
	            		checkAny = checkMin || checkMax;
	            	}
            	}
            }
        
        	// advance weeks and go back around to evaluate the next week's timesheet data
        	workStartDate.addWeeks( 1 );         
        	workEndDate.addWeeks( 1 );
            if (bViolatedThisWeek) {
                violated = true;
        		allViolationText = allViolationText + violationText;
        	}
    	}

    	String header = "<HTML>";
    	String footer = "</HTML>";    	
    	String fullText = resourceBundle.getString("_B_Time_Rule") + ruleText;
    	
    	// Without displayMode, detailText is a full HTML document whose heading reflects no
    	// violation, a hard violation or a soft one. With displayMode it is the bare collected
    	// violation text, without the HTML wrapper.
    	if (!displayMode) {
        	String reportBody = "";
        	if (violated == false) {
        		reportBody = reportBody + resourceBundle.getString("_B_No_Time_Rule"); 
        	} 
        	else if (hardRuleViolation)
        	{
            	reportBody = resourceBundle.getString("_B_font_color_FF0000") + allViolationText;
        	}
        	else
        	{
            	reportBody = resourceBundle.getString("_B_Time_Rule1") + allViolationText;
        	}

        	violations.detailText = header + reportBody + footer;
        	
    	} else {
    		violations.detailText = allViolationText;
    	}
    	
        violations.person = person;
        violations.violated = violated;
        violations.hardViolation = hardRuleViolation;
    	// summaryText holds every evaluated rule entry, whether violated or not.
    	violations.summaryText = header + fullText + footer;

    	return violations;
    }
    
    
    /**
     * Builds one entry with flaggey false, so the configured limit amount is shown unless the rule
     * is advisory.
     */
    public static String ruleViolationText( Sandbox sb, TimeTrackingObject ttsObj, TimeRuleItem ruleItem, 
    			PlainDate alphaBeat, Slot lessmin, double minAmount, double timeVal, boolean hadTalliedRowsForPerWeek, boolean hadMaxRowsObject, int currSummaryUnit, String locale ) {
    	return ruleViolationTextFlagged( sb, ttsObj, ruleItem, alphaBeat, lessmin, minAmount, timeVal, hadTalliedRowsForPerWeek, hadMaxRowsObject, "", false, currSummaryUnit, locale );
    }

    /**
     * Builds one entry with flaggey chosen by the caller, which passes true when the limit was
     * lowered.
     */
    public static String ruleViolationText( Sandbox sb, TimeTrackingObject ttsObj, TimeRuleItem ruleItem, 
    			PlainDate alphaBeat, Slot lessmin, double minAmount, double timeVal, boolean hadTalliedRowsForPerWeek, boolean hadMaxRowsObject, boolean flaggey, int currSummaryUnit, String locale ) {
    	return ruleViolationTextFlagged( sb, ttsObj, ruleItem, alphaBeat, lessmin, minAmount, timeVal, hadTalliedRowsForPerWeek, hadMaxRowsObject, "", flaggey, currSummaryUnit, locale );
    }

    /**
     * This helper method generates the text line for one evaluated rule limit.
     * @param sb  the sandbox to use 
     * @param ttsObj 
     * @param ruleItem 
     * @param alphaBeat start of the evaluated week
     * @param lessmin the evaluated time slot
     * @param minAmount the limit amount
     * @param timeVal the actual effort
     * @param hadTalliedRowsForPerWeek true for the minimum limit, false for the maximum limit
     * @param suffix text appended to the limit amount of advisory rules
     * @param flaggey true when the limit amount was changed and must be displayed as given
     * @return a String containing the text we should put in the rule display panel.
     */
    public static String ruleViolationTextFlagged( Sandbox sb, TimeTrackingObject ttsObj, 
    									TimeRuleItem ruleItem, PlainDate alphaBeat, Slot lessmin, double minAmount, double timeVal, 
    									boolean hadTalliedRowsForPerWeek, boolean hadMaxRowsObject, String suffix, boolean flaggey, int currSummaryUnit, String locale ) {
   
        String message = "";
        
    	FieldWorkLimitData ruleData;
    	// The minimum entry formats the start limit and the maximum entry the end limit; the copy
    	// means setAmount below acts on a new object and not on the rule's own limit.
    	if (hadTalliedRowsForPerWeek){
    		if (ruleItem.getStartLimit() == null) {
    			log.error("Null minimum violation rule for rule: " + ruleItem.getName());
    			// A missing limit is logged and yields an empty entry instead of an exception.
    			return "";
    		}
    		ruleData = new FieldWorkLimitData(ruleItem.getStartLimit());
    	} else {
    		if (ruleItem.getEndLimit() == null) {
    			log.error("Null maximum violation rule for rule: " + ruleItem.getName());
    			return "";
    		}
    		ruleData = new FieldWorkLimitData(ruleItem.getEndLimit());
    	}
        
    	TimeScale maxWeekUnit = ruleData.getPeriodUnit();
    	TimeScale minUnit = ruleData.getUnit();
    	int minPer = ruleData.getPeriodCount();

        boolean bAdvisory = ruleItem.isAdvisory();
        
        // The display format is either the actual effort field's format or the shared effort
        // format for the summary unit.
        boolean bUseTimeSlots = ttsObj.getUseTimeEntryFormatForRuleDisplay(); 
        FieldFormat myFormat;
        if (ttsObj.getUseFieldFormatForPlannedAndActualEffort()) {
            myFormat = sb.getAssignmentFields().actualEffortField.getFormat();
        } else {
            myFormat = (FieldFormat) TimesheetGridDataModel.effortFormats.get(ttsObj.getActualTimeEntryUnits(currSummaryUnit));
        }
        // Day-unit limits never use the time-slot format.
        if (ruleData.getUnit() == TimeScale.DAY) {
            bUseTimeSlots = false;
        }
        // Use the unit of the rule for display
        if (!bUseTimeSlots && !bAdvisory && myFormat.getTimeScaleOrdinal() != ruleData.getUnit().getOrdinal()) {
            myFormat = new FieldEffortData.effortFormat( ruleData.getUnit().getOrdinal(), myFormat.getDecimals(), true );
            ((FieldEffortData.effortFormat) myFormat).setMaxDecimals(Math.max(3, myFormat.getDecimals()));
        }
        // The locale is set on a clone, so the format obtained above is not altered for other
        // callers.
        if (locale != null && myFormat instanceof FieldDoubleData.doubleFormat)
        {
            myFormat = (FieldFormat) myFormat.clone();
            ((FieldDoubleData.doubleFormat)myFormat).setLocale(locale);
        }
        	
        // Flagged and advisory entries show the computed amount, such as a lowered or percentage
        // limit, instead of the configured one.
        if (flaggey || bAdvisory){
			ruleData.setAmount( minAmount );
		}
        
        String amountText = ruleData.format( myFormat );
		if (bAdvisory && suffix.length() > 0)
            amountText = amountText + suffix;
		
        PlainDate eStart = new PlainDate( alphaBeat );
        eStart.setMillis( lessmin.getStart() );
        PlainDate eDayEnd = new PlainDate( alphaBeat );
        eDayEnd.setMillis( lessmin.getEnd() );
        boolean bViolated = false;
        // Converts timeVal from the rule unit back into ticks so it is formatted like the limit.
        // Example: 7.5 with an hour unit becomes 7.5 hour tick lengths.
        String actualEffort = new FieldEffortData( sb, timeVal * minUnit.getTickLength(), minUnit ).format( myFormat );
		
        // Show the actual effort in red when it breaks the limit
        int cmp = compareValues(timeVal, minAmount);
        // A value below the limit counts as a violation only for the minimum. A value above the
        // limit counts as a violation only for the maximum.
        if (hadTalliedRowsForPerWeek ? cmp < 0 : cmp > 0) {
            bViolated = true;
        }

        // Daily periods show the day of the slot start, with its weekday name.
        if( maxWeekUnit == TimeScale.DAY) {
            SimpleDateFormat fe = createDateFormat("EE MMM dd, yyyy", locale);
            fe.setCalendar( eStart );
            String dayRange = fe.format( eStart.getTime() );
            String minText = resourceBundle.getString( "_nbsp_nbsp_nbsp_Min" );
            String maxText = resourceBundle.getString( "_nbsp_nbsp_nbsp_Max" );
            String actualText = resourceBundle.getString( "_Actual_Effort_" );
            String dayOn = resourceBundle.getString( "hours_on" ) + dayRange;
        			message += 
        		        ((bViolated) ? "<B>" : "") + (hadTalliedRowsForPerWeek ? minText : maxText) 
        		        + amountText + actualText 
        		        + ((bViolated) ? ("<font color=\"#FF0000\">") : "")
        		        + actualEffort
        		        + ((bViolated) ? "</font color>" : "") + dayOn 
    		        	+ "<BR>" + ((bViolated) ? "</B>" : "");
    		
		} else if( maxWeekUnit == TimeScale.WEEK ) {
            // Weekly periods show the week start, or the slot's start and end dates when the
            // period spans more than one week.
            SimpleDateFormat fe = createDateFormat("MMM dd, yyyy", locale);
            fe.setCalendar( alphaBeat );        	
            String localWeekStartString = fe.format(alphaBeat.getTime());
            String minText = resourceBundle.getString( "_nbsp_nbsp_nbsp_Min" );
            String maxText = resourceBundle.getString( "_nbsp_nbsp_nbsp_Max" );
            String actualText = resourceBundle.getString( "_Actual_Effort_" );
            String weekRange = resourceBundle.getString( "days_for_the_week_of" ) + localWeekStartString;        	
        	// The text says days unless the rule unit is hours.
        	if (minUnit == TimeScale.HOUR)    
        		weekRange = resourceBundle.getString( "hours_for_the_week_of" ) + localWeekStartString;
            if( minPer > 1 ) {
                fe.setCalendar( eStart );
                String weekRangeStart = fe.format(eStart.getTime());
                createDateFormat("MMM dd, yyyy", locale).setCalendar( eDayEnd );
                String weekEnd = fe.format(eDayEnd.getTime());
                weekRange = resourceBundle.getString( "days_from" ) + weekRangeStart + resourceBundle.getString( "to" ) + weekEnd;
                if (minUnit == TimeScale.HOUR)    
        			weekRange = resourceBundle.getString( "hours_from" ) + weekRangeStart + resourceBundle.getString( "to" ) + weekEnd;
            }
            
            message += 
            	((bViolated) ? "<B>" : "") + (hadTalliedRowsForPerWeek ? minText : maxText) 
		        + amountText + actualText 
		        + ((bViolated) ? ("<font color=\"#FF0000\">") : "")
		        + actualEffort
		        + ((bViolated) ? "</font color>" : "") + weekRange 
	        	+ "<BR>" + ((bViolated) ? "</B>" : "");
		} else if( maxWeekUnit == TimeScale.MONTH ) {
            // Monthly periods always show the slot's date range; any other period unit produces an
            // empty entry.
            SimpleDateFormat fe = createDateFormat("MMM dd, yyyy", locale);
            fe.setCalendar( eStart );            
            String weekRangeStart = fe.format( eStart.getTime() );
            createDateFormat("MMM dd, yyyy", locale).setCalendar( eDayEnd );
            String weekEnd = fe.format( eDayEnd.getTime() );
            String minText = resourceBundle.getString( "_nbsp_nbsp_nbsp_Min" );
            String maxText = resourceBundle.getString( "_nbsp_nbsp_nbsp_Max" );
            String actualText = resourceBundle.getString( "_Actual_Effort_" );
            
            String dayRange = resourceBundle.getString( "days_from" ) + weekRangeStart + resourceBundle.getString( "to" ) + weekEnd;
            if (minUnit == TimeScale.HOUR)    
            	dayRange = resourceBundle.getString( "hours_from" ) + weekRangeStart + resourceBundle.getString( "to" ) + weekEnd;
            
            message += 
            	((bViolated) ? "<B>" : "") + (hadTalliedRowsForPerWeek ? minText : maxText) + 
	    		amountText + actualText 
		        + ((bViolated) ? ("<font color=\"#FF0000\">") : "")
		        + actualEffort
		        + ((bViolated) ? "</font color>" : "") +
		    		dayRange + "<BR>" + ((bViolated) ? "</B>" : "");
		}

        return message;
    }
    
    /**
     * Handle OK/Yes button pressed event.
     * @param e The event rendered by the dialog.
     */
    public void onOk( ActionEvent e ) {
    	// Every listed mode gives result 0 for both OK and Yes.
    	if( (this.buttonMode == 0) || (this.buttonMode == 1) ) {
    		this.result = 0;
    	} else if( (this.buttonMode == -1) || (this.buttonMode == 2) ) {
    		this.result = 0;
    	}
        // Disposing ends the modal show, after which the caller reads the result with
        // getFieldData.
        dispose();
    }
    /**
     * Handle No button pressed event.
     * @param e The event rendered by the dialog.
     */
    public void onNo( ActionEvent e ) {
    	this.result = 1;
        dispose();
    }

    /**
     * Handle Cancel button pressed event.
     * @param e The event rendered from the dialog
     */
    public void onCancel( ActionEvent e ) {
    	this.result = 2;
        dispose();
    }

    /**
     * Handle Help button pressed event.
     * @param e The event rendered by the dialog.
     */
    public void onHelp( ActionEvent e ) {
        openHelp("dlgTimeRulesEvaluationResults");
    }

    /**
     * Fill the results combo with the evaluation result records and select one.
     * @param vec
     * @param ndx
     */
    public void setViolations( Vector vec, int ndx ) {
        TimeRuleViolations violations;
        // Changing the items fires the combo listener, which redraws the pane for whichever record
        // becomes selected.
        resultsCombo.removeAllItems();
        if (!vec.isEmpty()) {
            for (int i = 0; i < vec.size(); i++) {
                violations = (TimeRuleViolations) vec.get(i);
                resultsCombo.addItem(violations);
            }
        }
        // ndx must be a valid index for the list; selecting it decides the first record shown.
        resultsCombo.setSelectedIndex(ndx);
        // With one record or none, navigation is disabled, and the renderer then shows the greyed
        // violation icon.
        if ( vec.size() <= 1 ) {
            resultsCombo.setEnabled(false);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
        }
    }
    
    /**
     * Move our results combo ahead one record, and wrap around if necessary.
     * 
     * @param e the action event
     */
    private void onNext( ActionEvent e ) {
        int cbRIndex = resultsCombo.getSelectedIndex();
        int cbRCnt = resultsCombo.getItemCount();
        // Wraps from the last item to the first. Example: with 3 items, index 2 moves to 0.
        cbRIndex++;
        if (cbRIndex == cbRCnt)
            cbRIndex = 0;
        resultsCombo.setSelectedIndex(cbRIndex);
    }
    
    /**
     * Move our results combo back one record, and wrap around if necessary.
     * 
     * @param e the action event
     */
    private void onPrevious( ActionEvent e ) {
        int cbRIndex = resultsCombo.getSelectedIndex();
        int cbRCnt = resultsCombo.getItemCount();
        // Wraps from the first item to the last. Example: with 3 items, index 0 moves to 2.
        cbRIndex--;
        if (cbRIndex < 0)
            cbRIndex = cbRCnt - 1;
        resultsCombo.setSelectedIndex(cbRIndex);
    }
    
    /**
     * Show the report for the selected time rule evaluation result record.
     * 
     * @param e the action event
     */
    private void onSelectionChanged( ActionEvent e ) {
        currentIndex = resultsCombo.getSelectedIndex();
        // Reads the record from violationsList, which relies on it matching the combo order set by
        // setViolations.
        currentViolations = (TimeRuleViolations)violationsList.get(currentIndex);
        // The checkbox is usable only when the record has summary text.
        if ( (currentViolations.summaryText != null) && (currentViolations.summaryText.length() >= 1) ) {
            violationsOnlyCheck.setEnabled(true);
        } else {
            violationsOnlyCheck.setEnabled(false);
        }
        // The current checkbox choice is kept when moving between records.
        if (violationsOnlyCheck.isSelected()) {
            insertText(currentViolations.detailText, null);
        } else {
            insertText(currentViolations.summaryText, null);
        }
    }

    public void onStateChanged( ChangeEvent e ) {
    	
    }
    
    /**
     * Switch between the violations only and the full report.
     * 
     * @param e ItemEvent
     */
    public void onViolationsOnlyToggled( ItemEvent e ) {
        // Checked shows detailText, the violations report; unchecked shows summaryText, the full
        // report.
        if (violationsOnlyCheck.isSelected()) {
        	violationsOnly = true;
            insertText(currentViolations.detailText, null);
        } else {
        	violationsOnly = false;
            insertText(currentViolations.summaryText, null);
        }
    }
    
    /**
     * Result record for one person: summaryText holds the full rule report and detailText the
     * violations, while the flags tell whether any limit failed and whether a rule with source 1
     * failed.
     */
    public static class TimeRuleViolations {
        public Person person;
        public String summaryText;
        public String detailText;
        public boolean violated = false;
        public boolean hardViolation = false;
        public boolean hasViolations() {
            return violated;
        }
        public boolean hasHardViolations() {
            return hardViolation;
        }
        public String getDetailText() {
            return detailText;
        }
		public void setDetailText(String detailText) {
		    this.detailText = detailText;
		}
		public void setSummaryText(String summaryText) {
		    this.summaryText = summaryText;
		}
		@Override
		public String toString() {
		    // The combo renderer shows this text, so it depends on person being set.
		    return person.toString();
		}
    }
    
    // Combo box renderer that shows a violation indicator for each result record.
    class ComboBoxRenderer extends JLabel implements ListCellRenderer {
       private ImageIcon violationIcon;
       private ImageIcon violationDisabledIcon;
       private ImageIcon noViolationIcon;
      
       public ComboBoxRenderer() {
           super();
           // The icons load once per renderer. The same label is reused for every cell, so each
           // call resets its colours, icon and text.
           violationIcon = ImageUtil.loadIcon("violations.png");
           violationDisabledIcon = ImageUtil.loadIcon("violationsdisabled.png");
           noViolationIcon  = ImageUtil.loadIcon("noviolations.gif");
           setOpaque(true);
           setHorizontalAlignment(LEFT);
           setVerticalAlignment(CENTER);
       }
      
       @Override
       public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         if (isSelected){
             setBackground(list.getSelectionBackground());
             setForeground(list.getSelectionForeground());
         }else{
             setBackground(list.getBackground());
             setForeground(list.getForeground());
         }
         TimeRuleViolations violations = (TimeRuleViolations)value;
         // A record with violations gets the greyed icon when the combo is disabled, as happens
         // with a single record.
         if ( violations.hasViolations() ) {
             if ( getResultsCombo(TimeRuleDisplayDialog.this).isEnabled() ) {
                 setIcon(violationIcon);
             } else {
                 setIcon(violationDisabledIcon);
             }
             setText( violations.toString() );
         } else {
             setIcon(noViolationIcon);
             setText( violations.toString() );
         }
         return this;
       }
    }
    
    /**
     * These static forwarders let the listeners reach the dialog's private handlers and its combo.
     */
    public static void onPreviousClicked( TimeRuleDisplayDialog dlg, ActionEvent e ) {
    	dlg.onPrevious( e );
    }

    public static void onNextClicked( TimeRuleDisplayDialog dlg, ActionEvent e ) {
    	dlg.onNext( e );
    }
    
    public static void onSelectionClicked( TimeRuleDisplayDialog dlg, ActionEvent e ) {
    	dlg.onSelectionChanged( e );
    }
    
    public static ExtJComboBox getResultsCombo( TimeRuleDisplayDialog dlg ) {
    	return dlg.resultsCombo;
    }

    /** 
     * Accepts the non-project ids that take part in time rule evaluation.
     */
    static class TimeRulesCriteria implements Criteria {
		public long targetId;
		public boolean flag = false;
		public Sandbox sandbox;
		public TimeRulesCriteria(Sandbox n_sandbox, long id) {
			sandbox = n_sandbox;
			targetId = id;
		}
		public TimeRulesCriteria(Sandbox n_sandbox) {
			this(n_sandbox, -1L);
		}
		@Override
		public boolean accepts(Object obj) {
			// Slots with a non-work id of -1 always count; any other id counts only when the
			// session's tracking settings include that non-project id.
			LongSlot value = (LongSlot) obj;
			long id = value.getNonWorkId();
			if (id == -1L)
				return true;
			return Util.getSession().getTimeTrackingObject().useNonProjectIdInTimeRules(id);
		}

		@Override
	    public Object clone() {
	    	// The copy keeps sandbox and targetId, and its flag starts false again.
	    	return new TimeRulesCriteria( sandbox, targetId );
	    }

    }
}
