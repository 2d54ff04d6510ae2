/*
 * English labels for cost item setup: clipboard actions, unit group actions with their messages,
 * and category titles.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CostPlugin. */
public class CostPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys with a leading or trailing underscore, such as _Delete beside Delete or
		// Cost_Item_Categories_ beside Cost_Item_Categories, are separate entries with the same
		// text, because lookup matches the whole key; editing one leaves the other unchanged.
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "Cost_Item", "Cost Item" },
			{ "Cost_Item_Categories", "Cost Item Categories" },
			{ "Cost_Item_Categories_", "Cost Item Categories" },
			{ "Cost_Item_setup_data", "Cost Item setup data" },
			{ "Create_a_new_unit_group", "Create a new unit group" },
			{ "Cut", "Cut" },
			{ "Default_unit_groups_may_not", "Default unit groups may not be changed." },
			{ "Delete", "Delete" },
			{ "Edit_an_existing_unit_group", "Edit an existing unit group" },
			{ "Paste", "Paste" },
			{ "Paste_data_from_the_clipboard", "Paste data from the clipboard" },
			{ "Select_All", "Select All" },
			{ "Select_all_of_the_items", "Select all of the items" },
			{ "Unit_Groups", "Unit Groups" },
			{ "Units_", "Units" },
			{ "View_an_existing_unit_group", "View an existing unit group" },
			{ "You_cannot_delete", "You cannot delete a default unit group." },
			{ "_Delete", "Delete" },
			{ "_Edit_", "Edit" },
			{ "_Inspect", "Inspect" },
			{ "_New_", "New" },
			{ "copy_data_to_the_clipboard", "Copy data to the clipboard" },
			{ "cut_data_to_the_clipboard", "Cut data to the clipboard" },
		};
	}
}
