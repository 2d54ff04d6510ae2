/*
 * Supplies English error texts for filter fields; two of them are patterns whose {0} slot is left
 * for the caller to fill.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FilterField. */
public class FilterField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "EvaluateToYesNo", "Evaluate To Yes No" },
			{ "Exposed_Field_filters_cannot", "Exposed Field filters cannot" },
			{ "Field_0_cannot_be_used", "Field {0} cannot be used" },
			{ "Field_0_is_not_an_Exposed", "Field {0} is not an Exposed" },
		};
	}
}
