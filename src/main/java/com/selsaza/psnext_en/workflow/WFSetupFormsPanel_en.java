/*
 * Maps Default_Form_Access to its caption, the single entry returned by getContents.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFSetupFormsPanel. */
public class WFSetupFormsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Default_Form_Access", "Default Form Access" },
		};
	}
}
