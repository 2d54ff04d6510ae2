package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.SystemTableLookupList. */
public class SystemTableLookupList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "You_do_not_have_access_to", "You do not have access to" },
		};
	}
}
