/*
 * Gives English names for non-project time categories (holiday, jury duty, sick, vacation and
 * other), each with a short name and a longer hours label.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.NonProjectItem. */
public class NonProjectItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Short and hours keys come in pairs, one of each per category.
		return new Object[][] {
			{ "Holiday", "Holiday" },
			{ "Jury_duty", "Jury duty" },
			{ "Other", "Other" },
			{ "Sick", "Sick" },
			{ "Vacation", "Vacation" },
			{ "non_project_holiday_hours", "Non project holiday hours" },
			{ "non_project_jury_duty_hours", "Non project jury duty hours" },
			{ "non_project_other_hours", "Non project other hours" },
			{ "non_project_sick_time_hours", "Non project sick time hours" },
			{ "non_project_vacation_hours", "Non project vacation hours" },
		};
	}
}
