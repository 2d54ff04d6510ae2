/*
 * Read-only data model for the header grid. It reports no rows and one column per entry of
 * TimesheetHeaderGrid.columnTitles, and it returns those titles as column headers. Clears and
 * edits fail with false, and every cell and row header reads as an empty string.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.HelpInfo;

import java.util.ResourceBundle;

public class TimesheetHeaderDataModel implements GridDataModel
{

	public static ResourceBundle resources = ExtResourceBundle.forBaseName("mywork.TimesheetHeaderGrid");

	public int rowCount;
	public int columnCount;

	public TimesheetHeaderDataModel(int r, int c)
	{
		rowCount = r;
		columnCount = c;
	}

	@Override
	public int getNumRows()
	{
		// Always 0, whatever rowCount was passed to the constructor.
		return 0;
	}

	@Override
	public int getNumColumns()
	{
		// Three with the current title array; getColumnHeaderValue indexes the same array, so the
		// two stay in step.
		return TimesheetHeaderGrid.columnTitles.length;
	}

	@Override
	public boolean clear(int rowIndex, int columnIndex)
	{
		return false;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	@Override
	public boolean setCellValue(Object newValue, int rowIndex, int columnIndex)
	{
		return false;
	}

	@Override
	public Object getRowHeaderValue(int rowIndex)
	{
		return "";
	}

	@Override
	public Object getColumnHeaderValue(int columnIndex)
	{
		return TimesheetHeaderGrid.columnTitles[columnIndex];
	}

	@Override
	public HelpInfo getColumnHeaderHelpInfo(int columnIndex)
	{
		return Help.nullInfo;
	}

	@Override
	public Object getCellValue(int rowIndex, int columnIndex)
	{
		return "";
	}
}
