/*
 * Maps the reorganization tree options panel's sorting labels to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

public class ReOrgTreeOptionsPanel_en extends ListResourceBundle {
	/**
	 * "Reorganizations_" yields "Reorganizations:", trading the underscore for a colon.
	 */
	private static final Object[][] contents = {
		{ "Sorting", "Sorting" },
		{ "Reorganizations_", "Reorganizations:" },
		{ "Ascending", "Ascending" },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
