/*
 * Provides three English labels for a project validation rule list panel, looked up by key.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ProjectValidationRuleListPanel. */
public class ProjectValidationRuleListPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Row order does not matter.
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "Project_Validation_Rules", "Project Validation Rules" },
			{ "Rule", "Rule" },
		};
	}
}
