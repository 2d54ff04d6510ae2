/*
 * English texts for the configuration items tree and its item info dialog: node names, column
 * headers, panel titles and reference warnings.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ConfigItemsTree. */
public class ConfigItemsTree_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Many values are the key's words spaced out and capitalized, such as panel_general_title
		// giving "Panel general title". item_info_dlg_title_0 fills {0}, so "Forms" gives "Item
		// info dlg title Forms". Keys are case-sensitive and must match callers exactly.
		return new Object[][] {
			{ "CollectionPatches", "Collection Patches" },
			{ "CostItemSetup", "Cost Item Setup" },
			{ "Email", "Email" },
			{ "Entire_Configuration_File", "Entire Configuration File" },
			{ "Fields", "Fields" },
			{ "Forms", "Forms" },
			{ "Global", "Global" },
			{ "Item_is_referenced_message", "Item is referenced message" },
			{ "Item_is_referenced_title", "Item is referenced title" },
			{ "Logs", "Logs" },
			{ "Version", "Version" },
			{ "item_in_solution_message", "Item in solution message" },
			{ "item_in_solution_title", "Item in solution title" },
			{ "item_info_dlg_title_0", "Item info dlg title {0}" },
			{ "item_name_col_header", "Item name col header" },
			{ "item_type_col_header", "Item type col header" },
			{ "panel_collections_title", "Panel collections title" },
			{ "panel_general_title", "Panel general title" },
			{ "panel_referencedBy_title", "Panel referenced By title" },
			{ "panel_references_title", "Panel references title" },
			{ "type_label", "Type label" },
			{ "version_label", "Version label" },
			{ "version_not_collection", "Version not collection" },
			{ "version_user", "Version user" },
		};
	}
}
