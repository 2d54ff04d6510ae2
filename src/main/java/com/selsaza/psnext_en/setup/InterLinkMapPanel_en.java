package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.InterLinkMapPanel. */
public class InterLinkMapPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Copy", "Copy" },
			{ "ILinkDefPrefName", "ILink Def Pref Name" },
			{ "ILinkObjectName", "ILink Object Name" },
			{ "ILinkPrefListName", "ILink Pref List Name" },
		};
	}
}
