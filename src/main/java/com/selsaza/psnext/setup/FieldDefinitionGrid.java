package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.awt.BorderLayout;
import java.text.MessageFormat;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.JPanel;

/**
 * The grid of the "define fields" setup: one row per field of the selected provider, shown
 * with the columns and the field filter of its tab preferences (Prefs).
 */
public class FieldDefinitionGrid extends Grid
{
	public static final long serialVersionUID = 4183771522009612419L;

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.FieldDefinitionGrid");

	/** Field types, by the field flag that marks them. */
	public static final int BUILT_IN = 1;
	public static final int FORMULA = 2;
	public static final int FILTER = 4;
	public static final int USER = 8;
	public static final int VIEW_BASED = 0x2000;

	/** The columns a tab can show. */
	public static final int COL_NAME = 0;
	public static final int COL_DATA_TYPE = 1;
	public static final int COL_FIELD_TYPE = 2;
	public static final int COL_KIND = 3;
	public static final int COL_ID = 4;
	/** The expression of a formula field. */
	public static final int COL_FORMULA = 5;
	private static final String[] columnKeys = { "Name", "Data_Type", "Field_Type", "Kind", "Field_Id", "Formula" };
	private static final int[] columnWidths = { 200, 110, 110, 90, 70, 300 };

	/**
	 * Marks an editor container that edits the default value of a field (in this grid) rather
	 * than the value of a field for one object.
	 */
	public interface GlobalEditorContainer
	{
	}

	/**
	 * The expression of a formula field edited in this grid: the type of the formula's result is
	 * the one of the field.
	 */
	public static abstract class FieldExpressionProvider implements MutableExpressionProvider
	{
		protected final Field field;

		public FieldExpressionProvider(Field field)
		{
			this.field = field;
		}

		/** The field whose expression is edited. */
		public Field getField()
		{
			return field;
		}

		public int getDataType()
		{
			return field.getDataType();
		}

		public FieldData getFieldData()
		{
			return field.getFieldData();
		}
	}

	/**
	 * The first entry of a list of cost formats: the default format, shown as such.
	 */
	public static class CostFormatWrapper
	{
		public final FieldCostData.costFormat format;

		public CostFormatWrapper(FieldCostData.costFormat format)
		{
			this.format = format;
		}

		@Override
		public String toString()
		{
			return MessageFormat.format(bundle.getString("Default_Format"), new Object[] { format });
		}
	}

	/**
	 * @return a renderer for lists of cost formats and their default entry (CostFormatWrapper)
	 */
	public static ListCellRenderer costFormatListRenderer()
	{
		return new DefaultListCellRenderer();
	}

	/**
	 * @return the name of the field's type (built-in, formula, filter, user defined, view based)
	 */
	public static String getFieldKindName(Field field)
	{
		if (field.hasFlags(BUILT_IN))
			return bundle.getString("Built_in");
		if (field.hasFlags(FORMULA))
			return bundle.getString("Formula");
		if (field.hasFlags(FILTER))
			return bundle.getString("Filter");
		if (field.hasFlags(VIEW_BASED))
			return bundle.getString("View_based");
		if (field.hasFlags(USER))
			return bundle.getString("User_defined");
		return "";
	}

	/**
	 * @return the names of the field kinds (normal, distributed, dated), by kind
	 */
	public static String[] getDistributionNames()
	{
		return new String[] { Field.getKindName(0), Field.getKindName(1), Field.getKindName(2) };
	}

	/**
	 * @return the name of the field's kind (list, normal, distributed, dated)
	 */
	public static String getFieldDistributionName(Field field)
	{
		return Field.getKindName(field.getRangeType());
	}

	/**
	 * One column of a tab: what it shows, and its width.
	 */
	public static class ColumnObject implements Serializable
	{
		public static final long serialVersionUID = -2093472611836310547L;
		public int columnId;
		public int width;

		public ColumnObject(int columnId)
		{
			this.columnId = columnId;
			this.width = columnWidths[columnId];
		}

		public String getDefaultLabel()
		{
			return bundle.getString(columnKeys[columnId]);
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		/** Shows what the given column (one of buildAllColumns) shows. */
		public void copyFrom(Object other)
		{
			if (other instanceof ColumnObject)
				columnId = ((ColumnObject) other).columnId;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof ColumnObject && ((ColumnObject) o).columnId == columnId;
		}

		@Override
		public int hashCode()
		{
			return columnId;
		}

		@Override
		public String toString()
		{
			return getDefaultLabel();
		}
	}

