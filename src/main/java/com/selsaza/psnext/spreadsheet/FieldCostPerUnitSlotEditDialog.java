/*
 * Lets the user edit a list of dated cost-per-unit values in a grid dialog, and changes the field
 * only when OK is pressed. The constructor copies the slots read through the given iterator into a
 * private LinkedNodeList. The inner grid reads and writes that copy, one row per slot, with a date
 * column and a cost column. Delete removes selected rows from the copy. OK ends the open cell
 * edit, empties the iterator, sorts the copy, links each slot's end to the next slot's start and
 * inserts the slots back; Cancel just closes. Afterward, callers ask getFieldData whether OK
 * committed.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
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
 * Methods to edit cost-per-unit slots.
 */
public class FieldCostPerUnitSlotEditDialog extends ExtJDialog implements ActionListener {

	/** The slot edit dialog resource bundle*/
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("spreadsheet.FieldCostPerUnitSlotEditDialog");

	/** Cost column header information*/
	public static final GridColHeaderInfo costColumnInfo = new GridColHeaderInfo(resourceBundle, "CostCol");
	
	/**
	 * Source and destination of the slots; it is written to only when OK succeeds.
	 */
	private ExtListIterator slotIterator;
	/**
	 * Working copy shared with the grid; every edit and deletion acts on it, so Cancel discards
	 * them simply by never copying it back.
	 */
	private LinkedNodeList slots;
	
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtJButton deleteButton= new ExtJButton();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();	
	private ExtJButton helpButton = new ExtJButton();
	
	private SlotGrid slotGrid;
	
	public JPanel buttonPanel = new JPanel();
	public GridLayout buttonLayout = new GridLayout();
	
	/**
	 * Within this class it becomes true only after OK has written the slots back.
	 */
	private boolean changed = false;

	/**
	 * Returns the changed flag: true once OK has copied the edited slots into the iterator.
	 */
	public boolean getFieldData() {
		return changed;
	}
	
	public void setChanged(boolean changedFlag) {
		changed = changedFlag;
	}

	/** Concrete implementation of FieldCostPerUnitSlots.
	 */
	class FieldCostPerUnitSlotGrid extends SlotGrid 
	{
		/**
		 * valueData is refilled and returned each time a cost cell is displayed, while parseData
		 * only parses typed text, so parsing never alters an object the grid may still be showing.
		 */
		private FieldCostPerUnitData valueData, parseData;
		private UnitGroup group;
		private Unit unit;
		
		public FieldCostPerUnitSlotGrid(Sandbox sandbox, LinkedNodeList theSlots, UnitGroup theGroup, Unit theUnit, FieldFormat costFormat)
		{
			super(sandbox, theSlots);
			setGroup(theGroup);
			setUnit(theUnit);
			valueData= new FieldCostPerUnitData(sandbox);
			parseData= new FieldCostPerUnitData(sandbox);
			// Both data objects get the same group, unit and format, so text shown in a cell
			// parses back under the same rules; setGroup must run first because this line reads
			// the group field.
			valueData.setUnitGroup(group);
			parseData.setUnitGroup(group);
			valueData.setUnit(theUnit);
			parseData.setUnit(theUnit);
			valueData.setFormat(costFormat);
			parseData.setFormat(costFormat);
		}
		
		public void setGroup(UnitGroup theGroup)
		{
			group= theGroup;
		}
		
		public void setUnit(Unit theUnit)
		{
			unit= theUnit;
		}
		
		/**
		 * Column 0 is the date column that SlotGrid handles; column 1 holds the cost.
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
		 * The date header comes from SlotGrid and the cost header from this dialog's bundle; any
		 * other column index gets null.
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
		
		/**
		 * For the cost column of an existing row, loads the slot's value with the group and unit
		 * into the one shared valueData and returns it, so every row gets the same object, and the
		 * next call overwrites it; other cells, and rows past the last slot, go to SlotGrid.
		 */
		public Object getCellValue(int r, int c)
		{
			if (c == 1 && r < slots.size()) {
				DatedDoubleSlot slot = (DatedDoubleSlot)slots.get(r);
				valueData.assign(slot.getValue(), group, unit);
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
			// A row index at or past the end of the list first appends one new empty slot, so
			// typing below the last slot creates an entry.
			if (r >= slots.size()) {
				newSlot = new DatedDoubleSlot();
				(slots).appendNode(newSlot);
			}
			if (c == 0) {
				result = super.setCellValue(newValue, r, c);
			}
			else {
				// A positive result from parse counts as success; otherwise the slot keeps its old
				// value and the edit is rejected.
				if (parseData.parse(newValue.toString(), parseData.getFormat()) > 0) {
					DatedDoubleSlot slot = (DatedDoubleSlot)slots.get(r);
					slot.setValue(parseData.getCost());
				}
				else {
					result = false;
				}
			}
			if (result) {
				// An edit of an existing slot refreshes from row r to row r; when a slot was
				// appended, -1 is passed as the end row instead.
				fireCellsChanged(r, -1, newSlot!=null ? -1 : r, -1);
			}
			else if (newSlot != null) {
				// A rejected edit removes the slot it just appended, so a failed entry leaves the
				// list length unchanged.
				slots.remove(newSlot);
			}			
			return result;
		}
	}

    
	/** Init the slot edit dialog.
     */
	    
