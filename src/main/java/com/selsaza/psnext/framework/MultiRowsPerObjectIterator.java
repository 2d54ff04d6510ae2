package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.ExtIterator;

import java.util.NoSuchElementException;

/**
 * A grid row iterator that yields several rows for each object of a source iterator: as many as
 * getRowCount(object) says, and at least one, so that every object keeps its row and the field
 * grid and the distribution grid beside it (one row model) have the same rows. Each row is handed
 * out as a copy of this iterator standing on that row, so a row knows its object (getRowObject)
 * and its index among the object's rows (getRowIndex).
 */
public abstract class MultiRowsPerObjectIterator implements ExtIterator {

	/** Gives the field shown in a cell of the row the iterator stands on. */
	public interface DataAccessorProvider {
		Field createCellField(FieldSandbox sandbox, Grid grid, int column);
	}

	private ExtIterator source;
	private boolean prependParentRows;
	/** The object of the current row, and the current row's index among its rows (-1: past the end). */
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

	/** The number of rows the object's entries take (an object without entries still takes one). */
	public abstract int getRowCount(Object o);

	@Override
	public abstract Object clone();

	private int rowsFor(Object o) {
		int n = getRowCount(o);
		return n < 1 ? 1 : n;
	}

	@Override
	public void reset() {
		source.reset();
		rowObject = null;
		rowIndex = -1;
		rowCount = 0;
		toNextObject();
	}

	/** Stands on the first row of the next object that takes rows (rowIndex -1: past the end). */
	private void toNextObject() {
		while (source.hasNext()) {
			Object o = source.next();
			int n = rowsFor(o);
			if (n > 0) {
				rowObject = o;
				rowCount = n;
				rowIndex = 0;
				return;
			}
		}
		rowObject = null;
		rowCount = 0;
		rowIndex = -1;
	}

	@Override
	public boolean hasNext() {
		return rowIndex >= 0;
	}

	/** Returns a copy of this iterator standing on the current row, and moves to the next row. */
	@Override
	public Object next() {
		if (rowIndex < 0)
			throw new NoSuchElementException();
		Object row = clone();
		if (rowIndex + 1 < rowCount)
			rowIndex++;
		else
			toNextObject();
		return row;
	}

	/** The object of the row the iterator stands on (the row next() hands out). */
	@Override
	public Object current() {
		return rowObject;
	}

	/** The object the current row belongs to. */
	public Object getRowObject() {
		return rowObject;
	}

	/** The index of the current row among the rows of its object. */
	public int getRowIndex() {
		return rowIndex;
	}

	/** The index of the current row's entry (the same as getRowIndex). */
	public int getEntryIndex() {
		return rowIndex;
	}

	/** The source iterator of the objects. */
	public ExtIterator getSource() {
		return source;
	}
}
