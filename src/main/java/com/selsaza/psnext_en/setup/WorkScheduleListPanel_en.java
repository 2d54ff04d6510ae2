/*
 * English texts of the work schedule list panel, which lists calendars and offers to set one as
 * the default.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.WorkScheduleListPanel. */
public class WorkScheduleListPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// DefaultLabel already includes its parentheses, so "(default)" needs no extra brackets.
		return new Object[][] {
			{ "All_items_that_use_this_calendar", "All items that use this calendar are affected. Delete it?" },
			{ "Calendar", "Calendar" },
			{ "Calendar_list", "Calendar list" },
			{ "Calendars", "Calendars" },
			{ "Copy", "Copy" },
			{ "DefaultLabel", "(default)" },
			{ "SetDefaultMnu", "Set Default" },
			{ "SetDefaultMnuDesc", "Set the selected work schedule as the default" },
		};
	}
}
