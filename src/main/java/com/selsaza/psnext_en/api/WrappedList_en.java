/*
 * English texts for api.WrappedList messages about type, container and duplicate checks on list
 * contents.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.WrappedList. */
public class WrappedList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The doubled quote in list''s is MessageFormat escaping: once formatted, it prints one
		// apostrophe, while getString alone returns both quotes.
		return new Object[][] {
			{ "The_object_being_added_or", "The object being added or removed ({0}) is not of the list''s type ({1})." },
			{ "The_object_being_added_or1", "The object being added or removed belongs to another container than the list." },
			{ "There_is_already_a_0_object", "There is already a {0} object with this ID in the list." },
			{ "There_is_already_a_0_object1", "There is already this {0} object in the list." },
			{ "remove_failed", "Remove failed" },
		};
	}
}
