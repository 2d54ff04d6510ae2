/*
 * Maps the lowercase key unit to the capitalised English label Unit for field data of that kind.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldUnitData. */
public class FieldUnitData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "unit", "Unit" },
		};
	}
}
