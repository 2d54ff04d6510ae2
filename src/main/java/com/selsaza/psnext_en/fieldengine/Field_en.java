/*
 * Provides the English strings for fields: data-kind names, type names under the Type_ keys,
 * chooser titles, and edit or format error messages.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.Field. */
public class Field_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The_input_value_0_was keeps {0} as literal text, because this bundle substitutes
		// nothing. Whatever formats it must supply the value: MessageFormat.format with 42 gives
		// The input value 42 was.
		return new Object[][] {
			{ "ChangeTypeConfirmNotUsed", "Change Type Confirm Not Used" },
			{ "ChangeTypeConfirmUsed", "Change Type Confirm Used" },
			{ "ChooserDialogTitle", "Chooser Dialog" },
			{ "Dated", "Dated" },
			{ "Distr", "Distribution" },
			{ "FormatErr", "The value is not in a valid format." },
			{ "List", "List" },
			{ "Normal", "Normal" },
			{ "NotEditableErr", "This field cannot be edited." },
			{ "Num", "Num" },
			{ "Organization", "Organization" },
			{ "Pct", "Pct" },
			{ "Resource", "Resource" },
			{ "RichText", "Rich" },
			{ "Select_Resource", "Select Resource" },
			{ "Select_User", "Select User" },
			{ "The_input_value_0_was", "The input value {0} was" },
			{ "URL", "URL" },
			{ "User", "User" },
			{ "DatabaseWriteFailed", "Database Write Failed" },
			{ "Type_Builtin", "Type Builtin" },
			{ "Type_Empty", "Type Empty" },
			{ "Type_Filter", "Type Filter" },
			{ "Type_Formula", "Type Formula" },
			{ "Type_Reference", "Type Reference" },
			{ "Type_UDF", "Type UDF" },
			{ "Type_Unexpected", "Type Unexpected" },
			{ "Type_ViewBased", "Type View Based" },
		};
	}
}
