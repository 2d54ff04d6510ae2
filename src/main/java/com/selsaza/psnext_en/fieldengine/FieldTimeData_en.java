/*
 * Maps the lowercase key time to the capitalised English label Time for field data of that kind.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldTimeData. */
public class FieldTimeData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "time", "Time" },
		};
	}
}