	/**
	 * The preferences of one tab: its name, which fields it lists (field types, data types and
	 * special types), its columns and the number of frozen columns (sortColumn). The default tabs
	 * are named by a key of the bundle.
	 */
	public static class Prefs implements NamedItem, Cloneable, Serializable
	{
		public static final long serialVersionUID = 7409917380418329265L;
		public String name;
		public transient ResourceBundle bundle;
		private boolean localized;
		public int fieldTypeMask = BUILT_IN | FORMULA | FILTER | USER | VIEW_BASED;
		public int dataTypeMask = -1;
		public long specialTypeMask = -1L;
		public int sortColumn = 1;
		private ArrayList<ColumnObject> columns = new ArrayList<ColumnObject>();

		public Prefs(String name)
		{
			this.name = name;
		}

		Prefs(String key, ResourceBundle bundle)
		{
			this.name = key;
			this.bundle = bundle;
			this.localized = true;
		}

		public String getName()
		{
			return toString();
		}

		@Override
		public String toString()
		{
			return bundle != null ? bundle.getString(name) : name;
		}

		public int columnCount()
		{
			return columns.size();
		}

		public ColumnObject getColumn(int index)
		{
			return columns.get(index);
		}

		/** Inserts a name column at index (-1: at the end) and returns it. */
		public ColumnObject insertColumn(int index)
		{
			ColumnObject col = new ColumnObject(COL_NAME);
			if (index < 0 || index > columns.size())
				columns.add(col);
			else
				columns.add(index, col);
			return col;
		}

		public void removeColumn(int index)
		{
			columns.remove(index);
		}

		public void moveColumnUp(int index)
		{
			if (index > 0)
				columns.add(index - 1, columns.remove(index));
		}

		public void moveColumnDown(int index)
		{
			if (index < columns.size() - 1)
				columns.add(index + 1, columns.remove(index));
		}

		public Iterator columnIterator()
		{
			return columns.iterator();
		}

		/** @return one column of each kind, to choose from */
		public Object[] buildAllColumns(Object session)
		{
			Object[] all = new Object[columnKeys.length];
			for (int i = 0; i < all.length; i++)
				all[i] = new ColumnObject(i);
			return all;
		}

		/**
		 * Drops the columns this version does not know.
		 * @return whether the preferences can be used
		 */
		public boolean resolveColumns(Sandbox sandbox)
		{
			for (Iterator<ColumnObject> it = columns.iterator(); it.hasNext();)
			{
				int id = it.next().columnId;
				if (id < 0 || id >= columnKeys.length)
					it.remove();
			}
			return !columns.isEmpty() && name != null;
		}

		/** @return whether the field is listed by these preferences */
		public boolean accepts(Field field)
		{
			if (!field.hasFlags(fieldTypeMask))
				return false;
			int type = field.getDataType();
			return type < 0 || type >= 32 || (dataTypeMask & (1 << type)) != 0;
		}

		public boolean isSameAs(Prefs other)
		{
			if (other == null || !toString().equals(other.toString()) || fieldTypeMask != other.fieldTypeMask
					|| dataTypeMask != other.dataTypeMask || specialTypeMask != other.specialTypeMask
					|| sortColumn != other.sortColumn || columns.size() != other.columns.size())
				return false;
			for (int i = 0; i < columns.size(); i++)
				if (columns.get(i).columnId != other.columns.get(i).columnId || columns.get(i).width != other.columns.get(i).width)
					return false;
			return true;
		}

		@Override
		public Object clone()
		{
			try
			{
				Prefs copy = (Prefs) super.clone();
				copy.columns = new ArrayList<ColumnObject>();
				for (ColumnObject col : columns)
				{
					ColumnObject c = new ColumnObject(col.columnId);
					c.width = col.width;
					copy.columns.add(c);
				}
				return copy;
			}
			catch (CloneNotSupportedException e)
			{
				throw new InternalError(e.toString());
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			if (localized)
				bundle = FieldDefinitionGrid.bundle;
		}
	}

