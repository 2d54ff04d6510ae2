/*
 * English labels and validation messages of the time entry rule set dialog.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.TimeRuleSetDialog. */
public class TimeRuleSetDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The two set name messages end in a newline, so joining both errors gives two lines, one
		// message on each. BlankCol is a single space, not empty text.
		return new Object[][] {
			{ "BlankCol", " " },
			{ "Cancel", "Cancel" },
			{ "Description", "Description" },
			{ "Description_", "Description" },
			{ "Help", "Help" },
			{ "OK", "Ok" },
			{ "Rule_Names", "Rule Names" },
			{ "Rule_name", "Rule name" },
			{ "Rules", "Rules" },
			{ "Set_Name_", "Set name:" },
			{ "Set_name_already_exists_n", "Set name already exists\n" },
			{ "Set_name_must_not_be_blank_n", "Set name must not be blank\n" },
			{ "There_must_be_at_least_one", "There must be at least one" },
			{ "Time_Entry_Rule_Set", "Time Entry Rule Set" },
		};
	}
}
