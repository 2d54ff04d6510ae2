/*
 * Supplies twelve English display strings, keyed by identifier, to Java's ResourceBundle lookup
 * for the field iterator provider's labels.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldIteratorProvider. */
public class FieldIteratorProvider_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// A new array is built on each call, and ListResourceBundle reads it once per bundle
		// instance to fill its key map; lookups match keys exactly and case-sensitively.
		return new Object[][] {
			{ "AllPeriodCalendarName", "All Periods" },
			{ "Children_Only", "Children Only" },
			{ "Cost_Items_", "Cost Items" },
			{ "Job_Classifications_", "Job Classifications" },
			{ "None", "None" },
			{ "Organizations_", "Organizations" },
			{ "Parents_Only", "Parents Only" },
			{ "Ref_field", "Ref field" },
			{ "Resources_", "Resources" },
			{ "Skills_", "Skills" },
			{ "Specific_Levels", "Specific Levels" },
			{ "Users_", "Users" },
		};
	}
}
