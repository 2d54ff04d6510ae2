/*
 * English names of time units and of the hour and day entry increments for time tracking, each
 * increment shown with example steps.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.TimeTrackingObject. */
public class TimeTrackingObject_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Day1 and Week1 are keys distinct from Day and Week with the same texts, so each can be
		// changed alone. The increment labels list their steps: quarter hours, for example, go
		// 0.25h, 0.50h.
		return new Object[][] {
			{ "Day", "Day" },
			{ "Day1", "Day" },
			{ "Days", "Days" },
			{ "Hours", "Hours" },
			{ "Fractional_days_0_1d_0_35d_", "Fractional days (0.1d, 0.35d, ...)" },
			{ "Half_days_0_5d_1d_1_5d_", "Half days (0.5d, 1d, 1.5d, ...)" },
			{ "Half_hours_0_5h_1h_1_5h_", "Half hours (0.5h, 1h, 1.5h, ...)" },
			{ "Hundredth_hours_0_33h_0_67h_", "Hundredth hours (0.33h, 0.67h, ...)" },
			{ "Non_Project", "Non Project" },
			{ "Quarter_days_0_25d_0_5d_", "Quarter days (0.25d, 0.5d, ...)" },
			{ "Quarter_hours_0_25h_0_50h_", "Quarter hours (0.25h, 0.50h, ...)" },
			{ "Tenth_hours_0_1h_0_2h_0_3h_", "Tenth hours (0.1h, 0.2h, 0.3h, ...)" },
			{ "Whole_days_1d_2d_3d_", "Whole days (1d, 2d, 3d, ...)" },
			{ "Whole_hours_1h_2h_3h_", "Whole hours (1h, 2h, 3h, ...)" },
			{ "Week", "Week" },
			{ "Week1", "Week" },
			{ "Year", "Year" },
		};
	}
}
