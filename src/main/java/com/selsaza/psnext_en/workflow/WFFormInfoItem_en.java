/*
 * Holds one message, the text for No_forms_controlled, returned in a freshly built array.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFFormInfoItem. */
public class WFFormInfoItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "No_forms_controlled", "No forms controlled" },
		};
	}
}
