/*
 * English OK, Cancel, Close and Help labels, availability header and the title "Time Phased Unit"
 * of the time phased unit rate dialog.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldUnitRateSlotEditDialog. */
public class FieldUnitRateSlotEditDialog_en extends ListResourceBundle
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
			{ "TimePhasedUnitDlg", "Time Phased Unit" },
		};
	}
}
