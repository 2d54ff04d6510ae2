/*
 * English texts for api.TimeIntervals messages reporting a missing or invalid API TimeIntervals
 * object, both plain strings returned as written.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.TimeIntervals. */
public class TimeIntervals_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "There_is_not_an_API_TimeIntervals", "There is not an api time intervals" },
			{ "This_is_not_a_valid_API_TimeIntervals", "This is not a valid api time intervals" },
		};
	}
}
