/*
 * Maps the key work_schedule to the English label Work schedule for field data of that kind.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldWorkScheduleData. */
public class FieldWorkScheduleData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "work_schedule", "Work schedule" },
		};
	}
}
