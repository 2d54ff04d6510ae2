/*
 * Maps the single key "Filters" to its English label for the multi-filter cell editor.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

public class MultiFilterGridCellEditor_en extends ListResourceBundle {
	private static final Object[][] contents = {
		{ "Filters", "Filters" },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
