package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CurrencyTableModel. */
public class CurrencyTableModel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Add_ISO_4071_currency", "Add ISO 4071 currency" },
			{ "Base_currency_cannot_be_removed_", "Base currency cannot be removed" },
			{ "Code", "Code" },
			{ "CodeUniqueError", "Code Unique Error" },
			{ "CountryUniqueError", "Country Unique Error" },
			{ "CurrencyCodeLengthError", "Currency Code Length Error" },
			{ "CurrencyNameUniqueError", "Currency Name Unique Error" },
			{ "Custom", "Custom" },
			{ "CustomComboItem", "Custom Combo Item" },
			{ "Factor", "Factor" },
			{ "FactorDivComboItem", "Factor Div Combo Item" },
			{ "FactorMultComboItem", "Factor Mult Combo Item" },
			{ "Format", "Format" },
			{ "Formula", "Formula" },
			{ "ISO_4071_codes_are_three_characters", "ISO 4071 codes are three characters" },
			{ "Icon", "Icon" },
			{ "Name", "Name" },
			{ "Pattern", "Pattern" },
			{ "Please_enter_the_ISO_4071", "Please enter the ISO 4071" },
			{ "RateGT0Error", "Rate GT0Error" },
			{ "RateNumberError", "Rate Number Error" },
			{ "Ref", "Ref" },
			{ "Sample", "Sample" },
			{ "VariantComboItem", "Variant Combo Item" },
			{ "_0_Factor", "{0} Factor" },
			{ "_0_Factor1", "{0} Factor1" },
			{ "was_not_found_nIt_must_be", "Was not found n It must be" },
		};
	}
}
