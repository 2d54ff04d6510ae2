/*
 * Holds a single entry, the Default Permissions caption, in an array rebuilt on each getContents
 * call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFSetupPermissionsPanel. */
public class WFSetupPermissionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Default_Permissions", "Default Permissions" },
		};
	}
}
