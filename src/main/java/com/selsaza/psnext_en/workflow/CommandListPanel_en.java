/*
 * Returns one entry, Tooltip, and builds a fresh array on every getContents call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.CommandListPanel. */
public class CommandListPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "Tooltip", "Tooltip" },
		};
	}
}
