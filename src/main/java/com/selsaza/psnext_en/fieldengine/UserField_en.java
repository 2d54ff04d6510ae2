/*
 * Supplies English strings for user-defined fields: formula errors, chooser titles, and view field
 * name patterns that add a suffix after {0}.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.UserField. */
public class UserField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Bad_data_format through Bad_data_format5 all return the same text, but they stay
		// distinct keys, so each lookup finds only its own entry. DatedViewFieldName with {0} set
		// to Cost gives Cost (dated).
		return new Object[][] {
			{ "BadFormulaTypeMsg", "The formula's result type does not match the field's type." },
			{ "Bad_data_format", "Bad data format" },
			{ "Bad_data_format1", "Bad data format" },
			{ "Bad_data_format2", "Bad data format" },
			{ "Bad_data_format3", "Bad data format" },
			{ "Bad_data_format4", "Bad data format" },
			{ "Bad_data_format5", "Bad data format" },
			{ "DatedViewFieldName", "{0} (dated)" },
			{ "DistrViewFieldName", "{0} (distributed)" },
			{ "Labor_Resources", "Labor Resources" },
			{ "Organization_chooser", "Organization chooser" },
			{ "Select_Resource", "Select Resource" },
			{ "Select_User_Dlg_Title", "Select User" },
			{ "SelfRefError", "A field's formula cannot refer to the field itself." },
			{ "Users", "Users" },
			{ "Values_for", "Values for" },
		};
	}
}
