/*
 * Shows a FieldSymbolSet as an editable three-column grid, one row per FieldSymbol with its field,
 * line number and symbol, plus one blank row at the end for adding a symbol. The grid is its own
 * data model: getNumRows, getCellValue and setCellValue read and write the set held in symbolSet,
 * which setSymbolSet can replace at any time. Renderers and editors are chosen by column. The
 * field column builds a new combo box editor on each call from the provider's fields, filtered by
 * SymbolableFieldCriteria. The symbol column opens a GanttSymbolEditDialog from its button.
 * Writing a value into the blank row first appends a new FieldSymbol and then applies the value to
 * it.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.GanttSymbolStyle.FieldSymbol;
import com.selsaza.psnext.projectplanner.GanttSymbolStyle.FieldSymbolSet;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

//**********************************************************************************************

public class GanttSymbolGrid extends PopupMenuGrid implements GridDataModel
{
	/**
	 * Supplies the column header texts and the notice shown when a chosen field has the wrong data
	 * type.
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("projectplanner.GanttSymbolStyleGrid");

	/**
	 * Indexed by column number 0 to 2, matching the count of 3 from getNumColumns; both header
	 * getters check bounds against that count before indexing.
	 */
	private static final GridColHeaderInfo[]	columnHeaders;

	static
	{
		columnHeaders = new GridColHeaderInfo[3];
		columnHeaders[0] = new GridColHeaderInfo(resources, "Field");
		columnHeaders[1] = new GridColHeaderInfo(resources, "Line");
		columnHeaders[2] = new GridColHeaderInfo(resources, "Symbol");
	}

	private Sandbox									 	sandbox;
	private FieldListProvider						 	fieldListProvider;
	private FieldSymbolSet								symbolSet;
	private GridCellComboBoxRenderer				  	lineRenderer;
	private GridCellComboBoxRenderer				  	fieldRenderer;
	private GridCellWithButtonRenderer					symbolRenderer;
	private GridCellComboBoxEditor					  	lineEditor;
	private GridCellWithButtonEditor					symbolEditor;

	/**
	 * Renderers and the line and symbol editors are built once here and shared by every row. Only
	 * the field editor is rebuilt per edit, in getCellEditor. The last two calls only store the
	 * provider and the set, so either may be null until assigned later.
	 */
	public GanttSymbolGrid(Sandbox sandbox, FieldListProvider provider, FieldSymbolSet symbolSet)
	{
		super(null, null, null, false, true);
		this.sandbox = sandbox;
		this.setDataModel(this);
		// Freezes the first two columns, field and line, at the left of the grid.
		setFrozenColumns(2);
		
		lineRenderer = new GridCellComboBoxRenderer();
		fieldRenderer = new GridCellComboBoxRenderer();
		symbolRenderer = new GridCellWithButtonRenderer(new SymbolRenderer());

		// A single editor and model serve every row of the line column.
		lineEditor = new GridCellComboBoxEditor(createLineModel());
		
		SymbolEditor editor = new SymbolEditor();
		symbolEditor = new GridCellWithButtonEditor(editor);
		// The SymbolEditor is both the content of the button cell and the listener on its button,
		// so a click reaches its actionPerformed and opens the symbol dialog.
		symbolEditor.getButton().addActionListener(editor);

		setFieldListProvider(provider);
		setSymbolSet(symbolSet);
	}

	//--------------------------------------------------------------------------------------------------

	public FieldSymbolSet getSymbolSet()
	{
		return symbolSet;
	}

	//--------------------------------------------------------------------------------------------------

	public void setSymbolSet(FieldSymbolSet symbolSet)
	{
		this.symbolSet = symbolSet;
	}

	//--------------------------------------------------------------------------------------------------

	public void setFieldListProvider(FieldListProvider fieldListProvider)
	{
		this.fieldListProvider = fieldListProvider;
	}
	
	//--------------------------------------------------------------------------------------------------

	private ComboBoxModel createLineModel()
	{
		Integer []lines = new Integer[] { new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4) };
		return new DefaultComboBoxModel<>(lines);
	}

	//--------------------------------------------------------------------------------------------------

	public GridCellRenderer getCellRenderer(int row, int col, Object obj)
	{
		switch (col)
		{
			case 0: 	return fieldRenderer;
			case 1: 	return lineRenderer;
			case 2: 	return symbolRenderer;
			default:	return super.getCellRenderer(row, col, obj);
		}
	}

	//--------------------------------------------------------------------------------------------------

	public boolean isCellEditable(int row, int col)
	{
		// Nothing is editable until both the set and the provider are present, because the field
		// editor and setCellValue use both.
		if (symbolSet == null || fieldListProvider == null)
			return false;

		if (row < symbolSet.getSymbolCount())
			return true;

		// Only the blank row reaches here, and only its field column is editable, so a new symbol
		// always starts with a field choice. Example: with 2 symbols, rows 0 and 1 are editable in
		// every column and row 2 only in column 0.
		return col == 0;
	}

	//--------------------------------------------------------------------------------------------------

	public GridCellEditor getCellEditor(int row, int col, Object obj)
	{
		switch (col)
		{
			case 0:
				{
					// get the fields that might have symbols
					ExtIterator it = fieldListProvider.getFieldIterator(8203);
					// Wraps the provider's iterator so that only fields passing
					// SymbolableFieldCriteria appear. A new model is built on each call, so the
					// list follows the provider's current fields.
					CriteriaExtIterator cit = new CriteriaExtIterator(it, new SymbolableFieldCriteria());
					return new GridCellComboBoxEditor(new IteratorListModel(cit));
				}

			case 1: 	return lineEditor;
			case 2: 	return symbolEditor;
			default:	return null;
		}
	}

	//--------------------------------------------------------------------------------------------------

	public Object getCellValue(int row, int col)
	{
		// Rows at or past the symbol count, which includes the blank row, return null in every
		// column.
		if (symbolSet != null && row < symbolSet.getSymbolCount())
		{
			FieldSymbol symbol = symbolSet.getSymbol(row);

			switch (col)
			{
				case 0: 	return symbol.getField();
				// Boxed as an Integer, the same type as the items in the line combo model.
				case 1: 	return new Integer(symbol.getLine());
				case 2: 	return symbol.getSymbol();
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------------------------------

	public boolean setCellValue(Object obj, int row, int col)
	{
		// A null value changes nothing and returns false.
		if (obj != null)
		{
			FieldSymbol symbol = null;

			// For the blank row, a default FieldSymbol is appended before the value is checked.
			if (row < symbolSet.getSymbolCount())
				symbol = (FieldSymbol) symbolSet.getSymbol(row);
			else
			{
				symbol = new FieldSymbol();
				symbolSet.appendSymbol(symbol);
			}

			switch (col)
			{
				case 0:
					{
						// Looks the field up by the value's toString. If no field is found, the
						// symbol is left unchanged and the method still returns true.
						Field field = FieldSandboxUtilities.findProviderFieldByName(fieldListProvider, obj.toString());
						if (field != null)
						{
							// only date or double fields can carry symbols
							if (field.getDataType2() == 4 || field.getDataType2() == 1)
								symbol.setField(field);
							else
							{
								// The symbol keeps its previous field, and false reports that the
								// edit was not applied.
								MessageDialog.showNotice(resources, "Field_must_be_of_date_or_double");
								return false;
							}
						}
					}
					break;

				case 1: 
					// A value of any other type is ignored, yet the method still returns true; the
					// same holds for column 2 below.
					if (obj instanceof Integer)
						symbol.setLine(((Integer)obj).intValue()); 
					break;

				case 2: 
					if (obj instanceof GanttSymbol)
						symbol.setSymbol((GanttSymbol)obj); 
					break;
			}

			// Refreshes the edited row so that its new value, or a newly appended row, is shown.
			updateCells(row, -1, -1, -1);

			return true;
		}

		return false;
	}

	//--------------------------------------------------------------------------------------------------

	public boolean clear(int row, int col)
	{
		// No cell can be cleared through the grid; symbols are removed by the panel's delete
		// button instead.
		return false;
	}

	//--------------------------------------------------------------------------------------------------

	public int getNumRows()
	{
		// The extra row is the blank add row; for example, 3 symbols give 4 rows. With no set
		// there are no rows at all.
		if (symbolSet != null)
			return symbolSet.getSymbolCount() + 1;
		else
			return 0;
	}

	//--------------------------------------------------------------------------------------------------

	public Object getRowHeaderValue(int row)
	{
		// Rows carry no header labels.
		return "";
	}

	//--------------------------------------------------------------------------------------------------

	public int getNumColumns()
	{
		return 3;
	}

	//--------------------------------------------------------------------------------------------------

	public Object getColumnHeaderValue(int col)
	{
		if (col >= 0 && col < this.getNumColumns())
			return columnHeaders[col].text;
		else
			return "";
	}

	//--------------------------------------------------------------------------------------------------

	public HelpInfo getColumnHeaderHelpInfo(int col)
	{
		if (col >= 0 && col < this.getNumColumns())
			return new HelpInfo(columnHeaders[col]);
		else
			return null;
	}

	//--------------------------------------------------------------------------------------------------

	public static class SymbolRenderer implements GridCellRenderer
	{
		/**
		 * A single panel is reused for every cell; prepareRenderer restyles it and sets its symbol
		 * on every call, so no state carries over between cells.
		 */
		private GanttSymbolPanel 		  panel;

		public SymbolRenderer()
		{
			panel = new GanttSymbolPanel();
		}

		public Component prepareRenderer(GridCellRendererInfo cellInfo, Object obj)
		{
			GridCellComponent.applyStyle(cellInfo, panel);
			// The value must be a GanttSymbol or null, which holds for what getCellValue returns
			// in column 2.
			panel.setSymbol((GanttSymbol) obj);
			return panel;
		}
	}

	//--------------------------------------------------------------------------------------------------

	public static class SymbolEditor extends AbstractGridCellEditor implements ActionListener
	{
		/**
		 * Holds the symbol being edited; getValue3 reports this panel's symbol as the editor's
		 * value.
		 */
		private GanttSymbolPanel panel;

		public SymbolEditor()
		{
			panel = new GanttSymbolPanel();
		}

		public Component prepareEditor(GridCellEditorInfo cellInfo, Object obj)
		{
			GridCellComponent.applyStyle(cellInfo, panel);
			// Values that are not a GanttSymbol, including null, are ignored, so the panel keeps
			// whatever symbol it showed before.
			setValue3(obj);
			return panel;
		}

		public boolean canEditCell(GridCellEditorInfo cellInfo, int row, int col)
		{
			return false;
		}

		public void focusEditor(EventObject evt, Component comp, GridCellEditorInfo cellInfo)
		{
			// do nothing
		}

		public Object getValue3()
		{
			return panel.getSymbol();
		}

		public void setValue3(Object obj)
		{
			if (obj instanceof GanttSymbol)
			  	panel.setSymbol((GanttSymbol) obj);
		}

		/**
		 * Opens the dialog on the current symbol. On confirm, it stores the dialog's symbol in the
		 * panel and calls stopEditing, so that getValue3 yields the new symbol. On cancel, the
		 * panel keeps the old symbol. fireEditingStarted runs in both cases.
		 */
		public void actionPerformed(ActionEvent arg0)
		{
			// edit the symbol
			GanttSymbolEditDialog dlg = new GanttSymbolEditDialog(panel.getSymbol());
			dlg.show();
			if (dlg.isConfirmed())
			{
				panel.setSymbol(dlg.getSymbol());
				stopEditing();
			}

			fireEditingStarted();
		}
	}

	//--------------------------------------------------------------------------------------------------

	static class SymbolableFieldCriteria implements Criteria
	{
		public SymbolableFieldCriteria()
		{
		}

		/**
		 * Uses the same data-type test as column 0 in setCellValue, so the two must stay in step;
		 * anything that is not a Field is rejected.
		 */
		public boolean accepts(Object obj)
		{
			if (obj instanceof Field)
			{
				Field field = (Field) obj;
				return field.getDataType2() == 4 || field.getDataType2() == 1;
			}
			else
				return false;
		}

		public Object clone()
		{
			// Has no state, so a new instance serves as the copy.
			return new SymbolableFieldCriteria();
		}
	}
}
//**********************************************************************************************
