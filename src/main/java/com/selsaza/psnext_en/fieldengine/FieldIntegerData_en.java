/*
 * Gives the English label Integer, under the lowercase key integer, for integer fields.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldIntegerData. */
public class FieldIntegerData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "integer", "Integer" },
		};
	}
}
