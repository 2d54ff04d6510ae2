/*
 * Maps the key unit_rate to the English label Unit rate for field data of that kind.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldUnitRateData. */
public class FieldUnitRateData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "unit_rate", "Unit rate" },
		};
	}
}
