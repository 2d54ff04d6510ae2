package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.TextAreaDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/** a cell editor for my work timesheet descriptions; its button
 * shows the task or assignment description in a read-only dialog.
 */
public class DescriptionCellEditor extends GridCellWithButtonEditor implements ActionListener
{
  /** resources to load */
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.DescriptionCellEditor");

  public boolean highlighted = false;

  public Color defaultBackground = new Color(195, 222, 255);

  private Grid grid;

  public long assignmentId = 0;

  /**
   * Exactly one of assignment and task is set at a time; the setters clear the other one.
   */
  public BasicAssignment assignment; // the assignment for the row - we display a description

  public MyWorkTask task; // the task for the row - we display the description

  public ExtJLabel label = new ExtJLabel();

  /**
   * Constructor for DescriptionCellEditor.
   */
  public DescriptionCellEditor(Grid grid)
  {
    super(new GridCellTextEditor());

    getButton().setContentAreaFilled(false);
    getButton().setOpaque(true);

    this.grid = grid;

    getButton().addActionListener(this);
  }

  /**
   * Set up the editor for a task row.
   * @param a the task
   */
  public void setTask(MyWorkTask a)
  {
    // Switching to a task clears the assignment and the highlight, and puts the button back to the
    // default background.
    this.task = a;
    assignment = null;
    highlighted = false;
    ExtJButton button = getButton();

    button.setIcon(null);
    button.setContentAreaFilled(false);
    button.setPressedIcon(null);
    getButton().setBackground(this.defaultBackground);
    // A null task leaves the text editor's previous value in place.
    if( this.task != null)
      this.getEditor().setValue3(task.getStatus());  // this sets the value of the actual control
  }

  /**
   * Set up the editor for an assignment row.
   * @param a the assignment for the row, or null
   * @param highlighted boolean - if true the button gets the highlight background
   */
  public void setAssignment(BasicAssignment a, boolean highlighted)
  {
    this.assignment = a;

    if (assignment != null)
    {
      // assignmentId follows the assignment, and is 0 when there is none.
      assignmentId = assignment.getAssignmentUid();
    }
    else
    {
      assignmentId = 0;
    }

    this.highlighted = highlighted;
    task = null;

    ExtJButton button = getButton();
    button.setIcon(null);
    button.setPressedIcon(null);

    if (highlighted)
    {
      // A highlighted assignment row uses the timesheet's pink. prepareEditor repeats this because
      // the same editor is reused across rows.
      getButton().setBackground(TimesheetGrid.pink);
    }
    else
    {
      getButton().setBackground(defaultBackground);
    }

    // As in setTask, a null assignment leaves the previous editor value.
    if (assignment != null)
      this.getEditor().setValue3(assignment.getDisplayState());

  } // setAssignment

  /**
   * Grid Editor method to prepare the UI for editing.
   * @see com.selsaza.psnext.spreadsheet.GridCellEditor#prepareEditor(GridCellEditorInfo, Object)
   */
  @Override
  public Component prepareEditor(GridCellEditorInfo ei, Object value)
  {
    // Editor info goes to a throwaway panel; the cell shows only the button, so no inline text
    // editor appears.
    GridCellComponent.applyStyle(ei, new JPanel());

    if (highlighted)
    {
      getButton().setBackground(TimesheetGrid.pink);
    }
    else
    {
      getButton().setBackground(defaultBackground);
    }
    return getButton();
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent arg0)
  {
    String title;
    String note;
    // With no task, assignment must be non-null, or this throws a NullPointerException.
    if( task == null)
    {
      title = assignment.getDisplayName();
      note = assignment.getDisplayState();
    }
    else
    {
      title = task.getDisplayName();
      note = task.getStatus();
    }



    // The resource text is expected to end with an opening quote; the closing quote is added after
    // the title.
    TextAreaDialog dlg = new TextAreaDialog(Client.getMainFrame(), resourceBundle
      .getString("Description_for_task_")
       + title + "\"", note);

    // Descriptions are view-only, so no result is read back.
    dlg.setEditable(false);
    dlg.setTitle(resourceBundle.getString("Description_for_task_1")
       + title + "\"");
    dlg.setHelpPage("dlgMyWorkTimesheetDescription");
    dlg.show();
    grid.stopEditing();
  }
}
