/*
 * Builds a dialog that collects a task name, start date, duration, repeat interval and stop rule,
 * then creates a summary task with one child task per occurrence. A single Options object is
 * shared by everything here. The constructor seeds the fields from it, and ScalePanel and its week
 * and month sub-panels read it when built and write back to it in applyTo. The OK handler fills in
 * the rest of Options, then walks the dates from firstOccurrence through nextOccurrence, adding
 * and rescheduling a child for each one. After the dialog is disposed, isConfirmed tells the
 * caller whether any child was kept.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Verify;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * The dialog is its own listener for every button and radio, and actionPerformed tells them apart
 * by event source.
 */
public class InsertRecurringTaskDialog extends ExtJDialog implements java.awt.event.ActionListener {
    public static ResourceBundle bundle =
        ExtResourceBundle.forBaseName("projectplanner.InsertRecurringTaskDialog");

    /**
     * Holds the dialog's working values and is shared with scalePanel, so the combos and
     * sub-panels write into the same object that the OK handler reads.
     */
    private Options options;

    private Project project;
    private Task task;
   /**
    * Set only at the end of a successful OK pass, so it stays false on cancel, on a validation
    * failure or when every occurrence is dropped.
    */
   private boolean created;

    private Sandbox sandbox;

    /**
     * The same format is used to display the initial dates and to parse the typed ones, so the
     * prefilled text parses back without change.
     */
    private FieldFormat dateFormat;

    private JPanel mainPanel = new JPanel();
    private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

    private ExtJLabel startDateLabel = new ExtJLabel();
    private ExtJTextField startDateField = new ExtJTextField();
    private ExtJButton startDateButton = new ExtJButton();

    private JPanel repeatPanel = new JPanel();
    private ExtJLabel repeatLabel = new ExtJLabel();
    private GridLayout repeatLayout = new GridLayout();

    /**
     * Created in initComponents rather than at declaration because it needs options, which the
     * constructor assigns first.
     */
    private ScalePanel scalePanel;

    private GridLayout buttonLayout = new GridLayout();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();

    private ExtJTitledPanel stopPanel = new ExtJTitledPanel();
    private ExtJTextField endDateField = new ExtJTextField();
    private ExtJButton endDateButton = new ExtJButton();
    private ExtGridBagLayout stopLayout = new ExtGridBagLayout();
    private ExtJRadioButton endDateRadio = new ExtJRadioButton();
    private ExtJRadioButton countRadio = new ExtJRadioButton();
    private ExtJTextField countField = new ExtJTextField();
    private ExtJLabel countLabel = new ExtJLabel();
    private ExtJLabel durationLabel = new ExtJLabel();
    private ExtJTextField durationField = new ExtJTextField();
    private ExtJLabel nameLabel = new ExtJLabel();
    private ExtJTextField nameField = new ExtJTextField();

    private ButtonGroup buttonGroup = new ButtonGroup();

    public InsertRecurringTaskDialog(Sandbox sandbox, Project project, Task task) {

        super(Client.getMainFrame(), bundle, "InsertRecurringTaskDlg", true);
        this.sandbox = sandbox;

        // Seeds the defaults from the sandbox's current date: step 1, weekly scale, weekday 5, day
        // of month 1, a one-hour duration and at most 10 occurrences.
        options = new Options(sandbox.getCurrentDate());

        this.project = project;
        this.task = task;
        this.created = false;
        this.dateFormat = new FieldDateData.StyleDateFormat(3, 3, true);

        // If building the components fails, the error is reported and construction continues, so
        // the field setup below still runs.
        try {
            initComponents();
            pack();
        } catch (Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization error in InsertRecurringTaskDialog");
        }

        startDateField.setText(FieldDateData.formatDate(
                sandbox.getTimeZone(),
                options.getBaseTime(),
                dateFormat));

        // The default 3600000 ms duration is wrapped with the hour scale before it is formatted
        // for the duration field.
        FieldDurationData d = new FieldDurationData(sandbox, options.getDuration(), TimeScale.hour);
        durationField.setText(d.format2((FieldFormat) null));
        // The end date starts at the same base time as the start date, so the until-date mode has
        // a valid value to edit.
        endDateField.setText(FieldDateData.formatDate(
                sandbox.getTimeZone(),
                options.getBaseTime(),
                dateFormat));

        countField.setText(Integer.toString(options.getMaxCount()));
        // Count mode is the default, and updateEnabledState then disables the end-date field and
        // its calendar button to match.
        countRadio.setSelected(true);

        updateEnabledState();

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        startDateButton.addActionListener(this);
        endDateButton.addActionListener(this);
        endDateRadio.addActionListener(this);
        countRadio.addActionListener(this);
    }

