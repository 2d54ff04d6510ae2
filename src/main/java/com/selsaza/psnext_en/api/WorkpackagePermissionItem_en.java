/*
 * English text for the one api.WorkpackagePermissionItem message, keyed
 * A_Workpackage_with_specified and free of placeholders.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.WorkpackagePermissionItem. */
public class WorkpackagePermissionItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "A_Workpackage_with_specified", "A workpackage with specified" },
		};
	}
}
