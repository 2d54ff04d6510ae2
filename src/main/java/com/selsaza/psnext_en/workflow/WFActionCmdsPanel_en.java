/*
 * Supplies column headers for a command table, plus captions for default and item move or delete
 * limits and for workspace activate and initialize.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFActionCmdsPanel. */
public class WFActionCmdsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "DefaultNoDelete", "Default No Delete" },
			{ "DefaultNoMove", "Default No Move" },
			{ "ItemNoMove", "Item No Move" },
			{ "Condition", "Condition" },
			{ "Name", "Name" },
			{ "Parameters", "Parameters" },
			{ "Type", "Type" },
			{ "WorkspaceActivate", "Workspace Activate" },
			{ "WorkspaceInitialize", "Workspace Initialize" },
		};
	}
}
