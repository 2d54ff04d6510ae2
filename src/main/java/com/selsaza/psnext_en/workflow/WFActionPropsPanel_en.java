/*
 * Supplies labels for an action's name, help message, filter and conditions. It also holds two
 * validation messages: one for a blank name, and one for conditions that target different item
 * types.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFActionPropsPanel. */
public class WFActionPropsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "Action_name_", "Action name" },
        { "Blank_name_msg", "A blank name is not allowed." },
        { "DiffTypesMsg", "The conditions are not all for the same type of item." },
        { "Filter", "Filter" },
        { "Help_message", "Help message" },
        { "Use_conditions", "Use conditions" },
		};
	}
}
