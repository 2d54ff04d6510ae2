package com.selsaza.psnext.spreadsheet;

import java.util.List;

/**
 * A base implementation of a grid that uses a java.util.List to hold the row objects.  Subclasses must still define
 * the particular behaviors for the grid.  This grid also extends the RowObjectGrid, allowing the user to add/remove/reorder rows.
 * 
 */
public abstract class RowObjectListGrid extends RowObjectGrid {
	public List rows;	
	
	public RowObjectListGrid(List data) {
		super();
		rows = data;
	}
	
	public RowObjectListGrid(List data, boolean fixedRows, boolean fixedColumns) {
		super(fixedRows, fixedColumns);
		rows = data;
	}
	
	@Override
	public Object getRowObject(int row) {
		if (row >= 0 && row < rows.size()) {
			return rows.get(row);	
		}
		return null;
	}

	@Override
	public void setRowObject(int row, Object rowObject) {
		// An in-range row inserts before the existing object rather than replacing it, and any
		// other row, including the blank last row, appends.
		if (row >= 0 && row < rows.size()) {
			rows.add(row, rowObject);
		} else {
			rows.add(rowObject);
		}
	}

	public int getNumRows() {
		// Reports one more row than the list holds, so an empty list still shows one row.
		return rows.size() + 1;	// always a extra row at the end for blank/new rows
	}
	
	public List getRows() {
		return rows;
	}
	public void setRows(List rows) {
		this.rows = rows;
	}

	public void setRowObjects(List rows) {
		setRows(rows);
	}
	
	/**
	 * Inserts a new row object at the selected row.
	 */
	public void replaceSelectedRow() {
		// The row index comes from ClearSelection, which is also used by the move methods.
		int row = ClearSelection();
		setRowObject(row, createRowObject());
		repaint();
	}
	
	/**
	 * Removes the selected rows.
	 */
	public void removeSelectedRows() {
		int[] rows = getSelectedRows(true);
		// Walks the selection from last to first, so that removing a row does not shift the
		// indexes still to be removed.
		for (int i = rows.length - 1; i >= 0; --i) {
			int row = rows[i];
			// Skips indexes outside the list, such as the blank last row.
			if (row >= 0 && row < this.rows.size()) {
				this.rows.remove(row);
			}
		}
		repaint();
	}
	
	public void moveSelectedRowUp() {
		int row = ClearSelection();
		// The first row cannot move up, and the blank last row is not in the list.
		if (row > 0 && row < rows.size()) {
			Object o = rows.remove(row);
			rows.add(row - 1, o);
			selectRow(row - 1);
			repaint();
		}
	}

	public void moveSelectedRowDown() {
		int row = ClearSelection();
		// The last real row cannot move down, because row + 1 must still be in the list.
		if (row >= 0 && row < rows.size() - 1) {
			Object o = rows.remove(row);
			rows.add(row + 1, o);
			selectRow(row + 1);
			repaint();
		}
	}
}
