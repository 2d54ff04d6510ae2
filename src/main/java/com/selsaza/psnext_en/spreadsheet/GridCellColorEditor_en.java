/*
 * Holds only the English prompt Select color for the grid cell color editor.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.GridCellColorEditor. */
public class GridCellColorEditor_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Select_color", "Select color" },
		};
	}
}
