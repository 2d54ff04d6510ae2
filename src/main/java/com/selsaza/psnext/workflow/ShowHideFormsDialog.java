/*
 * Lets the user mark, for each defined form, whether it is shown, hidden or shown in new items,
 * through a grid with one name column and three check columns keyed Show, Hide and ShowInNew. The
 * grid rows are the caller's defined forms. Each check edit writes flag bits straight into the
 * WFFormData and adds or removes the form in the caller's selectedForms list, which the dialog
 * keeps as its own field. OK and Cancel both dispose the dialog and only decide what getFieldData
 * reports afterwards.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.RowObjectListGrid;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OKCancelHelpPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ShowHideFormsDialog extends ExtJDialog implements ActionListener {

	//-----------------------------------------------------------------------------------------------------------------
	// Create the ResourceBundle
    
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("workflow.ShowHideFormsDialog");

    //-----------------------------------------------------------------------------------------------------------------
    // Members
    
    private JPanel mainPanel = new JPanel();
    private OKCancelHelpPanel buttonPanel = new OKCancelHelpPanel();
	/**
	 * Set only by the OK button; it stays false after Cancel or when the window is closed any
	 * other way.
	 */
	private boolean confirmed = false;
	/**
	 * Holds the same list object the caller passed in, and the mask columns add and remove forms
	 * in it during editing, so the caller sees the changes without any copying back.
	 */
	public List/*<WFFormData>*/ selectedForms;
	
	//-----------------------------------------------------------------------------------------------------------------
	// Public Methods
    
    public ShowHideFormsDialog(List definedForms, List selectedForms) {
		super(Client.getMainFrame(), resourceBundle, "Forms", true);

		//Set the dialog name to be used for persisting the position and size
		setName("dlgShowHideForms");
		
		//Set the help page name
		setHelpPage("dlgShowHideForms");
		
		this.selectedForms = selectedForms;
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
	
		mainPanel.setLayout(new ExtGridBagLayout());
		mainPanel.setBorder(new EmptyBorder(6,6,6,6));
		// Row 0 has weights 1.0/1.0 and fill BOTH, so the grid takes all extra space when the
		// dialog is resized. The button row below it has weighty 0 and keeps its preferred size on
		// the right.
		mainPanel.add(new ShowHideFormsGrid(definedForms), 
				      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(6,6,6,6), 0, 0));
		
		mainPanel.add(buttonPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
					
		getRootPane().setDefaultButton(buttonPanel.okButton); //pushing return is the same as pushing OK
		// One listener serves all three buttons, and actionPerformed tells them apart by event
		// source.
		buttonPanel.okButton.addActionListener(this);
		buttonPanel.cancelButton.addActionListener(this);
		buttonPanel.helpButton.addActionListener(this);
		
		// Runs last so the packed size includes the grid's row counts and both panels.
		pack();
	}
    
    @Override
    public void actionPerformed(ActionEvent e) {
		if (e.getSource() == buttonPanel.okButton) {
			confirmed = true;
			dispose();
		} else if (e.getSource() == buttonPanel.cancelButton) {
			dispose();
		} else if (e.getSource() == buttonPanel.helpButton) {
			showHelp();
		}
	}
	
	/**
	 * Returns true only after OK. The form flags and selectedForms have already been changed by
	 * editing, whatever this returns.
	 */
	public boolean getFieldData() {
	    return confirmed;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// An extension of RowObjectListGrid
	
	class ShowHideFormsGrid extends RowObjectListGrid {
		
		public ArrayList columns;
		
		public ShowHideFormsGrid(List definedForms) {
			super(definedForms, false, true);
			
            //Set the grid name to be used for persisting the column widths
			setGridName("gridShowHideForms");

			// The order of adds sets the column indices: 0 is the name and 1 to 3 are the mask
			// columns. The setColumnWidth indices below and the getColumnObject lookups both
			// depend on this order.
			columns = new ArrayList();
			
			// force bit, bit cleared when forcing
			columns.add(new NameColumn());
			// Show and Hide clear each other's bit. For example, checking Hide on a form with bit
			// 1 set sets bit 2 and clears bit 1, while ShowInNew passes 0 as its bit to clear.
			columns.add(new ForceMaskColumn(resourceBundle, "Show",  1, 2));
			columns.add(new ForceMaskColumn(resourceBundle, "Hide",  2, 1));
			columns.add(new ForceMaskColumn(resourceBundle, "ShowInNew", 4, 0));
			
			GridColumnModel gcm = getGridColumnModel();
			gcm.setColumnWidth(0, 240);
			gcm.setColumnWidth(1, 80);
			gcm.setColumnWidth(2, 80);
			gcm.setColumnWidth(3, 160);
			
			setMinimumRowCount(4);
			setPreferredRowCount(5);
			setVisibleRowCount(4);
			
		}
		
		@Override
		public Object createRowObject() {
			// Returning null means the grid can never create a new row.
			return null; // this grid does not let you add new rows
		}
		
		@Override
		public RowObjectGrid.ColumnObject getColumnObject(int column) {
			return (RowObjectGrid.ColumnObject) columns.get(column);
		}
		 
		@Override
		public int getNumRows() {
			// The row count comes from the base class rows list, which is filled from the
			// definedForms handed to super.
			return super.rows.size();
		}

		@Override
		public int getNumColumns() {
			return columns.size();
		}
		
	}
	
    //------------------------------------------------------------------------------------------------
    //  Accessors for the first column in the grid
    
    public class NameColumn extends RowObjectGrid.ColumnObject {

        public NameColumn() {
            super(resourceBundle, "Name", null);
        }
                
        //never editable
        @Override
        public boolean isEditable(Object row) {
            return false;
        }
        
        //returns the forms name
        @Override
        public Object getValue(Object row) {
            WFFormData form = (WFFormData) row;
            return form != null ? form.getName() : "";
        }
        
    }
    
	//------------------------------------------------------------------------------------------------
    // Handles a column object that sets one force flag and clears another

	class ForceMaskColumn extends RowObjectGrid.ColumnObject  {

		public int forceBit, clearBit;
        
		public ForceMaskColumn(ResourceBundle b, String name, int forceBit, int clearBit) {
			super(b, name, null);
			this.forceBit = forceBit;
			this.clearBit = clearBit;
		}
		
		/**
		 * Checking sets forceBit, clears clearBit and adds the form to selectedForms once.
		 * Unchecking clears only forceBit, and the form leaves the list only when hasFlags reports
		 * nothing set. So a form with Hide still set stays listed after Show is unchecked.
		 */
		public void apply(WFFormData form, boolean value) {
			if (value == true) {
				form.setFlag(forceBit, true);
				form.setFlag(clearBit, false);
				if (!selectedForms.contains(form)) {
				    selectedForms.add(form);
				}
			} else {
				form.setFlag(forceBit, false);
				if (!form.hasFlags()) {
					selectedForms.remove(form);
				}
			}
		}
		
		/**
		 * A null row, or a form not in selectedForms, reads as unchecked whatever its flags are.
		 */
		public boolean isForced(WFFormData form) {
			return form != null && selectedForms.contains(form) ? form.hasFlag(forceBit) : false;
		}


		@Override
		public boolean setValue(Object row, Object value) {
			WFFormData form = (WFFormData) row;
			// Any value that is not a Boolean is rejected with false, and the form is left
			// unchanged.
			if (value instanceof Boolean) {
				apply(form, ((Boolean) value).booleanValue());
				return true;
			}
			return false;
		}

		@Override
		public Object getValue(Object row) {
			WFFormData form = (WFFormData) row;
			return new Boolean(isForced(form));
		}
		
	}
	
}
