/*
 * Edits a time axis preference: the constructor clones the given preference into a working copy,
 * builds a sample TimeAxis on that copy and loads every control from the preference. The interval
 * combos, the spacing field's verifier and the expression dialog change only the working copy and
 * rebuild the sample, so the preview follows each edit. apply() validates the specified date, the
 * spacing and the reference date expression first, and returns false before touching the original
 * preference when any check fails. Once all checks pass, it copies the modes, dates, filter, line
 * set and font across. updateEnabledStates keeps dependent controls enabled only while their radio
 * button or a chosen pattern calls for them.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.DateLabelPattern;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeIntervalFormat;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.TimeAxis.Preference;
import com.selsaza.psnext.projectplanner.TimeAxis.TimeLine;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel that allows editing of the time axis.  The original preference is not changed until apply() is called;
 * edits are made on a working copy, which drives the sample time axis shown at the top of the panel.
 * <p/>
 * Example: a valid value entered in the spacing field updates an internal use FieldDoubleData and the working
 * copy of the preference, but the original preference is only written by apply(), so the panel can be closed
 * without any change being made.
 */
public class TimeAxisEditPanel extends JPanel implements ActionListener
{
  /**
   * Resource bundle for the texts of this panel.
   */
  public static ResourceBundle bundle =
      ExtResourceBundle.loadBundle("projectplanner.TimeAxisEditPanel");



  /**
   * Main TimeAxis object used to demonstrate what the time axis currently looks like.
   */
  public TimeAxis timeAxis;


  /**
   * Sandbox
   */
  public Sandbox sandbox;

  /**
   * The original preference object; it is only written by apply(), so that the user can make
   * changes and then cancel the dialog without any change being made.
   */
  private Preference originalPreference;

  /**
   * Working copy of the preference holding the user's current settings
   */
  private Preference preference;

  /**
   * The layout constraints for the main panel
   */
  private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

  /**
   * UI components
   */
  private ExtJLabel
      topLabel = new ExtJLabel(),
      middleLabel = new ExtJLabel(),
      bottomLabel = new ExtJLabel();
  /** Holds the comboboxes that the user uses to specify what type interval is displayed */
  private IntervalFormat
      topFormat,
      middleFormat,
      bottomFormat;

  /**
   * Row holding the spacing label and field; the verifier parses the field when focus leaves it,
   * and apply() parses it again.
   */
  private JPanel spacingPanel = new JPanel();
  private ExtJTextField spacingField = new ExtJTextField();
  private ExtJLabel spacingLabel = new ExtJLabel();
  private ExtJLabel fontLabel = new ExtJLabel();
  /**
   * Built in the constructor from the preference passed in; apply() writes its current font back
   * to the original preference.
   */
  private FontPanel fontPanel;
  private JPanel fontRow = new JPanel();

  private ExtGridBagLayout spacingLayout = new ExtGridBagLayout();

  private ExtJTitledPanel dateLinePanel = new ExtJTitledPanel();
  private ExtGridBagLayout dateLineLayout = new ExtGridBagLayout();
  /**
   * Grouped in dateGroup; apply() maps None, Today, As Of and Specified to date modes 0, 1, 2 and
   * 3.
   */
  private ExtJRadioButton
      asOfRadio = new ExtJRadioButton(),
      todayRadio = new ExtJRadioButton(),
      noneRadio = new ExtJRadioButton(),
      specifiedRadio = new ExtJRadioButton();
  /**
   * Its text is only parsed by apply() when specifiedRadio is selected, and it is enabled only
   * then.
   */
  private ExtJTextField dateField = new ExtJTextField();
  private ExtJButton dateCalButton = new ExtJButton();

  /**
   * Shows the filter expression text; apply() hands this text to parseFilter on the working copy.
   */
  private ExtJTextField refDateField = new ExtJTextField();
  private ExtJButton refDateCalButton = new ExtJButton();
  private ExtJButton refDateExpButton = new ExtJButton();

  /**
   * Stored as the preference's filter-enabled flag, and disabled while the None date line is
   * selected.
   */
  private ExtJCheckBox offsetCheckBox = new ExtJCheckBox(bundle,"_Offset_progress_indicator");
  private ExtJComboBox scheduleCombo = new ExtJComboBox();

