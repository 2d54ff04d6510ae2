/*
 * English labels, choices and errors of the dialog that edits a view based field: its view, data
 * kind, date columns and summary operation.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ViewFieldDefDlg. */
public class ViewFieldDefDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Comment_for_0_ fills {0}: "Cost" gives "Comment for Cost". Messages such as
		// There_is_already_a_field_named carry no placeholder at all. The cb keys map to spaced
		// forms of themselves, so cbEndDateColumn reads "Cb End Date Column".
		return new Object[][] {
			{ "An_empty_field_name_is_not", "An empty field name is not" },
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
			{ "Comment_", "Comment" },
			{ "Comment_for_0_", "Comment for {0}" },
			{ "Data_Column_", "Data Column" },
			{ "Data_Kind_", "Data Kind" },
			{ "Date_Column_", "Date Column" },
			{ "Dated", "Dated" },
			{ "Distributed", "Distributed" },
			{ "Edit_View_Based_Field", "Edit View Based Field" },
			{ "End_date_column_", "End date column" },
			{ "End_date_computed_from_start", "End date computed from start" },
			{ "End_date_is_start_date_of", "End date is start date of" },
			{ "Field_Name_", "Field Name" },
			{ "Help", "Help" },
			{ "List_a_list_containing_multiple", "List a list containing multiple" },
			{ "Normal", "Normal" },
			{ "Normal_a_single_value_summarized", "Normal a single value summarized" },
			{ "OK", "Ok" },
			{ "Start_date_column_", "Start date column" },
			{ "Summary_Op_", "Summary Op" },
			{ "There_is_already_a_field_named", "There is already a field named" },
			{ "View_", "View" },
			{ "_HTML_There_are_no_views_which", "HTML There are no views which" },
			{ "cbBucket", "Cb Bucket" },
			{ "cbBucket2", "Cb Bucket2" },
			{ "cbEndDateColumn", "Cb End Date Column" },
			{ "cbStartDateColumn", "Cb Start Date Column" },
		};
	}
}
