/*
 * Shows and edits the field chosen for each of a label's four regions, one row per region in
 * regionNames order, with the region name in column 0 and the field name in column 1. The panel
 * supplies the field set to edit through setFieldSet and the category's fields through
 * setFieldProvider, which fills the shared combo editor used for column 1.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.GanttLabelStyle.FieldSet;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;

import java.util.ResourceBundle;

public
class GanttLabelGrid
	extends PopupMenuGrid
	implements	GridDataModel
{
public	static			ResourceBundle		resourceBundle			=
						ExtResourceBundle.forBaseName ("projectplanner.GanttLabelGrid");

// Names of the label regions, one per row.
public	static final	String[]			regionNames			= {
						resourceBundle.getString ("TopRgn"),
						resourceBundle.getString ("BottomRgn"),
						resourceBundle.getString ("LeftRgn"),
						resourceBundle.getString ("RightRgn")
					};

/**
 * Header info for the two columns, filled in by the static block below.
 */
static	private final	GridColHeaderInfo[]	colHeaders			= new GridColHeaderInfo[2];

// Can provide fields for the selected style category.
private			FieldListProvider	fieldProvider		= null;

// Expresses the fields chosen to depict each region of the label.
private			FieldSet			fieldSet			= null;
private	GridCellComboBoxRenderer			comboRenderer		= null;

private	GridCellComboBoxEditor				comboEditor			= null;

static
{
	colHeaders[0] = new GridColHeaderInfo(resourceBundle, "LabelCol");
	colHeaders[1] = new GridColHeaderInfo(resourceBundle, "FieldCol");
}


public
GanttLabelGrid(Sandbox sandbox, FieldListProvider provider, FieldSet fieldSet)

{
	super (
		null,
		null,
		null,
		false,
		true
	);

	setDataModel((GridDataModel)this);
	setSelectionMode(2);

	comboRenderer = new GridCellComboBoxRenderer ();

	comboEditor = new GridCellComboBoxEditor ();

	setFieldProvider(provider);
	setFieldSet(fieldSet);
}


public
void setFieldSet(FieldSet newFieldSet)

{
	this.fieldSet = newFieldSet;
}


public
void setFieldProvider(FieldListProvider newProvider)

{
	// The combo model is rebuilt only when the provider instance changes, so repeated calls with
	// the same provider keep the current list.
	if (this.fieldProvider != newProvider)
	{
		this.fieldProvider = newProvider;
		comboEditor.setModel(new IteratorListModel(newProvider.getFields(8203), true));
	}
}


@Override
public
GridCellRenderer getCellRenderer(int row, int column, Object value)

{
	switch (column)
	{
		case 0:
			return super.getCellRenderer(row, column, value);

		case 1:
			return comboRenderer;

		default:
			return super.getCellRenderer (row, column, value);
	}
}


@Override
public
boolean isCellEditable (int row, int column)

{
	// Only the field column is editable, and only once both a field set and a field provider are
	// present.
	return (column > 0 && fieldSet != null && fieldProvider != null);
}


@Override
public
GridCellEditor getCellEditor(int row, int column, Object value)

{
	switch (column)
	{
		case 1:
			return comboEditor;

		default:
// Only the field column is edited.
			return null;
	}
}


@Override
public
Object getCellValue(int row, int column)

{
	// Region names are returned even when no field set is shown.
	if (column == 0)
// Region name at the start of each row.
		return regionNames[row];

	// Without a field set, field cells read null; a region with no field reads as an empty string.
	if (fieldSet != null)
	{
		Field field = fieldSet.getField(row);

		switch (column)
		{
			case 1:
				if (field != null)
					return field.getName();
				return "";

			default:
				break;
		}
	}
	return null;
}


@Override
public
boolean setCellValue(Object val, int rowIndex, int colIndex)

{
	switch (colIndex)
	{
		case 1:
			// The editor may hand back a Field, null to clear the region, or another value whose
			// text is looked up as a field name among the provider's fields.
			if (val == null || val instanceof Field)
				fieldSet.setField(rowIndex, (Field)val);
			else
				fieldSet.setField(rowIndex,
					FieldSandboxUtilities.findProviderFieldByName(fieldProvider, val.toString()));
			break;
	}
	// Repaints the edited row's cells and reports success for every column.
	repaintCells(rowIndex, -1, rowIndex, -1);
	return true;
}


@Override
public
boolean clear(int rowIndex, int colIndex)

{
	return false;
}


@Override
public
int getNumRows()

{
	// One row per entry in regionNames.
	return 4;
}


@Override
public
Object getRowHeaderValue (int rowIndex)

{
	return "";
}


@Override
public
int getNumColumns()

{
	return 2;
}


@Override
public
Object getColumnHeaderValue(int columnIndex)

{
	if (columnIndex >=0 && columnIndex < getNumColumns())
		return colHeaders[columnIndex].text;
	return "";
}


@Override
public
HelpInfo getColumnHeaderHelpInfo(int columnIndex)

{
	if (columnIndex >= 0 && columnIndex < getNumColumns())
		return new HelpInfo(colHeaders[columnIndex]);
	return null;
}

} // GanttLabelGrid.
