/*
 * English texts of the work flow setup object: item, permission and responsible headings, a Copy
 * label, and the prompt and title shown when imported workflows already exist.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.WorkFlowSetupObject. */
public class WorkFlowSetupObject_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "Duplicate_Prompt", "Some of the imported workflows already exist. What should be done with them?" },
        { "Duplicate_Title", "Duplicate Workflows" },
        { "Permissions", "Permissions" },
        { "Responsibles", "Responsibles" },
        { "Workflow_Items", "Workflow Items" },
        { "_Copy_", "Copy" },
		};
	}
}
