/*
 * English label for api.LogPreference in a ListResourceBundle: one row, key Log_Preference, text
 * Log preference.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.LogPreference. */
public class LogPreference_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Log_Preference", "Log preference" },
		};
	}
}
