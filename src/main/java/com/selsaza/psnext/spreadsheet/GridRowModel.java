package com.selsaza.psnext.spreadsheet;

/**
 * Defines the interface by which the grid views obtain information about rows.
 */
public interface GridRowModel
{
	/**
	 * Returns true if the row is hidden.
	 * 
	 * @param     iRow        	get row
	 * @return    boolean     	TRUE = row is hidden, FALSE = shown
	 */
	public boolean isRowHidden(int iRow);
	
	/**
	 * Set row height from logical location.
	 */
	public void setRowHeight(int iRow, int height);
	
	/**
	 * Return row height at location.
	 */
	public int getRowHeight(int nRowIndex);
	
	/**
	 * Returns true if cell is enabled, otherwise disabled.  This state applies to
	 * all columns in the same row.
	 * 
	 * @param     nRowIndex        	get row
	 * @return    boolean     	TRUE = enabled, FALSE = disabled
	 */
	public boolean isCellEnabled(int nRowIndex, int hColumn);
	
	/**
	 * Handles row change notification.
	 */
	public void onRowChanged(int nRowIndex, Grid grid);
	
	/**
	 * Part of the contract; GridRowModelAdapter returns false.
	 */
	public boolean isEnabled4();

	/**
	 * The rows changed: cached row sizes are dropped and the grid lays them out again. A model
	 * that keeps nothing per row has nothing to drop.
	 */
	public default void refreshRows() {
	}
}
