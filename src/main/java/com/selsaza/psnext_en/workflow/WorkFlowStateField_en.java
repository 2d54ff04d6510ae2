/*
 * Holds a single message for an invalid state name, returned in a new array on each call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowStateField. */
public class WorkFlowStateField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Invalid_state_name", "Invalid state name" },
		};
	}
}
