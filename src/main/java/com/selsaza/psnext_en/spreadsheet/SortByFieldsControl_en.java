/*
 * English labels and tooltips of the control that orders the fields of a sort list, with direction
 * and grouping options.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.SortByFieldsControl. */
public class SortByFieldsControl_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Short labels such as Move_Up have longer tooltip twins such as
		// Move_field_up_higher_priority, which says that moving up raises priority.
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
			{ "Delete_field_from_sort_list", "Delete field from sort list" },
			{ "Insert_field_into_sort_list", "Insert field into sort list" },
			{ "Move_field_down_lower_priority", "Move field down lower priority" },
			{ "Move_field_up_higher_priority", "Move field up higher priority" },
		};
	}
}
