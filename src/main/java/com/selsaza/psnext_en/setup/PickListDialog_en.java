/*
 * Supplies English labels for a dialog that edits a pick list: value, code and alias columns,
 * tooltips for moving, indenting and inserting rows, and the unique-name message.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.PickListDialog. */
public class PickListDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Cancel and Close sit after the alphabetical rows; hash lookup ignores order.
		return new Object[][] {
			{ "", "" },
			{ "AliasColHeader", "Alias" },
			{ "ArrowDown_Tip", "Arrow Down" },
			{ "ArrowUp_Tip", "Arrow Up" },
			{ "Code", "Code" },
			{ "Delete_Tip", "Delete" },
			{ "Help", "Help" },
			{ "Indent_Tip", "Indent" },
			{ "InsertBefore_Tip", "Insert Before" },
			{ "OK", "Ok" },
			{ "Outdent_Tip", "Outdent" },
			{ "Pick_List", "Pick List" },
			{ "Pick_List_name_", "Pick List name" },
			{ "Please_choose_a_unique_name", "Please choose a unique name" },
			{ "Show_All_Aliases", "Show All Aliases" },
			{ "Show_All_Aliases_currently", "Show All Aliases currently" },
			{ "Show_All_Aliases_else_show", "Show All Aliases else show" },
			{ "Value", "Value" },
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
		};
	}
}
