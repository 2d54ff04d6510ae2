/*
 * Gives the English label Cost rate, stored under the lowercase key cost_rate.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldCostRateData. */
public class FieldCostRateData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "cost_rate", "Cost rate" },
		};
	}
}
