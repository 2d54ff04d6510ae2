/*
 * Gives #N/A as the English text for the NoData key of field data lookups.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldGetDataException. */
public class FieldGetDataException_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "NoData", "#N/A" },
		};
	}
}
