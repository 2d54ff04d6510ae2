/*
 * Provides the English title, heading and button strings for the field set selector dialog, five
 * entries in all.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldSetSelectDlg. */
public class FieldSetSelectDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Add_Maintain_Field_Sets_", "Add Maintain Field Sets" },
			{ "Close", "Close" },
			{ "Field_SetEditor", "Field Set Editor" },
			{ "Field_Set_Selector", "Field Set Selector" },
			{ "Field_Sets_for", "Field Sets for" },
		};
	}
}
