/*
 * Modal dialog that collects a recurrence for repeating work ranges. It shows a fixed start date,
 * an editable end date that defaults to six months later, and a repeat-every count and scale taken
 * from InsertRecurringTaskDialog's ScalePanel. create finds a Dialog or Frame ancestor and builds
 * the dialog. The constructor lays the dialog out, fills in the dates and shows it modally, so
 * create returns only after the user has closed it. On OK the end date and scale settings are
 * written into the shared Options. Callers then check getFieldData and, if it is true, walk the
 * dates from getIterator.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.InsertRecurringTaskDialog;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OKCancelHelpPanel;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Dialog that allows the user to specify the properties of recurrence for repeating work ranges.
 */

public class RepeatWorkRangesDialog extends ExtJDialog implements ActionListener {
   /**
    * Provides the title, label texts and the invalid-end-date message.
    */
   public static ResourceBundle messages = ExtResourceBundle.getBundle ("framework.RepeatWorkRangesDialog");

   /**
    * Built in init from the start date, then edited by scalePanel and by the OK handler. It backs
    * getIterator.
    */
   private InsertRecurringTaskDialog.Options options;
   private Sandbox sandbox;
   /**
    * Becomes true only after OK passes validation. Cancel or closing the window leaves it false.
    */
   private boolean accepted = false;
   /**
    * Used both to format the two date fields and to parse the end date on OK, so text shown in the
    * field parses back with the same format.
    */
   private FieldFormat dateFormat;

   private JPanel contentPanel = new JPanel ();
   private ExtJLabel startDateLabel = new ExtJLabel ();
   private ExtJTextField startDateField = new ExtJTextField ();
   private ExtJLabel endDateLabel = new ExtJLabel ();
   private ExtJTextField endDateField = new ExtJTextField ();
   private ExtJButton endDateButton = new ExtJButton ();
   private ExtJLabel repeatEveryLabel = new ExtJLabel (messages, "Repeat_every_");
   /**
    * Created in layoutComponents rather than here, because it needs options, which init builds
    * before layout.
    */
   private InsertRecurringTaskDialog.ScalePanel scalePanel;
   private OKCancelHelpPanel buttonPanel = new OKCancelHelpPanel ();

   // =============================================================================================

   public static RepeatWorkRangesDialog create (Component parentComponent,  Sandbox sandbox, PlainDate startDate) {
      // An enclosing Dialog takes precedence over a Frame, so a dialog opened from another dialog
      // is owned by it. With neither ancestor the method returns null, and callers must check for
      // it.
      Dialog dialogParent = (Dialog) SwingUtilities.getAncestorOfClass (Dialog.class, parentComponent);

      if (dialogParent != null)
        return new RepeatWorkRangesDialog (dialogParent, sandbox, startDate);

      Frame frameParent = (Frame) SwingUtilities.getAncestorOfClass (Frame.class, parentComponent);

      if (frameParent != null)
         return new RepeatWorkRangesDialog (frameParent, sandbox, startDate);
      else
         return null;
   }
   // =============================================================================================
   // private constructor and initialization.
   // Prevents anyone from creating the dialog without specifying the parent component.

   private RepeatWorkRangesDialog (Dialog dialogParent, Sandbox sandbox, PlainDate startDatePlain) {
      // init runs the whole lifecycle, including the modal show, so the constructor does not
      // return until the dialog closes.
      super (dialogParent);
      init (sandbox, startDatePlain);
   }
   // =============================================================================================

   private RepeatWorkRangesDialog (Frame frameParent, Sandbox sandbox, PlainDate startDatePlain) {
      super (frameParent);
      init (sandbox, startDatePlain);
   }
   private void init (Sandbox sandbox, PlainDate startDatePlain) {
      setBundleTitle (messages, "Repeate_Work_Ranges");
      setModal (true);
      this.sandbox = sandbox;
      // The base time is the start date. OK later rejects end dates at or before it.
      this.options = new InsertRecurringTaskDialog.Options (startDatePlain.getTimeInMillis ());
      // An unbounded count leaves the end date as the only limit on the recurrences.
      options.setMaxCount (Integer.MAX_VALUE);
      // The weekday and day of month are seeded from the start date. For example, a start on the
      // 15th gives day of month 15 for monthly repeats.
      options.setWeekday (startDatePlain.get (Calendar.DAY_OF_WEEK));
      options.setDayOfMonth (startDatePlain.get (Calendar.DAY_OF_MONTH));
      // Short date and short time styles.
      dateFormat = new FieldDateData.StyleDateFormat (DateFormat.SHORT, DateFormat.SHORT, false);

      // Perform the layout and resultantly get the createDialog pack size.
      layoutComponents ();
      // Packing happens after layout but before the date texts are set.
      pack ();

      // Pre-populate :
      // StartDate with current day
      // EndDate to currentDay + 6 months
      startDateField.setText (FieldDateData.formatDate (sandbox.getDateContext (), startDatePlain.getTimeInMillis(), dateFormat));

      // This moves the caller's PlainDate object itself six months forward, so a caller reusing
      // startDate afterwards sees the later date. For example, a start in month 1 yields an end in
      // month 7.
      startDatePlain.add (Calendar.MONTH, 6);
      endDateField.setText (FieldDateData.formatDate (sandbox.getDateContext (), startDatePlain.getTimeInMillis(), dateFormat));

      // Setup Listeners
      buttonPanel.okButton.addActionListener (this);
      buttonPanel.cancelButton.addActionListener (this);
      buttonPanel.helpButton.addActionListener (this);
      endDateButton.addActionListener (this);

      // Because the dialog is modal, show blocks here until dispose is called from
      // actionPerformed.
      show (); // Now show modal
   }

