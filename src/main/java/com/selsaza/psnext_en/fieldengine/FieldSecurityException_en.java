/*
 * Holds the English text No Access under NoDataString, the same key the load-failure bundle uses.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldSecurityException. */
public class FieldSecurityException_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "NoDataString", "No Access" },
		};
	}
}
