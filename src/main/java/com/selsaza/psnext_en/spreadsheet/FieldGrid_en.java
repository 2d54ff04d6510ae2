/*
 * Holds only the English heading Dated Data for the field grid.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldGrid. */
public class FieldGrid_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Dated_Data", "Dated Data" },
		};
	}
}
