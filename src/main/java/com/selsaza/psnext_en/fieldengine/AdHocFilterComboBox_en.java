/*
 * Holds one English text, Custom, under the key _Custom_, for the ad hoc filter combo box.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.AdHocFilterComboBox. */
public class AdHocFilterComboBox_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "_Custom_", "Custom" },
		};
	}
}
