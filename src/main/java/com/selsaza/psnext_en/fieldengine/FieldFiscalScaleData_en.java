/*
 * Gives the English label Fiscal period, under the key fiscal_period, for fiscal scale fields.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldFiscalScaleData. */
public class FieldFiscalScaleData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "fiscal_period", "Fiscal period" },
		};
	}
}
