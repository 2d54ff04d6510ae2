/*
 * Gives the English label Effort, under the lowercase key effort, for effort fields.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldEffortData. */
public class FieldEffortData_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "effort", "Effort" },
		};
	}
}
