/*
 * Holds a single entry, the Default Responsibles caption, rebuilt in a new array on every call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFSetupResponsiblesPanel. */
public class WFSetupResponsiblesPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Default_Responsibles", "Default Responsibles" },
		};
	}
}
