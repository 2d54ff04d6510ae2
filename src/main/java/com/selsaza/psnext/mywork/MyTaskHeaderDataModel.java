/*
 * A data model for a header grid that has no data rows. The number of columns and the header text
 * both come from the static header array in MyTaskHeaderGrid. Every cell and row header reads as
 * an empty string, and clear, edit and set requests are all refused.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.HelpInfo;

public class MyTaskHeaderDataModel implements GridDataModel 
{
	public int rowCount;
	public int columnCount;
	
	public MyTaskHeaderDataModel( int rowCount, int columnCount )
	{
		this.rowCount    = rowCount;
		this.columnCount = columnCount;
	}
	
	@Override
	public int getNumRows()      { return 0; }
	@Override
	public int getNumColumns()   { return MyTaskHeaderGrid.columnHeaders.length; }
	@Override
	public boolean clear(int row, int col) { return false; }
	@Override
	public boolean isCellEditable(int row, int col) { return false; }
	@Override
	public boolean setCellValue(Object value, int row, int col) { return false; }
	@Override
	public Object getRowHeaderValue(int row) { return ""; }
	@Override
	public Object getColumnHeaderValue(int col)
	{
		// The index must lie between 0 and the header array length minus one, or the array lookup
		// throws.
		return MyTaskHeaderGrid.columnHeaders[col];
	}
	@Override
	public HelpInfo getColumnHeaderHelpInfo(int col)
	{
		return Help.nullInfo;
	}
	@Override
	public Object getCellValue(int row, int col) { return ""; }
}
