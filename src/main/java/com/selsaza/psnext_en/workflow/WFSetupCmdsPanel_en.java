/*
 * Maps Initial_Commands to its caption, the only entry in an array built on each call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFSetupCmdsPanel. */
public class WFSetupCmdsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Initial_Commands", "Initial Commands" },
		};
	}
}
