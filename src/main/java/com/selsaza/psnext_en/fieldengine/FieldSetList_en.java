/*
 * Gives English labels for field set list columns and categories, plus the text Field Set under
 * the key DefaultFieldSetName.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldSetList. */
public class FieldSetList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "All", "All" },
			{ "Data_Kind", "Data Kind" },
			{ "Data_Type", "Data Type" },
			{ "DefaultFieldSetName", "Field Set" },
			{ "Field_Type", "Field Type" },
			{ "Normal", "Normal" },
			{ "Special", "Special" },
			{ "Workspace", "Workspace" },
		};
	}
}
