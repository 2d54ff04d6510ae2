package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridRowModelAdapter;

/**
 * Row model for the timesheet header: rows have a fixed height, are never
 * hidden and their cells are never enabled.
 */
public class TimesheetHeaderRowModel extends GridRowModelAdapter {

	// Never enabled
	@Override
	public boolean isCellEnabled(int row, int column) {
		// Header cells never accept editing or focus.
		return false;
	}

	// Never hidden
	@Override
	public boolean isRowHidden(int row) {
		return false;
	}

	@Override
	public void onRowChanged(int row, Grid grid) {
	}

	@Override
	public void setRowHeight(int row, int h) {
	}

	@Override
	public int getRowHeight(int row) {
		// Every header row is 25 pixels tall; setRowHeight is ignored so this cannot change.
		return 25;
	}

}