  private ExtJTitledPanel calendarPanel = new ExtJTitledPanel();
  private ExtGridBagLayout calendarLayout = new ExtGridBagLayout();
  /**
   * Grouped in calendarGroup; apply() stores mode 0 for the current project calendar and 1 for the
   * specified schedule.
   */
  private ExtJRadioButton currentCalRadio = new ExtJRadioButton(),
      specifiedCalRadio = new ExtJRadioButton();
  private ButtonGroup dateGroup = new ButtonGroup(), calendarGroup = new ButtonGroup();

  /**
   * Shared parse buffer: the spacing verifier and apply() both parse into it, then read
   * getDoubleValue() from it.
   */
  private FieldDoubleData spacingData;

  /**
   * The preference must be non-null and its current set must have time lines at indexes 0, 1 and
   * 2, which the three IntervalFormats read.
   */
  public TimeAxisEditPanel(Sandbox sandbox, Preference preference)
  {
    this.sandbox = sandbox;

    // Save preference and clone a temporary preference object for use as
    // we run this dialog box
    originalPreference = preference;
    spacingData = new FieldDoubleData(sandbox);
    // The sample axis is built on this clone, so edits to the working copy show at once while the
    // original stays unchanged.
    this.preference = (Preference)originalPreference.clone();
    timeAxis = new TimeAxis(sandbox,this.preference);

    fontLabel.setBundleText(bundle,"F_ont_");
    // The starting font comes from the preference passed in, not from the working copy.
    fontPanel = new FontPanel(preference.getFont2(), false);
    fontLabel.setLabelFor(fontPanel.faceCombo);

    // One interval format per time line of the working copy
    topFormat = new IntervalFormat(this.preference.getCurrentSet().getLine(0));
    middleFormat = new IntervalFormat(this.preference.getCurrentSet().getLine(1));
    bottomFormat = new IntervalFormat(this.preference.getCurrentSet().getLine(2));

    // The IntervalFormats are created before this block because jbInit lays out their combos; any
    // exception below is reported, leaving a partly initialized panel instead of failing
    // construction.
    try
    {
      jbInit();
      // Four font lines as a starting height, for example 4 × 16 = 64 pixels; addNotify later
      // fixes the size at four and a half lines.
      timeAxis.setPreferredHeight(getFontMetrics(getFont()).getHeight()*4);
      long timeAxisStart = sandbox.getCurrentDate();
      // The sample is anchored on the sandbox's current date, passed for all three arguments,
      // before its first rebuild.
      timeAxis.setRangeAndSelect(timeAxisStart,timeAxisStart,timeAxisStart);
      timeAxis.rebuild();
      // The field starts from the working copy's scale factor, formatted with no explicit format.
      spacingField.setText(FieldDoubleData.formatValue(this.preference.getCurrentSet().getScaleFactor(), null));
      // Applies valid spacing text to the working copy as soon as focus leaves the field; for
      // example, "2" sets the scale factor to 2.0 and redraws the sample.
      spacingField.setInputVerifier(new InputVerifier() {
        public boolean verify(JComponent component)
        {
          try
          {
            JTextField textField = (JTextField)component;
            if (TimeAxisEditPanel.this.spacingData.parsesFully(
                textField.getText(),(FieldFormat)null))
            {
              getPreference(TimeAxisEditPanel.this).getCurrentSet().setScaleFactor(
                  TimeAxisEditPanel.this.spacingData.getDoubleValue());
              timeAxis.rebuild();
              timeAxis.repaint();
            }
          }catch(Throwable t)
          {
            // Any Throwable from parsing or rebuilding is reported here instead of escaping from
            // the focus change.
            ErrorProcessing.reportWithContext(
                t,"Error from TimeAxisEditPanel,InputVerifier verify()");
          }
          // Always accepts, even when the text does not parse, so focus is never held; bad text
          // keeps the previous factor and is rejected later by apply().
          return true;
        }
      });

      // Offers every work schedule from the sandbox's list in the calendar combo.
      scheduleCombo.setModel(new IteratorListModel(sandbox.getWorkScheduleList().extendedIterator()));
      // 1: specified calendar, otherwise the calendar of the current project
      switch(preference.getMode())
      {
        case 1:
          specifiedCalRadio.setSelected(true);
          // Both branches select the stored schedule; in mode 0 updateEnabledStates disables the
          // combo, but it still shows that schedule.
          scheduleCombo.setSelectedItem(preference.getWorkSchedule());
          break;
        default:
          currentCalRadio.setSelected(true);
          scheduleCombo.setSelectedItem(preference.getWorkSchedule());
          break;
      }
      // The reference date field shows the filter as expression text; the sandbox must be a
      // FieldSandbox for this cast.
      refDateField.setText(preference.getFilter().getExpressionText((FieldSandbox) sandbox));

      // 0: no date line, 1: today, 2: as of date, 3: specified date
      switch(preference.getDateMode())
      {
        case 0:
          noneRadio.setSelected(true);
          break;
        case 1:
          todayRadio.setSelected(true);
          break;
        case 2:
          asOfRadio.setSelected(true);
          break;
        case 3:
          specifiedRadio.setSelected(true);
          // Only mode 3 fills the date field; other modes leave it empty and disabled. A value
          // outside 0 to 3 selects no date radio.
          dateField.setText(FieldDateData.formatDate(sandbox.getDateFormat(),preference.getReferenceDate()));
          break;
      }
      offsetCheckBox.setSelected(preference.isFilterEnabled());
      // Must run after all radios and combos hold their initial values, since it reads their
      // selection.
      updateEnabledStates();
      // Listeners are attached only after the initial values are loaded. The pattern combos also
      // report here, so choosing a Referential pattern enables the reference date controls.
      topFormat.patternCombo.addActionListener(this);
      middleFormat.patternCombo.addActionListener(this);
      bottomFormat.patternCombo.addActionListener(this);
      dateCalButton.addActionListener(this);
      refDateCalButton.addActionListener(this);
      refDateExpButton.addActionListener(this);
      currentCalRadio.addActionListener(this);
      specifiedCalRadio.addActionListener(this);
      noneRadio.addActionListener(this);
      todayRadio.addActionListener(this);
      asOfRadio.addActionListener(this);
      specifiedRadio.addActionListener(this);
    }catch(Exception exception)
    {
      ErrorProcessing.reportWithContext(exception,"Initialization of TimeAxisEditPanel failed");
    }
  }

