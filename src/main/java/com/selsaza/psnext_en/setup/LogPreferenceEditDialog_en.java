/*
 * Supplies English labels and validation messages for a dialog that edits a log preference: name,
 * category, filter, source and target fields, plus Help, OK and Cancel.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.LogPreferenceEditDialog. */
public class LogPreferenceEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys and shown text differ in places, as OK gives Ok and Delete_Tip gives Delete, so
		// lookups must use the key.
		return new Object[][] {
			{ "", "" },
			{ "Blank_name_not_allowed_", "Blank name not allowed" },
			{ "Cancel", "Cancel" },
			{ "Category", "Category" },
			{ "Delete_Tip", "Delete" },
			{ "Field_Logging", "Field Logging" },
			{ "Filter", "Filter" },
			{ "Help", "Help" },
			{ "Invalid_category", "Invalid category" },
			{ "Invalid_field", "Invalid field" },
			{ "Invalid_filter", "Invalid filter" },
			{ "Name_", "Name" },
			{ "OK", "Ok" },
			{ "Source_Field", "Source Field" },
			{ "Target_Field", "Target Field" },
			{ "Target_field_must_be_a_dated_", "Target field must be a dated" },
			{ "The_name_must_be_unique_", "The name must be unique" },
		};
	}
}
