/*
 * Presents a SortOptions list as a two-column grid, with one row per sort entry plus one trailing
 * row that has no entry behind it. The first column picks each entry's field from a single field
 * list provider, and the second column toggles ascending order with a check box. Row reads and
 * inserts go straight to the shared SortOptions object, so edits made here change that object at
 * once. New rows start as ascending entries on the default field passed to the constructor.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.CategoryFieldColumnObjectModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ArrayList;
import java.util.ResourceBundle;

public class SortOptionsGrid
	extends RowObjectGrid
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.SortOptionsGrid");

	public static class AscendingColumn
		extends RowObjectGrid.ColumnObject
	{
		public GridCellRenderer checkBoxRenderer;
		public GridCellEditor checkBoxEditor;

		public AscendingColumn(String helpText)
		{
			super(bundle, "Ascending", helpText);
		}

		public boolean setValue(Object rowObject, Object value)
		{
			// Values that aren't Boolean are rejected, and the entry stays as it was.
			if (value instanceof Boolean)
			{
				SortOptions.FieldOption option = (SortOptions.FieldOption)rowObject;
				option.setAscending(((Boolean)value).booleanValue());

				return true;
			}

			return false;
		}

		public Object getValue(Object rowObject)
		{
			if (rowObject != null)
			{
				SortOptions.FieldOption option = (SortOptions.FieldOption)rowObject;
				return new Boolean(option.isAscending());
			}

			// The trailing row has no entry, because getOption returns null past the end, so it
			// shows an empty string instead of a check box value.
			return "";
		}
	
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int col, Object value)
		{
			// One renderer and one editor are created on first use and then shared by every cell
			// of this column.
			if (checkBoxRenderer == null)
				checkBoxRenderer = new GridCellCheckBoxRenderer();
					
			return checkBoxRenderer;
		}

		public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int col, Object value)
		{
			if (checkBoxEditor == null)
				checkBoxEditor = new GridCellCheckBoxEditor();

			return checkBoxEditor;
		}
	}

	/**
	 * Connects the field column to sort entries: each row object is a FieldOption whose field is
	 * read and written directly. Only fields from the one provider, filtered by a fixed type
	 * criteria, can be chosen, and new expression fields and empty choices are refused.
	 */
	class FieldColumnModel
		implements CategoryFieldColumnObjectModel
	{
		public FieldListProvider provider;
		public boolean editable;

		public FieldColumnModel(FieldListProvider provider, boolean editable)
		{
			this.provider = provider;
			this.editable = editable;
		}

		public FieldListProvider[] getProviders(Object rowObject)
		{
			FieldListProvider[] providers = new FieldListProvider[1];
			providers[0] = provider;
			return providers;
		}

	    public Field getField(Object rowObject)
	    {
			SortOptions.FieldOption option = (SortOptions.FieldOption)rowObject;
			return option.getField();
	    }

		public boolean isFieldLocked(Object rowObject)
		{
			return false;
		}

	    public Criteria getCriteria(Object rowObject)
	    {
			return new DefaultFieldListProvider.FieldTypeCriteria(8203);
	    }

	    public boolean isEditable(Object row)
		{
			return editable;
		}

		public void setField(Object rowObject, Field field)
		{
			SortOptions.FieldOption option = (SortOptions.FieldOption)rowObject;
			option.setField(field);
		}
		
		public boolean allowsNewField(Object rowObject)
		{
			return false;
		}

		public ExpressionField createField(Object rowObject, FieldListProvider fieldProvider)
		{
			return null;	
		}

		public boolean allowsEmpty(Object rowObject)
		{
			return false;
		}
	}

	private SortOptions sortOptions;
	private Field defaultField;
	private ArrayList columns;

	public SortOptionsGrid(Sandbox sandbox,
						   SortOptions sortOptions,
						   FieldListProvider provider,
						   Field defaultField,
						   boolean editable,
						   String fieldHelpText,
						   String ascendingHelpText)
	{
		super(false, true);
		super.setGridName("gridSortOptions");

		this.sortOptions = sortOptions;
		this.defaultField = defaultField;

		FieldColumnModel model = new FieldColumnModel(provider, editable);
		columns = new ArrayList();
		// This column answers true to isCellEditable for every row, while the editable flag passed
		// in reaches only the model's isEditable.
		columns.add(new CategoryFieldColumnObjectModel.FieldColumn(sandbox, bundle, "Field", fieldHelpText, model) {

			public boolean isCellEditable(Object rowObject)
			{
				return true;
			}
		});
		columns.add(new AscendingColumn(ascendingHelpText));

		GridColumnModel columnModel = getGridColumnModel();
		columnModel.moveColumn(0, 180);
		columnModel.moveColumn(1, 120);

		setEmptyRows(2);

		setVisibleRows(5);
	}

	public RowObjectGrid.ColumnObject getColumnObject(int col)
	{
		return (col < columns.size()) ? (RowObjectGrid.ColumnObject)columns.get(col) : null;
	}

	public int getNumColumns()
	{
		return columns.size();
	}

	public int getNumRows()
	{
		// One row beyond the entries gives the user a blank row to fill in; for example, two sort
		// entries yield three rows, and the third maps to a null row object.
		return sortOptions.getOptionCount() + 1;
	}

	public Object getRowObject(int rowIndex)
	{
		return sortOptions.getOption(rowIndex);
	}

	public void setRowObject(int rowIndex, Object rowObject)
	{
		// Inserts rather than replaces: the entry at rowIndex and those after it move down by one,
		// and an index at or past the end appends.
		sortOptions.insertOption(rowIndex, (SortOptions.FieldOption)rowObject);
	}

	public Object createRowObject()
	{
		// Each new row sorts ascending on the default field given to the constructor.
		return new SortOptions.FieldOption(defaultField, true);
	}
}