  /**
   * Names the components, binds their bundle texts and lays out a grid: the sample in row 0, one
   * label, scale and pattern per time line in rows 1 to 3, the reference date in row 4, spacing
   * and font in row 5, and calendar and date line in row 6.
   */
  private void jbInit() throws Exception
  {
    topFormat.scaleCombo.setName("cbTopIntervalScale");
    middleFormat.scaleCombo.setName("cbMidIntervalScale");
    bottomFormat.scaleCombo.setName("cbBottomIntervalScale");
    spacingField.setName("tfSpacing");

    topFormat.patternCombo.setBundle(bundle,"cbTopIntervalPattern");
    middleFormat.patternCombo.setBundle(bundle,"cbMidIntervalPattern");
    bottomFormat.patternCombo.setBundle(bundle,"cbBottomIntervalPattern");
    refDateField.bindResource(bundle, "tfRefDate");
    refDateCalButton.setNameFromBundle(bundle, "bRefDateCal");
    refDateExpButton.setNameFromBundle(bundle, "bRefDateExp");

    dateField.bindResource(bundle,"tfDate");
    dateCalButton.setNameFromBundle(bundle,"bDateCal");

    setLayout(mainLayout);

    topLabel.setBundleText(bundle,"Top");
    topLabel.setLabelFor(topFormat.scaleCombo);
    middleLabel.setBundleText(bundle,"Middle");
    middleLabel.setLabelFor(middleFormat.scaleCombo);
    bottomLabel.setBundleText(bundle,"Bottom");
    bottomLabel.setLabelFor(bottomFormat.scaleCombo);
    spacingLabel.setBundleText(bundle,"Column_spacing_");
    spacingLabel.setLabelFor(spacingField);

    spacingPanel.setLayout(spacingLayout);

    dateLinePanel.setCompoundTitle(bundle,"Date_line");
    dateLinePanel.setLayout(dateLineLayout);

    // The button group makes the four date choices exclusive, so apply() can test them in turn and
    // treat the last as Specified.
    dateGroup.add(asOfRadio);
    dateGroup.add(todayRadio);
    dateGroup.add(noneRadio);
    dateGroup.add(specifiedRadio);
    noneRadio.bindBundle(bundle,"None");
    todayRadio.bindBundle(bundle,"Today");
    asOfRadio.bindBundle(bundle,"As_Of_Date_of_current_project");
    specifiedRadio.bindBundle(bundle,"Speci_fied_");
    dateCalButton.setIcon(ImageUtil.loadIcon("calendar.png"));
    dateCalButton.setMargin(new Insets(0,0,0,0));
    calendarPanel.setCompoundTitle(bundle,"Calendar");
    calendarPanel.setLayout(calendarLayout);

    fontRow.setLayout(new ExtGridBagLayout());

    calendarGroup.add(currentCalRadio);
    calendarGroup.add(specifiedCalRadio);
    currentCalRadio.bindBundle(bundle,"Calendar_of_current_project");
    specifiedCalRadio.bindBundle(bundle,"Specified_");

    // The sample axis spans all four columns and fills both ways.
    add(timeAxis, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));

