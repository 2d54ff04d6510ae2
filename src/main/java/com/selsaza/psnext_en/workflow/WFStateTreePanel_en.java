/*
 * Holds the no-selection text and two HTML fragments: one opens bold text inside HTML and the
 * other closes it.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStateTreePanel. */
public class WFStateTreePanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "No_State_Selected", "No State Selected" },
			{ "State_HTML_begin", "<HTML><B>" },
			{ "State_HTML_end", "</B></HTML>" },
		};
	}
}
