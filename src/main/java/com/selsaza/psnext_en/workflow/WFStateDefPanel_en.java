/*
 * Holds one message pattern about state names needing to be unique, whose {0} slot a caller fills
 * in.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStateDefPanel. */
public class WFStateDefPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "State_names_must_be_unique_0", "State names must be unique {0}" },
		};
	}
}
