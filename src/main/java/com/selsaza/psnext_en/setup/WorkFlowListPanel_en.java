/*
 * English names for the work flow list panel: singular, plural, list title and Copy action.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.WorkFlowListPanel. */
public class WorkFlowListPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "WorkFlow", "Work Flow" },
			{ "Work_Flow_list", "Work Flow list" },
			{ "Work_Flows", "Work Flows" },
		};
	}
}
