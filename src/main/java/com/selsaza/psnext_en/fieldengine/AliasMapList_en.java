/*
 * Supplies English names and messages for alias maps: the names of the built-in maps, the copy
 * name, and the delete, cannot-delete and duplicate prompts.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.AliasMapList. */
public class AliasMapList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// With MessageFormat, DeleteConfirmMsg with Global and 12 gives: Delete the alias map
		// "Global" and its 12 aliases? Double quotes pass through MessageFormat unchanged.
		return new Object[][] {
			{ "AliasDefaultName", "Alias Map" },
			{ "Alias_Map_Properties_Dlg", "Alias Map Properties" },
			{ "ByLocaleAliasName", "By Locale" },
			{ "CannotDeleteMsg", "The built-in alias map \"{0}\" cannot be deleted." },
			{ "CopyName", "Copy" },
			{ "DeleteConfirmMsg", "Delete the alias map \"{0}\" and its {1} aliases?" },
			{ "DupeRenamedMsg", "An alias map named \"{0}\" already exists; the copy was named \"{1}\"." },
			{ "GlobalAliasName", "Global" },
			{ "NoneAliasName", "None" },
			{ "PreferredAliasCheckbox", "Preferred Alias Checkbox" },
			{ "UnknownAliasName", "Unknown" },
		};
	}
}
