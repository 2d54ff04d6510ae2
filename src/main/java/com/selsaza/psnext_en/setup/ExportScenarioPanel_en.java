/*
 * Supplies four English labels for an export scenario panel, read by key through ResourceBundle.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ExportScenarioPanel. */
public class ExportScenarioPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Row order is irrelevant to lookup, but keys must match callers exactly.
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "Export_Scenario_Data", "Export Scenario Data" },
			{ "Scenario", "Scenario" },
			{ "XML_Export_Scenarios", "XML Export Scenarios" },
		};
	}
}
