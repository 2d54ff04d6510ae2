/*
 * Gives #N/A as the English text for the NoDataString key of field context lookups.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldContextException. */
public class FieldContextException_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "NoDataString", "#N/A" },
		};
	}
}
