/*
 * English texts of the field grid data model: a program name and a violations text.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/** English strings of spreadsheet.FieldGridDataModel. */
public class FieldGridDataModel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "PSNext", "The program" },
			{ "Suppress_violations_text", "Suppress violations text" },
		};
	}
}
