/*
 * Maps two list-label keys to English text for resource bundle lookup.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldListData. */
public class FieldListData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// List and list are separate keys because lookups are case-sensitive, and both return the
		// same text.
		return new Object[][] {
			{ "List", "List" },
			{ "list", "List" },
		};
	}
}
