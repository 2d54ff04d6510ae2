/*
 * Provides the action, button properties and commands captions, returned in a new array on each
 * getContents call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFActionPanel. */
public class WFActionPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Action", "Action" },
			{ "Button_Properties", "Button Properties" },
			{ "Commands", "Commands" },
		};
	}
}
