/*
 * Gives English names for the six kinds of shared lists that the field list provider shows, such
 * as pick lists and alias maps.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldListProviderList. */
public class FieldListProviderList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "ACLs", "Access Control Lists" },
			{ "Alias_Maps", "Alias Maps" },
			{ "Field_Sets", "Field Sets" },
			{ "Icons", "Icons" },
			{ "Pick_Lists", "Pick Lists" },
			{ "Shared_Field_Lists", "Shared Field Lists" },
		};
	}
}
