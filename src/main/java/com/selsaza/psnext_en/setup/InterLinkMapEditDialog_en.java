package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.InterLinkMapEditDialog. */
public class InterLinkMapEditDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "BlankFldNameMsg", "Blank Fld Name Msg" },
			{ "CancelBtn", "Cancel Btn" },
			{ "CloseBtn", "Close Btn" },
			{ "EditDlg", "Edit Dlg" },
			{ "FromCategLabel", "From Categ Label" },
			{ "HelpBtn", "Help Btn" },
			{ "InspectDlg", "Inspect Dlg" },
			{ "MapDontMatchCategMsg", "Map Dont Match Categ Msg" },
			{ "NameLabel", "Name Label" },
			{ "OKBtn", "OK" },
			{ "ToCategLabel", "To Categ Label" },
			{ "UniqueNameMsg", "Unique Name Msg" },
		};
	}
}
