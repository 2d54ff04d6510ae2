/*
 * Lets the user pick one or more log preferences and a capture date, then hands both to a
 * LogCaptureListener. The constructor builds the layout in getFieldData, fills the date field and
 * the list from the sandbox and the preference list, wires the listeners and then shows the
 * dialog. Selection changes enable or disable the Capture button, and actionPerformed handles each
 * button by comparing the event source with the button fields.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LogCaptureDialog extends ExtJDialog implements ActionListener, ListSelectionListener
{

  static public ResourceBundle resources = ExtResourceBundle.forBaseName ("framework.LogCaptureDialog");

  public Sandbox sandbox;

  public LogPreferenceList preferences;

  private JPanel panel = new JPanel();

  private ExtGridBagLayout layout = new ExtGridBagLayout();

  private ExtJLabel captionLabel = new ExtJLabel();

  private ExtJLabel dateLabel = new ExtJLabel();

  private ExtJTextField dateField = new ExtJTextField();

  private ExtJButton calendarButton = new ExtJButton();

  private ExtJList captureList = new ExtJList();

  private JScrollPane listScroll = new JScrollPane();

  private JPanel buttonPanel = new JPanel();

  private ExtJButton closeButton = new ExtJButton();

  private GridLayout buttonLayout = new GridLayout();

  private ExtJButton captureButton = new ExtJButton();

  private ExtJButton helpButton = new ExtJButton();

  private LogCaptureListener listener;

  /**
   * The sandbox supplies the default date with its time zone and format, as well as the calendar;
   * the listener gets a result only when Capture succeeds.
   */
  public LogCaptureDialog(String caption, Sandbox sandbox, LogPreferenceList preferences, LogCaptureListener listener)
  {
    super (Client.getMainFrame(), resources, "Log_Capture", true);

    this.sandbox = sandbox;
    this.preferences = preferences;
    this.listener = listener;

    captionLabel.setText(caption);
    getFieldData();
    pack();

    // Defaults the date to the sandbox's current date, formatted with the sandbox's own time zone
    // and date format.
    dateField.setText(FieldDateData.formatDate(sandbox.getTimeZone(), sandbox.getCurrentDate(), sandbox.getDateFormat()));
    // The list shows the entries from the preferences' extended iterator; nothing is selected at
    // first, so Capture starts disabled.
    captureList.setModel(new IteratorListModel(preferences.extendedIterator()));

    // add listeners
    calendarButton.addActionListener(this);
    captureList.addListSelectionListener(this);
    captureButton.addActionListener(this);
    helpButton.addActionListener(this);
    closeButton.addActionListener(this);

    // Shown only after the model and every listener are attached, so the first selection already
    // reaches valueChanged.
    show();
  }

  private void getFieldData()
  {
    setName("dlgLogCapture");
    dateField.setName("tfLogCaptureDate");
    captureList.setName("listLogCapture");
    calendarButton.setNameFromBundle (resources, "bDateCal");

    panel.setLayout(layout);
    getContentPane().add(panel);

    // set the list size
    captureList.setVisibleRowCount(10);
    listScroll.setViewportView(captureList);

    // create date label
    dateLabel.setBundleText(resources, "Capture_date_");
    dateLabel.setLabelFor(dateField);

    // create calendar button
    calendarButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    calendarButton.setMargin(new Insets(0, 0, 0, 0));

    // create capture button
    captureButton.setBundleText(resources, "Capture");
    captureButton.setName("bCapture");
    // Stays disabled until valueChanged sees a selected entry, even though it is also the default
    // button.
    captureButton.setEnabled(false);

    // create help button
    helpButton.setBundleText(resources, "Help");

    // create close button
    closeButton.setBundleText(resources, "Close");

    // create button panel
    buttonLayout.setColumns(3);
    // Three equal-width cells with 12 pixels between them hold Capture, Close and Help in that
    // order.
    buttonLayout.setHgap(12);
    buttonPanel.setLayout(buttonLayout);
    buttonPanel.add(captureButton, null);
    buttonPanel.add(closeButton, null);
    buttonPanel.add(helpButton, null);

    // set the default button
    getRootPane().setDefaultButton(captureButton);

    // place components
    panel.add(captionLabel, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    panel.add(dateLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    // Only the date field takes horizontal weight in its row, so extra width widens the field
    // while the label and the calendar button keep their size.
    panel.add(dateField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
    panel.add(calendarButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 0, 6, 6), 0, 0));
    // The list scroll pane spans all three columns and is the only cell with vertical weight, so
    // resizing the dialog mainly grows the list.
    panel.add(listScroll, new GridBagConstraints(0, 2, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
    // The buttons keep their natural size and sit at the right edge of the bottom row.
    panel.add(buttonPanel, new GridBagConstraints(0, 3, 3, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  }

  // ListSelectionListener members
  
  public void valueChanged(ListSelectionEvent e)
  {
    // update capture button
    captureButton.setEnabled(captureList.getSelectedValue() != null);
  }

  // ActionListener members
  
  public void actionPerformed(ActionEvent e)
  {
    if ( e.getSource() == calendarButton )
    {

      CalendarDialog dlg = CalendarDialog.createDefault(this, sandbox, sandbox.getDefaultCalendar());
      dlg.show();

      // Read after show returns; a null formatted date means none was picked, and the field keeps
      // its current text.
      String sDate = dlg.getFormattedDate();
      if ( sDate != null )
      {
        dateField.setText(sDate);
      }
    }
    else if ( e.getSource() == captureButton )
    {

      // check date
      FieldDateData data = new FieldDateData(sandbox);
      // Parses the typed text with no explicit format; text that does not parse fully shows a
      // notice and leaves the dialog open for correction.
      if ( !data.parsesFully(dateField.getText(), (FieldFormat) null) )
      {
        MessageDialog.showNotice(resources, "Invalid_date");
      }
      else
      {
        long date = data.getLongValue();
        Object[] selected = captureList.getSelectedValues();
        // Every selected entry and the parsed date go to the listener before the dialog is
        // disposed.
        listener.onCapture(selected, date);
        dispose();
      }

    }
    else if ( e.getSource() == closeButton )
    {
      dispose();
    }
    else if ( e.getSource() == helpButton )
    {
      openHelp("dlgLogCapture.html");
    }
  }
}
