package com.selsaza.psnext.spreadsheet;

import java.util.EventObject;

/**
 * Posted by a Grid when it's selection changes.
 */
public class GridSelectionEvent extends EventObject
{
	/**
	 * The outline model handles type 4 events as extended row selections.
	 */
	public int type;
	public int row;
	public int column;
	
	/**
	 * Create a new grid selection event.
	 * 
	 * @param source
	 *            Source of the event.
	 * @param type
	 *            Type of selection changed.
	 * @param row
	 *            Row at which the selection began.
	 * @param column
	 *            Column at which the selection began.
	 */
	public GridSelectionEvent(Object source, int type, int row, int column)
	{
		super(source);
		this.type = type;
		this.row = row;
		this.column = column;
	}
}
