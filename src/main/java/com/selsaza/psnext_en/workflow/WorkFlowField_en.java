/*
 * Holds one message, the text for a workflow that cannot be found, in an array built on each call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowField. */
public class WorkFlowField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Work_flow_not_found_", "Work flow not found" },
		};
	}
}
