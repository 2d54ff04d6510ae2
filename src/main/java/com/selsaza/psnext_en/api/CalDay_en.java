/*
 * One English entry; getContents builds a new array on each call instead of holding a static
 * table.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.CalDay. */
public class CalDay_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "NonWorkPeriod_passed_to_addWorkPeriod_", "Non work period passed to add work period" },
		};
	}
}