	private static Prefs makePrefs(String key, int fieldTypes, int[] cols)
	{
		Prefs prefs = new Prefs(key, bundle);
		prefs.fieldTypeMask = fieldTypes;
		for (int i = 0; i < cols.length; i++)
		{
			ColumnObject col = prefs.insertColumn(-1);
			col.columnId = cols[i];
			col.setWidth(columnWidths[cols[i]]);
		}
		return prefs;
	}

	/** @return preferences of a tab listing every field with every column */
	public static Prefs everythingPrefs()
	{
		return makePrefs("All_Fields", BUILT_IN | FORMULA | FILTER | USER | VIEW_BASED,
				new int[] { COL_NAME, COL_DATA_TYPE, COL_FIELD_TYPE, COL_KIND, COL_ID });
	}

	/** @return the preferences of the tabs shown when the user has none */
	public static LinkedNodeList defaultPrefsList()
	{
		LinkedNodeList list = new LinkedNodeList();
		list.add(everythingPrefs());
		list.add(makePrefs("User_Fields", USER | VIEW_BASED, new int[] { COL_NAME, COL_DATA_TYPE, COL_KIND }));
		list.add(makePrefs("Formulas", FORMULA, new int[] { COL_NAME, COL_DATA_TYPE, COL_FORMULA }));
		list.add(makePrefs("Filters", FILTER, new int[] { COL_NAME }));
		list.add(makePrefs("Built_in_Fields", BUILT_IN, new int[] { COL_NAME, COL_DATA_TYPE, COL_KIND }));
		return list;
	}

	/**
	 * The fields of one provider, in the order the tabs show them. The tabs of the define fields
	 * panel share one list.
	 */
	public static class FieldList extends ArrayList<Field>
	{
		public static final long serialVersionUID = -6115604911322788713L;
		private FieldListProvider provider;

		public FieldList(FieldListProvider provider)
		{
			setProvider(provider);
		}

		public FieldListProvider getProvider()
		{
			return provider;
		}

		/** Lists the fields of another provider. */
		public void setProvider(FieldListProvider provider)
		{
			this.provider = provider;
			reload();
		}

		private void reload()
		{
			clear();
			if (provider == null)
				return;
			ExtIterator it = provider.getFields();
			for (it.reset(); it.hasNext();)
				add((Field) it.next());
		}

		/** Reads the fields of the provider again, sorted by name. */
		public void resort(FieldDefinitionGrid grid)
		{
			reload();
			Collections.sort(this, Util.nameComparator);
		}

		/** Removes the field from the list and from its provider. */
		public void removeField(Field field)
		{
			remove(field);
			if (provider instanceof DefaultFieldListProvider)
				((DefaultFieldListProvider) provider).removeField(field);
		}
	}

	/**
	 * One tab of the define fields panel: a grid of the shared field list with the tab's
	 * preferences.
	 */
	public static class FieldDefinitionTab extends JPanel
	{
		public static final long serialVersionUID = 2957306182465412209L;
		public FieldDefinitionGrid grid;

		public FieldDefinitionTab(FieldList fieldList, DefineFieldsPanel owner, Prefs prefs)
		{
			super(new BorderLayout());
			grid = new FieldDefinitionGrid(fieldList, owner, prefs);
			add(grid, BorderLayout.CENTER);
		}

		/** @param readOnly true while the fields cannot be edited */
		public void setEditing(boolean readOnly)
		{
			grid.readOnly = readOnly;
			grid.repaint();
		}

		public void enterEditMode()
		{
			setEditing(false);
		}

		public void exitEditMode()
		{
			setEditing(true);
		}

		/** Shows the fields of the provider (the shared field list already lists them). */
		public void setProvider(FieldListProvider provider)
		{
			grid.reloadFields(false);
		}
	}

	public Prefs prefs;
	public FieldList fieldList;
	/** true while the fields cannot be edited */
	public boolean readOnly = true;
	public DefineFieldsPanel owner;
	private ArrayList<Field> rows = new ArrayList<Field>();

	public FieldDefinitionGrid(FieldList fieldList, DefineFieldsPanel owner, Prefs prefs)
	{
		super(null, null, null, false, true);
		this.fieldList = fieldList;
		this.owner = owner;
		this.prefs = prefs;
		setDataModel(new DataModel());
		reloadFields(true);
	}

