package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.SortByFieldsControl. */
public class SortByFieldsControl_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Ascending", "Ascending" },
			{ "Delete", "Delete" },
			{ "Descending", "Descending" },
			{ "Field", "Field" },
			{ "Group", "Group" },
			{ "Insert", "Insert" },
			{ "Move_Down", "Move Down" },
			{ "Move_Up", "Move Up" },
			{ "Sort_Direction", "Sort Direction" },
		};
	}
}
