/*
 * English title and OK, Cancel and Help button labels of the spreadsheet format edit dialog.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldGridColumnModelEditDialog. */
public class FieldGridColumnModelEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "CancelBtn", "Cancel" },
			{ "Edit_Spreadsheet_Format", "Edit Spreadsheet Format" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
		};
	}
}
