/*
 * Holds one entry, Mod_date_format, whose value is the key spelled out with spaces.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowItem. */
public class WorkFlowItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Mod_date_format", "Mod date format" },
		};
	}
}
