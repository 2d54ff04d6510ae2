/*
 * Provides three English labels for a how-to panel, looked up by key; _Copy shows as plain Copy.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.HowToPanel. */
public class HowToPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "How_To", "How To" },
			{ "PanelName", "Panel Name" },
			{ "_Copy", "Copy" },
		};
	}
}
