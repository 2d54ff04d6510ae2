/*
 * Holds two English messages about operator fields, one for a wrong argument count and one for a
 * bad argument.
 */
package com.selsaza.psnext_en.fieldengine;

import java.util.ListResourceBundle;

/** English strings of fieldengine.OperatorField. */
public class OperatorField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "BadNumArguments", "Bad Num Arguments" },
			{ "BadOpArgument", "Bad Op Argument" },
		};
	}
}