	class DataModel implements GridDataModel
	{
		public int getNumRows()
		{
			return rows.size();
		}

		public int getNumColumns()
		{
			return prefs.columnCount();
		}

		public Object getRowHeaderValue(int row)
		{
			return Integer.valueOf(row + 1);
		}

		public Object getColumnHeaderValue(int column)
		{
			return prefs.getColumn(column).getDefaultLabel();
		}

		public HelpInfo getColumnHeaderHelpInfo(int col)
		{
			return null;
		}

		public Object getCellValue(int row, int column)
		{
			Field field = rows.get(row);
			switch (prefs.getColumn(column).columnId)
			{
			case COL_NAME:
				return field.getName();
			case COL_DATA_TYPE:
				return field.getFieldData() != null ? field.getFieldData().getText() : "";
			case COL_FIELD_TYPE:
				return getFieldKindName(field);
			case COL_KIND:
				return getFieldDistributionName(field);
			case COL_ID:
				return Integer.valueOf(field.getFieldId());
			case COL_FORMULA:
				return field instanceof ExpressionField ? ((ExpressionField) field).getExpressionText(owner.getSandbox()) : "";
			default:
				return "";
			}
		}

		public boolean setCellValue(Object value, int row, int column)
		{
			if (!isCellEditable(row, column) || value == null || value.toString().length() == 0)
				return false;
			// a formula takes the expression typed, when it parses against the fields of the list
			if (prefs.getColumn(column).columnId == COL_FORMULA)
			{
				if (!((ExpressionField) rows.get(row)).tryParse(owner.getSandbox(), fieldList.getProvider(), value.toString()))
					return false;
				owner.onEdited(true);
				return true;
			}
			// a user field of another type or kind is replaced by the field made for them, once
			// the user agrees to lose its data
			if (prefs.getColumn(column).columnId == COL_DATA_TYPE || prefs.getColumn(column).columnId == COL_KIND)
			{
				UserField field = (UserField) rows.get(row);
				FieldData data = value instanceof FieldData.Wrapper ? ((FieldData.Wrapper) value).getOwner().copy() : field.getDataCopy();
				int kind = prefs.getColumn(column).columnId == COL_KIND ? Arrays.asList(getDistributionNames()).indexOf(value.toString()) : field.getRangeType();
				if (data.getTypeCode() == field.getDataType() && kind == field.getRangeType())
					return true;
				UserField changed = UserField.create(field.getProviderId(), field.getFieldId(), field.getFlags(), data, kind, field.getDefaultOperator());
				if (changed == null)
					return false;
				if (!(kind == field.getRangeType() ? owner.confirmTypeChange(field) : owner.confirmKindChange(field)))
					return true;
				changed.setDefaultText(field.getBaseName());
				if (fieldList.getProvider() instanceof DefaultFieldListProvider)
					((DefaultFieldListProvider) fieldList.getProvider()).replaceField(field, changed);
				fieldList.set(fieldList.indexOf(field), changed);
				rows.set(row, changed);
				owner.onEdited(true);
				return true;
			}
			rows.get(row).setDefaultText(value.toString());
			owner.onEdited(true);
			return true;
		}

		public boolean isCellEditable(int row, int column)
		{
			int columnId = prefs.getColumn(column).columnId;
			return !readOnly && !owner.isReadOnly() && !rows.get(row).hasFlags(BUILT_IN)
					&& (columnId == COL_NAME || columnId == COL_FORMULA && rows.get(row) instanceof ExpressionField && rows.get(row).hasFlags(FORMULA)
							|| (columnId == COL_DATA_TYPE || columnId == COL_KIND) && rows.get(row) instanceof UserField && !rows.get(row).hasFlags(VIEW_BASED));
		}

		public boolean clear(int row, int column)
		{
			return false;
		}
	}

	/** The data type and kind of a user field are picked from a list. */
	@Override
	public GridCellEditor getCellEditor(int row, int col, Object value)
	{
		switch (prefs.getColumn(col).columnId)
		{
		case COL_DATA_TYPE:
			return new GridCellComboBoxEditor(FieldData.buildTypeComboModel(owner.getSandbox()));
		case COL_KIND:
			return new GridCellComboBoxEditor(new DefaultComboBoxModel(getDistributionNames()));
		default:
			return super.getCellEditor(row, col, value);
		}
	}

