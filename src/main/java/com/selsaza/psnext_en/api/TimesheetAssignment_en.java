/*
 * English text for the single api.TimesheetAssignment message, keyed can_not_modify, with no
 * placeholder.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.TimesheetAssignment. */
public class TimesheetAssignment_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "can_not_modify", "Can not modify" },
		};
	}
}
