/*
 * English button labels, column title and keep-at-least-one-value message of the suppressed values
 * dialog.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.SuppressedValuesDialog. */
public class SuppressedValuesDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys are case-sensitive, so OKBtn finds "OK", but okBtn or OK would not.
		return new Object[][] {
			{ "AtLeastOneMsg", "At least one value must be kept." },
			{ "CancelBtn", "Cancel" },
			{ "CloseBtn", "Close" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
			{ "ValueTitle", "Values" },
		};
	}
}
