/*
 * English OK, Cancel, Close and Help labels, comment column header and title of the dialog that
 * edits time phased memo values.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldMemoSlotEditDialog. */
public class FieldMemoSlotEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "CancelBtn", "Cancel" },
			{ "Close", "Close" },
			{ "Comment", "Comment" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
			{ "Time_phased_Memo_Edit", "Time phased Memo Edit" },
		};
	}
}
