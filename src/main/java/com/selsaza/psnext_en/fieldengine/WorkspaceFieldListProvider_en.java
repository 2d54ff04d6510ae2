/*
 * Maps four label keys, Name, Description, Category and Tag, to identical English text for the
 * workspace field list.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.WorkspaceFieldListProvider. */
public class WorkspaceFieldListProvider_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Category", "Category" },
			{ "Description", "Description" },
			{ "Name", "Name" },
			{ "Tag", "Tag" },
		};
	}
}
