/*
 * English texts for api.WorkPeriod messages on start and finish hours and minutes. Each text stops
 * at "between" and names no limits.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.WorkPeriod. */
public class WorkPeriod_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Finish_hour_must_be_between", "Finish hour must be between" },
			{ "Finish_minute_must_be_between", "Finish minute must be between" },
			{ "Start_hour_must_be_between", "Start hour must be between" },
			{ "Start_minute_must_be_between", "Start minute must be between" },
		};
	}
}
