/*
 * Supplies the English labels, button captions and one validation message of the field set dialog,
 * looked up by key through ResourceBundle.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldSetDialog. */
public class FieldSetDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys are matched exactly, so a trailing underscore as in Category_ or
		// For_the_list_above_ is part of the key. Renaming a key here without changing its callers
		// makes getString throw MissingResourceException unless a parent bundle has that key.
		return new Object[][] {
			{ "Add", "Add" },
			{ "Category_", "Category" },
			{ "Clear", "Clear" },
			{ "Clear_All", "Clear All" },
			{ "Field_Set_Properties", "Field Set Properties" },
			{ "Field_Set_name_", "Field Set name" },
			{ "For_the_list_above_", "For the list above" },
			{ "Go", "Go" },
			{ "Include_only_selected_fields", "Include only selected fields" },
			{ "Name_is_empty_or_a_duplicate", "Name is empty or a duplicate" },
			{ "Show_all_fields", "Show all fields" },
			{ "Show_member_fields_only", "Show member fields only" },
			{ "Show_non_member_fields_only", "Show non member fields only" },
			{ "cbAddClear", "Cb Add Clear" },
			{ "cbFiledsChooser", "Cb Fileds Chooser" },
			{ "fields_for_this_category_", "Fields for this category" },
		};
	}
}
