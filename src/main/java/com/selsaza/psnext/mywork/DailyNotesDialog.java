/*
 * Modal dialog that lists the daily notes of one timesheet assignment in a DailyNotesGrid and, on
 * OK in editable mode, writes them back to the assignment. The constructor sets the mode from the
 * owning grid, builds the grid and its data model from this dialog, then lays out the buttons.
 * onOk reads the model's parallel notes and slots lists, and getFieldData tells the cell editor
 * afterwards whether anything was saved. Cancel and a read-only OK both close without changes.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class DailyNotesDialog extends ExtJDialog
{
  /** Contains the dialog strings */
  public static ResourceBundle messages = ExtResourceBundle.forBaseName("mywork.DailyNotesDialog"); //$NON-NLS-1$

  private ExtGridBagLayout layout = new ExtGridBagLayout();
  private JPanel mainPanel = new JPanel();
  private ExtJButton okButton = new ExtJButton();
  private GridLayout buttonLayout = new GridLayout();
  private JPanel buttonPanel = new JPanel();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
  private Border emptyBorder;
  public DailyNotesGrid grid;

  // True if cell selection can be edited, false otherwise.
  public boolean editable = false;
  public FieldCellEditorContainer container;
  private boolean saved = false;
  /**
   * Stays 0 unless the owning grid is a TimesheetGrid: 1 when that grid has exactly one pinned
   * column, 2 otherwise.
   */
  public int mode = 0;

  /**
   *  Create a daily notes dialog
   * 
   */
  public DailyNotesDialog(FieldCellEditorContainer c, boolean edit)
  {
    super(Client.getMainFrame());
    container = c;

    Grid g = container.getGrid();

    // Mode and editable are both set before the data model and grid are created, which receive
    // this dialog and the editable flag.
    mode = 0;

    if (g != null && g instanceof TimesheetGrid)
    {
      if ((((TimesheetGrid) g).pinnedColumns == 1))
        mode = 1;
      else
        mode = 2;
    }

     editable = edit;

    // internationalize the caption
    setBundleTitle(messages, "Daily_Notes"); //$NON-NLS-1$

    // Any failure while building the grid is reported and swallowed, so the dialog is still
    // constructed but may lack its grid or buttons.
    try
    {
      grid = new DailyNotesGrid(new DailyNotesGridDataModel(this), editable);
      grid.getColumnAxis().setSize(0, 50);
      grid.getColumnAxis().setSize(1, 100);
      grid.getColumnAxis().setSize(2, 404);

      // -1 is the column title row
      for (int i = -1; i < grid.getDataModel().getNumRows(); i++)
      {
        grid.getRowModel().setRowHeight(i, 22);
      }

      initComponents();

      grid.setCurrentRow(0);
      grid.refreshGrid();
      grid.setCurrentColumn(4);
    }
    catch (Exception e)
    {
      ErrorProcessing.reportException(e, "Initialization error in DailyNotesDialog"); //$NON-NLS-1$
    }
  }

  /** Initialize this dialog. */
  private void initComponents() throws Exception
  {
    emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
    getContentPane().setLayout(layout);

    // OK Button
    okButton.setBundleText(messages, "OK"); //$NON-NLS-1$
    okButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        onOk(e);
      }
    });

    buttonLayout.setHgap(12);
    buttonPanel.setLayout(buttonLayout);

    // Help Button
    helpButton.setBundleText(messages, "Help"); //$NON-NLS-1$
    helpButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        onHelp(e);
      }
    });

    // Cancel Button
    cancelButton.setBundleText(messages, "Cancel"); //$NON-NLS-1$
    cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        onCancel(e);
      }
    });

    mainPanel.setLayout(mainLayout);
    mainPanel.setBorder(emptyBorder);
    getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(okButton, null);
    // The Cancel button is added only when editing is allowed; a read-only dialog offers just OK
    // and Help.
    if (editable)
      buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);

    mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The grid fills row 0 and takes all extra space, with a 12-pixel gap above the right-aligned
    // button panel in row 1.
    mainPanel.add(grid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 12, 0), 0, 0));
  }

  /**
   *  Commit the changes
   * 
   * @param ev
   *          the action event
   */
  public void onOk(ActionEvent ev)
  {
    // Store the edited notes on the assignment

    if (editable)
    {
      ArrayList notes = ((DailyNotesGridDataModel)grid.getDataModel()).notes;
      ArrayList slots = ((DailyNotesGridDataModel)grid.getDataModel()).slots;
      // The data provider must resolve to a TimesheetAssignment or to null; any other
      // TimesheetObject makes this cast fail.
      TimesheetAssignment tmrAssignment = (TimesheetAssignment) SampleTimesheet.toTimesheetObject(container.getDataProvider());

      if (tmrAssignment != null)
      {
        tmrAssignment.setNotesChanged(true);

        // notes and slots are parallel lists: entry i of each belongs to the same day, so slots
        // needs at least as many entries as notes.
        for (int i = 0; i < notes.size(); i++)
        {
          PlainDate dateObject = new PlainDate(Client.getTimeZone());
          dateObject.setMillis(((Slot)slots.get(i)).getStart());
  
          // delete any notes scheduled for that date
          tmrAssignment.removeNote(dateObject);
          
          String notebody = (String) notes.get(i);
  
          if (notebody.length() > 0)
          {
            // adjust the time
  
            PlainDate dateBody = new PlainDate(dateObject);
            dateBody.setTimeZone(Client.getTimeZone());
            // The note is stored at noon in the client's time zone; for example, a slot starting
            // at midnight becomes 12:00 on that same day.
            dateBody.setHour(12);
  
            tmrAssignment.addNote(dateBody, notebody);
  
            tmrAssignment.setRateChanged(true);
  
            ((TimesheetObject) tmrAssignment).periodStart = new Date();
          }
          
          // Each processed day sets the assignment to state 3 unless its state is already 2, which
          // is left as it is.
          if (tmrAssignment.getDBstate() != 2)
          {
            tmrAssignment.setDBstate(3);
          }
          
        }
      }
      // saved becomes true in editable mode even when no assignment was found, so the cell editor
      // still sees a save.
      saved = true;
    }    
    this.dispose();
  }

  /**
   *  Close without storing the changes
   * 
   * @param ev
   *          the action event
   */
  public void onCancel(ActionEvent ev)
  {
    this.dispose();
  }

  /**
   *  Display help
   * 
   * @param e
   *          the action event
   */
  public void onHelp(ActionEvent e)
  {
    openHelp("dlgDailyNotes"); //$NON-NLS-1$
  }

  public boolean getFieldData()
  {
    return saved;  
  }

}
