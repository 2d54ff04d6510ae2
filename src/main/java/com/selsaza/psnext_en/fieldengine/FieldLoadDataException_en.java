/*
 * Holds the English text Not Loaded under the key NoDataString, for field data that was not
 * loaded.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldLoadDataException. */
public class FieldLoadDataException_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "NoDataString", "Not Loaded" },
		};
	}
}
