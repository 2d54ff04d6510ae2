/*
 * Holds one English entry: the plugin name Security under the PluginName key.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.SecurityPlugin. */
public class SecurityPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "PluginName", "Security" },
		};
	}
}
