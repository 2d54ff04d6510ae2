package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.TimeTrackingObject. */
public class TimeTrackingObject_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Day", "Day" },
			{ "Day1", "Day" },
			{ "Days", "Days" },
			{ "Hours", "Hours" },
			{ "Week", "Week" },
			{ "Week1", "Week" },
			{ "Year", "Year" },
		};
	}
}
