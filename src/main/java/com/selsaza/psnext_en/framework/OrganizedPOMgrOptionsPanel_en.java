/*
 * Maps the organized manager options panel's filter, sort and remove labels to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

public class OrganizedPOMgrOptionsPanel_en extends ListResourceBundle {
	/**
	 * Private, so only this class reaches the array, which getContents returns as is.
	 */
	private static final Object[][] contents = {
		{ "Filters", "Filters" },
		{ "Remove", "Remove" },
		{ "Sorting", "Sorting" },
		{ "Sort_by", "Sort by:" },
		{ "Ascending", "Ascending" },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
