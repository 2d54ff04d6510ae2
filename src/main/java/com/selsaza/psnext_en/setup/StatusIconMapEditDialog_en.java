/*
 * Gives English labels, tooltips and messages for the status icon map edit dialog as key/value
 * pairs that ListResourceBundle turns into a lookup table.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.StatusIconMapEditDialog. */
public class StatusIconMapEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Builds a fresh array on each call, which ListResourceBundle reads when it first builds
		// its table. The_name_0_is_already keeps a literal {0} that must be filled in: with "Main"
		// it reads "The name Main is already".
		return new Object[][] {
			{ "", "" },
			{ "ArrowDown_Tip", "Arrow Down" },
			{ "ArrowUp_Tip", "Arrow Up" },
			{ "BlankNameErr", "Please enter a name." },
			{ "Bottom", "Bottom" },
			{ "Data_Type_", "Data Type" },
			{ "Delete_Tip", "Delete" },
			{ "Help", "Help" },
			{ "Icon", "Icon" },
			{ "InsertBefore_Tip", "Insert Before" },
			{ "Leading", "Leading" },
			{ "NameLabel", "Name:" },
			{ "None", "None" },
			{ "OK", "Ok" },
			{ "Start_of_Range", "Start of Range" },
			{ "TextPosLabel", "Text position:" },
			{ "The_name_0_is_already", "The name {0} is already" },
			{ "Top", "Top" },
			{ "Trailing", "Trailing" },
			{ "Value_List", "Value List" },
			{ "Values_must_match_exactly_", "Values must match exactly" },
			{ "Values_represent_ranges_", "Values represent ranges" },
			{ "_Default_", "Default" },
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
		};
	}
}
