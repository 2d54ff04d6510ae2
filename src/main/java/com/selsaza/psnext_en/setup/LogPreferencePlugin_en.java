/*
 * Gives English names for the areas a log preference setup plugin covers, such as cost items,
 * resources and users, plus its own titles.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.LogPreferencePlugin. */
public class LogPreferencePlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Cost_Items", "Cost Items" },
			{ "Log_Preference_Data", "Log Preference Data" },
			{ "Logs", "Logs" },
			{ "Planner", "Planner" },
			{ "Resources", "Resources" },
			{ "Users", "Users" },
		};
	}
}
