/*
 * English prompts, titles and errors for managing view definitions and the database tables built
 * from them.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ViewDefinitionsPanel. */
public class ViewDefinitionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Several messages take arguments, {0} for a view or table name and {1} for a table.
		// ModKey_Table_Message with "Sales" and "SALES_T" reads "The keys of the view Sales have
		// changed: make its table SALES_T anew?". Create_Table_Error and Create_Table_Action_Error
		// share one text under two keys.
		return new Object[][] {
			{ "Cancel_Save_Message", "The save is cancelled." },
			{ "Create_Table_Action_Error", "The table could not be created." },
			{ "Create_Table_Error", "The table could not be created." },
			{ "Create_Table_Message", "Create the table {0} in the database?" },
			{ "Create_Table_Title", "Create Table {0}" },
			{ "Create_Tables", "Create Tables" },
			{ "Create_Tables_desc", "Create the database table of the selected view definition" },
			{ "Do_you_wish_to_delete_the", "Do you wish to delete the view definition {0}?" },
			{ "Delete_Data_View_definition", "Delete View Definition" },
			{ "Drop_Table_Message", "Drop the table {0} from the database too?" },
			{ "Drop_Table_Title", "Drop Table {0}" },
			{ "ModKey_Table_Message", "The keys of the view {0} have changed: make its table {1} anew?" },
			{ "Mod_Table_Message", "The view {0} has changed: update its table {1}?" },
			{ "Mod_Table_Title", "Update Table {0}" },
			{ "View_Definition_In_Use", "The view definition is in use and cannot be deleted." },
			{ "View_Definitions", "View Definitions" },
			{ "View_Definitions_Data", "View Definitions Data" },
		};
	}
}
