/*
 * Maps the yes and no values of boolean fields, and the yes_no type label, to English text.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldBooleanData. */
public class FieldBooleanData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "no", "No" },
			{ "yes", "Yes" },
			{ "yes_no", "Yes no" },
		};
	}
}
