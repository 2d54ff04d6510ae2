package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldDateData. */
public class FieldDateData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "before1970Message", "Before1970Message" },
			{ "date", "Date" },
		};
	}
}
