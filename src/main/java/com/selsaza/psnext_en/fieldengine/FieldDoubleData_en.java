/*
 * Maps the Decimal field label and the automatic precision choice to English text.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldDoubleData. */
public class FieldDoubleData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "AutoPrecision", "Auto Precision" },
			{ "decimal", "Decimal" },
		};
	}
}
