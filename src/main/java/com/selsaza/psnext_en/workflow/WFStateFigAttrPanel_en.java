package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStateFigAttrPanel. */
public class WFStateFigAttrPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Figure_attributes", "Figure attributes" },
			{ "Select_border_color", "Select border color" },
			{ "Select_fill_color", "Select fill color" },
			{ "Select_shadow_color", "Select shadow color" },
			{ "Select_text_color", "Select text color" },
		};
	}
}
