/*
 * English label for api.Global, holding one key, global, whose text is Global.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Global. */
public class Global_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "global", "Global" },
		};
	}
}
