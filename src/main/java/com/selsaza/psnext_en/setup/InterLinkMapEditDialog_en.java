/*
 * Holds English text for a dialog that edits an inter-link map: buttons, category and name labels,
 * two dialog titles and three validation messages.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.InterLinkMapEditDialog. */
public class InterLinkMapEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// UniqueNameMsg escapes the quotes around {0}; with MessageFormat and Plan it reads The
		// name "Plan" is already used.
		return new Object[][] {
			{ "BlankFldNameMsg", "The field name may not be blank." },
			{ "CancelBtn", "Cancel" },
			{ "CloseBtn", "Close" },
			{ "EditDlg", "Edit" },
			{ "FromCategLabel", "From category:" },
			{ "HelpBtn", "Help" },
			{ "InspectDlg", "Inspect" },
			{ "MapDontMatchCategMsg", "The field types of the map do not match the chosen categories." },
			{ "NameLabel", "Name:" },
			{ "OKBtn", "OK" },
			{ "ToCategLabel", "To category:" },
			{ "UniqueNameMsg", "The name \"{0}\" is already used. Please enter a unique name." },
		};
	}
}
