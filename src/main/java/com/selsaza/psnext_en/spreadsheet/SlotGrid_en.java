/*
 * Holds only the English Date column header of the slot grid.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.SlotGrid. */
public class SlotGrid_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "DateCol", "Date" },
		};
	}
}
