/*
 * Holds only the English Edit item of the grid popup menu.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.GridPopupMenu. */
public class GridPopupMenu_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Edit", "Edit" },
		};
	}
}
