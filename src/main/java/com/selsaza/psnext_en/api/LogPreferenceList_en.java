/*
 * English label for api.LogPreferenceList, a single row keyed Log_Preference_List with the text
 * Log preference list.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.LogPreferenceList. */
public class LogPreferenceList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Log_Preference_List", "Log preference list" },
		};
	}
}
