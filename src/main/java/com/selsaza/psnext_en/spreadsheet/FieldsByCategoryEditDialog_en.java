/*
 * English labels and validation messages of the dialog that assigns fields to categories, with one
 * primary row for each category.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldsByCategoryEditDialog. */
public class FieldsByCategoryEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// MultiPrimaryRowsMsg states the one-primary-row-per-category rule in full, and _Help maps
		// to plain "Help".
		return new Object[][] {
			{ "Cancel", "Cancel" },
			{ "Category", "Category" },
			{ "Field", "Field" },
			{ "Fields_by_Category", "Fields by Category" },
			{ "MultiPrimaryRowsMsg", "More than one row is marked as primary; only one primary row per category is allowed." },
			{ "OK", "OK" },
			{ "Primary", "Primary" },
			{ "Row_Object", "Row Object" },
			{ "The_primary_field_cannot_be", "The primary field cannot be" },
			{ "_Help", "Help" },
		};
	}
}
