package com.selsaza.psnext.spreadsheet;

/**
 * An interface that a grid model implements to tell which rows and columns
 * wrap the text shown in their cells.
 * 
 */

public interface WrapCellProvider {

	/**
	 * Specifies whether to wrap text for the specified row.
	 * @param row the row in the grid
	 */
	public boolean isWrapRow(int row);
	
	/**
	 * Specifies whether to wrap text for the specified column.
	 * @param column the column in the grid
	 */
	public boolean isWrapColumn(int column);

}
