package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.util.ExtIterator;

import java.util.NoSuchElementException;

/**
 * A grid row iterator that yields several rows for each object of a source iterator: as many as
 * getRowCount(object) says (with prependParentRows, at least one row per object, so that every
 * object keeps its row). Each row is handed out as a copy of this iterator standing on that row, so
 * a row knows its object (getRowObject) and its index among the object's rows (getRowIndex).
 */
public abstract class MultiRowsPerObjectIterator implements ExtIterator {

	/** Gives the field shown in a cell of the row the iterator stands on. */
	public interface DataAccessorProvider {
		Field createCellField(FieldSandbox sandbox, Grid grid, int column);
	}

	private ExtIterator source;
	private boolean prependParentRows;
	/** The object of the current row, and the current row's index among its rows (-1: none yet). */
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

	private int rowsFor(Object o) {
		int n = getRowCount(o);
		return (prependParentRows && n < 1) ? 1 : n;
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
		if (rowObject != null && rowIndex + 1 < rowCount)
			return true;
		ExtIterator probe = (ExtIterator) source.clone();
		while (probe.hasNext())
			if (rowsFor(probe.next()) > 0)
				return true;
		return false;
	}

	/** Moves to the next row and returns a copy of this iterator standing on it. */
	@Override
	public Object next() {
		if (rowObject != null && rowIndex + 1 < rowCount) {
			rowIndex++;
			return clone();
		}
		while (source.hasNext()) {
			Object o = source.next();
			int n = rowsFor(o);
			if (n > 0) {
				rowObject = o;
				rowCount = n;
				rowIndex = 0;
				return clone();
			}
		}
		throw new NoSuchElementException();
	}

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
	public ExtIterator f() {
		return source;
	}
}
