/*
 * Grid cell editor that shows a daily-notes button and, when it is pressed, opens a modal
 * DailyNotesDialog for the cell's container. The button is the renderer's DailyNotesButton built
 * from the same container, so its icon reflects whether the slot has a note. After the dialog
 * closes, the editor reports cancellation if notes were saved, then fires editing started.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class DailyNotesCellEditor extends GridButtonEditor
{
  private FieldCellEditorContainer container;
  /**
   * Passed to the dialog as its edit mode; a submitted timesheet row forces it to false before the
   * dialog opens.
   */
  public boolean editable = false;

  public DailyNotesCellEditor(FieldCellEditorContainer c)
  {
    super(new DailyNotesCellRenderer.DailyNotesButton(c));
    this.container = c;

    addActionListener2(new NotesAction());
  }

  @Override
  public Component prepareEditor(GridCellEditorInfo gcei, Object value)
  {
    // Set the color of the button to match the grid cell
    JPanel panel = new JPanel();
    // A throwaway panel receives the grid cell style so that its background can be copied onto the
    // button.
    GridCellComponent.applyStyle(gcei, panel);
    getButton().setBackground(panel.getBackground());

    return getButton();
  }

  @Override
  public boolean isButtonVisible(boolean isCellSelected)
  {
    return true;
  }
  
  public static FieldCellEditorContainer getEditorContainer(DailyNotesCellEditor dnce)
  {
    return dnce.container;
  }
  
  class NotesAction implements ActionListener
  {
    public NotesAction()
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      FieldDataProvider fdp = DailyNotesCellEditor.getEditorContainer(DailyNotesCellEditor.this).getDataProvider();
      
      if (fdp instanceof TimesheetTreeNode)
      {
        TimesheetTreeNode tmr = (TimesheetTreeNode) fdp;
        
        if (tmr.isSubmitted())
        {
          editable = false;
        }        
      }
      
      DailyNotesDialog gsd = new DailyNotesDialog(container, editable);
      gsd.setModal(true);
      gsd.setSize(600, 297);
      gsd.showCentered(Client.getMainFrame().getBounds());
      if (gsd.getFieldData())
        fireEditingCancelled();
      DailyNotesCellEditor.this.fireEditingStarted();
    }
  }

}
