/*
 * Gives the permissions caption and the ACL label text, returned as a fresh two-entry array on
 * each call.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStatePermissionsPanel. */
public class WFStatePermissionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Permissions", "Permissions" },
			{ "ACL_label", "ACL label" },
		};
	}
}