    add(topLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));
    add(topFormat.scaleCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));
    add(topFormat.patternCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));

    add(middleLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));
    add(middleFormat.scaleCombo, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));
    add(middleFormat.patternCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));

    add(bottomLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));
    add(bottomFormat.scaleCombo, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 5), 0, 0));
    add(bottomFormat.patternCombo, new GridBagConstraints(2, 3, 1, 2, 1.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 5), 0, 0));

    // Create a panel for the reference date
    JPanel refDatePanel = new JPanel();
    ExtJLabel refDateLabel = new ExtJLabel(bundle,"_Reference_Date_");
    refDateLabel.setLabelFor(refDateField);
    refDateCalButton.setIcon(ImageUtil.loadIcon("calendar.png"));
    refDateCalButton.setMargin(new Insets(0,0,0,0));
    refDateExpButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    refDateExpButton.setMargin(new Insets(0,0,0,0));
    refDatePanel.setLayout(new ExtGridBagLayout());

    // The reference date row spans all four columns; its inner panel holds label, field, calendar
    // button and expression button in one row.
    add(refDatePanel, new GridBagConstraints(0, 4, 4, 1, 1.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 6, 6), 0, 0));
    {
      refDatePanel.add(refDateLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
      refDatePanel.add(refDateField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 6, 0, 0), 0, 0));
      refDatePanel.add(refDateCalButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
      refDatePanel.add(refDateExpButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));

    }

    // The spacing row takes columns 0 and 1 of row 5, and the font row takes columns 2 and 3.
    add(spacingPanel, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 0, 6), 0, 0));
    {
      spacingPanel.add(spacingLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
      spacingPanel.add(spacingField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 6, 6), 0, 0));
    }
    add(fontRow,new GridBagConstraints(2,5,2,1,1.0,0.0,
        GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
        new Insets(6,6,0,6),0,0));
  {
    fontRow.add(fontLabel,new GridBagConstraints(0,0,1,1,0.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.NONE,
        new Insets(0,0,0,0),0,0));
    fontRow.add(fontPanel,new GridBagConstraints(1,0,1,1,1.0,0.0,
        GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
        new Insets(0,0,0,0),0,0));
  }
  // The date line panel sits beside the calendar panel in row 6; both have weighty 1.0 and so
  // share any extra height.
  add(dateLinePanel,new GridBagConstraints(2,6,2,1,1.0,1.0,
        GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,
        new Insets(6,6,6,6),0,0));
    {
      // The order on screen follows gridy, not the order of adding: None 0, Today 1, As Of 2,
      // Specified with its field and button 3, the checkbox 4.
      dateLinePanel.add(asOfRadio, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 6, 0, 0), 0, 0));
      dateLinePanel.add(todayRadio, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 6, 0, 0), 0, 0));
      dateLinePanel.add(specifiedRadio, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 6, 0, 0), 0, 0));
      dateLinePanel.add(noneRadio, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 6, 0, 0), 0, 0));
      dateLinePanel.add(dateField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 6, 0, 0), 0, 0));
      dateLinePanel.add(dateCalButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
      dateLinePanel.add(offsetCheckBox, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 6, 6), 0, 0));

    }

    add(calendarPanel, new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 6, 6), 0, 0));
    {
      calendarPanel.add(currentCalRadio, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(0, 6, 0, 0), 0, 0));
      calendarPanel.add(specifiedCalRadio, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 6, 0, 6), 0, 0));
      calendarPanel.add(scheduleCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
              new Insets(6, 6, 6, 6), 0, 0));

    }
  }

  /**
   * Runs when the panel joins a displayable hierarchy, and pins the sample's height by setting its
   * preferred, minimum and maximum sizes to the same value.
   */
  public void addNotify() {
      super.addNotify();
      // Four and a half font lines, for example 16 × 9 / 2 = 72 pixels; the width of 0 is left to
      // the fill constraint.
      Dimension size = new Dimension(0,
              (getFontMetrics(getFont()).getHeight() * 9) / 2);
      timeAxis.setPreferredSize(size);
      timeAxis.setMinimumSize(size);
      timeAxis.setMaximumSize(size);
  }

  private void updateEnabledStates()
  {
    boolean useSpecifiedCalendar = specifiedCalRadio.isSelected();
    scheduleCombo.setEnabled(useSpecifiedCalendar);
    boolean dateSpecified = specifiedRadio.isSelected();
    dateField.setEnabled(dateSpecified);
    dateCalButton.setEnabled(dateSpecified);
    // True if any of the three pattern combos holds a Referential pattern; for example, a
    // Referential choice in the bottom combo alone enables all three reference date controls.
    boolean referential = (topFormat.patternCombo.getSelectedItem() instanceof DateLabelPattern.Referential)
        || (middleFormat.patternCombo.getSelectedItem() instanceof DateLabelPattern.Referential)
        || (bottomFormat.patternCombo.getSelectedItem() instanceof DateLabelPattern.Referential);
    refDateField.setEnabled(referential);
    refDateCalButton.setEnabled(referential);
    refDateExpButton.setEnabled(referential);
    // Offset only matters when some date line is drawn, so it is disabled for None.
    offsetCheckBox.setEnabled(!noneRadio.isSelected());
  }

  /**
   * The localized title of this panel.
   */
  public String toString()
  {
    return bundle.getString("Time_Axis");
  }

  /**
   * Changes the time axis when a new choice of interval type is made.
   */
  class IntervalFormat extends TimeIntervalFormat
  {
    /**
     * A line of the working copy's current set, so changes made here never reach the original
     * preference before apply().
     */
    private TimeLine timeLine;

    public IntervalFormat(TimeLine timeLine)
    {
      // The scale and pattern combos start from this line's own scale and label pattern.
      super(TimeAxisEditPanel.this.sandbox, timeLine.scale,timeLine.labelPattern, true, true);
      this.timeLine = timeLine;


    }

    @Override
    public void onScaleChanged(ActionEvent actionEvent)
    {

      // Both the scale and the pattern are copied to the line before the current set is refreshed
      // and the sample rebuilt.
      timeLine.setScale(getScale());
      timeLine.setLabelPattern(getPattern());
      getPreference(TimeAxisEditPanel.this).getCurrentSet().refreshCurrent();
      timeAxis.rebuild();
      timeAxis.repaint();
    }

    @Override
    public void onPatternChanged(ActionEvent actionEvent)
    {
      // A pattern change copies only the pattern and skips refreshCurrent before rebuilding.
      timeLine.setLabelPattern(getPattern());
      timeAxis.rebuild();
      timeAxis.repaint();
    }
  }

  /**
   * Handles the calendar buttons and the expression button; the radios and pattern combos have no
   * branch here and only trigger the enabled-state update.
   */
  public void actionPerformed(ActionEvent actionEvent)
  {
    if(actionEvent.getSource() == dateCalButton)
    {
      CalendarDialog cal = CalendarDialog.createDefault(this, sandbox, preference.getWorkSchedule());
      cal.show();
      // A null formatted date leaves the field text as it was; the date itself is only parsed in
      // apply().
      if(cal.getFormattedDate() != null)
      {
        dateField.setText(cal.getFormattedDate());
      }
    }else if(actionEvent.getSource() == refDateCalButton)
    {
      CalendarDialog cal = CalendarDialog.createDefault(this, sandbox, preference.getWorkSchedule());
      cal.show();
      if(cal.getFormattedDate() != null)
      {
        refDateField.setText(cal.getFormattedDate());
      }
    }else if(actionEvent.getSource() == refDateExpButton)
    {
      // Opens the expression editor on the working preference's filter, with a date value type.
      ExpressionEditDialog expressionEditDialog = new ExpressionEditDialog(
          sandbox,sandbox.getExpressionContext(),preference.getFilter(),false,true,
          new FieldDateData(sandbox));
      expressionEditDialog.show();
      if(expressionEditDialog.isConfirmed())
      {
        // After confirmation, the field text is re-read from the working preference's filter.
        refDateField.setText(preference.getFilter().getExpressionText((FieldSandbox) sandbox));
      }
    }
    // Runs for every event, so a changed radio or pattern updates the dependent controls.
    updateEnabledStates();
  }

  /**
   * Returns true only when every check passes; on false, nothing has been written to the original
   * preference.
   */
  public boolean apply()
  {
    // the bottom time line must be set to a real time scale
    if((preference.getCurrentLine() == null) || (preference.getScale() == TimeScale.none))
    {
      MessageDialog.showNotice(TimeAxisEditPanel.bundle, "NoSetNone");
      return false;
    }
    FieldDateData fieldDateData = new FieldDateData(sandbox);
    // The date field is parsed only when the date mode is Specified; otherwise its text is ignored.
    if(specifiedRadio.isSelected() && !fieldDateData.parsesFully(dateField.getText(),(FieldFormat)null))
    {
      String[] args = new String[1];
      args[0] = dateField.getText();
      MessageDialog.showError(
          TimeAxisEditPanel.bundle,"Value_0_is_not_a_valid_date_",args);
      return false;
    }
    // It stays 0 unless Specified is chosen, and it is only stored in date mode 3.
    long referenceDate = specifiedRadio.isSelected() ? fieldDateData.getLongValue() : 0;

    // Needed even with the verifier, because the verifier accepts text it cannot parse.
    if(!spacingData.parsesFully(spacingField.getText(), (FieldFormat) null))
    {
      String[] args = new String[1];
      args[0] = spacingField.getText();
      MessageDialog.showError(
          TimeAxisEditPanel.bundle, "Value_0_is_not_a_valid_number_", args);
      return false;
    }
    // validate the reference date,
    if(!preference.parseFilter(sandbox,refDateField.getText()))
    {
      // It runs on the working copy before setFilter copies that filter to the original, so an
      // invalid expression stops apply() first.
      return false;
    }

    // The user's choices have been error checked, they can't blow up the program
    preference.getCurrentSet().setScaleFactor(spacingData.getDoubleValue());
    // For example, with the specified calendar chosen, mode becomes 1 and the combo's schedule is
    // stored; with mode 0, the stored schedule is kept.
    int tempMode = 0;
    if(currentCalRadio.isSelected())
    {
      tempMode = 0;
    }else
    {
      tempMode = 1;
      originalPreference.setWorkSchedule((WorkSchedule)scheduleCombo.getSelectedItem());
    }
    originalPreference.setMode(tempMode);
    originalPreference.setFilter(preference.getFilter());
    // This is the same mapping the constructor reads: 0 None, 1 Today, 2 As Of, 3 Specified.
    int newDateMode = 0;
    if(noneRadio.isSelected())
    {
      newDateMode = 0;
    }else if(todayRadio.isSelected())
    {
      newDateMode = 1;
    }else if(asOfRadio.isSelected())
    {
      newDateMode = 2;
    }else
    {
      newDateMode = 3;
      // The reference date is written only in the Specified mode; other modes keep the original's
      // previous date.
      originalPreference.setReferenceDate(referenceDate);
    }
    originalPreference.setDateMode(newDateMode);
    originalPreference.setFilterEnabled(offsetCheckBox.isSelected());
    // The spacing must be set on the working copy before this copy is taken, or the original would
    // get the old scale factor.
    originalPreference.setLineSet(preference.getCurrentSetCopy(true),true);
    originalPreference.setFont(fontPanel.getCurrentFont());
    return true;
  }

  /**
   * Static accessor for a panel's spacing parse buffer.
   */
  public static FieldDoubleData getSpacingData(TimeAxisEditPanel tp)
  {
      return tp.spacingData;
  }

  /**
   * Static accessor used by the verifier and IntervalFormat to reach the panel's working copy.
   */
  public static Preference getPreference(TimeAxisEditPanel tp)
  {
      return tp.preference;
  }

}
