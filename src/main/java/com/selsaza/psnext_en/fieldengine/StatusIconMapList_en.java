/*
 * Gives the English default name Status Icons and an icon-map usage message that has {0} and {1}
 * slots.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.StatusIconMapList. */
public class StatusIconMapList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "DefaultStatusIconName", "Status Icons" },
			{ "Icon_Map_0_is_used_by_1_", "Icon Map {0} is used by {1}" },
		};
	}
}
