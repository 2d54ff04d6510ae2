/*
 * Holds a single English title, Field ACL Management, under one key for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.FieldACLListDialog. */
public class FieldACLListDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Field_ACL_Management", "Field ACL Management" },
		};
	}
}
