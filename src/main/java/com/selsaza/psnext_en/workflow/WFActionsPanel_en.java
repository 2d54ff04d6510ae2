/*
 * Gives the actions table headers and the blank name message. Action and Actions are distinct keys
 * with distinct values.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFActionsPanel. */
public class WFActionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "Action", "Action" },
        { "Actions", "Actions" },
        { "Blank_name_msg", "A blank name is not allowed." },
        { "Rule", "Rule" },
        { "To_State", "To State" },
		};
	}
}
