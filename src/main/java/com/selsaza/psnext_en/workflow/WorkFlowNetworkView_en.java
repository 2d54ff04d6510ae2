/*
 * Maps the State key to its caption, the only entry in a freshly built array.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowNetworkView. */
public class WorkFlowNetworkView_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "State", "State" },
		};
	}
}
