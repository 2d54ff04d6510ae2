/*
 * Gives the English Date label and the message for dates earlier than the supported range.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldDateData. */
public class FieldDateData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "before1970Message", "Dates before January 1, 1970 are not supported." },
			{ "date", "Date" },
		};
	}
}
