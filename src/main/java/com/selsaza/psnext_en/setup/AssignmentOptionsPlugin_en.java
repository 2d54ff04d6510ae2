/*
 * Two English labels for the assignment options plugin; AsgnOptsPluginName gives its display name,
 * "Assignment Options".
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.AssignmentOptionsPlugin. */
public class AssignmentOptionsPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "AsgnOptsPluginName", "Assignment Options" },
			{ "ForceUserOptsToMatch", "Force User Opts To Match" },
		};
	}
}
