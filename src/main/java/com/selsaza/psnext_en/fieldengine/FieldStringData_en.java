/*
 * Maps the lowercase key string to the capitalised English type name String for field data labels.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldStringData. */
public class FieldStringData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "string", "String" },
		};
	}
}