    /**
     * Component initialization.
     */
    private void initComponents() throws Exception
    {
        // Must run before repeatLabel and repeatPanel use the combos, because getCountCombo and
        // getScaleCombo create them on first call.
        scalePanel = new ScalePanel(options);

        countField.bindResource(bundle, "tfCreate");
        durationField.setName("tfDuration");
        nameField.setName("tfName");
        startDateField.bindResource(bundle, "tfStartDate");
        startDateButton.setNameFromBundle(bundle, "bStartDateCal");
        endDateField.bindResource(bundle, "tfEndDate");
        endDateButton.setNameFromBundle(bundle, "bEndDateCal");
        startDateField.setText("");
        stopPanel.setCompoundTitle(bundle, "Stop_after");
        stopPanel.setLayout(stopLayout);
        endDateField.setText("");
        endDateButton.setMargin(new Insets (0,0,0,0));
        endDateButton.setIcon(ImageUtil.loadIcon("calendar.png"));
        endDateRadio.bindBundle (bundle, "Repeating_until");
        countRadio.bindBundle (bundle, "Creating");
        countLabel.setBundleText (bundle, "occurrences");
        countLabel.setLabelFor (countField);
        durationLabel.setBundleText (bundle, "Task_duration_");
        durationLabel.setLabelFor (durationField);
        nameLabel.setBundleText (bundle, "Task_Name_");
        nameLabel.setLabelFor (nameField);
        getContentPane().add(mainPanel);
        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Main grid rows from top to bottom: name 0, start date 3, repeat 4, duration label 5 to
        // 6, duration field 6, scale panel 7, stop panel 9, buttons 10. Empty row numbers take no
        // height. Only the scale panel has vertical weight, so it absorbs any extra height.
        mainPanel.add(stopPanel, new GridBagConstraints(0, 9, 3, 1, 1.0d, 0.0d
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        stopPanel.add(endDateField, new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
        stopPanel.add(endDateButton, new GridBagConstraints(2, 0, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));
        stopPanel.add(endDateRadio, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        stopPanel.add(countRadio, new GridBagConstraints(0, 1, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        startDateLabel.setBundleText (bundle, "Task_start_date_");
        startDateLabel.setLabelFor (startDateField);
        startDateButton.setMargin(new Insets (0,0,0,0));
        startDateButton.setIcon(ImageUtil.loadIcon("calendar.png"));
        repeatLabel.setBundleText (bundle, "Task_repeats_every_");
        // This first call to getCountCombo creates the count combo, and the next lines add that
        // same instance to repeatPanel.
        repeatLabel.setLabelFor (scalePanel.getCountCombo());

        repeatLayout.setColumns(2);
        repeatLayout.setHgap(12);
        repeatPanel.setLayout(repeatLayout);
        repeatPanel.add(scalePanel.getCountCombo(), null);
        repeatPanel.add(scalePanel.getScaleCombo(), null);
        okButton.setBundleText (bundle, "OK");
        cancelButton.setBundleText (bundle, "Cancel");
        helpButton.setBundleText (bundle, "Help");

        // Pressing Enter anywhere in the dialog fires the OK path.
        getRootPane().setDefaultButton(okButton);

        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
        mainPanel.add(startDateLabel, new GridBagConstraints(0, 3, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(startDateField, new GridBagConstraints(1, 3, 1, 1, 1.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
        mainPanel.add(startDateButton, new GridBagConstraints(2, 3, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));
        mainPanel.add(repeatLabel, new GridBagConstraints(0, 4, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        mainPanel.add(repeatPanel, new GridBagConstraints(1, 4, 2, 1, 1.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(scalePanel, new GridBagConstraints(0, 7, 3, 1, 1.0d, 1.0d
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 10, 3, 1, 1.0d, 0.0d
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        stopPanel.add(countField, new GridBagConstraints(1, 1, 1, 1, 1.0d, 0.0d
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        stopPanel.add(countLabel, new GridBagConstraints(2, 1, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(durationLabel, new GridBagConstraints(0, 5, 1, 2, 0.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(durationField, new GridBagConstraints(1, 6, 2, 1, 1.0d, 0.0d
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        mainPanel.add(nameField, new GridBagConstraints(1, 0, 2, 1, 0.0d, 0.0d
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        // Grouping the two radios makes end date and count mutually exclusive, and that is what
        // lets the OK handler test only endDateRadio.
        buttonGroup.add(endDateRadio);
        buttonGroup.add(countRadio);
    }

    /**
     * Enables each input only while its radio is selected, so only the active stop rule can be
     * edited.
     */
    private void updateEnabledState () {

        boolean enable = endDateRadio.isSelected();
        endDateField.setEnabled (enable);
        endDateButton.setEnabled (enable);

        enable = countRadio.isSelected();
        countField.setEnabled (enable);
        countLabel.setEnabled (enable);
    }

    /**
     * The calendar buttons and radios only update the fields. Only okButton reads the fields and
     * changes the project.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        if (e.getSource() == startDateButton)
        {
            // The calendar opens on the date currently typed, and the field is replaced only when
            // the dialog returns a formatted date; a null result leaves the text as it was.
            CalendarDialog cdlg = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(), startDateField.getText());
            cdlg.show();
            if (cdlg.getFormattedDate() != null)
            {
                startDateField.setText(cdlg.getFormattedDate());
            }
        }

        else if (e.getSource() == endDateButton) {
            CalendarDialog cdlg = CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(), endDateField.getText());
            cdlg.show();

            if (cdlg.getFormattedDate() != null) {
                endDateField.setText(cdlg.getFormattedDate());
            }
        }

        else if (e.getSource() == endDateRadio) {
            updateEnabledState();
        }

        else if (e.getSource() == countRadio) {
            updateEnabledState();
        }

        else if (e.getSource() == okButton)
        {
            // Inputs are validated in order: start date, duration, then end date or count. Any
            // failure shows a notice and returns with the dialog still open, leaving the values
            // already stored in options in place.
            options.setText(nameField.getText());  //set the notes to the name

            // Start date
            FieldDateData startDateData = new FieldDateData(sandbox);
            if (startDateData.parsesFully(startDateField.getText(), dateFormat)==false) {
                MessageDialog.showNotice(bundle,"Bad_start_date");
                return;
            }
            // Copied out at once because startDateData is reused below to parse the end date,
            // which overwrites its value.
            options.setBaseTime(startDateData.getLongValue());

            // Work amount
            FieldDurationData durationData = new FieldDurationData(sandbox);
            if (durationData.parsesFully(durationField.getText(), null)==false) {
                MessageDialog.showNotice(bundle,"Bad_duration_value");
                return;
            }
            options.setDuration(durationData.getDuration());

            // Repetition pattern
            scalePanel.applyTo(options);

            // End date or count
            options.setEndTime(Long.MAX_VALUE);
            options.setMaxCount(Integer.MAX_VALUE);
            if (endDateRadio.isSelected()) {
                // Reuses the start-date parser. The parsed end time is an inclusive limit, because
                // the loop runs while the date is less than or equal to it.
                if (startDateData.parsesFully(endDateField.getText(), dateFormat)==false) {
                    MessageDialog.showNotice(bundle,"Bad_end_date");
                    return;
                }
                options.setEndTime(startDateData.getLongValue());
            }
            else {
                FieldIntegerData theCreateNumber = new FieldIntegerData(sandbox);
                if (theCreateNumber.parsesFully(countField.getText(), null)==false) {
                    MessageDialog.showNotice(bundle,"Bad_create_count");
                    return;
                }
                // The count limit is the number of children kept, not the number of dates tried,
                // since dropped duplicates do not add to count.
                options.setMaxCount(theCreateNumber.getIntValue());
            }
            // The summary task is inserted after the task the dialog was opened with, and the
            // children are inserted relative to that same task.
            Task task = new Task(sandbox, project);
            project.addTaskAfter(task, this.task);

            // The notes update is bracketed by a paired increment and decrement of the undo guard;
            // the pair must stay balanced, and nothing here catches an exception between them.
            ExtUndoManager.incrementGuard();
            task.setNotes(options.getText());
            ExtUndoManager.decrementGuard();

            // The parent holds no work of its own; it is marked as a summary and refreshed before
            // any child is attached.
            task.setWorkAmount(0L);
            task.setSummary(true);
            task.refresh();

            // count is the number of children kept. lastDate is the start of the last kept child,
            // and its -1 seed lets the first child through.
            int count = 0;
            long lastDate = -1;
            long currDate = options.firstOccurrence(sandbox.getTimeZone());
            while (count < options.getMaxCount() && currDate <= options.getEndTime()) {
                Task child = new Task(sandbox, project);
                project.addTaskAfter(child, this.task);
                child.setWorkAmount(options.getDuration());

                // The occurrence date is set as the early finish, and the start compared below is
                // read only after project.reschedule has run.
                child.setEarlyFinish(currDate);
                child.setOutlineLevel(task.getOutlineLevel() + 1);
                child.setParentNode((OutlineNode)task);
                project.reschedule();

                // an occurrence that lands on the same start as the previous one is dropped
                if (child.getStart() == lastDate) {
                    project.deleteTask(child);
                }
                else {
                    ++count;
                    ExtUndoManager.incrementGuard();
                    // Each kept child's notes are the name plus its 1-based index among kept
                    // children, for example "Review1", "Review2".
                    child.setNotes(options.getText() + count);
                    ExtUndoManager.decrementGuard();
                    lastDate = child.getStart();
                }
                // Advances whether or not the child was kept. The step taken from the combo is at
                // least 1, so each pass moves the date forward.
                currDate = options.nextOccurrence(sandbox.getTimeZone(), currDate);
            }
            // created reports whether at least one occurrence was kept. Callers read it through
            // isConfirmed.
            created = count > 0;
            dispose();
        }
        else if (e.getSource() == cancelButton) {
            dispose();
        }
        else if (e.getSource() == helpButton) {
            // Opens the help topic identified by this key.
            openHelp ("dlgInsertRecurringTask");
        }
    }

    /**
     * Returns count boxed integers counting up from 1 or 0, for example (3, true) gives 1, 2, 3. A
     * count of 0 gives an empty array.
     */
    public static Integer[] integerRange(int count, boolean oneBased) {
        Integer[] returnArray = new Integer[count];
        int value = oneBased ? 1 : 0;
        for (int i = 0; i < count; ++i) {
            returnArray[i] = new Integer(value++);
        }
        return returnArray;
    }

    public boolean isConfirmed( ) {
        return created;
    }

    // ScalePanel and its sub-panels
    public static class ScalePanel extends JPanel implements java.awt.event.ActionListener {
        /**
         * Serves both as the scale combo items and as the card names, so a combo index equals both
         * the scale value (0 day, 1 week, 2 month) and its card.
         */
        public String[] labels = {
            bundle.getString("day_s_"),
            bundle.getString("week_s_"),
            bundle.getString("month_s_")
        };

        public Options options;
        private CardLayout cardLayout = new CardLayout();

        private WeekPanel weekPanel;
        private MonthPanel monthPanel;

        public ExtJComboBox countCombo;
        public ExtJComboBox scaleCombo;

        public ScalePanel(Options options) {
            this.options = options;
            setLayout(cardLayout);

            weekPanel = new WeekPanel(options);
            monthPanel = new MonthPanel(options);

            add(new JPanel(), labels[0]); // day scale has nothing
            add(weekPanel, labels[1]);
            add(monthPanel, labels[2]);

            // Shows the card matching the starting scale. A scale outside 0 to 2 would index past
            // labels.
            cardLayout.show(this, labels[options.getScale()]);
        }

        /**
         * Created on first call. Index i stands for step i + 1, so the 90 entries cover steps 1 to
         * 90.
         */
        public ExtJComboBox getCountCombo() {
            if (countCombo == null) {
                countCombo = new ExtJComboBox();
                countCombo.setBundle (bundle, "cbIntervalCount");
                countCombo.setModel(new DefaultComboBoxModel(integerRange(90, true)));
                countCombo.setSelectedIndex(options.getStep() - 1);
            }
            return countCombo;
        }

        public ExtJComboBox getScaleCombo() {
            if (scaleCombo == null) {
                scaleCombo = new ExtJComboBox();
                scaleCombo.setBundle (bundle, "cbIntervalScale");
                scaleCombo.setModel(new DefaultComboBoxModel(labels));
                // The selection is set before the listener is attached, so the first selection
                // fires no card switch; the constructor already showed that card.
                scaleCombo.setSelectedIndex(options.getScale());
                scaleCombo.addActionListener(this);
            }
            return scaleCombo;
        }

        /**
         * Scale is stored before the sub-panels run because each one acts only when options holds
         * its own scale. A combo never requested stays null and leaves its value unchanged.
         */
        public void applyTo(Options options) {
            if (countCombo != null) {
                options.setStep(countCombo.getSelectedIndex() + 1);
            }
            if (scaleCombo != null) {
                options.setScale(scaleCombo.getSelectedIndex());
            }
            weekPanel.applyTo(options);
            monthPanel.applyTo(options);
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (e.getSource() == scaleCombo) {
                // Shows the card whose name is the label at the chosen index.
                cardLayout.show(this, labels[scaleCombo.getSelectedIndex()]);
            }
        }

        public WeekPanel getWeekPanel() {
            return weekPanel;
        }

        public MonthPanel getMonthPanel() {
            return monthPanel;
        }

        /**
         * Offers one radio per weekday and maps the selected button to a Calendar day number.
         */
        public static class WeekPanel extends ExtJTitledPanel {
            private BundleString[] dayNames = {
                new BundleString (bundle, "Sunday"),
                new BundleString (bundle, "Monday"),
                new BundleString (bundle, "Tuesday"),
                new BundleString (bundle, "Wednesday"),
                new BundleString (bundle, "Thursday"),
                new BundleString (bundle, "Friday"),
                new BundleString (bundle, "Saturday")
            };

            /**
             * Calendar numbers days from 1 for Sunday to 7 for Saturday, in the same order as
             * dayNames, so the default weekday 5 selects Thursday.
             */
            private int[] dayValues = {1, 2, 3, 4, 5, 6, 7};

            private ExtJRadioButton[] dayButtons = new ExtJRadioButton[7];

            private GridLayout layout = new GridLayout();

            private ButtonGroup group = new ButtonGroup();

            public WeekPanel(Options options) {
                setLayout(layout);
                setCompoundTitle(bundle, "Weekly_occurences");
                // Seven buttons in a 3 by 3 grid, leaving the last two cells empty.
                layout.setColumns(3);
                layout.setHgap(12);
                layout.setRows(3);
                for (int i = 0; i < 7; ++i) {
                    dayButtons[i] = new ExtJRadioButton(dayNames[i]);
                    group.add(dayButtons[i]);
                        add(dayButtons[i]);
                }
                dayButtons[0].setName("rbDay0");
                dayButtons[1].setName("rbDay1");
                dayButtons[2].setName("rbDay2");
                dayButtons[3].setName("rbDay3");
                dayButtons[4].setName("rbDay4");
                dayButtons[5].setName("rbDay5");
                dayButtons[6].setName("rbDay6");
                // Preselects the button whose value equals the stored weekday. If none matches, no
                // button is selected and applyTo then leaves the weekday unchanged.
                for (int i = 0; i < 7; ++i) {
                    if (options.getWeekday() == dayValues[i]) {
                        dayButtons[i].setSelected(true);
                        break;
                    }
                }
            }

            /**
             * Writes the weekday only when the scale is weekly (1).
             */
            public void applyTo(Options options) {
                if (options.getScale() == 1) {
                    for (int i = 0; i < 7; ++i) {
                        if (dayButtons[i].isSelected()) {
                            options.setWeekday(dayValues[i]);
                            break;
                        }
                    }
                }
            }
        }
        /**
         * Lets the user pick a day of month from 1 to 31 for the monthly scale.
         */
        public static class MonthPanel extends ExtJTitledPanel {
            private ExtGridBagLayout layout = new ExtGridBagLayout();
            private JPanel panel = new JPanel();
            private ExtJLabel dayLabel = new ExtJLabel();
            private ExtJComboBox dayCombo = new ExtJComboBox();
            private ExtJLabel onTheLabel = new ExtJLabel();
            private ExtGridBagLayout panelLayout = new ExtGridBagLayout();

            public MonthPanel(Options options) {
                setLayout(layout);
                setCompoundTitle(bundle, "Monthly_occurrences");
                dayCombo.setBundle (bundle, "cbDayOfMonth");
                dayLabel.setBundleText (bundle, "day_of_the_month");
                onTheLabel.setBundleText(bundle, "On_the");

                panel.setLayout(panelLayout);

                onTheLabel.setLabelFor (dayCombo);
                panel.add(onTheLabel, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d
                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
                panel.add(dayCombo, new GridBagConstraints(1, 0, 1, 1, 1.0d, 0.0d
                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
                panel.add(dayLabel, new GridBagConstraints(2, 0, 1, 1, 1.0d, 0.0d
                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
                
                add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d
                    , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                

                // Index i stands for day i + 1, so the default day of month 1 selects the first
                // entry.
                dayCombo.setModel(new DefaultComboBoxModel(integerRange(31, true)));
                dayCombo.setSelectedIndex(options.getDayOfMonth() - 1);
            }

            /**
             * Writes the day only when the scale is monthly (2).
             */
            public void applyTo(Options options) {
                if (options.getScale() == 2) {
                    options.setDayOfMonth(dayCombo.getSelectedIndex() + 1);
                }
            }
        }
    }

    /**
     * Holds the recurrence settings and computes occurrence times from them. Scale 0 is daily, 1
     * weekly and 2 monthly, and any other value keeps the base time and never advances.
     */
    public static class Options {
        private String text;

        private long baseTime;
        private int step;
        private int scale;
        private long duration;
        private int weekday;
        private int dayOfMonth;

        /**
         * An inclusive upper bound on occurrence times. It is public and read directly by the
         * iterator. The default -1 lies before every time here, and the dialog resets it before
         * each OK run.
         */
        public long endTime;

        private int maxCount;

        public Options() {
            this(0L);
        }

        public Options(long current) {
            text = "";
            baseTime = current;
            step = 1;
            scale = 1;
            weekday = 5;
            dayOfMonth = 1;
            duration = 3600000;
            endTime = -1L;
            maxCount = 10;
        }

        /**
         * The iterator is bounded only by endTime; maxCount is not applied. The first occurrence
         * comes from reset, and each next call returns the current time and then advances it.
         */
        public ExtIterator dateIterator(TimeZone zone) {
            class DateIterator extends ExtIteratorAdapter {
                public TimeZone zone;
                public long current;

                public DateIterator(TimeZone zone) {
                    super();
                    this.zone = zone;
                }

                @Override
                public void reset() {
                    current = firstOccurrence(zone);
                }

                public boolean hasNext() {
                    return current <= endTime;
                }

                public Object next() {
                    Long next_ = new Long(current);
                    current = nextOccurrence(zone, current);
                    return next_;
                }

                public void remove() {}
            };
            return new DateIterator(zone);
        }

        /**
         * Daily takes the start of the base day. Weekly and monthly take that day and set its
         * weekday or day of month, for example a base on the 20th with dayOfMonth 5 gives the 5th
         * of that month. Nothing here moves the result past the base date.
         */
        public long firstOccurrence(TimeZone zone) {
            long first = 0;
            switch (scale) {

            case 0:
              {
                first = TimeScale.day.floorTime(zone, baseTime);
                break;
              }

            case 1:  //Weekly
              {
                PlainDate baseDate = new PlainDate(zone, TimeScale.day.floorTime(zone, baseTime));
                baseDate.set(Calendar.DAY_OF_WEEK, weekday);
                first = baseDate.getTimeInMillis();
                break;
              }

            case 2:  //Monthly
              {
                PlainDate baseDate = new PlainDate(zone, TimeScale.day.floorTime(zone, baseTime));
                baseDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                first = baseDate.getTimeInMillis();
                break;
              }
            default:
              {
                first = baseTime;
              }
            }
            return first;
        }

        /**
         * A step of 0 returns the input, so every later occurrence would equal the last one.
         */
        public long nextOccurrence(TimeZone zone, long lastOccurrence) {
            if (step == 0) {
                return lastOccurrence;
            }

            long next = lastOccurrence;
            switch (scale) {
            case 0:
                // Adds step fixed 86400000 ms days, for example step 2 adds 172800000.
                next += 86400000L * step;
                break;

            case 1:
                // 604800000 is seven 86400000 ms days, so step 1 keeps the same weekday.
                next += 604800000L * step;
                break;

            case 2:
                PlainDate d = new PlainDate(zone, next);
                d.add(Calendar.MONTH, step);

                // Days 1 to 28 exist in every month, so adding months keeps them as they are. Days
                // above 28 need the checks below.
                if (dayOfMonth <= 28) {
                    //do nothing
                } else {
                    // Example with dayOfMonth 31: from Apr 30, adding a month gives May 30 if add
                    // keeps the 30th. That is at least 28 and below 31, so the loop steps forward
                    // one day to May 31, which matches and stops.
                    int actual = d.get(Calendar.DAY_OF_MONTH);
                    if (actual == dayOfMonth) {
                        // do nothing, add 1 month worked
                    } else if (actual <= 3) {
                        //back up till the last day of the previous month
                        d.add(Calendar.DAY_OF_MONTH, -actual);
                    } else if (actual >= 28 && actual < dayOfMonth) {
                        // now we can go forward, but stop at the end of the month

                        while (true) {
                            d.add(Calendar.DAY_OF_MONTH, 1);
                            actual = d.get(Calendar.DAY_OF_MONTH);
                            // Reaching day 1 means the month ended short of dayOfMonth, so backing
                            // up one day lands on its last day.
                            if (actual == 1) { // we hit next month - back up one day
                                d.add(Calendar.DAY_OF_MONTH, -1);
                                break;
                            } else if (actual != dayOfMonth) // no hit, loop around
                                continue;
                            else
                                break;
                        }
                    } else {
                        // Reached only for a day above 28 that matches none of the cases above;
                        // both values go into the message.
                        Verify.check( false, "Hmmm.  What is dayOfMonth and what day of the month are we on?" +
                             dayOfMonth + "," + actual);
                    }
                }
                next = d.getTimeInMillis();
                break;
            default:
                break;
            }
            return next;
        }

        public int getMaxCount() {
            return (int) maxCount;
        }

        public long getDuration() {
            return duration;
        }

        public long getEndTime() {
            return endTime;
        }

        public int getStep() {
            return step;
        }

        public int getScale() {
            return scale;
        }

        public String getText() {
            return text;
        }

        public int getWeekday() {
            return weekday;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public long getBaseTime() {
            return baseTime;
        }

        /**
         * The OK loop stops once this many children are kept.
         */
        public void setMaxCount(int count) {
            maxCount = count;
        }

        public void setDuration(long value) {
            duration = value;
        }

        public void setEndTime(long value) {
            endTime = value;
        }

        /**
         * The dialog sets this from the count combo as 1 to 90, and 0 makes nextOccurrence stand
         * still.
         */
        public void setStep(int value) {
            step = value;
        }

        /**
         * Must be 0, 1 or 2 for the ScalePanel label lookup to work.
         */
        public void setScale(int value) {
            scale = value;
        }

        public void setText(String value) {
            text = value;
        }

        /**
         * Takes a Calendar day number, 1 for Sunday through 7 for Saturday.
         */
        public void setWeekday(int value) {
            weekday = value;
        }

        /**
         * Takes a value from 1 to 31, and values above 28 make monthly steps clamp to the end of
         * shorter months.
         */
        public void setDayOfMonth(int value) {
            dayOfMonth = value;
        }

        public void setBaseTime(long value) {
            baseTime = value;
        }
    }
}
