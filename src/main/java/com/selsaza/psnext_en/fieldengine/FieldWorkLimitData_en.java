/*
 * Supplies the English label for work-limit field data, plus one entry whose key %_char begins
 * with a percent sign yet is still an ordinary string key.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldWorkLimitData. */
public class FieldWorkLimitData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "%_char", "% char" },
			{ "limit", "Work limit" },
		};
	}
}
