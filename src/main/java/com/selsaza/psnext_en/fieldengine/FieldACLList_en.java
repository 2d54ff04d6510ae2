/*
 * Gives English texts for the field access list: its dialog title, the delete confirmation, and
 * the default list name.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.FieldACLList. */
public class FieldACLList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "ACLDlgTitle", "ACLDlg" },
			{ "ConfirmDelete", "Confirm Delete" },
			{ "DefaultACLName", "Default ACLName" },
		};
	}
}
