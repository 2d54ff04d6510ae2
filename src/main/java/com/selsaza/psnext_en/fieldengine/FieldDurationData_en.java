/*
 * Gives the English label Duration, under the lowercase key duration, for duration fields.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldDurationData. */
public class FieldDurationData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "duration", "Duration" },
		};
	}
}
