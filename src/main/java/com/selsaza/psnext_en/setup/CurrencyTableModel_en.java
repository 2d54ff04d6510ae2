/*
 * English texts for the currency table: column headers, the combo box choices for custom, variant
 * and factor direction, and the validation errors for codes, names and rates.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CurrencyTableModel. */
public class CurrencyTableModel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// _0_Factor and _0_Factor1 each fill {0} with one argument: for "EUR" they read "EUR
		// Factor" and "EUR Divisor". RateGT0Error and RateNumberError word the two rate checks,
		// greater than zero and numeric.
		return new Object[][] {
			{ "Add_ISO_4071_currency", "Add ISO 4071 currency" },
			{ "Base_currency_cannot_be_removed_", "Base currency cannot be removed" },
			{ "Code", "Code" },
			{ "CodeUniqueError", "The currency code is already used" },
			{ "CountryUniqueError", "The country already has a currency" },
			{ "CurrencyCodeLengthError", "The currency code is too long" },
			{ "CurrencyNameUniqueError", "The currency name is already used" },
			{ "Custom", "Custom" },
			{ "CustomComboItem", "Custom" },
			{ "Factor", "Factor" },
			{ "FactorDivComboItem", "Divide" },
			{ "FactorMultComboItem", "Multiply" },
			{ "Format", "Format" },
			{ "Formula", "Formula" },
			{ "ISO_4071_codes_are_three_characters", "ISO 4071 codes are three characters" },
			{ "Icon", "Icon" },
			{ "Name", "Name" },
			{ "Pattern", "Pattern" },
			{ "Please_enter_the_ISO_4071", "Please enter the ISO 4071" },
			{ "RateGT0Error", "The rate must be greater than 0" },
			{ "RateNumberError", "The rate must be a number" },
			{ "Ref", "Ref" },
			{ "Sample", "Sample" },
			{ "VariantComboItem", "Variant" },
			{ "_0_Factor", "{0} Factor" },
			{ "_0_Factor1", "{0} Divisor" },
			{ "was_not_found_nIt_must_be", "Was not found n It must be" },
		};
	}
}
