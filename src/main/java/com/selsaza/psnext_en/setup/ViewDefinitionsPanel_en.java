package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ViewDefinitionsPanel. */
public class ViewDefinitionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Cancel_Save_Message", "Cancel Save Message" },
			{ "Create_Table_Action_Error", "The table could not be created." },
			{ "Create_Table_Error", "The table could not be created." },
			{ "Create_Table_Message", "Create Table Message" },
			{ "Create_Tables", "Create Tables" },
			{ "Create_Tables_desc", "Create Tables desc" },
			{ "Do_you_wish_to_delete_the", "Do you wish to delete the" },
			{ "Drop_Table_Message", "Drop Table Message" },
			{ "ModKey_Table_Message", "Mod Key Table Message" },
			{ "Mod_Table_Message", "Mod Table Message" },
			{ "View_Definition_In_Use", "View Definition In Use" },
			{ "View_Definitions", "View Definitions" },
			{ "View_Definitions_Data", "View Definitions Data" },
		};
	}
}
