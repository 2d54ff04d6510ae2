/*
 * Provides four English labels for a log preference list panel, looked up by key.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.LogPreferencePanel. */
public class LogPreferencePanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Row order does not affect lookup.
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "Log_Preference", "Log Preference" },
			{ "Log_Preference_Data", "Log Preference Data" },
			{ "Logs", "Logs" },
		};
	}
}
