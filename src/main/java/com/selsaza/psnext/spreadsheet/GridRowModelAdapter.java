/*
 * Implements GridRowModel with no-ops and fixed answers: rows are never hidden, heights read 0,
 * and isCellEnabled and isEnabled4 report false.
 */
package com.selsaza.psnext.spreadsheet;

public class GridRowModelAdapter implements GridRowModel
{
	@Override
	public boolean isRowHidden(int iRow)
	{
		return false;
	}
	
	@Override
	public void setRowHeight(int nRowIndex, int height)
	{
	}

	@Override
	public int getRowHeight(int nRowIndex)
	{
		return 0;
	}
	
	@Override
	public boolean isCellEnabled(int nRowIndex, int hColumn)
	{
		return false;
	}

	@Override
	public void onRowChanged(int nRowIndex, Grid grid)
	{
	}
	
	@Override
	public boolean isEnabled4()
	{
		return false;
	}
}
