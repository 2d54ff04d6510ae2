/*
 * Supplies the rows and columns of the add-task grid: each row is the AddTaskTree node at that
 * index, and the columns come from the column model kept in the user's add-task Options. Cells are
 * read-only; the two outline fields return the node's display text, and other cells go through the
 * superclass with the node's field data provider. Static helpers build the filtered field lists
 * for the column chooser, and editColumns opens the column-model edit dialog on the options'
 * column model. Options, AddTaskColumnModel and AddTaskFieldColumn are Externalizable, each
 * writing a leading int 0 before its state.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExtIteratorFLP;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.HasColDefCriteria;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class AddTaskGridDataModel extends FieldGridDataModel 
{
	/**
	 * projectLabels reads this bundle during static initialisation, so the bundle must be declared
	 * and assigned before it.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("mywork.AddTaskGridDataModel"); //$NON-NLS-1$
		
	public static final String[] projectLabels = 
	{
		bundle.getString("Available_Projects"),
	};
	
	// Table definition
	private Options options = null;

	private AddTaskGrid grid = null;
	private AddTaskTree tree = null;

	public AddTaskGridDataModel(Sandbox psb, AddTaskTree t) 
	{
		super(psb);
		tree = t;
		// Options come from the user's MyWork settings, and the grid reads its column model from
		// here.
		options = psb.getUser().getMyWorkOptions().getAddTaskOptions();
	}

	public void setGrid(AddTaskGrid g) 
	{
		grid = g;
	}

	public Options getOptions() 
	{
		return options;
	}
	
	public AddTaskTree getTree() 
	{
		return tree;
	}

	public void setTree(AddTaskTree t) 
	{
		tree = t;
	}

	@Override
	public int getNumRows() 
	{
		// Row count is the tree's rowCount field, read fresh on every call.
		return tree.rowCount;
	}

	// Get the column/definition from the options class
	@Override
	public int getNumColumns() 
	{
		// Throws NullPointerException if the options hold no column model, as with an Options
		// built by the no-arg constructor and never read or refreshed.
		return options.getColumnModel().getFieldCount();
	}

	@Override
	public Object getRowHeaderValue(int row) 
	{
		return null;
	}

	@Override
	public Object getCellValue(int row, int column) 
	{
		// The field is resolved with the row's provider, with creation off; only the fields with
		// ids (1, 1) and (2, 4), the outline columns of AddTaskGrid, are replaced by the node's
		// display text, and a row with no node falls through to the superclass.
		Field field = getField(row, column, getDataProvider(row, column, false));
		
		if ( (field != null)
			&& (((field.getProviderId() == 1) && (field.getFieldId() == 1))
			|| ((field.getProviderId() == 2) && (field.getFieldId() == 4))) )
		{
			AddTaskTreeNode node = tree.getNodeAtRow(row);
			if (node != null) 
			{
				return node.getDisplayText();
			}
		}
		
		return super.getCellValue(row, column);
		
	}

	@Override
	public boolean setCellValue(Object value, int row, int column) 
	{
		// All editing entry points refuse or do nothing, so no cell value can change through this
		// model.
		return false;
	}

	@Override
	public boolean isCellEditable(int row, int column) 
	{
		return false;
	}

	@Override
	public boolean clear(int row, int column) 
	{
		return false;
	}

	@Override
	public void setProvider(int row, int column, FieldDataProvider provider) 
	{
	}

	@Override
	public Field getField(int row, int column, FieldDataProvider provider) 
	{
		// The row is ignored: a column's field depends only on the column index and the given
		// provider.
		return Options.columnModelOf(options).getFieldForProvider(column, provider);
	}

	@Override
	public FieldDataProvider getProvider(int row, int column, boolean createWhenNecessary) 
	{
		// Rows beyond the tree have no node and so no provider.
		AddTaskTreeNode node = tree.getNodeAtRow(row);
		if (node != null) 
		{
			return node.getFieldDataProvider();
		}
		
		return null;
	}

	static public FieldListProvider createProjectFieldList(Sandbox psb) 
	{
		// Provider id 1, limited to project fields that pass HasColDefCriteria.
		return new ExtIteratorFLP(1, new CriteriaExtIterator(psb.getProjectFieldList().fieldIterator(), new HasColDefCriteria()));
	}

	static public FieldListProvider createAvailableFieldList(Sandbox psb) 
	{
		// Provider id 2; task fields pass when IsAvailOrHasColDefCriteria accepts them.
		return new ExtIteratorFLP(2, new CriteriaExtIterator(psb.getTaskFieldList().fieldIterator(), new IsAvailOrHasColDefCriteria()));
	}

	/** The assignment fields that have a table column, for the timesheet column chooser. */
	static public FieldListProvider createAssignmentFieldProvider(Sandbox psb) 
	{
		return new ExtIteratorFLP(3, new CriteriaExtIterator(psb.getAssignmentFieldList().fieldIterator(), new HasColDefCriteria()));
	}

	public boolean editColumns(Sandbox psb) 
	{
		// Offers project fields and available task fields to the editor, which works on the
		// options' column model; returns whether the user confirmed, and AddTaskGrid reconfigures
		// only on true.
		FieldListProvider[] flps = { 
				createProjectFieldList(psb), 
				createAvailableFieldList(psb), 
		};
		FieldGridColumnModelEditDialog dlg = new FieldGridColumnModelEditDialog(psb, Options.columnModelOf(options), flps, 7);
		dlg.show();
		return dlg.isConfirmed();
	}

	static public class IsAvailOrHasColDefCriteria extends HasColDefCriteria
	{
		@Override
		public boolean accepts(Object obj) 
		{
			// A DefaultField carrying flag 128 is accepted outright; anything else, including
			// objects that are not DefaultField, is judged by the superclass test.
			if (obj instanceof DefaultField) 
			{
				DefaultField dfield = (DefaultField)obj;
				if (dfield.hasFlag(128)) 
				{
					return true;
				}
			}
			
			return super.accepts(obj);
		}

		@Override
		public Object clone()
		{
			// The class holds no state, so a fresh instance serves as the clone.
			return new IsAvailOrHasColDefCriteria();
		}
	}
	
	static public class AddTaskColumnModel extends DefaultFieldGridColumnModel implements Externalizable 
	{
		public static final long serialVersionUID = 1L;
		
		/**
		 * Public no-arg constructor that Externalizable needs to read a stored model.
		 */
		public AddTaskColumnModel() { }

		public AddTaskColumnModel(Sandbox psb) 
		{
			// A new model starts with only field 1 of the project list (the name the outline is
			// drawn in), which is moved to index 400 and has index 1 selected.
			int defFields[] = { 1 };

			addColumnsByIds(psb.getProjectFieldList(), defFields);
			moveColumn(0, 400);
			setSelectedIndex(1);
		} 

		public AddTaskColumnModel(AddTaskColumnModel src) 
		{
			// Copy constructor used by clone.
			super(src);
		}

		@Override
		public Object clone() 
		{
			return new AddTaskColumnModel(this);
		}

		@Override
		public void writeExternal(ObjectOutput oo) throws IOException 
		{
			// readExternal reads and discards this leading 0, so both sides must keep it in the
			// same place or the superclass state is read from the wrong offset.
			oo.writeInt(0);
			super.writeExternal(oo);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException 
		{
			oi.readInt();
			super.readExternal(oi);
		}

		@Override
		public FieldColumn createColumn(Field field) 
		{
			// Every column this model creates is an AddTaskFieldColumn that starts frozen and
			// hidden.
			FieldColumn col = new AddTaskFieldColumn();
			col.setField(field);
			col.setFrozen(true);
			col.setHidden(true);
			return col;
		}

		static class AddTaskFieldColumn extends MultiFieldColumn implements Externalizable 
		{
			public static final long serialVersionUID = 1L;
			
			public AddTaskFieldColumn() {
				// nothing to do
			}

			public AddTaskFieldColumn(AddTaskFieldColumn src) 
			{
				super(src);
			}

			@Override
			public Object clone() 
			{
				return new AddTaskFieldColumn(this);
			}

			@Override
			public void writeExternal(ObjectOutput oo) throws IOException {
				oo.writeInt(0);
				super.writeExternal(oo);
			}

			@Override
			public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException 
			{
				oi.readInt();
				super.readExternal(oi);
			}

			@Override
			public FieldListProvider[] getProviders(FieldSandbox fieldSandbox) 
			{
				// Assumes the field sandbox is a Sandbox, so any other FieldSandbox throws
				// ClassCastException; it offers project fields, available task fields and the
				// sandbox's general provider, in that order.
				Sandbox psb = (Sandbox)fieldSandbox;
				return new FieldListProvider[] { createProjectFieldList(psb), createAvailableFieldList(psb), psb.getFieldListProvider(), };
			}

		}
	}
	
	static public class Options implements Externalizable 
	{
		public static final long serialVersionUID = 1L;
		
		private AddTaskColumnModel columnModel;

		/**
		 * Used when reading a stored object; columnModel stays null until readExternal or
		 * refreshColumns sets it.
		 */
		public Options() 
		{ 
			// nothing to do
		}
		
		public Options(Sandbox psb) 
		{
			columnModel = new AddTaskColumnModel(psb);
		} 
		
		@Override
		public void writeExternal(ObjectOutput oo) throws IOException 
		{
			// The leading 0 is matched by the readInt in readExternal, ahead of the column model
			// object.
			oo.writeInt(0);
			oo.writeObject(columnModel);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException 
		{
			oi.readInt();
			columnModel = (AddTaskColumnModel)oi.readObject();
		}

		/**
		 * Resolves an existing model against the sandbox, or builds the default one when none
		 * exists; it always returns true.
		 */
		public boolean refreshColumns(Sandbox psb) 
		{
			if (columnModel != null)
				columnModel.resolve(psb);
			else
				columnModel = new AddTaskColumnModel(psb);
			
			return true;
		} 
		
		public AddTaskColumnModel getColumnModel() 
		{
			return columnModel;
		}
		
		static public AddTaskColumnModel columnModelOf(Options opts) 
		{
			// Static accessor used by the data model; a null opts throws NullPointerException.
			return opts.columnModel;
		}
	}
}
