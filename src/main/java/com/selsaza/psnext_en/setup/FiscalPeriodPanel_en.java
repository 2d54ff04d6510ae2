/*
 * Provides four English labels for a fiscal period panel, found by key through ResourceBundle.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.FiscalPeriodPanel. */
public class FiscalPeriodPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Order of rows does not matter to lookup.
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "Fiscal", "Fiscal" },
			{ "Fiscal_Period_data", "Fiscal Period data" },
			{ "Fiscal_Periods", "Fiscal Periods" },
		};
	}
}
