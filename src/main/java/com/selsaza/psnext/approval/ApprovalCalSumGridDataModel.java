package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;

import java.util.List;
import java.util.ResourceBundle;

/**
 * The Data Model For the calendar-approval spreadsheet on the Calendar Approval Summary page
 * 
 */
public class ApprovalCalSumGridDataModel implements GridDataModel {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("approval.ApprovalCalSumGridDataModel");

	// Text and tips for column headers both in order they should appear. See
	// also getColumnHeaderValue(.).
	private static final GridColHeaderInfo[] headerInfos = new GridColHeaderInfo[6];
	static {
		headerInfos[0] = new GridColHeaderInfo(bundle, "Name");
		headerInfos[1] = new GridColHeaderInfo(bundle, "Login_ID");
		headerInfos[2] = new GridColHeaderInfo(bundle, "Organization");
		headerInfos[3] = new GridColHeaderInfo(bundle, "Status");
		headerInfos[4] = new GridColHeaderInfo(bundle, null, "Approval_Tip");
		headerInfos[5] = new GridColHeaderInfo(bundle, null, "Rework_Tip");
	}

	/**
	 * Keeps track of whether multiple rows are selected in the grid connected to this data model.
	 */
	private boolean multiSelected = false;

	private ApprovalSharedData sharedData;

	/** Constructor. */
	public ApprovalCalSumGridDataModel(ApprovalSharedData sharedData) {
		this.sharedData = sharedData;
	}

	public boolean getMultiSelected() {
		return multiSelected;
	}

	public void setMultiSelected(boolean multiSelected) {
		this.multiSelected = multiSelected;
	}

	public List getPersonList() {
		return sharedData.getPersons();
	}

	/** Gets the current period, typically updated by a double-click of a line in the grid. */
	public int getCurrentPeriod() {
		// The current period is stored as the status value of the shared data, which also filters
		// rows.
		return sharedData.getStatusValue();
	}

	/** Sets the current period, typically updated by a double-click of a line in the grid. */
	public void setCurrentPeriod(int currentPeriod) {
		// Writes the view mode, while getCurrentPeriod reads the status value, so a set is not
		// always read back.
		sharedData.setViewMode(currentPeriod);
	}

	/**
	 * Returns the number of rows in the grid.
	 * 
	 * @return the number of matching persons in the shared data.
	 */
	public int getNumRows() {
		// Must match the number of persons that findNthPerson can reach with the same status
		// filter, or cells show NO_DATA.
		return sharedData.getMatchCount();
	}

	public int getNumColumns() {
		return headerInfos.length; // number of columns
	}

	public Object getRowHeaderValue(int row) {
		return "";
	}

	public Object getColumnHeaderValue(int column) {
		// Out-of-range columns get an empty header instead of an exception.
		if ((column >= 0) && (column < headerInfos.length)) {
			return headerInfos[column].text;
		}
		return "";
	}

	public HelpInfo getColumnHeaderHelpInfo(int column) {
		if ((column >= 0) && (column < headerInfos.length)) {
			return new HelpInfo(headerInfos[column]);
		}
		return null;
	}

	/**
	 * Returns the value shown in a cell of the grid.
	 *
	 * @param aRow the row number = person number among those matching the current status filter
	 * @param aCol the column number
	 * @return the cell value; for the status column the display name of the person's calendar status
	 */
	public Object getCellValue(int aRow, int aCol) {
		// A row is the Nth person passing the calendar status filter for the current status value,
		// not an index into the full list.
		ApprovalPerson pers = sharedData.getPersons().findNthPerson(ApprovalPerson.createCalendarStatusFilter(), sharedData.getStatusValue(), aRow);
		if (pers == null) {
			return bundle.getString("NO_DATA");
		}
		switch (aCol) {
			case 0: //Resource_Name
				return pers.getPersonName().getDisplayName();
			case 1: //Login_ID
				return pers.getPersonName2();
			case 2: //Organization
				return pers.getOrganization().getName();
			case 3: //Status
				// The status is used directly as an index into statusNames, so it must lie within
				// that array.
				return CalendarInputs.statusNames[pers.getStatus()];
			case 4: // Tiny empty column header for the approve pencil
			case 5: // Tiny empty column header for the rework pencil
				return "";
			default: //No such column
				return bundle.getString("NO_SUCH_COL");
		}
	}

	/**
	 * Indicates whether a cell is editable. Only the Approve and Rework button columns can be editable, depending on the
	 * person's status.
	 *
	 * @param row the row number (no less than 0 and less than the number of users listed on-screen)
	 * @param column the column number
	 * @return true if the cell is editable
	 */
	public boolean isCellEditable(int row, int column) {
		// Unlike getCellValue, no null check: a row past the filtered count throws here.
		ApprovalPerson pers = sharedData.getPersons().findNthPerson(ApprovalPerson.createCalendarStatusFilter(), sharedData.getStatusValue(), row);
		// Approve is allowed only at status 2; rework at status 2 or 3. Both also need approval
		// rights.
		if (column == 4 && pers.getStatus() == 2 && Client.canApprove()) {
			return true;
		} else if (column == 5 && (pers.getStatus() == 2 || pers.getStatus() == 3) && Client.canApprove()) {
			return true;
		}
		return false;
	}

	/** Cells cannot be set through this model. */
	public boolean setCellValue(Object aValue, int aRow, int aCol) {
		// Always false; changes go through the button editors and onDataChanged.
		return false;
	}

	/**
	 * @see GridDataModel#clear(int, int)
	 */
	public boolean clear(int anInt, int secondInt) {
		return false; // don't do anything
	}

}
