/*
 * Provides the state forms title and the forms and type headers, built into a new array on each
 * call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStateFormsPanel. */
public class WFStateFormsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "State_Forms", "State Forms" },
			{ "Forms", "Forms" },
			{ "Type", "Type" },
		};
	}
}
