package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFDrawPanel. */
public class WFDrawPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Background_color", "Background color" },
			{ "In_use_delete_msg", "In use delete msg" },
		};
	}
}
