/*
 * English texts for api.WrappedACL messages about permission kinds and items that were not added.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.WrappedACL. */
public class WrappedACL_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Three keys match WrappedList_en but carry shorter text here, and only
		// There_is_already_a_0_object contains a placeholder, {0}.
		return new Object[][] {
			{ "Collaboration_permissions", "Collaboration permissions" },
			{ "Cost_Item_permissions_cannot", "Cost item permissions cannot" },
			{ "Resource_permissions_cannot", "Resource permissions cannot" },
			{ "The_item_was_not_added_The", "The item was not added the" },
			{ "The_item_was_not_added_possibly", "The item was not added possibly" },
			{ "The_object_being_added_or", "The object being added or" },
			{ "The_object_being_added_or1", "The object being added or" },
			{ "There_is_already_a_0_object", "There is already a {0} object" },
		};
	}
}
