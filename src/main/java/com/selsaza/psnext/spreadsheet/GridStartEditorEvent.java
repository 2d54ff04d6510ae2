package com.selsaza.psnext.spreadsheet;

import java.util.EventObject;

/**
 * Posted by a cell editor requesting a nested editor.
 */
public class GridStartEditorEvent extends EventObject
{
	/**
	 * Nested editor to start.
	 */
	public GridCellEditor editor;
	
	/**
	 * Row at which edit begins.
	 */
	public int row;
	
	/**
	 * Column at which edit begins.
	 */
	public int column;

	/**
	 * Create a new start editor event.
	 *
	 * @param source    Source of the event.
	 * @param editor	Nested editor to start.
	 * @param row		Row at which edit begins.
	 * @param column	Column at which edit begins.
	 */
	public GridStartEditorEvent (Object source, GridCellEditor editor, int row, int column)
	{
		super(source);
		this.editor = editor;
		this.row = row;
		this.column = column;
	}
}
