/*
 * Holds English texts for cost fields: the input and storage options, currency names, and the
 * currency change dialog.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldCostData. */
public class FieldCostData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Convert_Existing_to_0_ and Convert_Input_to_0_ take a currency in {0}, so Euros gives
		// "Convert Input to Euros". New_pattern_can_not_be_set_n ends in a newline, so appended
		// detail starts below it.
		return new Object[][] {
			{ "As_Input", "As Input" },
			{ "As_Stored", "As Stored" },
			{ "Cancel", "Cancel" },
			{ "Convert_Existing_to_0_", "Convert Existing to {0}" },
			{ "Convert_Input_to_0_", "Convert Input to {0}" },
			{ "Cost_Inputs", "Cost Inputs" },
			{ "Cost_Storage", "Cost Storage" },
			{ "Currency_Icons", "Currency Icons" },
			{ "Currency_change", "Currency change" },
			{ "New_pattern_can_not_be_set_n", "New pattern can not be set\n" },
			{ "The_currency_for_your_input", "The currency for your input" },
			{ "cost", "Cost" },
			{ "Default", "Default" },
			{ "US_Dollars", "US Dollars" },
			{ "Euros", "Euros" },
			{ "Pounds", "Pounds" },
			{ "CA_Dollars", "CA Dollars" },
			{ "Euro_FR_", "Euro (FR)" },
			{ "Euro_DE_", "Euro (DE)" },
			{ "Yen", "Yen" },
			{ "KiloDollars", "Kilo Dollars" },
			{ "PetroDollars", "Petro Dollars" },
		};
	}
}
