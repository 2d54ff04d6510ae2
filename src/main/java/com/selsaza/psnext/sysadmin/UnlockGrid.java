/*
 * Grid with three columns (display name, group name and a check flag) over a list of LockablePO
 * items, used by UnlockDialog. The inner DataModel reads and flips each item's locked flag
 * directly, so edits change the caller's objects. ColumnModel keeps a width per column, and
 * unlockAll, lockAll and areAllUnlocked on the grid forward to the data model.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.dbinterface.LockablePO;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridColumnModelAdapter;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Used in: UnlockDialog.java
 */
public class UnlockGrid extends Grid
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("sysadmin.UnlockGrid");

	public UnlockGrid (ArrayList list)
	{
		super(null, null, null);
		
		this.setGridName("gridUnlock");

        this.setDataModel (new DataModel(list));
        this.setColumnModel (new ColumnModel());
        this.setRowModel(new DefaultGridRowModel(this));
        this.updateLayout();
        this.setPreferredSize(Util.createDimension(70, 25));
	}

	public boolean areAllUnlocked ()
	{
		return ((DataModel) this.getDataModel()).areAllUnlocked();
	}

	public void unlockAll ()
	{
		((DataModel) this.getDataModel()).unlockAll();
	}

	public void lockAll ()
	{
		((DataModel) this.getDataModel()).lockAll();
	}

	class DataModel
		implements GridDataModel
	{
		public ArrayList items;
		public DataModel (ArrayList items)
		{
			this.items = items;
		}

		@Override
		public int getNumRows()
		{
			return items.size();
		}

		@Override
		public int getNumColumns()
		{
			// Column indexes 0 to 2 are type, name and the flag column, and the header switch,
			// cell switch and widths all follow that numbering.
			return 3;	// row header is not counted
		}

		@Override
		public Object getRowHeaderValue (int row)
		{
			return null;
		}

		@Override
		public Object getColumnHeaderValue (int column)
		{
			switch (column)
			{
			case 0:
				return resourceBundle.getString("Type");
			case 1:
				return resourceBundle.getString("Name");
			case 2:
				return resourceBundle.getString("Unlock");
			default:
				return null;
			}
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int column)
		{
			return null;
		}

		/**
		 * Sets isLocked to true on every item, so areAllUnlocked returns true afterwards.
		 */
		public void unlockAll ()
		{
			Iterator it = items.iterator ();
			while (it.hasNext())
			{
				LockablePO po = (LockablePO) it.next();
				po.setLocked (true);
			}
		}

		public void lockAll ()
		{
			Iterator it = items.iterator ();
			while (it.hasNext())
			{
				LockablePO po = (LockablePO) it.next();
				po.setLocked (false);
			}
		}

		/**
		 * Returns true only when every item reports isLocked, and also returns true for an empty
		 * list.
		 */
		public boolean areAllUnlocked ()
		{
			Iterator it = items.iterator ();
			while (it.hasNext())
			{
				LockablePO po = (LockablePO) it.next();
				if (!po.isLocked())
					return false;
			}
			return true;
		}

		@Override
		public Object getCellValue(int row, int column)
		{
			// A null list entry shows as an empty row, and an index outside the list throws from
			// ArrayList.get.
			LockablePO po = (LockablePO) items.get (row);
			if (po == null)
				return null;
			switch (column)
			{
			case 0: //type
				return po.getDisplayName();
			case 1:
				return po.getGroupName();
			case 2:
				// The flag column returns a Boolean of the locked state, which is what the cell
				// displays.
				return new Boolean (po.isLocked());
			default:
				return null;
			}
		}

		@Override
		public boolean setCellValue (Object value, int row, int column)
		{
			LockablePO po = (LockablePO) items.get (row);
			if (po == null)
				return false;
			switch (column)
			{
			case 2:
				// The passed value is ignored. Each call inverts the current flag, so two edits in
				// a row restore it.
				po.setLocked (!po.isLocked());
				return true;
			default:
				return false;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Negative rows are never editable, and only column 2 is.
			if (row < 0) return false;
			return column == 2;
		}

		@Override
		public boolean clear(int row, int column)
		{
			return false;
		}
	}

	class ColumnModel extends GridColumnModelAdapter
	{
		public int typeWidth;
		public int nameWidth;
		public int unlockWidth;

		public ColumnModel()
		{
			// Starting widths are 150, 200 and 50. getColumnWidth returns 0 for any other index.
			typeWidth = 150;
			nameWidth = 200;
			unlockWidth = 50;
		}

		@Override
		public boolean isColumnVisible(int column)
		{
			return true;
		}

		@Override
		public void moveColumn(int column, int newWidth)
		{
			// The second argument is stored as the new width for that column, and indexes other
			// than 0 to 2 are ignored.
			switch (column)
			{
			case 0:
				typeWidth = newWidth;
				break;
			case 1:
				nameWidth = newWidth;
				break;
			case 2:
				unlockWidth = newWidth;
				break;
			}
		}

		@Override
		public int getColumnWidth(int column)
		{
			switch (column)
			{
			case 0:
				return typeWidth;
			case 1:
				return nameWidth;
			case 2:
				return unlockWidth;
			default:
				return 0;
			}
		}
	}
}
