/*
 * English buttons, headers and match-mode labels of the value list dialog.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ValueListDialog. */
public class ValueListDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Values_must_match_exactly_ and Values_represent_ranges_ name the two ways the listed
		// values are read. Both keys also appear, with the same texts, in the status icon map
		// bundle above.
		return new Object[][] {
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
			{ "Data_Type_", "Data Type" },
			{ "Help", "Help" },
			{ "OK", "Ok" },
			{ "There_must_be_at_least_one", "There must be at least one" },
			{ "ValueColumnHeader", "Value" },
			{ "Value_List", "Value List" },
			{ "Values_must_match_exactly_", "Values must match exactly" },
			{ "Values_represent_ranges_", "Values represent ranges" },
		};
	}
}
