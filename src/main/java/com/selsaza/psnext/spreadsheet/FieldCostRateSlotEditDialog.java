/*
 * Lets the user edit a list of dated cost-rate values in a grid dialog, changing the field only
 * when OK is pressed. The constructor copies the slots read through the given iterator into a
 * private LinkedNodeList, and the inner grid edits that copy, one row per slot, with a date column
 * and a rate column shown against the dialog's time scale. Delete removes selected rows from the
 * copy. OK ends the open cell edit, clears the iterator, sorts the copy, links each slot's end to
 * the next slot's start and inserts the slots back. Cancel clears the changed flag and closes.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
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

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Methods to edit cost rate slots.
 */
public class FieldCostRateSlotEditDialog extends ExtJDialog implements ActionListener {

	/** The slot edit dialog resource bundle*/
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("spreadsheet.FieldCostRateSlotEditDialog");

	/** Cost column header information*/
	public static final GridColHeaderInfo costColumnInfo = new GridColHeaderInfo(resourceBundle, "CostCol");
	
	/**
	 * Source and destination of the slots; it is written to only when OK succeeds.
	 */
	private ExtListIterator slotIterator;
	/**
	 * Working copy shared with the grid, so Cancel discards edits by never copying it back.
	 */
	private LinkedNodeList slots;
	
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtJButton deleteButton= new ExtJButton();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();	
	private ExtJButton helpButton = new ExtJButton();
	
	private SlotGrid slotGrid;
	/**
	 * Time scale used for every cost cell shown; the grid reads it through getTimeScale.
	 */
	private TimeScale timeScale;
	
	public JPanel buttonPanel = new JPanel();
	public GridLayout buttonLayout = new GridLayout();
	
	private boolean changed = false;

    /**
     * Returns the changed flag: true after OK has copied the slots back, false after Cancel.
     */
    public boolean getFieldData() {
        return changed;
    }
    
    public void setChanged(boolean changedFlag) {
        changed = changedFlag;
    }

	/** Concrete implementation of the cost rate slot grid.
	 */
	class FieldCostRateSlotGrid extends SlotGrid 
	{
		/**
		 * valueData is refilled for each displayed cost cell, while parseData only parses typed
		 * text, so parsing never alters an object the grid may still be showing.
		 */
		private FieldCostRateData valueData, parseData;
		
		public FieldCostRateSlotGrid(Sandbox sandbox, LinkedNodeList theSlots, FieldFormat costFormat)
		{
			super(sandbox, theSlots);
			valueData= new FieldCostRateData(sandbox);
			parseData= new FieldCostRateData(sandbox);
			valueData.setFormat(costFormat);
			parseData.setFormat(costFormat);
		}
		
		/**
		 * Column 0 is SlotGrid's date column; column 1 holds the rate.
		 */
		public int getNumColumns()
		{
			return 2;
		}
		
		public Object getRowHeaderValue(int r)
		{
			return "";
		}
		
		/**
		 * The date header comes from SlotGrid and the rate header from this dialog's bundle; other
		 * indices get null.
		 */
		public Object getColumnHeaderValue(int c)
		{
			switch (c) {
				case 0:
					return super.getColumnHeaderValue(c);
					
				case 1:
					return costColumnInfo.text;
			}
			return null;
		}
		
		public HelpInfo getColumnHeaderHelpInfo(int c)
		{
			switch (c) {
				case 0:
					return new HelpInfo(SlotGrid.dateColumnHeaderInfo);
				case 1:
					return new HelpInfo(costColumnInfo);
			}
			return null;
		}
		
		public Object getCellValue(int r, int c)
		{
			// For the rate column of an existing row, fills the one shared valueData and returns
			// it, so every row gets the same object; other cells, and rows past the last slot, go
			// to SlotGrid.
			if (c == 1 && r < slots.size()) {
				DatedDoubleSlot slot = (DatedDoubleSlot)slots.get(r);
				// The stored rate is paired with the enclosing dialog's time scale for display.
				valueData.setRateAndScale(slot.getValue(), getTimeScale(FieldCostRateSlotEditDialog.this));
				
				
				return valueData;
			}
			else {
				return super.getCellValue(r, c);
			}
		}
		
		public boolean setCellValue(Object newValue, int r, int c)
		{
			boolean result = true;
			DatedDoubleSlot newSlot = null;
			// A row index at or past the end of the list first appends one new empty slot.
			if (r >= slots.size()) {
				newSlot = new DatedDoubleSlot();
				slots.appendNode(newSlot);
			}
			if (c == 0) {
				result = super.setCellValue(newValue, r, c);
			}
			else {
				// A positive result from parse counts as success; the parsed rate replaces the
				// slot's value, otherwise the edit is rejected.
				if (parseData.parse(newValue.toString(), parseData.getFormat()) > 0) {
					DatedDoubleSlot slot = (DatedDoubleSlot)slots.get(r);
					slot.setValue(parseData.getRate());
				}
				else {
					result = false;
				}
			}
			if (result) {
				// An edit of an existing slot refreshes row r alone; when a slot was appended, -1
				// is passed as the end row instead.
				fireCellsChanged(r, -1, newSlot!=null ? -1 : r, -1);
			}
			else if (newSlot != null) {
				// A rejected edit removes the slot it appended, leaving the list length unchanged.
				slots.remove(newSlot);
			}			
			return result;
		}
	}
	
