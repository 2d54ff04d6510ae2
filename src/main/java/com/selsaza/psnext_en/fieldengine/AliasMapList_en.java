package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.AliasMapList. */
public class AliasMapList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "AliasDefaultName", "Alias Default Name" },
			{ "Alias_Map_Properties_Dlg", "Alias Map Properties" },
			{ "ByLocaleAliasName", "By Locale Alias Name" },
			{ "CannotDeleteMsg", "Cannot Delete Msg" },
			{ "CopyName", "Copy Name" },
			{ "DeleteConfirmMsg", "Delete Confirm Msg" },
			{ "DupeRenamedMsg", "Dupe Renamed Msg" },
			{ "GlobalAliasName", "Global Alias Name" },
			{ "NoneAliasName", "None Alias Name" },
			{ "PreferredAliasCheckbox", "Preferred Alias Checkbox" },
			{ "UnknownAliasName", "Unknown Alias Name" },
		};
	}
}
