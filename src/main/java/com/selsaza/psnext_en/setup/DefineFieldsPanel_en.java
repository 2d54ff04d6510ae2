/*
 * English texts for the field definition panel: errors when adding or dropping columns, prompts
 * for creating indexes and columns, data-loss confirmations, category names and menu actions. The
 * ALTER_ERROR keys also appear in the ConfigItems bundle, where they carry full sentences with
 * arguments. Here they hold plain labels, and each bundle answers only for its own keys.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.DefineFieldsPanel. */
public class DefineFieldsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// AllDataLostMsg, KindAllDataLostMsg and TypeAllDataLostMsg place the field name from {0}
		// inside double quotes. DelFieldUsedByMsg takes three arguments but shows {2} before {1}:
		// "Cost", "Report A" and "tasks" give The field "Cost" of tasks is used by:, then Report A
		// on its own line, then Delete it anyway?. FIELD_0_1_NOT_REFERENCED_n ends in a newline so
		// that such lines can be joined into a list.
		return new Object[][] {
			{ "ALTER_ERROR_DROP_COL_NOT_EXISTS", "Alter error drop col not exists" },
			{ "ALTER_ERROR_DROP_EXCEPTION", "Alter error drop exception" },
			{ "ALTER_ERROR_DROP_INVALID_TABLE", "Alter error drop invalid table" },
			{ "ALTER_ERROR_INSERT_COL_EXISTS", "Alter error insert col exists" },
			{ "ALTER_ERROR_INSERT_COL_TYPE_MISMATCH", "Alter error insert col type mismatch" },
			{ "ALTER_ERROR_INSERT_EXCEPTION", "Alter error insert exception" },
			{ "ALTER_ERROR_INSERT_INVALID_TABLE", "Alter error insert invalid table" },
			{ "ALTER_ERROR_UNKOWN", "Alter error unkown" },
			{ "About_to_create_0_new_indexes_", "About to create {0} new indexes" },
			{ "About_to_create_new_cols", "About to create new cols" },
			{ "About_to_drop_new_cols", "About to drop new cols" },
			{ "AllDataLostMsg", "All the data stored in the field \"{0}\" will be lost. Delete it?" },
			{ "AutoPrecision", "Auto Precision" },
			{ "BuiltInCategories", "Built In Categories" },
			{ "Cancel_Save_Message", "Cancel Save Message" },
			{ "Category_", "Category" },
			{ "Copy", "Copy" },
			{ "Copy_an_existing_item", "Copy an existing item" },
			{ "Create_Table_Error", "The table could not be created." },
			{ "Create_a_new_item", "Create a new item" },
			{ "DelFieldUsedByMsg", "The field \"{0}\" of {2} is used by:\n{1}\nDelete it anyway?" },
			{ "DelFieldUsedByTitle", "Field in Use" },
			{ "Delete_a_currently_existing", "Delete a currently existing" },
			{ "Edit_a_currently_existing", "Edit a currently existing" },
			{ "EmailCategories", "Email Categories" },
			{ "Exposed_Col_Errors", "Exposed Col Errors" },
			{ "Exposed_field_changes_have", "Exposed field changes have" },
			{ "FIELDS_", "Fields" },
			{ "FIELD_0_1_NOT_REFERENCED_n", "FIELD {0} {1} NOT REFERENCED\n" },
			{ "FORMS_", "Forms" },
			{ "Field_data", "Field data" },
			{ "Field_tab_preferences", "Field tab preferences" },
			{ "Field_tabs_", "Field tabs" },
			{ "Fields", "Fields" },
			{ "Fields_Properties", "Fields Properties" },
			{ "Fields_PropertiesDescription", "Fields Properties Description" },
			{ "KindAllDataLostMsg", "Changing the kind of the field \"{0}\" loses all the data stored in it. Continue?" },
			{ "ModKey_Table_Message", "Mod Key Table Message" },
			{ "PREFS_", "Prefs" },
			{ "REPORTS_", "Reports" },
			{ "The_Generate_Project_Data", "The Generate Project Data job has been started." },
			{ "This_might_take_a_while", "This might take a while" },
			{ "TypeAllDataLostMsg", "Changing the type of the field \"{0}\" loses all the data stored in it. Continue?" },
			{ "TypeFieldUsedByMsg", "The field \"{0}\" is used by:\n{1}\nChange its type anyway?" },
			{ "TypeFieldUsedByTitle", "Field in Use" },
			{ "UserDefinedCategories", "User Defined Categories" },
			{ "View_Defs_Disabled", "View Defs Disabled" },
			{ "View_a_currently_existing", "View a currently existing" },
			{ "_Copy", "Copy" },
			{ "_Delete", "Delete" },
			{ "_Edit_", "Edit" },
			{ "_Inspect", "Inspect" },
			{ "_New_ctrlN", "New" },
		};
	}
}
