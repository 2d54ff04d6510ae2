/*
 * Edits a time-phased list of availability rates in a modal dialog. The constructor copies the
 * caller's slots into slotList, and the nested grid edits that copy, with start dates in column 0
 * and a rate in column 1. Rates are parsed and displayed through FieldRateData, using the field
 * format and the two time scales passed in. OK sorts the copy by start, sets each slot's end to
 * the next slot's start, refills the caller's iterator and marks the dialog saved. Cancel discards
 * the copy, and getFieldData reports which of the two closed the dialog.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class FieldRateSlotEditDialog extends ExtJDialog implements ActionListener
{
  /**
   * Shared by the dialog and its nested grid for the title, button labels and the availability
   * column header.
   */
  public static ResourceBundle resourceBundle = 
      ExtResourceBundle.forBaseName("spreadsheet.FieldRateSlotEditDialog");
  public static final GridColHeaderInfo columnHeaderInfo =
      new GridColHeaderInfo(resourceBundle, "Availability");

  /**
   * Caller's iterator; it is emptied and refilled only when OK succeeds, so Cancel leaves it as it
   * was.
   */
  private ExtListIterator             slotIterator;
  /**
   * Working copy that the grid edits; deletes and the final sort act on this same list.
   */
  private LinkedNodeList              slotList;
  private ExtJToolBar                 toolBar       = new ExtJToolBar();
  private ExtJButton                  deleteButton  = new ExtJButton();
  private ExtJButton		          okButton      = new ExtJButton();
  private ExtJButton			      cancelButton  = new ExtJButton();
  private ExtJButton                  helpButton    = new ExtJButton();
  private SlotGrid                    grid;
  /**
   * Scales handed to every displayRate.setValues call to express the stored rate, and exposed
   * through the static getters.
   */
  private TimeScale                                 endScale;
  private TimeScale                                 startScale;
  public JPanel                       buttonPanel   = new JPanel();
  public GridLayout                   buttonLayout  = new  GridLayout();
  /**
   * True only after OK has written the slots back to the iterator.
   */
  private boolean                                   saved         = false;  
  
  public boolean getFieldData() { return saved; }
  
  public void setSaved(boolean bSaved) {
	  saved = bSaved;
  }
  
  public FieldRateSlotEditDialog(Sandbox sandbox,
                                 ExtListIterator slotIterator,
                                 TimeScale startTS,
                                 TimeScale endTS,
                                 FieldFormat fieldFormat)
  {
    super(Client.getMainFrame(), resourceBundle, "Time_phased_Availability_Edit", true);
    this.slotIterator = slotIterator;
    endScale   = endTS;
    startScale = startTS;
    slotList  = SlotGrid.copySlots(slotIterator);
    grid      = new FieldRateSlotGrid(sandbox, slotList , fieldFormat);

    try
    {
      // A layout failure is reported but does not abort construction, so sizing and listener
      // registration still happen.
      layoutComponents();
    }
    catch(Exception exception)
    {
      ErrorProcessing.reportWithContext(exception, "Initialization error in FieldRateSlotEditDialog");
    }
    setSize(300, 300);

    deleteButton.addActionListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
  }
  
  private void layoutComponents() throws Exception
  {
	  ExtAction action = new ExtAction(resourceBundle, "",
			  "Delete_Tip",
			  ImageUtil.loadMenuIcon("delete.png"));
	  action.setPrimaryText("tbactionDeleteRowDialog");
	  deleteButton.installAction(action);
	  
	  toolBar.setRequestFocusEnabled(false);
	  toolBar.setBorderPainted(false);
	  toolBar.setFloatable(false);
	  toolBar.add(deleteButton);
	  
	  buttonPanel.setLayout(buttonLayout);
	  buttonLayout.setHgap(12);
	  buttonLayout.setColumns(3);

	  buttonPanel.add(okButton, null);
	  buttonPanel.add(cancelButton, null);
	  buttonPanel.add(helpButton, null);
	  
	  okButton.setBundleText(resourceBundle, "OKBtn");
	  cancelButton.setBundleText(resourceBundle, "CancelBtn");
	  helpButton.setBundleText(resourceBundle, "HelpBtn");
	  
	  this.getContentPane().setLayout(new ExtGridBagLayout());
	  this.getContentPane().add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
	  this.getContentPane().add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
	  this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	  grid.setGridName("gridAvailableRateSlot");
	}
  
	public void show()
	{
		// Focus is requested before the modal show blocks, so keyboard input starts in the grid.
		grid.requestFocus();
		super.show();
	}

  public void actionPerformed(ActionEvent e)
  {
    if(e.getSource() == deleteButton)
    {
      // Row 0 is never deleted and out-of-range indexes are ignored; removing from the highest
      // selected index down keeps lower indexes valid when the selection is ascending.
      int selectedList[] = grid.getSelectedRows(false);

      // Delete rows with indexes.
      for(int i = selectedList.length - 1; i >= 0; i--)
      {
        int deleteIndex = selectedList[i];

        if(deleteIndex > 0 && deleteIndex < slotList.size())
          slotList.remove(deleteIndex);
      }

      repaint();
    }
    else if(e.getSource() == okButton)
    {
      // There is no check on the last slot here, so any list that survives stopEditing is sorted
      // and written back.
      if(grid.stopEditing())
      {
        slotIterator.flush();
        Collections.sort(slotList, new SlotGrid.SlotCompare());

        // Ends are rebuilt from the latest slot backwards: starts 10 and 40 get ends 40 and
        // Long.MAX_VALUE, so the slots cover time without gaps from the first start on.
        ExtIterator iter = slotList.extIterator();
        long end = Long.MAX_VALUE;
        iter.toEnd();

        while(iter.hasPrevious())
        {
          DatedDoubleSlot slot = (DatedDoubleSlot) iter.previous();

          slot.setEnd(end);
          end = slot.getStart();

          slotIterator.insertItem(slot);
        }

        setSaved(true);
        dispose();
      }
    }
    else if(e.getSource() == cancelButton)
    {
      setSaved(false);
      dispose();
    } 
	else if (e.getSource() == this.helpButton) 
	{
		openHelp("dlgTimePhasedAvailabilityEdit");
	}    
  }

  public void setEnabled(boolean b)
  {
    // Passing false makes the dialog view-only: OK is hidden and disabled and Cancel is relabelled
    // Close.
    deleteButton.setEnabled(b);
    grid.setEnabled(b);

    if(!b)
    {
      okButton.setVisible(false);
      okButton.setEnabled(false);
      cancelButton.setBundleText(resourceBundle, "Close");
    }
  }
  
  /**
   * Static accessors for the scales the dialog was built with.
   */
  public static TimeScale getStartScale(FieldRateSlotEditDialog dialog)
	{
	  return dialog.startScale;
	}
	
	public static TimeScale getEndScale(FieldRateSlotEditDialog dialog)
	{
	  return dialog.endScale;
	}

  ////////////////////////////////////////////////////////////////////////////////
  // Nested FieldRateSlotGrid class
  ////////////////////////////////////////////////////////////////////////////////

  class FieldRateSlotGrid extends SlotGrid
  {
    /**
     * One displayRate object is reused for every cell, so the object getCellValue returns is
     * overwritten by the next call and must be read first; inputRate only parses edits, and both
     * use the field format.
     */
    private FieldRateData displayRate;
    private FieldRateData inputRate;
    
    public FieldRateSlotGrid(Sandbox sandbox, LinkedNodeList slotList, FieldFormat fieldFormat)
    {
      super(sandbox, slotList);

      displayRate = new FieldRateData(sandbox);
      inputRate   = new FieldRateData(sandbox);
      displayRate.setFormat(fieldFormat);
      inputRate.setFormat(fieldFormat);
    }

    public int getNumColumns()
    {
      return 2;
    }

    public Object getColumnHeaderValue(int column)
    {
      if(column == 1)
        return columnHeaderInfo.text;

      return super.getColumnHeaderValue(column);
    }

    public HelpInfo getColumnHeaderHelpInfo(int column)
    {
      switch(column)
      {
        case 0: return new HelpInfo(SlotGrid.dateColumnHeaderInfo);
        case 1: return new HelpInfo(columnHeaderInfo);
        default: return null;
      }
    }

    public Object getCellValue(int row, int column)
    {
      if(column == 1)
      {
        if(row < 0)
          return columnHeaderInfo.text;
        else if(row < slots.size())
        {
          // The stored value is wrapped with both scales so the grid displays it in the scale pair
          // the dialog was opened with.
          DatedDoubleSlot slot = (DatedDoubleSlot) slots.get(row);
          displayRate.setValues(slot.getValue(), startScale, endScale);
          return displayRate;
        }
      }

      return super.getCellValue(row, column);
    }

    public boolean setCellValue(Object value, int row, int column)
    {
      boolean result = true;
      DatedDoubleSlot newSlot = null;

      // Editing the row past the end appends a tentative slot that is removed again if the edit
      // fails, so rejected input adds no row.
      if(row >= slots.size())
      {
        newSlot = new DatedDoubleSlot();
        slots.addLast(newSlot);
      }

      // Date edits go to SlotGrid; a rate edit must parse with the field format (parse2 above 0),
      // and its rate is stored on the slot.
      if(column == 0)
        result = super.setCellValue(value, row, column);
      else
      {
        if(inputRate.parse2(value.toString(), inputRate.getFormat()) > 0)
          ((DatedDoubleSlot) slots.get(row)).setValue(inputRate.getRate());
        else
          result = false;
      }

      if(result)
        repaintCells(row, -1, newSlot != null ? -1 : row, -1);
      else if(newSlot != null)
        slots.remove(newSlot);
        
      return result;
    }
  }
}
