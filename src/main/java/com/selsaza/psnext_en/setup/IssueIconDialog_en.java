/*
 * Provides English labels for a dialog that picks icons for open, closed and overdue issues, with
 * its Choose, OK and Cancel buttons.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.IssueIconDialog. */
public class IssueIconDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Built_in", "Built-in" },
			{ "Cancel", "Cancel" },
			{ "Choose", "Choose..." },
			{ "Closed_Issues", "Closed Issues" },
			{ "Images", "Images" },
			{ "Issue_Icons", "Issue Icons" },
			{ "OK", "OK" },
			{ "Open_Issues", "Open Issues" },
			{ "Overdue_Issues", "Overdue Issues" },
		};
	}
}
