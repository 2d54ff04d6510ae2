/*
 * English item labels of the field grid popup menu: clipboard actions, select all, sorting and
 * grouping.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldGridPopupMenu. */
public class FieldGridPopupMenu_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys such as Sort_by_ end in an underscore that their texts do not keep, so that text is
		// just "Sort by".
		return new Object[][] {
			{ "Also_group_by_", "Also group by" },
			{ "Also_sort_by_", "Also sort by" },
			{ "Change_sort_direction", "Change sort direction" },
			{ "Copy", "Copy" },
			{ "Cut", "Cut" },
			{ "Group_by_", "Group by" },
			{ "Paste", "Paste" },
			{ "Re_sort", "Re-sort" },
			{ "Select_All", "Select All" },
			{ "Sort_by_", "Sort by" },
			{ "Stop_grouping_by_", "Stop grouping by" },
			{ "Stop_sorting_by_", "Stop sorting by" },
		};
	}
}
