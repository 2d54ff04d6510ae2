/*
 * English text of the user role setup: dialog labels, buttons, tooltips, rights and token usage
 * headings, and role naming messages.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.UserRolesPlugin. */
public class UserRolesPlugin_en extends ListResourceBundle
{
	/**
	 * Overrides ListResourceBundle.getContents. The bundle calls it to build its key table, and a
	 * key missing here is sought in a parent bundle, if any, or else fails with
	 * MissingResourceException.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Each pair is a key, then its text. Delete_User_Role and Delete_User_Role_0 are separate
		// entries, and the second keeps a {0} slot: "Manager" gives "Delete User Role Manager".
		// Tokens_per_user and labelTokensPerUser are also separate keys with different texts.
		return new Object[][] {
			{ "Add_Label", "Add Label" },
			{ "Blank_name_not_allowed_", "Blank name not allowed" },
			{ "Cancel", "Cancel" },
			{ "Copy", "Copy" },
			{ "Create_a_new_user_role", "Create a new user role" },
			{ "DefaultWorkspace", "Default Workspace" },
			{ "Delete_User_Role", "Delete User Role" },
			{ "Delete_User_Role_0", "Delete User Role {0}" },
			{ "Delete_selected", "Delete selected" },
			{ "Description", "Description" },
			{ "Edit_Label", "Edit Label" },
			{ "Enabled", "Enabled" },
			{ "Exclusive", "Exclusive" },
			{ "Global_Data_Rights", "Global Data Rights" },
			{ "Help", "Help" },
			{ "Include_Role", "Include Role" },
			{ "Include_Roles", "Include Roles" },
			{ "Include_other_roles", "Include other roles" },
			{ "Label", "Label" },
			{ "Name", "Name" },
			{ "Name_of_new_role_", "Name of new role" },
			{ "New_User_Role", "New User Role" },
			{ "OK", "Ok" },
			{ "Object_Edit_Rights", "Object Edit Rights" },
			{ "Preview", "Preview" },
			{ "Select_All", "Select All" },
			{ "Select_all_of_the_items", "Select all of the items" },
			{ "Selsaza_Menu", "The vendor Menu" },
			{ "Shortcut_Bar", "Shortcut Bar" },
			{ "The_name_must_be_unique_", "The name must be unique" },
			{ "Token_usage", "Token usage" },
			{ "Tokens_for_role", "Tokens for role" },
			{ "Tokens_per_user", "Tokens per user" },
			{ "Total_tokens", "Total tokens" },
			{ "User_Roles", "User Roles" },
			{ "Users_with_role", "Users with role" },
			{ "Workspaces", "Workspaces" },
			{ "_Delete", "Delete" },
			{ "_New", "New" },
			{ "bAdd", "B Add" },
			{ "bDelete", "B Delete" },
			{ "bDown", "B Down" },
			{ "bUp", "B Up" },
			{ "copy_data_to_the_clipboard", "Copy data to the clipboard" },
			{ "labelNumUsersWithRole", "Label Num Users With Role" },
			{ "labelTokensForRole", "Label Tokens For Role" },
			{ "labelTokensPerUser", "Label Tokens Per User" },
			{ "labelTotalTokens", "Label Total Tokens" },
		};
	}
}
