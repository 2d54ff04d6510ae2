/*
 * English captions, labels and a duplicate-name error for an XML export options dialog. The table
 * is built inside getContents, which the library calls once.
 */
package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.XMLExportDlg. */
public class XMLExportDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Scenario_", "Scenario" },
        { "UniqueNameError", "This name is already used. Please enter a unique name." },
        { "XML_Export_Options", "XML Export Options" },
        { "cbScenario", "Scenario" },
        { "explanationText", "Explanation" },
        { "tfScenarioName", "Scenario Name" },
		};
	}
}
