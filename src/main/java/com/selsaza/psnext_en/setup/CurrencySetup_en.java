/*
 * English texts for currency setup: format and dated-entry actions, deletion labels, and the
 * effective date labels cbEffectiveDate and tfEffectiveDate.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CurrencySetup. */
public class CurrencySetup_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Delete and _Delete are separate keys with the same text; none of the texts keep the
		// keys' underscores, as Default_ gives "Default". No row carries an argument.
		return new Object[][] {
			{ "Add_Current_Format", "Add Current Format" },
			{ "Add_a_new_dated_entry_using", "Add a new dated entry using" },
			{ "Change_the_active_dated_entry", "Change the active dated entry" },
			{ "Create_a_new_currency_format", "Create a new currency format" },
			{ "Currency_Format", "Currency Format" },
			{ "Currency_Setup_data", "Currency Setup data" },
			{ "Currency_formats_", "Currency formats" },
			{ "Default_", "Default" },
			{ "Delete", "Delete" },
			{ "Delete_Currency_Format", "Delete Currency Format" },
			{ "Delete_an_existing_currency", "Delete an existing currency" },
			{ "Insert", "Insert" },
			{ "When_directly_entering_Conversion", "When directly entering Conversion" },
			{ "_Delete", "Delete" },
			{ "_New", "New" },
			{ "cbEffectiveDate", "Cb Effective Date" },
			{ "tfEffectiveDate", "Tf Effective Date" },
		};
	}
}