   private void layoutComponents () {
      getContentPane().add (contentPanel);
      contentPanel.setLayout (new ExtGridBagLayout ());
      contentPanel.setBorder (BorderFactory.createEmptyBorder (6, 6, 6, 6));

      // Pressing Enter triggers OK.
      getRootPane().setDefaultButton (buttonPanel.okButton);

      startDateField.setName ("tfStartDate");
      endDateField.setName ("tfEndDate");
      endDateButton.setName ("bEndDateCal");

      startDateLabel.setBundleText (messages, "Start_Date_");
      startDateLabel.setLabelFor (startDateField);
      // Only the end date can be changed. The start date stays the one passed to create.
      startDateField.setEditable (false);

      endDateLabel.setBundleText (messages, "End_Date_");
      endDateLabel.setLabelFor (endDateField);
      endDateButton.setMargin (new Insets (0, 0, 0 , 0));
      // This button opens the calendar picker handled in actionPerformed.
      endDateButton.setIcon (ImageUtil.loadIcon ("calendar.png"));

      scalePanel = new InsertRecurringTaskDialog.ScalePanel (options);
      // Disabling the week and month subpanels leaves only the count and scale combos usable,
      // though the subpanels still appear in row 4.
      Util.setEnabledRecursively (false, scalePanel.getWeekPanel ());
      Util.setEnabledRecursively (false, scalePanel.getMonthPanel ());

      // Row 1 : Start Date
      contentPanel.add (startDateLabel, new GridBagConstraints (0, 0, 1, 1, 0, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (6, 6, 6, 6), 0, 0));
      // A horizontal weight of 1 lets the text field take the extra width of the dialog.
      contentPanel.add (startDateField, new GridBagConstraints (1, 0, 1, 1, 1, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (6, 6, 6, 0), 0, 0));

      // Row 2 : End Date
      contentPanel.add (endDateLabel, new GridBagConstraints (0, 1, 1, 1, 0, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (6, 6, 6, 6), 0, 0));
      contentPanel.add (endDateField, new GridBagConstraints (1, 1, 1, 1, 1, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (6, 6, 6, 0), 0, 0));
      // The calendar button sits in column 2, next to the end date field only.
      contentPanel.add (endDateButton, new GridBagConstraints (2, 1, 1, 1, 0, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (6, 0, 6, 6), 0, 0));

      // Row 3 : Repeate Every scale
      JPanel scalePanel1 = new JPanel ();
      scalePanel1.setLayout (new ExtGridBagLayout ());
      scalePanel1.add (repeatEveryLabel, new GridBagConstraints (0, 0, 1, 1, 0, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (6, 6, 6, 6), 0, 0));
      scalePanel1.add (scalePanel.getCountCombo (), new GridBagConstraints (1, 0, 1, 1, 1, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (6, 6, 6, 6), 0, 0));
      scalePanel1.add (scalePanel.getScaleCombo (), new GridBagConstraints (2, 0, 1, 1, 1, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (6, 6, 6, 6), 0, 0));
      // The repeat-every row spans all three columns.
      contentPanel.add (scalePanel1, new GridBagConstraints (0, 2, 3, 1, 1, 0
                                    , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (0, 0, 0, 0), 0, 0));

      // Row 4 : SOn Calnedar
      contentPanel.add (scalePanel, new GridBagConstraints (0, 3, 3, 1, 1, 1
                                    , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (6, 6, 6, 6), 0, 0));
      
      // Row 5 : Button Panel
      contentPanel.add (buttonPanel, new GridBagConstraints (0, 4, 3, 1, 1.0, 0
                                    , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets (6, 6, 6, 6), 0, 0));
   }

   // =============================================================================================

   @Override
   public void actionPerformed (ActionEvent e) {
      // The calendar starts from the current end date text. The field changes only when the
      // calendar returns a non-null formatted date.
      if (e.getSource () == endDateButton) {
         CalendarDialog cal = CalendarDialog.showFromText (this, sandbox, sandbox.getDefaultWorkSchedule(), endDateField.getText ());
         cal.show ();

         if (cal.getFormattedDate() != null) {
            endDateField.setText (cal.getFormattedDate());
         }
      }
      else if (e.getSource () == buttonPanel.okButton) {
         // Reset to unbounded before applying the user's choices.
         options.setMaxCount (Integer.MAX_VALUE);

         FieldDateData dateData = new FieldDateData (sandbox);

         // The end date must parse completely and lie strictly after the base time; an end equal
         // to the start is rejected. Returning here keeps the dialog open with accepted still
         // false.
         if (!dateData.parsesFully (endDateField.getText (), dateFormat) || dateData.getLongValue () <= options.getBaseTime ()) {
            MessageDialog.showMessage (RepeatWorkRangesDialog.messages.getString ("Invalid_end_date"));
            return;
         }

         // Update end date into options
         options.setEndTime (dateData.getLongValue ());

         // UPdate options with info from scale
         scalePanel.applyTo (options);

         // accepted is set before dispose, so it is already true when the modal show returns.
         this.accepted = true;
         dispose ();
      }
      else if (e.getSource () == buttonPanel.cancelButton) {
         // Cancel closes the dialog and leaves accepted false, so callers ignore options.
         dispose ();
      }
      else if (e.getSource () == buttonPanel.helpButton) {
         // Opens the help topic with id dlgRepeatWorkRanges.
         openHelp ("dlgRepeatWorkRanges");
      }
   }
   /**
    * True only when the user confirmed with a valid end date.
    */
   public boolean getFieldData () {
      return accepted;
   }

   public ExtIterator getIterator (TimeZone tz) {
      // The iterator is built from options at call time, in the time zone the caller passes.
      return options.dateIterator (tz);
   }
}
