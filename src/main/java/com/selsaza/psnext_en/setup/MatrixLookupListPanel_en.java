/*
 * English text for a table lookup list and its lookup-in-use warning.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.MatrixLookupListPanel. */
public class MatrixLookupListPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// With MessageFormat and Rate, _0_is_used_by_the_formulas reads Rate is used by the
		// formulas.
		return new Object[][] {
			{ "TableLookup_Definitions", "Table Lookup Definitions" },
			{ "_0_is_used_by_the_formulas", "{0} is used by the formulas" },
			{ "DelLookupUsedByTitle", "Lookup in Use" },
		};
	}
}
