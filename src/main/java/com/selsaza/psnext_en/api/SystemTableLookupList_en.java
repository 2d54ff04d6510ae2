/*
 * English texts for api.SystemTableLookupList messages about access, saving, duplicates and
 * unlocking, plus the TableLookup_Definitions label, whose text keeps each word capitalized.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.SystemTableLookupList. */
public class SystemTableLookupList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "You_do_not_have_access_to", "You do not have access to" },
			{ "Save_unsuccessful", "Save unsuccessful" },
			{ "Save_unsuccessful_duplicate", "Save unsuccessful duplicate" },
			{ "TableLookup_Definitions", "Table Lookup Definitions" },
			{ "Unable_to_save_TableLookup", "Unable to save Table Lookup" },
			{ "Unable_to_unlock_TableLookup", "Unable to unlock Table Lookup" },
		};
	}
}
