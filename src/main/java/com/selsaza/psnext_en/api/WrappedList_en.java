package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.WrappedList. */
public class WrappedList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "The_object_being_added_or", "The object being added or" },
			{ "The_object_being_added_or1", "The object being added or" },
			{ "There_is_already_a_0_object", "There is already a 0 object" },
			{ "There_is_already_a_0_object1", "There is already a 0 object1" },
			{ "remove_failed", "Remove failed" },
		};
	}
}
