/*
 * Supplies English messages about pick lists. Three hold a {0} slot and one also holds {1}, and
 * under MessageFormat any slot left without an argument stays as literal braces.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.PickListCollection. */
public class PickListCollection_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Picklist_0_is_used_by_1_", "Picklist {0} is used by {1}" },
			{ "_0_List", "{0} List" },
			{ "_0_is_a_permanent_Pick_List", "{0} is a permanent Pick List" },
			{ "_0_is_an_automatically_generated", "{0} is an automatically generated" },
		};
	}
}
