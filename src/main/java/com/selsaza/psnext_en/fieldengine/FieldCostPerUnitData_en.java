/*
 * Gives the English label Cost per unit, under the key cost_per_unit, for the cost per unit field
 * type.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldCostPerUnitData. */
public class FieldCostPerUnitData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "cost_per_unit", "Cost per unit" },
		};
	}
}
