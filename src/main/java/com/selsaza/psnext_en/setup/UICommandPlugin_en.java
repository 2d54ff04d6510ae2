/*
 * English panel name of the UI command plugin and its External and In process choices.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.UICommandPlugin. */
public class UICommandPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "CustomPanelName", "UI Commands" },
			{ "External", "External" },
			{ "In_process", "In process" },
		};
	}
}
