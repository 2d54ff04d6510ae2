package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.AssignmentOptionsPlugin. */
public class AssignmentOptionsPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "AsgnOptsPluginName", "Asgn Opts Plugin Name" },
			{ "ForceUserOptsToMatch", "Force User Opts To Match" },
		};
	}
}
