/*
 * Holds only the English word None for the time rule set item.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.TimeRuleSetItem. */
public class TimeRuleSetItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "None", "None" },
		};
	}
}
