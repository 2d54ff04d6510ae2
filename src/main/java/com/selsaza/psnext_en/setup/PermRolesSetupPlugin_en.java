/*
 * Provides English text for a permission role setup plugin. It covers the areas a role governs,
 * such as cost, documents, issues and portfolio folders, plus role list commands, default names
 * for new and blank roles, and the duplicate-name error.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.PermRolesSetupPlugin. */
public class PermRolesSetupPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys mix naming styles, as in _New and duplicateName, so lookups must match each key
		// exactly, letter case included.
		return new Object[][] {
			{ "Cost", "Cost" },
			{ "Delete_selected_role", "Delete selected role" },
			{ "Doc_Work_Flows", "Doc Work Flows" },
			{ "Documents", "Documents" },
			{ "Fields", "Fields" },
			{ "Form_Tabs", "Form Tabs" },
			{ "Issue_Work_Flows", "Issue Work Flows" },
			{ "Issues", "Issues" },
			{ "Move_down", "Move down" },
			{ "Move_roles_downwards", "Move roles downwards" },
			{ "Move_roles_upwards", "Move roles upwards" },
			{ "Move_up", "Move up" },
			{ "Organization", "Organization" },
			{ "Project", "Project" },
			{ "Reports", "Reports" },
			{ "Resources", "Resources" },
			{ "StaticReports", "Static Reports" },
			{ "Users", "Users" },
			{ "View_Defs", "View Defs" },
			{ "_Delete", "Delete" },
			{ "_New", "New" },
			{ "blank_role", "Blank role" },
			{ "duplicateName", "A permission role with this name already exists." },
			{ "errorDialogTitle", "Error" },
			{ "new_role", "New role" },
			{ "portfolioFolders", "Portfolio Folders" },
		};
	}
}
