package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.InterLinkMapEditDialog. */
public class InterLinkMapEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "BlankFldNameMsg", "The field name may not be blank." },
			{ "CancelBtn", "Cancel" },
			{ "CloseBtn", "Close" },
			{ "EditDlg", "Edit" },
			{ "FromCategLabel", "From Categ Label" },
			{ "HelpBtn", "Help" },
			{ "InspectDlg", "Inspect" },
			{ "MapDontMatchCategMsg", "Map Dont Match Categ Msg" },
			{ "NameLabel", "Name Label" },
			{ "OKBtn", "OK" },
			{ "ToCategLabel", "To Categ Label" },
			{ "UniqueNameMsg", "Unique Name Msg" },
		};
	}
}
