/*
 * English texts for the canned report panel, including the DefaultName text "New Canned Report"
 * and a static report message that takes one argument.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CannedReportPanel. */
public class CannedReportPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Static_report_definition_0_ fills {0}, so "Sales" gives "Static report definition
		// Sales".
		return new Object[][] {
			{ "Canned_Report_Data", "Canned Report Data" },
			{ "Canned_Reports", "Canned Reports" },
			{ "CopySuffix", "Copy Suffix" },
			{ "DefaultName", "New Canned Report" },
			{ "Generate", "Generate" },
			{ "Static_report_definition_0_", "Static report definition {0}" },
			{ "The_definition_for_static", "The definition for static" },
		};
	}
}
