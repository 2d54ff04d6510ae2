package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.ExtIterator;

import java.util.NoSuchElementException;

/**
 * A grid row iterator that yields several rows for each object of a source iterator: as many as
 * getRowCount(object) says, and at least one, so that every object keeps its row. Each row is
 * handed out as a copy of this iterator standing on that row, so a row knows its object
 * (getRowObject) and its index among the object's rows (getRowIndex); the iterator itself stands on
 * the row next() gives, as IteratorIndexer.advanceTo leaves it.
 */
public abstract class MultiRowsPerObjectIterator implements ExtIterator {

	/** Gives the field shown in a cell of the row the iterator stands on. */
	public interface DataAccessorProvider {
		Field createCellField(FieldSandbox sandbox, Grid grid, int column);
	}

	private ExtIterator source;
	private boolean prependParentRows;
	/**
	 * The row next() gives: its object (null past the last row) and its index among the object's
	 * rows; -1 while that row is not looked up yet.
	 */
	private Object rowObject;
	private int rowIndex = -1;
	private int rowCount;

	public MultiRowsPerObjectIterator(ExtIterator source, boolean prependParentRows) {
		this.source = source;
		this.prependParentRows = prependParentRows;
	}

	public MultiRowsPerObjectIterator(MultiRowsPerObjectIterator src) {
		this.source = (ExtIterator) src.source.clone();
		this.prependParentRows = src.prependParentRows;
		this.rowObject = src.rowObject;
		this.rowIndex = src.rowIndex;
		this.rowCount = src.rowCount;
	}

	/** The number of rows the object takes (before prependParentRows). */
	public abstract int getRowCount(Object o);

	@Override
	public abstract Object clone();

	/** Every object keeps at least one row, so that the grids of a view line up row for row. */
	private int rowsFor(Object o) {
		int n = getRowCount(o);
		return n < 1 ? 1 : n;
	}

	/** Looks up the first row of the next object that has rows, when no row is looked up yet. */
	private void loadRow() {
		if (rowIndex >= 0)
			return;
		rowObject = null;
		rowIndex = 0;
		rowCount = 0;
		while (source.hasNext()) {
			Object o = source.next();
			int n = rowsFor(o);
			if (n > 0) {
				rowObject = o;
				rowCount = n;
				return;
			}
		}
	}

	@Override
	public void reset() {
		source.reset();
		rowObject = null;
		rowIndex = -1;
		rowCount = 0;
	}

	@Override
	public boolean hasNext() {
		loadRow();
		return rowObject != null;
	}

	/** Returns a copy of this iterator standing on the next row, and moves past that row. */
	@Override
	public Object next() {
		loadRow();
		if (rowObject == null)
			throw new NoSuchElementException();
		Object row = clone();
		if (rowIndex + 1 < rowCount)
			rowIndex++;
		else
			rowIndex = -1;
		return row;
	}

	/** The object of the row the iterator stands on (the row next() gives). */
	@Override
	public Object current() {
		loadRow();
		return rowObject;
	}

	/** The object the current row belongs to. */
	public Object getRowObject() {
		loadRow();
		return rowObject;
	}

	/** The index of the current row among the rows of its object. */
	public int getRowIndex() {
		loadRow();
		return rowIndex;
	}

	/** The index of the current row's entry (the same as getRowIndex). */
	public int getEntryIndex() {
		return getRowIndex();
	}

	/** The source iterator of the objects. */
	public ExtIterator f() {
		return source;
	}
}