	public FieldCostPerUnitSlotEditDialog (Sandbox sandbox, ExtListIterator theSlotIterator, UnitGroup theGroup, Unit theUnit,FieldFormat costFormat)
	{
		super(Client.getMainFrame(), resourceBundle, "Time_phased_Costs_Edit", true);
		slotIterator= theSlotIterator;
		
		// Copy slots cause cancel can be clicked.
		slots= SlotGrid.copySlots(slotIterator);
		
		// Create the slot grid for cost/unit data.
		slotGrid= new FieldCostPerUnitSlotGrid(sandbox, slots, theGroup, theUnit, costFormat);
		
		// Init the components.
		try {
		
			// initComponents places slotGrid, so the grid must exist before this call; any
			// exception is reported rather than thrown, and the dialog is still constructed.
			initComponents();
			
		} catch (Exception e) {
			
			ErrorProcessing.reportWithContext(e, "Initialization error in FieldCostPerUnitSlotEditDialog");
		}
	
		setSize(300, 300);
	
		// All four buttons report to actionPerformed, which tells them apart by event source.
		deleteButton.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
	
	}
	
    /**
     * Builds the toolbar holding the Delete action and a three-column row for OK, Cancel and Help,
     * and stacks toolbar, grid and buttons in one GridBag column where only the grid takes extra
     * space (weight 1.0).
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
	    slotGrid.setGridName("gridCostPerUnitSlot");
	    setName("dlgCostPerUnitSlot");
    }
    
    /**
     * Gives the grid focus before the dialog appears.
     */
    public void show()
    {
    	slotGrid.requestFocus();
    	super.show();
    }
    
    /**
     * Passing false makes the dialog read-only: no deleting or editing, OK hidden, and Cancel
     * relabelled Close and made the default button. Passing true re-enables only Delete and the
     * grid.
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
     * Handle button clicks.
     */
    
	public void actionPerformed(ActionEvent e)
	{
		// Deletes only from the working copy; the field sees the change only after OK.
		if (e.getSource() == deleteButton) {
			int[] rowIndices= slotGrid.getSelectedRowIndices(false);
	        // Walking the indices from the last entry backward keeps the remaining indices valid
	        // after each removal, provided the array is in ascending order.
	        for (int i= rowIndices.length-1;  i >= 0;  i--) {
	            int index= rowIndices[i];
	            // Row 0 is never deleted, and indices at or past the slot count are ignored;
	            // selecting rows 0 and 2 out of three slots removes only the slot at index 2.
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
                // The last slot after sorting keeps an open end of Long.MAX_VALUE, and each
                // earlier slot ends where the next one starts; starts 100, 200 and 300 get ends
                // 200, 300 and Long.MAX_VALUE, leaving no gaps.
                long lastEndDate = Long.MAX_VALUE;
                
                // Walking from the end lets lastEndDate carry the start of the slot after the
                // current one.
                iter.moveToEnd();
                while (iter.hasPrevious()) {
                    DatedDoubleSlot newSlot = (DatedDoubleSlot)iter.previous();
                    
                    // Adjust the ends of the slots to fill into gaps.
                    newSlot.setEnd(lastEndDate);
                    lastEndDate = newSlot.getStart();
                    slotIterator.insertItem(newSlot);
                }	
                
                // Records the commit for getFieldData before the dialog is disposed.
                setChanged(true);
				dispose();
			}
		}
		else if (e.getSource() == cancelButton) {
			// Closing without copying back leaves the field's slots as they were; changed keeps
			// its current value.
			dispose();
		}
		else if ( e.getSource() ==  helpButton) {
	        openHelp("dlgTimePhasedCosts");
	    }
    }
}
