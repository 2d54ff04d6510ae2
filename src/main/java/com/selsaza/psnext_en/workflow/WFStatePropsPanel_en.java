/*
 * Supplies state property labels, the initial and final state choices, notes, and two state name
 * checks.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStatePropsPanel. */
public class WFStatePropsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// State_names_must_be_unique_0 carries a {0} slot that a caller fills in. The blank-name
		// message has no slot.
		return new Object[][] {
			{ "State_Properties", "State Properties" },
			{ "Final_state", "Final state" },
			{ "Initial_state", "Initial state" },
			{ "Notes", "Notes" },
			{ "State_Name_", "State name:" },
			{ "State_names_must_be_unique_0", "State names must be unique {0}" },
			{ "State_names_must_not_be_blank", "State names must not be blank" },
		};
	}
}
