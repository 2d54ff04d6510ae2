/*
 * Supplies English names for inter-link maps in a list panel, for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.InterLinkMapPanel. */
public class InterLinkMapPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Two keys give the same text, InterLink Map, but remain separate entries.
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "ILinkDefPrefName", "InterLink Map" },
			{ "ILinkObjectName", "InterLink Map" },
			{ "ILinkPrefListName", "InterLink Maps" },
		};
	}
}
