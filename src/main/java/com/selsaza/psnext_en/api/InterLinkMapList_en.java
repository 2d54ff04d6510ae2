/*
 * English label for api.InterLinkMapList: one row mapping the key Interlink to the same word.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.InterLinkMapList. */
public class InterLinkMapList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Interlink", "Interlink" },
		};
	}
}
