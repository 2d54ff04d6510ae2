/*
 * Holds the English database-error message and the text New Field under the key NewFieldName for
 * the view field list provider.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.ViewFieldListProvider. */
public class ViewFieldListProvider_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "A_database_error_was_encountered", "A database error was encountered" },
			{ "NewFieldName", "New Field" },
		};
	}
}
