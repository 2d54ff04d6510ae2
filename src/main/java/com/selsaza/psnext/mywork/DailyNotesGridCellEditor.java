package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.TextAreaDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/** a cell editor for my work timesheet notes to bring
 * up the appropriate note text, and allow the user
 * to customise the notes.
 */
public class DailyNotesGridCellEditor extends GridCellWithButtonEditor implements ActionListener
{
  /** resources to load */
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.DailyNotesGridCellEditor");

  /**
   * Fields highlighted, defaultBackground, assignmentId and label are not read anywhere in this
   * class.
   */
  public boolean highlighted = false;

  public Color defaultBackground = new Color(195, 222, 255);

  private Grid grid;

  public long assignmentId = 0;

  public String note;  // the current note which will get edited

  public boolean editable = false;

  public ExtJLabel label = new ExtJLabel();

  /**
   * Constructor for DailyNotesGridCellEditor.
   */
  public DailyNotesGridCellEditor(Grid grid)
  {
    // The button opens the note dialog; the editor passed here handles typing directly in the
    // cell.
    super(new GridCellTextEditor());
    
    getButton().setContentAreaFilled(false);
    getButton().setOpaque(true);

    this.grid = grid;

    getButton().addActionListener(this);
  }
  
  /**
   * when editing a dailyNote, we need to know if the node is editable or not.
   * @param n the note text
   * @param editable boolean
   */
  public void setNote(String n, boolean editable)
  {
    // n must not be null; the string is copied so the editor keeps its own value.
    this.note = new String(n);
    this.editable = editable;
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent arg0)
  {
    // This blocks until the dialog closes, and the note shown is the one last given to setNote.
    TextAreaDialog dlg = new TextAreaDialog(Client.getMainFrame(),
    resourceBundle.getString("Edit_Daily_Note"), //$NON-NLS-1$
    this.note );

    dlg.setEditable(this.editable);
    dlg.setMessage(resourceBundle.getString("Edit_Daily_Note1"));
    dlg.setHelpPage("dlgEditDailyNote"); //$NON-NLS-1$
    dlg.show();
    
    // Editing stops before the write, so the new value is not overwritten by the inline editor's
    // text.
    grid.stopEditing();
    
    // A result of 1 means the dialog was accepted; otherwise the cell is left unchanged.
    if (dlg.getResult() == 1)
    {
      // The write goes to the grid's current selection, which is assumed to still be the cell that
      // opened the dialog.
      grid.getDataModel().setCellValue(dlg.getText(), grid.getSelectedRow(), grid.getSelectedColumn());
    }
  }
}
