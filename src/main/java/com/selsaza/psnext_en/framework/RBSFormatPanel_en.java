/*
 * Maps the RBS format panel's prefix, suffix, level, code, separator and sample labels to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

public class RBSFormatPanel_en extends ListResourceBundle {
	/**
	 * Some values end in a colon, e.g. "Prefix:", and others do not, e.g. "Level".
	 */
	private static final Object[][] contents = {
		{ "Prefix", "Prefix:" },
		{ "Suffix", "Suffix:" },
		{ "Level", "Level" },
		{ "Code", "Code" },
		{ "Separator", "Separator" },
		{ "Sample", "Sample:" },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
