/*
 * English text for the style sheet panel: its title and the word Style.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.StyleSheetPanel. */
public class StyleSheetPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Style", "Style" },
			{ "StyleSheetPanel", "Style Sheets" },
		};
	}
}
