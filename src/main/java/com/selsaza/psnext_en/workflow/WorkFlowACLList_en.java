/*
 * Supplies ACL table headers and delete confirmation texts for access and responsible entries.
 * Confirm_Delete and Confirm_Delete_Title share the same value.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowACLList. */
public class WorkFlowACLList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "ACL", "ACL" },
			{ "Field", "Field" },
			{ "Permissions", "Permissions" },
			{ "Responsible", "Responsible" },
			{ "Confirm_Delete", "Confirm Delete" },
			{ "Confirm_Delete_Resp", "Confirm Delete Resp" },
			{ "Confirm_Delete_Title", "Confirm Delete" },
		};
	}
}