	/**
	 * Reads the fields of the field list again; with resort, they are sorted again as well.
	 */
	public void reloadFields(boolean resort)
	{
		if (resort)
			fieldList.resort(this);
		rows.clear();
		for (Iterator it = fieldList.iterator(); it.hasNext();)
		{
			Field field = (Field) it.next();
			if (prefs.accepts(field))
				rows.add(field);
		}
		refresh();
	}

	/** Selects the row of the field. */
	public void refreshFieldRow(Field field)
	{
		int row = rows.indexOf(field);
		if (row >= 0)
		{
			setCurrentRow(row);
			setSelection(row, 0, row, Math.max(prefs.columnCount() - 1, 0));
		}
	}

	public DefaultField getSelectedField()
	{
		int row = getCurrentRow();
		if (row >= 0 && row < rows.size() && rows.get(row) instanceof DefaultField)
			return (DefaultField) rows.get(row);
		return null;
	}

	/**
	 * Starts editing the name of the selected field.
	 * @return whether the field can be edited
	 */
	public boolean editSelectedField()
	{
		int row = getCurrentRow();
		if (row < 0 || row >= rows.size())
			return false;
		for (int col = 0; col < prefs.columnCount(); col++)
		{
			if (((DataModel) getDataModel()).isCellEditable(row, col))
				return editCellAt(row, col);
		}
		return false;
	}

	/**
	 * @return the fields of the selected rows (or of all rows) the criteria accepts
	 */
	public ArrayList getFieldsMatching(Criteria criteria, boolean selectedOnly)
	{
		ArrayList result = new ArrayList();
		if (selectedOnly)
		{
			int[] selected = getSelectedRows(true);
			if (selected != null)
				for (int i = 0; i < selected.length; i++)
					if (selected[i] >= 0 && selected[i] < rows.size() && criteria.accepts(rows.get(selected[i])))
						result.add(rows.get(selected[i]));
		}
		else
		{
			for (Field field : rows)
				if (criteria.accepts(field))
					result.add(field);
		}
		return result;
	}

	/** @return the field types (flags) a new field of this tab can have */
	public int getAllowedAddTypes()
	{
		return prefs.fieldTypeMask & (FORMULA | FILTER | USER | VIEW_BASED);
	}

	/** @return a new formula field of the list's provider, with the given name */
	public ExpressionField createFormulaField(String name)
	{
		FieldListProvider provider = fieldList.getProvider();
		ExpressionField field = new ExpressionField(owner.getSandbox(), provider.getFieldDataProviderId(), provider.nextFieldId(),
				FORMULA, FieldDataOperator.getDefault());
		field.setDefaultText(provider.getUniqueName(owner.getSandbox(), name));
		return field;
	}

	/** Adds a new field to the provider and selects it. */
	public void addField(Field field)
	{
		FieldListProvider provider = fieldList.getProvider();
		if (provider instanceof DefaultFieldListProvider)
			((DefaultFieldListProvider) provider).addField(field);
		fieldList.add(field);
		// holds no data yet: its type and kind change without a question
		owner.unsavedFields.add(field);
		owner.onEdited(true);
		reloadFields(false);
		refreshFieldRow(field);
	}

	/**
	 * Shows the menu of the kinds of field that can be added here (formula, user field).
	 */
	public void showAddMenu(Component invoker, int x, int y)
	{
		JPopupMenu menu = new JPopupMenu();
		int allowed = getAllowedAddTypes();
		if ((allowed & FORMULA) != 0)
		{
			JMenuItem item = new JMenuItem(bundle.getString("New_Formula"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					addField(createFormulaField(bundle.getString("NewFormulaName")));
				}
			});
			menu.add(item);
		}
		if ((allowed & USER) != 0 && fieldList.getProvider() instanceof DefaultFieldListProvider)
		{
			JMenuItem item = new JMenuItem(bundle.getString("New_User_Field"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					DefaultFieldListProvider provider = (DefaultFieldListProvider) fieldList.getProvider();
					addField(provider.createUserField(owner.getSandbox(), null));
				}
			});
			menu.add(item);
		}
		if (menu.getComponentCount() > 0)
			menu.show(invoker, x, y);
	}
}
