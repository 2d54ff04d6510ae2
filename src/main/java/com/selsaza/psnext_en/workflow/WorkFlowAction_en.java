/*
 * Provides defaults for a new action: its name and a name prefix that ends in a space. It also
 * holds captions such as Anyone, Everyone, Empty and Pass Fail.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowAction. */
public class WorkFlowAction_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Action_Name", "New Action" },
			{ "Anyone", "Anyone" },
			{ "Default_action_name_prefix", "Go to " },
			{ "Description", "Description" },
			{ "Empty", "Empty" },
			{ "Everyone", "Everyone" },
			{ "Pass_Fail", "Pass Fail" },
			{ "Validator", "Validator" },
		};
	}
}