	/** Init the slot edit dialog.
	 */
	public FieldCostRateSlotEditDialog (Sandbox sandbox, ExtListIterator theSlotIterator, TimeScale theTimeScale, FieldFormat costFormat)
	{
		super(Client.getMainFrame(), resourceBundle, "Time_phased_Costs_Edit", true);
		slotIterator= theSlotIterator;
		timeScale= theTimeScale;
		
		// Copy slots cause cancel can be clicked.
		slots= SlotGrid.copySlots(slotIterator);
		
		// Create the slot grid for cost rate data.
		slotGrid= new FieldCostRateSlotGrid(sandbox, slots, costFormat);
		
		// Init the components.
		try {
		
			// initComponents places slotGrid, so the grid must exist first; any exception is
			// reported and construction continues.
			initComponents();
			
		} catch (Exception e) {
			
			ErrorProcessing.reportWithContext(e, "Initialization error in FieldCostRateSlotEditDialog");
		}
	
		setSize(300, 300);
	
		// Every button reports to actionPerformed, which tells them apart by event source.
		deleteButton.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		helpButton.addActionListener(this);
	}
	
	
    /**
     * Passing false makes the dialog read-only: OK is hidden and Cancel is relabelled Close and
     * made the default button. Passing true re-enables only Delete and the grid.
     */
    public void setEnabled(boolean mode) {
		deleteButton.setEnabled(mode);
		slotGrid.setEnabled(mode);
		if ( !mode) {
			okButton.setVisible(false);
			cancelButton.setBundleText(resourceBundle,"Close");
			getRootPane().setDefaultButton(cancelButton);
		}	
    }
    


    /**
     * Lays out the toolbar, grid and button row in one GridBag column, where only the grid takes
     * extra space (weight 1.0).
     */
    private void initComponents() throws Exception {
		// Create the delete button with its icon.
		ExtAction action= new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
		action.setPrimaryText("tbactionDeleteRowDialog");
		deleteButton.installAction(action);

		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);
		toolBar.add(deleteButton);
		
		okButton.setBundleText(resourceBundle, "OKBtn");
		cancelButton.setBundleText(resourceBundle, "CancelBtn");
		helpButton.setBundleText(resourceBundle, "HelpBtn");
		buttonPanel.setLayout(buttonLayout);
		buttonLayout.setHgap(12);
		buttonLayout.setColumns(3);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton,null);
		// Enter triggers OK until setEnabled(false) makes Cancel the default.
		getRootPane().setDefaultButton(okButton);
	
		getContentPane().setLayout(new ExtGridBagLayout());
		slotGrid.setBorder(BorderFactory.createLoweredBevelBorder());
		getContentPane().add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		getContentPane().add(slotGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	    slotGrid.setGridName("gridCostRateSlot");
    }
    
    public void show()
    {
		// Gives the grid focus before the dialog appears.
		slotGrid.requestFocus();
    	super.show();
    }
    
    /**
     * Handle button clicks.
     */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == deleteButton) {
			int[] rowIndices= slotGrid.getSelectedRowIndices(false);
	        // Walking the indices backward keeps the remaining ones valid after each removal,
	        // provided the array is ascending.
	        for (int i= rowIndices.length-1;  i >= 0;  i--) {
	            int index= rowIndices[i];
	            // Row 0 is never deleted, and indices at or past the slot count are ignored.
	            if (index > 0 && index < slots.size()) {
	                slots.remove(index);
	            }
	        }
	        repaint();
		}
		else if (e.getSource() == okButton) {
			// If the open cell edit cannot be finished, nothing is committed and the dialog stays
			// open.
			if (slotGrid.finishEditing()) {
				
                // Remove all slots from field.
                slotIterator.removeAllItems();
                
                // Sort slots into list.
                Collections.sort(slots, new SlotGrid.SlotCompare());
                
                // Copy slots into field, adjusting their ends to fill in gaps.
                ExtIterator iter = slots.nodeIterator();
                // Ends are linked backward from Long.MAX_VALUE: sorted starts 10, 40 and 90 get
                // ends 40, 90 and Long.MAX_VALUE, so each slot runs up to the next.
                long lastEndDate = Long.MAX_VALUE;
                
                iter.moveToEnd();
                while (iter.hasPrevious()) {
                    DatedDoubleSlot newSlot = (DatedDoubleSlot)iter.previous();
                    
                    // Adjust the ends of the slots to fill into gaps.
                    newSlot.setEnd(lastEndDate);
                    // The current slot's start becomes the end of the slot visited next, which
                    // comes before it in the sorted list.
                    lastEndDate = newSlot.getStart();
                    slotIterator.insertItem(newSlot);
                }	
                
                // Records the commit for getFieldData before disposing.
                setChanged(true);
                dispose();	
			}
		}
		else if (e.getSource() == cancelButton) {
	        // Clears the flag so getFieldData reports false even if it was set earlier through
	        // setChanged.
	        setChanged(false);

			dispose();
		}
	    else if ( e.getSource() ==  helpButton) {
	        openHelp("dlgTimePhasedCosts");
	    }
    }

	/**
	 * Reads the time scale of the given dialog; the grid passes its enclosing dialog, and a null
	 * argument throws NullPointerException.
	 */
	public static TimeScale getTimeScale(FieldCostRateSlotEditDialog obj) {
		return obj.timeScale;
	}

}
