/*
 * English labels for the corporate preference sets panel: buttons, titles and layout actions; the
 * key OK maps to "Ok".
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CorporatePrefsPanel. */
public class CorporatePrefsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Close, Help and Global also exist in other bundles; each bundle keeps its own copy, so
		// changing one leaves the others as they are.
		return new Object[][] {
			{ "", "" },
			{ "Close", "Close" },
			{ "Corporate_Preference_Sets", "Corporate Preference Sets" },
			{ "Corporate_Preferences", "Corporate Preferences" },
			{ "Create_Delete_Rename_Corporate", "Create Delete Rename Corporate" },
			{ "Global", "Global" },
			{ "Help", "Help" },
			{ "Layouts", "Layouts" },
			{ "Name", "Name" },
			{ "OK", "Ok" },
			{ "Add_Layouts", "Add Layouts" },
			{ "Add_Special_Layouts", "Add Special Layouts" },
		};
	}
}
