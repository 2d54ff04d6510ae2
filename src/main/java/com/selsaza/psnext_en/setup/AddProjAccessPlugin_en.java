/*
 * English texts for the plugin that grants users access to a project: titles, progress text and
 * the confirmation message.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.AddProjAccessPlugin. */
public class AddProjAccessPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The Project_0_ID_1_version keys take {0} and {1}; with "Alpha" and "7",
		// Project_0_ID_1_version reads "Project Alpha ID 7 version", and the keys ending in 1 and
		// 2 add those digits to the text.
		return new Object[][] {
			{ "Access_has_been_successfully", "Access has been successfully added." },
			{ "Add_Project_Access", "Add Project Access" },
			{ "Add_User", "Add User" },
			{ "Add_Users", "Add Users" },
			{ "Granting_selected_users_access", "Granting selected users access" },
			{ "PSNext", "The program" },
			{ "Project", "Project" },
			{ "Project_0_", "Project {0}" },
			{ "Project_0_ID_1_version", "Project {0} ID {1} version" },
			{ "Project_0_ID_1_version1", "Project {0} ID {1} version1" },
			{ "Project_0_ID_1_version2", "Project {0} ID {1} version2" },
			{ "Select_users_to_be_given_project", "Select users to be given project" },
			{ "dlgProjPermissionAccessAdded", "Dlg Proj Permission Access Added" },
		};
	}
}
