package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;

/**
 * Control to display and edit the properties of a unit group.
 * This control implements both the GridDataModel and the GridColumnModel
 * interfaces.
 */
public class UnitGrid
    extends PopupMenuGrid
    implements GridDataModel, GridColumnModel
{
	/**
	 * Constructor.
	 * @param ug the group to edit
	 */
	public UnitGrid(UnitGroup ug)
	{
		super(null, null, null, false, true);
		setGroup(ug);
		setDataModel((GridDataModel)this);
		renderer = new Renderer();
		listeners = new LinkedNodeList();
		expressionField = new UnitGroupExpressionField(Util.getContext());
		setSelectionMode(2);
		setReadOnly(false);
	}

	/**
	 * Get the group being edited.
	 * @return UnitGroup 
	 */
	public UnitGroup getGroup()
	{
		return ug;
	}

	/**
	 * Set the group being edited.
	 * @param g the new UnitGroup
	 */
	public void setGroup(UnitGroup g)
	{
		ug = g;
	}

	/** Provide a listener for edits. 
	 * @param listener the listener
	 */
	public void addListener(UnitGridListener listener)
	{
		listeners.append(listener);
	}

	/** 
	 * Get read only status.
	 * @return boolean
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/** 
	 * Set read only status.
	 * When set, the entire grid is readonly.
	 * @param value the new state
	 */
	public void setReadOnly(boolean value)
	{
		readOnly = value;
	}

	/** 
	 * Get the number of units in the current group.
	 * This includes the "empty row" at the bottom of the actual data if in
	 * edit mode.
	 * @return int 
	 */
	public int getNumRows()
	{
		// In edit mode one extra empty row follows the units; typing into it adds a new unit.
		if (isReadOnly())
		{
			return getGroup().getUnitCount();
		}
		return getGroup().getUnitCount() + 1;
	}

	/** 
	 * Delete the selected rows (units) from the grid.
	 */
	public void deleteSelectedUnits()
	{
		// Get the list of units that are to be deleted.
		ExtIterator selection = getSelectionRanges(false);
		// i holds the highest row already collected, so overlapping selection ranges do not add
		// the same unit twice.
		int i = -1;
		LinkedNodeList units = new LinkedNodeList();
		for (selection.first(); selection.hasNext(); ) {
			Rectangle rect = (Rectangle)selection.current();
			// x == -1 marks a whole-row selection; ranges of single cells are ignored.
			if (rect.x == -1) {
				int j = rect.y;
				for (int k = 0; k < rect.height; k++) {
					if (j > i) {
						Unit u = getGroup().getUnitAt(j);
						if (u != null) {
							units.append(u);
						}
						i = j;
					}
					j++;
				}
			}
			selection.next();
		}
		// Now delete the units. Do this after collecting the list so the
		// collected list doesn't change while we're enumerating it
		ExtIterator unitIterator = units.nodeIterator();
		for (unitIterator.first(); unitIterator.hasNext();) {
			Unit u = (Unit)unitIterator.next();
			// The base unit is never removed, even when its row is selected.
			if (u != getGroup().getBaseUnit()) {
				getGroup().removeUnit(u);
			}
		}
	}


	/** 
	 * Insert a new unit at the selected row.
	 */
	public void insertUnit()
	{
		ExtIterator selection = getSelectionRanges(false);
		for (selection.first(); selection.hasNext();) {
			Rectangle rect = (Rectangle)selection.current();
			if (rect.x == -1) {
				int i = rect.y;
				Unit nextUnit = getGroup().getUnitAt(i);
				DefaultUnit newUnit = new DefaultUnit(Client.newInternalId(),
						getGroup().getNewUnitName(), "", 0.0d, "");
				if (nextUnit != null) {
					// A new unit inserted above an existing row is added by swapping it with the
					// unit at that row.
					getGroup().swapUnits(newUnit, nextUnit);
				} else {
					getGroup().addUnit(newUnit, false);
				}
			}
			// Only the first selection range is used.
			break;
		}
	}

	/** 
	 * Get the actual number of columns displayed.
	 * @return int 
	 */
	public int getNumColumns()
	{
		return 4;
	}
	/**
	 * Get a cell editor.
	 * @param int row
	 * @param int col
	 * @param Object cellValue
	 * @return GridCellEditor 
	 */
	public GridCellEditor getCellEditor(int i, int j, Object obj)
	{
		return super.getCellEditor(i, j, obj);
	}
	/**
	 * Get a cell renderer.
	 * @param int row
	 * @param int col
	 * @param Object cellValue; isn't used
	 * @return GridCellRenderer
	 */
	public GridCellRenderer getCellRenderer(int i, int j, Object obj)
	{
		return renderer;
	}
	/**
	 * Get column header text.
	 * @param int col
	 * @return Object
	 */
	public Object getColumnHeaderValue(int i)
	{
		if (i >= 0 && i < getNumColumns())
		{
			return headerInfos[i].text;
		}
		return "";
	}
	/**
	 * Get help info for a column header.
	 */
	public HelpInfo getColumnHeaderHelpInfo(int i)
	{
		if(i >= 0 && i < getNumColumns()){
			return new HelpInfo(headerInfos[i]);
		}
		return (HelpInfo)null;
	}
	/**
	 * Get row header value; there is none.
	 * @param int row
	 * @return Object
	 */
	public Object getRowHeaderValue(int i)
	{
		return ((Object) (null));
	}
	/**
	 * Check for editable cell.
	 * In read-only mode, no cell is editable.
	 * The base units of the base unit are read only.
	 * @param int row
	 * @param int col
	 * @return boolean 
	 */
	public boolean isCellEditable(int i, int j)
	{
		// Column 2 (original text) is always read-only; column 3 is read-only for the base unit.
		if (j == 2)
		{
			return false;
		}
		if (j == 3)
		{
			Unit unit = getGroup().getUnitAt(i);
			if (unit == getGroup().getBaseUnit())
			{
				return false;
			}
		}
		return !isReadOnly();
	}
	/**
	 * Get the value of a cell.
	 * @param int row
	 * @param int col
	 * @return Object
	 */
	public Object getCellValue(int i, int j)
	{
		UnitGroup ugroup = getGroup();
		if (ugroup != null)
		{
			Unit unit = ugroup.getUnitAt(i);
			if (unit != null)
			{
				if (j == 0)
				{
					return unit.getLabel();
				}
				if (j == 1)
				{
					return unit.getDescription();
				}
				if (j == 2)
				{
					if (unit == ugroup.getBaseUnit())
					{
						// The base unit always shows "1.0" as its original text.
						return "1.0";
					}
					return unit.getOriginalText();
				}
				if (j == 3)
				{
					double value = unit.getBaseValue();
					if (unit instanceof TimeScale)
					{
						// Time-scale base values are divided by 3,600,000 (ms per hour); for
						// example, 7,200,000 is shown as "2.0".
						value = value / (60d * 60d * 1000d);
					}
					Double d = new Double(value);
					NumberFormat numberformat = new DecimalFormat();
					numberformat.setMaximumFractionDigits(5);
					numberformat.setMinimumFractionDigits(1);
					numberformat.setGroupingUsed(true);
					String formattedStr = numberformat.format(d);
					return formattedStr;
				}
			}
		}
		return "";
	}
	/**
	 * Set the value of a cell.
	 * @param Object value
	 * @param int row
	 * @param int col
	 * @return boolean - status 
	 */
	public boolean setCellValue(Object value, int i, int j)
	{
		UnitGroup ug0 = getGroup();
		if (ug0 != null)
		{
			Unit unit = ug0.getUnitAt(i);
			if (j == 0)
			{
				String label = (String)value;
				if (unit != null && Util.isEqual(label, unit.getLabel()))
				{
					refreshCells(-1, -1, -1, -1);
					return true;
				}
				// The cast assumes the value is a String; a null label would fail here.
				if (label.length() == 0)
				{
					MessageDialog.showNotice(resourceBundle, "A_blank_label_is_not_allowed_");
					return false;
				}
				try
				{
					// A label that evaluates as an expression (such as an existing unit name) is
					// rejected; only a failed evaluation lets the label through.
					this.expressionField.evaluate(ug0, label);
					MessageDialog.showNotice(resourceBundle, "A_label_may_not_be_the_same");
					return false;
				}
				catch(Exception _ex)
				{
					// The last row is the empty edit row, so a label typed there creates a new
					// unit.
					if (i >= getNumRows() - 1)
						ug0.addUnit(new DefaultUnit(Client.newInternalId(), label, "", 0.0, ""), false);
					else if (unit != null)
						unit.setLabel(label);
					else
						return false;
					// Listeners hear only about changes to the base unit; a new unit never matches
					// it.
					if (getGroup().getBaseUnit() == unit) {
						ExtIterator listenerIterator = listeners.nodeIterator();
						for (listenerIterator.first(); listenerIterator.hasNext(); ) {
							UnitGridListener unitgridlistener = (UnitGridListener)listenerIterator.next();
							unitgridlistener.baseLabelChanged();
						}
					}
				}
			}
			else if(j == 1){
				if(i >= getNumRows() - 1){
					ug0.addUnit(new DefaultUnit(Client.newInternalId(), ug0.getNewUnitName(), (String)value, 0.0d, ""), false);
				}
				else if(unit != null){
					unit.setDescription((String)value);
				}
				else{
					return false;
				}
				if(getGroup().getBaseUnit() == unit) {
					ExtIterator listenerIterator = listeners.nodeIterator();
					for (listenerIterator.first(); listenerIterator.hasNext(); ) {
						UnitGridListener unitgridlistener = (UnitGridListener)listenerIterator.next();
						unitgridlistener.baseDescriptionChanged();
					}
				}
			}
			else if(j == 3){
				try{
					double d = this.expressionField.evaluate(ug0, value.toString());
					// The last row is the empty edit row, so a value typed there creates a new
					// unit, as in columns 0 and 1.
					if (i >= getNumRows() - 1) {
						ug0.addUnit(new DefaultUnit(Client.newInternalId(), ug0.getNewUnitName(), "", d, (String)value), false);
					} else if (unit != null) {
						unit.setBaseValue(d);
						unit.setOriginalText((String)value);
					} else {
						return false;
					}
				}
				catch(Exception e){
					MessageDialog.showMessage(resourceBundle.getString("Error_") + e.getMessage());
					return false;
				}
				catch(Throwable t){
					ErrorProcessing.report(t);
					return false;
				}
			}
		}
		refreshCells(-1, -1, -1, -1);
		return true;
	}
	
	/**
	 * Clear the value of a cell.
	 * @param row the row
	 * @param col the column
	 * @return boolean - status 
	 */
	public boolean clear(int row, int col)
	{
		return false;
	}
	
	/**
	 * Get the visibility status of a column.
	 * Return true if the column is visible, false if not.
	 * @param int col
	 * @return boolean 
	 */
	@Override
	public boolean isColumnVisible(int i)
	{
		return true;
	}
	
	/**
	 * Move a column.
	 * @param int fromCol
	 * @param int toCol
	 */
	@Override
	public void moveColumn(int i, int j)
	{
	}
	
	/**
	 * Get the width of a column.
	 * @param int col
	 * @return int width 
	 */
	@Override
	public int getColumnWidth(int i)
	{
		// Fixed widths, since columns are not resizable; any index outside 0 to 3 gets 10.
		switch(i){
			case 0:
				return 50;

			case 1:
				return 150;

			case 2:
				return 200;

			case 3:
				return 200;
		}
		return 10;
	}
	
	/**
	 * Check whether a column can be resized.
	 * @return boolean 
	 */
	@Override
	public boolean isResizable()
	{
		return false;
	}

	/** My renderer */
	private GridCellRenderer renderer;
	/** The group being managed */
	private UnitGroup ug;
	/** Readonly flag */
	private boolean readOnly;
	/** Listeners */
	private LinkedNodeList listeners;
	/** The field for editing the unit expressions */
	private UnitGroupExpressionField expressionField;
	/** Resource bundle */
	public static ResourceBundle resourceBundle = ExtResourceBundle.load("framework.UnitGrid");
	
	/** Headers */
	private static final GridColHeaderInfo[] headerInfos = new GridColHeaderInfo[4];
	
	static { //the text arrays
		headerInfos[0] = new GridColHeaderInfo(resourceBundle, "Label");
		headerInfos[1] = new GridColHeaderInfo(resourceBundle, "Description");
		headerInfos[2] = new GridColHeaderInfo(resourceBundle, "Original_Text");
		headerInfos[3] = new GridColHeaderInfo(resourceBundle, "Base_Units");
	}
}
