/*
 * Holds one English label, RBS Format, under the RBS_Format key for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.RbsFormatPlugin. */
public class RbsFormatPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "RBS_Format", "RBS Format" },
		};
	}
}
