/*
 * Provides the workflow setup title and captions for the description and for the save on state
 * change option.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFSetupPropsPanel. */
public class WFSetupPropsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Workflow_Setup", "Workflow Setup" },
			{ "Description", "Description" },
			{ "Save_on_state_change", "Save on state change" },
		};
	}
}
