package com.selsaza.psnext.spreadsheet;

/**
 * A GridCellExpander knows how to expand and collapse rows and columns.
 *
 */
public interface GridCellExpander {
	/**
	 * Can expand row at the given row view index?
	 * @param viewRow The view index of a row
	 * @return True if the row can be expanded.
	 */
	public boolean canExpandRow(int viewRow, int mapped);
	
	/**
	 * Can collapse row at the given row view index?
	 * @param viewRow The view index of a row
	 * @return True if the row can be collapsed.
	 */
	public boolean canCollapseRow(int viewRow, int mapped);
	
	/**
	 * Can expand column at the given column view index?
	 * @param col The view index of a column.
	 * @return True if the column can be expanded.
	 */
	public boolean canExpandColumn(int col, int mapped);
	
	/**
	 * Can collapse column at the given column view index?
	 * @param col The view index of a column.
	 * @return True if the column can be collapsed.
	 */
	public boolean canCollapseColumn(int col, int mapped);
}
