/*
 * English OK, Cancel, Close and Help labels, availability column header and title of the dialog
 * that edits time phased availability values.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldRateSlotEditDialog. */
public class FieldRateSlotEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Availability", "Availability" },
			{ "CancelBtn", "Cancel" },
			{ "Close", "Close" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
			{ "Time_phased_Availability_Edit", "Time phased Availability Edit" },
		};
	}
}
