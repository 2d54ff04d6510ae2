/*
 * Supplies English labels for a panel of approval-triggered field updates, with its new, insert,
 * delete and move commands and its instruction text.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.FieldUpdaterPanel. */
public class FieldUpdaterPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Paired keys such as Move_Up and Move_Selection_Up are separate entries, one a short
		// label and one a longer one.
		return new Object[][] {
			{ "Approval_triggered_field_updates", "Approval triggered field updates" },
			{ "Delete", "Delete" },
			{ "Delete_Selection", "Delete Selection" },
			{ "Enter_Fields_to_be_set_when", "Enter the fields to be set when a timesheet is approved" },
			{ "Insert_After_Selection", "Insert After Selection" },
			{ "Move_Down", "Move Down" },
			{ "Move_Selection_Down", "Move Selection Down" },
			{ "Move_Selection_Up", "Move Selection Up" },
			{ "Move_Up", "Move Up" },
			{ "_New_", "New" },
		};
	}
}
