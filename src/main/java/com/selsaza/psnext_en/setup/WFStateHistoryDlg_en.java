/*
 * English labels, button texts and state messages of the WFStateHistoryDlg state history dialog.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.WFStateHistoryDlg. */
public class WFStateHistoryDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The text decides what is shown, not the key: the key OK maps to "Ok".
		return new Object[][] {
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
			{ "Deleted_State", "Deleted State" },
			{ "Dialog_title", "Dialog title" },
			{ "Explaination_text_HTML", "Explaination text HTML" },
			{ "Help", "Help" },
			{ "Last_Update", "Last Update" },
			{ "Missing_new_state", "Missing new state" },
			{ "New_State", "New State" },
			{ "No_states", "No states" },
			{ "OK", "Ok" },
		};
	}
}
