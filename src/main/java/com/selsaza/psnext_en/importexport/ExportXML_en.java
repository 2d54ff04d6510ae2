/*
 * English error texts and a file-chooser title for exporting XML.
 */
package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.ExportXML. */
public class ExportXML_en extends ListResourceBundle
{
	/**
	 * Builds a new array on each call rather than keeping a static one. ListResourceBundle calls
	 * this once per bundle when it is first queried, so the array is built only that once.
	 */
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "AllScenarioName", "All Scenario Name" },
			{ "Cannot_find_Export_Scenario", "Cannot find Export Scenario" },
			{ "Export_type_not_supplied_to", "Export type not supplied to" },
			{ "Export_unsuccessful_null_sandbox", "Export unsuccessful null sandbox" },
			{ "Invalid_path_name_supplied", "Invalid path name supplied" },
			{ "NonProject_Call_Error", "Non-project charges cannot be exported this way." },
			{ "Select_XML_Export_File", "Select XML Export File" },
		};
	}
}
