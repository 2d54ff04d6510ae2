/*
 * English labels, title and date validation messages of the dialog that edits time phased
 * organization values.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldOrgSlotEditDialog. */
public class FieldOrgSlotEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The messages are plain text with no placeholders, so this bundle fills in no date or
		// row.
		return new Object[][] {
			{ "CancelBtn", "Cancel" },
			{ "Close", "Close" },
			{ "Dates_in_the_future_are_not", "Dates in the future are not" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
			{ "Organization", "Organization" },
			{ "The_Organization_in_this_row", "The Organization in this row" },
			{ "The_latest_historical_Organization", "The latest historical Organization" },
			{ "Time_phased_Organization_Edit", "Time phased Organization Edit" },
			{ "You_must_specify_a_date_before", "You must specify a date before" },
		};
	}
}
